/*
 * Answers fluid questions about an entity for the platform service. A null entity counts as not in
 * fluid, with a height of 0.
 */
package com.peldeto.controlflex.platform.client.fabric;

import com.peldeto.controlflex.platform.services.IFluidProbe;

import net.minecraft.tags.FluidTags;
import net.minecraft.world.entity.Entity;

import org.jetbrains.annotations.Nullable;

/**
 * {@link IFluidProbe} 的 Fabric 平台实现。
 *
 * <p>薄包装层：直接委托给 {@link Entity#isInWater()} / {@link Entity#isInLava()} / {@code Entity#getFluidHeight}。
 */
public class FabricFluidProbe implements IFluidProbe {

    @Override
    public boolean isInFluid(@Nullable Entity entity) {
        return entity != null && (entity.isInWater() || entity.isInLava());
    }

    @Override
    public double getFluidHeightAboveFeet(@Nullable Entity entity) {
        if (entity == null) return 0.0;
        // Lava takes precedence, so an entity touching both lava and water reports the lava
        // height.
        return entity.isInLava() ? entity.getFluidHeight(FluidTags.LAVA)
                : entity.getFluidHeight(FluidTags.WATER);
    }
}
