// Stand-in for the game's net.minecraft.world.entity.animal.equine.AbstractHorse, written from this mod's calls.
package net.minecraft.world.entity.animal.equine;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

public class AbstractHorse extends LivingEntity {
    public AbstractHorse(EntityType<?> type, Level level) { super(type, level); }
}
