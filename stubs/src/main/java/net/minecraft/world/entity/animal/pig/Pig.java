// Stand-in for the game's net.minecraft.world.entity.animal.pig.Pig, written from this mod's calls.
package net.minecraft.world.entity.animal.pig;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

public class Pig extends LivingEntity {
    public Pig(EntityType<?> type, Level level) { super(type, level); }
}
