/*
 * Feeds the rumble manager with damage information from server packets. On a remote server, a
 * damage event aimed at the local player stages its resolved damage source. Just before a health
 * update is applied, the new health is confirmed to the correlator on any server. On remote
 * servers only, the drop from the old health is then matched against the staged source. Both hooks
 * return early when there is no player or no rumble manager.
 */
package com.peldeto.controlflex.mixin;

import com.peldeto.controlflex.ControlFlex;
import com.peldeto.controlflex.input.RumbleManager;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.protocol.game.ClientboundDamageEventPacket;
import net.minecraft.network.protocol.game.ClientboundSetHealthPacket;
import net.minecraft.world.damagesource.DamageSource;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ClientPacketListener.class)
public class ClientPacketListenerMixin {
    /**
     * 在 {@code Entity#handleDamageEvent(DamageSource)} 之前捕获真实伤害源，记录供联机客户端归类。
     */
    @Inject(
            method = "handleDamageEvent",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/world/entity/Entity;handleDamageEvent(Lnet/minecraft/world/damagesource/DamageSource;)V",
                    shift = At.Shift.BEFORE
            )
    )
    private void controlflex$onHandleDamageEvent(ClientboundDamageEventPacket packet, CallbackInfo ci) {
        Minecraft mc = Minecraft.getInstance();
        // On an integrated server nothing is staged; only remote connections use this path.
        if (mc.player == null || mc.isLocalServer()) {
            return;
        }
        // Damage events for other entities are ignored.
        if (packet.entityId() != mc.player.getId()) {
            return;
        }

        ClientPacketListener self = (ClientPacketListener) (Object) this;
        // The source is resolved against this listener's current level.
        DamageSource source = packet.getSource(self.getLevel());
        RumbleManager rm = ControlFlex.getRumbleManager();
        if (rm != null) {
            rm.stageRemoteDamageSource(source);
        }
    }

    @Inject(
            method = "handleSetHealth",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/client/player/LocalPlayer;hurtTo(F)V",
                    shift = At.Shift.BEFORE
            )
    )
    private void controlflex$beforeHurtTo(ClientboundSetHealthPacket packet, CallbackInfo ci) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null) return;
        RumbleManager rm = ControlFlex.getRumbleManager();
        if (rm == null) return;

        // The baseline is reset for every health packet, local or remote, because the local-server
        // return comes only after it.
        rm.getCorrelator().confirmHealthAndResetBaseline(packet.getHealth());

        if (mc.isLocalServer()) return;

        // Read before hurtTo runs: with 20 health here and 14 in the packet, delta is 6 and remote
        // damage is consumed.
        float delta = mc.player.getHealth() - packet.getHealth();
        if (delta > 0.0f) {
            rm.tryConsumeRemoteDamage(delta);
        } else if (rm.hasPendingRemoteSource()) {
            rm.tryConsumeRemoteDamageAbsorptionOnly();
        }
    }
}
