/*
 * Implements CooldownInstanceAccess on the private nested cooldown entry. It generates readers for
 * the entry's start and end times, and the class is targeted by name because it cannot be
 * referenced directly.
 */
package com.peldeto.controlflex.mixin;

import com.peldeto.controlflex.access.CooldownInstanceAccess;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(targets = "net.minecraft.world.item.ItemCooldowns$CooldownInstance")
public interface CooldownInstanceAccessorMixin extends CooldownInstanceAccess {
    @Override
    @Accessor("startTime")
    int controlflex$getStartTime();

    @Override
    @Accessor("endTime")
    int controlflex$getEndTime();
}
