// Stand-in for the game's net.minecraft.world.entity.animal.happyghast.HappyGhast, written from this mod's calls.
package net.minecraft.world.entity.animal.happyghast;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

public class HappyGhast extends LivingEntity {
    public HappyGhast(EntityType<?> type, Level level) { super(type, level); }
}
