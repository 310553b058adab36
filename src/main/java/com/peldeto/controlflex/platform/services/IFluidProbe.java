/*
 * Asks whether an entity is in fluid and how far the fluid reaches above its feet; the entity may
 * be null.
 */
package com.peldeto.controlflex.platform.services;

import net.minecraft.world.entity.Entity;

import org.jetbrains.annotations.Nullable;

public interface IFluidProbe {
    boolean isInFluid(@Nullable Entity entity);
    double getFluidHeightAboveFeet(@Nullable Entity entity);
}
