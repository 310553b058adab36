package com.peldeto.controlflex.mixin;

import com.mojang.blaze3d.platform.InputConstants;
import com.peldeto.controlflex.compat.MCCompat;
import com.peldeto.controlflex.keyboard.KeyboardLayer;
import com.peldeto.controlflex.keyboard.TextFieldBlur;

import net.minecraft.client.KeyboardHandler;
import net.minecraft.client.Minecraft;
import net.minecraft.client.input.KeyEvent;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * <p><b>Role.</b> Lets the on-screen keyboard layer consume key presses before vanilla
 * handling.
 *
 * <p><b>Hook.</b> {@link KeyboardHandler#keyPress}: {@code HEAD}, cancelled when
 * {@link KeyboardLayer#keyPressed} consumed the event.
 *
 * <p>ESC: when the layer did not consume the key, text field focus on the current
 * Screen is released through {@link TextFieldBlur#releaseBeforeEsc} before the
 * key reaches the Screen.
 */
@Mixin(KeyboardHandler.class)
public class KeyboardHandlerKeyboardLayerMixin {

    @Inject(method = "keyPress", at = @At("HEAD"), cancellable = true)
    private void controlflex$keyboardLayerEscape(long window, int action, KeyEvent event, CallbackInfo ci) {
        // The layer sees every key event first. When it reports the event consumed, the whole
        // vanilla keyPress is skipped, so neither the Screen nor keybinds receive it.
        if (KeyboardLayer.keyPressed(event.key(), action)) {
            ci.cancel();
        } else if (event.key() == InputConstants.KEY_ESCAPE && action == 1) {
            // Drop text field focus before the screen handles ESC.
            Minecraft mc = Minecraft.getInstance();
            // Guarded because this runs at the HEAD of input handling, where the client instance
            // may not be available yet.
            if (mc != null) {
                // The Screen may be null when no Screen is open; releaseBeforeEsc receives it as
                // returned, and focus is released before the Screen's own ESC handling runs.
                TextFieldBlur.releaseBeforeEsc(MCCompat.getScreen(mc));
            }
        }
    }
}
