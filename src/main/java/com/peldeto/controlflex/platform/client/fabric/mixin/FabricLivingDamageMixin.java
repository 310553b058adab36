/*
 * Hooks the head of Player.actuallyHurt and forwards the player, damage source and amount to
 * FabricPlayerEvents before the damage is applied.
 */
package com.peldeto.controlflex.platform.client.fabric.mixin;

import com.peldeto.controlflex.platform.Services;
import com.peldeto.controlflex.platform.client.fabric.FabricPlayerEvents;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Injects into the player damage pipeline to dispatch damage events.
 */
@Mixin(Player.class)
public abstract class FabricLivingDamageMixin {

    @Inject(method = "actuallyHurt", at = @At("HEAD"))
    private void controlflex$onActuallyHurt(ServerLevel level, DamageSource source, float amount, CallbackInfo ci) {
        // The pattern check skips dispatch when PLAYER is another implementation. The cast through
        // Object is needed because the mixin class is not declared as a Player subtype.
        if (Services.PLAYER instanceof FabricPlayerEvents fpe) {
            fpe.fireDamage((Player) (Object) this, source, amount);
        }
    }
}
