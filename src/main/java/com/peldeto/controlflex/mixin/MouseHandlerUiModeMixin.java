/*
 * Tells the on-screen keyboard gate to switch to keyboard/mouse UI on a mouse button press,
 * observing the click without cancelling it.
 */
package com.peldeto.controlflex.mixin;

import com.peldeto.controlflex.input.VirtualKbmInjector;
import com.peldeto.controlflex.keyboard.OnScreenKeyboardGate;

import net.minecraft.client.MouseHandler;
import net.minecraft.client.input.MouseButtonInfo;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Physical mouse press → keyboard/mouse UI mode. */
@Mixin(MouseHandler.class)
public class MouseHandlerUiModeMixin {

    @Inject(method = "onButton", at = @At("HEAD"))
    private void controlflex$markKbmUi(long window, MouseButtonInfo buttonInfo, int action, CallbackInfo ci) {
        // Only presses (GLFW action 1) count, and clicks raised while the injector runs are
        // skipped so synthetic input does not flip the mode.
        if (action == 1 && !VirtualKbmInjector.isInjecting()) {
            OnScreenKeyboardGate.get().markKbmUi();
        }
    }
}
