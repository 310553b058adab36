/*
 * Runs before vanilla processes a key, so an ESC press that closes the Screen Menu never reaches
 * the Screen or game underneath; other keys and releases pass through untouched.
 */
package com.peldeto.controlflex.mixin;

import com.mojang.blaze3d.platform.InputConstants;
import com.peldeto.controlflex.gui.screenmenu.ScreenMenuSession;

import net.minecraft.client.KeyboardHandler;
import net.minecraft.client.input.KeyEvent;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** ESC closes the open Screen Menu; event cancelled only when one is open. */
@Mixin(KeyboardHandler.class)
public class KeyboardHandlerScreenMenuMixin {

    @Inject(method = "keyPress", at = @At("HEAD"), cancellable = true)
    private void controlflex$screenMenuEsc(long window, int action, KeyEvent event, CallbackInfo ci) {
        // Only the initial press (GLFW action 1) counts; repeats and releases return early.
        if (action != 1 || event.key() != InputConstants.KEY_ESCAPE) return;
        if (ScreenMenuSession.isOpen()) {
            ScreenMenuSession.close("esc");
            ci.cancel();
        }
    }
}
