package com.peldeto.controlflex.mixin;

import com.peldeto.controlflex.ControlFlex;
import com.peldeto.controlflex.compat.InteractiveContextRegistry;
import com.peldeto.controlflex.compat.MCCompat;
import com.peldeto.controlflex.compat.ScreenHistory;
import com.peldeto.controlflex.util.ControlFlexLogger;
import com.peldeto.controlflex.util.SplitscreenSupport;

import net.minecraft.client.Minecraft;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyArg;

/**
 * ControlFlex injection at {@link Minecraft}.
 *
 * <p><b>Purpose.</b> In splitscreen, lets the attack key keep attacking while the window
 * is unfocused and the controller is in use.
 *
 * <p><b>Redirect.</b> Modifies the argument of {@code handleKeybinds}'s call to
 * {@code continueAttack(boolean)}. It is forced to {@code true} only when no screen,
 * overlay, foreground interactive context or tracked overlay is present, the attack
 * key is down and the mouse is not grabbed. Mouse-grab cases are left to vanilla.
 */
@Mixin(Minecraft.class)
public class MinecraftGrabMixin {
    /**
     * Widens the {@code continueAttack} call site inside {@code handleKeybinds}
     * so that even when the window is unfocused we still continue attacking.
     */
    @ModifyArg(method = "handleKeybinds",
               at = @At(value = "INVOKE",
                       target = "Lnet/minecraft/client/Minecraft;continueAttack(Z)V"),
               index = 0)
    private boolean controlflex$allowUnfocusedContinuousAttack(boolean original) {
        // A true value from vanilla is never narrowed. This hook only widens the attack to cases
        // vanilla rejects.
        if (original) return true;
        Minecraft mc = (Minecraft)(Object)this;
        // Each guard returns false, keeping vanilla's decision, so attacking continues only in
        // splitscreen, in game, with no GUI of any kind covering the world.
        if (!SplitscreenSupport.enabled()) return false;
        if (MCCompat.getScreen(mc) != null) return false;
        if (mc.player == null) return false;
        if (MCCompat.getOverlay(mc) != null) return false;
        if (!ControlFlex.isControllerEnabled()) return false;
        if (InteractiveContextRegistry.getInstance().hasForeground()) return false;
        if (ScreenHistory.getInstance().currentOverlayClass() != null) return false;
        // The attack key must still be held down; otherwise continuing would start attacks the
        // player never asked for.
        if (!mc.options.keyAttack.isDown()) return false;
        // With the mouse grabbed, vanilla's own value already covers this case, so it is left
        // alone.
        if (mc.mouseHandler.isMouseGrabbed()) return false;
        // Checked first so the debug string is not built on every tick while the attack key is
        // held.
        if (ControlFlexLogger.LOGGER.isDebugEnabled()) {
            ControlFlexLogger.logDebug(
                    "[MouseGrab] unfocused continueAttack allowed (screen=null, controller held)");
        }
        return true;
    }
}
