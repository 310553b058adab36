/*
 * Calls ControlsScreenInjector.onScreenResized with the screen once Screen.resize returns, so that
 * handler runs after the resize body has finished. The cast through Object is the usual Mixin way
 * to reach the target instance.
 */
package com.peldeto.controlflex.mixin;

import com.peldeto.controlflex.gui.ControlsScreenInjector;

import net.minecraft.client.gui.screens.Screen;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Screen.class)
public class ScreenResizeMixin {

    @Inject(method = "resize", at = @At("RETURN"))
    private void controlflex$repositionInjectedWidgets(int width, int height, CallbackInfo ci) {
        ControlsScreenInjector.onScreenResized((Screen) (Object) this);
    }
}
