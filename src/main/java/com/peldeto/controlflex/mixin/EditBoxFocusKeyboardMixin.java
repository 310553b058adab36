/*
 * Records edit boxes for the on-screen keyboard. Whenever a box gains focus, it is noted with the
 * current screen by both the focus tracker and the obstacle tracker. Every time a box renders, its
 * position and size are reported to the obstacle tracker together with the graphics context.
 */
package com.peldeto.controlflex.mixin;

import com.peldeto.controlflex.compat.MCCompat;
import com.peldeto.controlflex.keyboard.KeyboardObstacles;
import com.peldeto.controlflex.keyboard.OskFocusTracker;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(EditBox.class)
public class EditBoxFocusKeyboardMixin {
    @Inject(method = "setFocused(Z)V", at = @At("TAIL"))
    private void controlflex$trackFocusedField(boolean focused, CallbackInfo ci) {
        // Losing focus is not reported; only a box that becomes focused is recorded.
        if (!focused) return;

        EditBox self = (EditBox) (Object) this;
        Minecraft mc = Minecraft.getInstance();
        // The screen comes through MCCompat and may be null, which is passed on as is.
        Screen screen = mc == null ? null : MCCompat.getScreen(mc);
        OskFocusTracker.note(screen, self);
        KeyboardObstacles.noteFocused(screen, self);
    }

    /**
     * Runs at HEAD on every render, so the bounds are noted before the box draws itself; require =
     * 0 lets the mixin load if the method is absent.
     */
    @Inject(
            method = "extractWidgetRenderState(Lnet/minecraft/client/gui/GuiGraphicsExtractor;IIF)V",
            at = @At("HEAD"),
            require = 0
    )
    private void controlflex$noteDrawnBox(
            GuiGraphicsExtractor graphics,
            int mouseX,
            int mouseY,
            float partialTick,
            CallbackInfo ci
    ) {
        EditBox self = (EditBox) (Object) this;
        KeyboardObstacles.noteRendered(self, graphics, self.getX(), self.getY(), self.getWidth(), self.getHeight());
    }
}
