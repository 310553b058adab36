// Stand-in for the game's net.minecraft.world.phys.EntityHitResult, written from this mod's calls.
package net.minecraft.world.phys;

import net.minecraft.world.entity.Entity;

public class EntityHitResult extends HitResult {
    private final Entity entity;

    public EntityHitResult(Entity entity) { this.entity = entity; }

    public Entity getEntity() { return entity; }

    @Override
    public Type getType() { return Type.ENTITY; }
}
