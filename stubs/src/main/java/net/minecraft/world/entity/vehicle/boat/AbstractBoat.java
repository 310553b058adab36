// Stand-in for the game's net.minecraft.world.entity.vehicle.boat.AbstractBoat, written from this mod's calls.
package net.minecraft.world.entity.vehicle.boat;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class AbstractBoat extends Entity {
    public AbstractBoat(EntityType<?> type, Level level) { super(type, level); }
}
