/*
 * Wraps Minecraft.runTick with render tick events. It calls fireRenderTick(true) at the head and
 * fireRenderTick(false) at the tail, both only when the lifecycle service is the Fabric
 * implementation.
 */
package com.peldeto.controlflex.platform.client.fabric.mixin;

import com.peldeto.controlflex.platform.Services;
import com.peldeto.controlflex.platform.client.fabric.FabricClientLifecycle;

import net.minecraft.client.Minecraft;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Fires render tick events around the inner game-loop tick execution.
 */
@Mixin(Minecraft.class)
public abstract class FabricRenderTickMixin {

    @Inject(method = "runTick", at = @At("HEAD"))
    private void controlflex$onRunTickStart(boolean tick, CallbackInfo ci) {
        FabricClientLifecycle lifecycle = getLifecycle();
        if (lifecycle != null) {
            lifecycle.fireRenderTick(true);
        }
    }

    /**
     * TAIL runs only when runTick returns normally, so an exception thrown inside it skips the end
     * event.
     */
    @Inject(method = "runTick", at = @At("TAIL"))
    private void controlflex$onRunTickEnd(boolean tick, CallbackInfo ci) {
        FabricClientLifecycle lifecycle = getLifecycle();
        if (lifecycle != null) {
            lifecycle.fireRenderTick(false);
        }
    }

    private static FabricClientLifecycle getLifecycle() {
        try {
            return (FabricClientLifecycle) Services.LIFECYCLE;
        } catch (ClassCastException e) {
            return null;
        }
    }
}
