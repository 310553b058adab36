/*
 * Scales the text of edit boxes that ChatFonts gives a factor other than 1.0, and keeps the chat
 * input's visible text window around the caret. When scaled, getInnerWidth returns
 * EditBoxCursorView.visualInnerWidth of the vanilla width and the factor, and rendering runs
 * inside a pose scaled about the widget's top-left corner. Before every render, the chat input's
 * displayPos is recomputed from its value, cursor and that inner width. A factor of exactly 1.0
 * leaves the width and the render untouched.
 */
package com.peldeto.controlflex.mixin;

import com.peldeto.controlflex.keyboard.ChatFonts;
import com.peldeto.controlflex.keyboard.EditBoxCursorView;
import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(EditBox.class)
public abstract class ChatEditBoxFontMixin {
    @Inject(method = "getInnerWidth", at = @At("RETURN"), cancellable = true, require = 0)
    private void controlflex$visualInnerWidth(CallbackInfoReturnable<Integer> cir) {
        EditBox self = (EditBox) (Object) this;
        float scale = ChatFonts.inputEditBox(self);
        // A factor of exactly 1.0 means this box is not scaled, so the vanilla width is returned
        // as is.
        if (scale == 1.0f) {
            return;
        }

        cir.setReturnValue(EditBoxCursorView.visualInnerWidth(cir.getReturnValueI(), scale));
    }

    @WrapMethod(method = "extractWidgetRenderState", require = 0)
    private void controlflex$scaledRenderWidget(
            GuiGraphicsExtractor graphics,
            int mouseX,
            int mouseY,
            float partialTick,
            Operation<Void> original
    ) {
        // Runs before the scale check, so the chat input's window is synced even when its factor
        // is 1.0.
        controlflex$syncCaretWindow();

        EditBox self = (EditBox) (Object) this;
        float scale = ChatFonts.inputEditBox(self);
        if (scale == 1.0f) {
            original.call(graphics, mouseX, mouseY, partialTick);
            return;
        }

        AbstractWidget widget = (AbstractWidget) (Object) this;
        graphics.pose().pushMatrix();
        // Translate to the origin, scale, then translate back, so the box shrinks about its own
        // corner and keeps its place; at x 10 with scale 0.5, a point drawn at x 30 lands at 10 +
        // (30 - 10) * 0.5 = 20.
        graphics.pose().translate(widget.getX(), widget.getY());
        graphics.pose().scale(scale, scale);
        graphics.pose().translate(-widget.getX(), -widget.getY());
        try {
            original.call(graphics, mouseX, mouseY, partialTick);
        } finally {
            graphics.pose().popMatrix();
        }
    }

    @Unique
    private void controlflex$syncCaretWindow() {
        EditBox self = (EditBox) (Object) this;
        if (!ChatFonts.isChatInput(self)) {
            return;
        }

        Font font = ((EditBoxAccessor) self).controlflex$font();
        if (font == null) {
            return;
        }

        String value = self.getValue();
        int cursor = self.getCursorPosition();
        // The width of an underscore is reserved for the caret; the first argument is true when
        // the cursor sits at or past the end of the text.
        int reserve = EditBoxCursorView.caretReserve(cursor >= value.length(), font.width("_"));
        // getInnerWidth here already goes through the injected override above, so the window is
        // fitted to the scaled width.
        int pos = EditBoxCursorView.displayPos(value, cursor, self.getInnerWidth(), reserve, font::width);
        ((EditBoxAccessor) self).controlflex$setDisplayPos(pos);
    }
}
