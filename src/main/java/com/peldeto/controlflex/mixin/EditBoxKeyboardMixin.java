/*
 * Opens the on-screen keyboard when an edit box is clicked. The hook sits on AbstractWidget's
 * mouseClicked, narrows to active EditBox instances under the pointer, and asks KeyboardLayer to
 * open for the current screen. Nothing is returned or cancelled, so the click still takes its
 * normal course.
 */
package com.peldeto.controlflex.mixin;

import com.peldeto.controlflex.compat.MCCompat;
import com.peldeto.controlflex.keyboard.KeyboardLayer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.input.MouseButtonEvent;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(AbstractWidget.class)
public class EditBoxKeyboardMixin {
    @Inject(method = "mouseClicked(Lnet/minecraft/client/input/MouseButtonEvent;Z)Z", at = @At("HEAD"))
    private void controlflex$openOskOnClick(
            MouseButtonEvent event,
            boolean doubleClick,
            CallbackInfoReturnable<Boolean> cir
    ) {
        // Only button 1, the left mouse button, opens the keyboard. Nothing is cancelled, so
        // vanilla click handling still runs.
        if (event.button() != 1) return;
        // The mixin targets every widget, so anything that is not an EditBox is skipped here.
        if (!((Object) this instanceof EditBox self)) return;
        // Inactive boxes, and clicks outside the box's bounds, do not open the keyboard.
        if (!self.isActive() || !self.isMouseOver(event.x(), event.y())) return;

        KeyboardLayer.tryOpen(MCCompat.getScreen(Minecraft.getInstance()), self);
    }
}
