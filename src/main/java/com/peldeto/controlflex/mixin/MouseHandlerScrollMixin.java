/*
 * Stores the latest raw wheel offsets in static fields on each scroll event, without cancelling
 * it, so scroll code elsewhere can read them afterwards.
 */
package com.peldeto.controlflex.mixin;

import com.peldeto.controlflex.gui.scroll.ScrollHelper;

import net.minecraft.client.MouseHandler;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Captures GLFW scroll offsets for {@link com.peldeto.controlflex.gui.scroll.ScrollHelper}. */
@Mixin(MouseHandler.class)
public class MouseHandlerScrollMixin {

    @Inject(method = "onScroll", at = @At("HEAD"))
    private void controlflex$captureScrollOffsets(long window, double xOffset, double yOffset, CallbackInfo ci) {
        // Each event overwrites both values rather than adding to them.
        ScrollHelper.lastScrollXOffset = xOffset;
        ScrollHelper.lastScrollYOffset = yOffset;
    }
}
