// Stand-in for the game's net.minecraft.world.entity.monster.Strider, written from this mod's calls.
package net.minecraft.world.entity.monster;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

public class Strider extends LivingEntity {
    public Strider(EntityType<?> type, Level level) { super(type, level); }
}
