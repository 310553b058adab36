/*
 * Filters both cursor position getters through the Screen Menu mask and, while the mask owns the
 * wheel, turns scroll events into menu steps instead of vanilla scrolling.
 */
package com.peldeto.controlflex.mixin;

import com.peldeto.controlflex.gui.screenmenu.ScreenMenuMask;
import com.peldeto.controlflex.gui.screenmenu.ScreenMenuSession;
import com.llamalad7.mixinextras.injector.ModifyReturnValue;

import net.minecraft.client.MouseHandler;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** xpos/ypos reads go through {@link ScreenMenuMask#parked}; while the Screen Menu owns the wheel, scrolling is routed to it and cancelled. */
@Mixin(MouseHandler.class)
public class MouseHandlerScreenMaskMixin {

    @ModifyReturnValue(method = "xpos", at = @At("RETURN"))
    private double controlflex$maskXpos(double original) {
        return ScreenMenuMask.parked(original);
    }

    @ModifyReturnValue(method = "ypos", at = @At("RETURN"))
    private double controlflex$maskYpos(double original) {
        return ScreenMenuMask.parked(original);
    }

    @Inject(method = "onScroll", at = @At("HEAD"), cancellable = true)
    private void controlflex$routeWheel(long window, double xOffset, double yOffset, CallbackInfo ci) {
        if (!ScreenMenuMask.ownsWheel()) return;
        // GLFW gives wheel-up as positive yOffset; rounding then negating maps 1.0 to step -1 and
        // -2.4 to step 2, while offsets smaller than 0.5 in size give step 0.
        ScreenMenuSession.wheelStep(-(int) Math.round(yOffset));
        ci.cancel();
    }
}
