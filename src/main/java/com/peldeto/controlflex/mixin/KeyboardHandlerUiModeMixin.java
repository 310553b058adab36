/*
 * Observes every key press without cancelling it and tells the on-screen keyboard gate to note
 * keyboard input when the press is judged physical.
 */
package com.peldeto.controlflex.mixin;

import com.peldeto.controlflex.input.VirtualKbmInjector;
import com.peldeto.controlflex.keyboard.OnScreenKeyboardGate;

import net.minecraft.client.KeyboardHandler;
import net.minecraft.client.input.KeyEvent;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Physical key press → keyboard/mouse UI mode; injected keys excluded via {@link VirtualKbmInjector#isInjecting}. */
@Mixin(KeyboardHandler.class)
public class KeyboardHandlerUiModeMixin {

    @Inject(method = "keyPress", at = @At("HEAD"))
    private void controlflex$noteKbmKey(long window, int action, KeyEvent event, CallbackInfo ci) {
        // The check uses the raw keycode plus the injector's flag, so keys the mod synthesises
        // while injecting are not counted as the player's keyboard.
        if (OnScreenKeyboardGate.isPhysicalKeyPress(action, event.keycode(), VirtualKbmInjector.isInjecting())) {
            OnScreenKeyboardGate.get().noteKbmKey();
        }
    }
}
