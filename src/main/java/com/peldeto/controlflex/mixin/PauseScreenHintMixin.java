package com.peldeto.controlflex.mixin;

import com.peldeto.controlflex.gui.hint.UnfocusedPauseHintRenderer;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.PauseScreen;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Renders the unfocused-pause hint on {@link PauseScreen}.
 *
 * <p>Injecting at {@code TAIL} of {@code extractRenderState} draws the hint
 * on top of the pause menu frame.
 */
@Mixin(PauseScreen.class)
public class PauseScreenHintMixin {

    /**
     * TAIL runs after the pause screen has added all of its own elements, so the hint is layered
     * above the menu frame.
     */
    @Inject(method = "extractRenderState", at = @At("TAIL"))
    private void controlflex$renderUnfocusedPauseHint(
            GuiGraphicsExtractor graphics,
            int mouseX,
            int mouseY,
            float partialTick,
            CallbackInfo ci) {
        // The PauseScreen instance is passed through, which lets the renderer use this screen's
        // own layout and state.
        UnfocusedPauseHintRenderer.render(graphics, (PauseScreen)(Object)this);
    }
}
