/*
 * Hooks the end of each Screen's render-state extraction so the software cursor is drawn after the
 * screen's own content, tooltips and subtitles. The cursor controller decides whether automatic
 * drawing is suppressed. This hook only asks that question, then either draws through the cursor
 * renderer or tells the renderer that this frame was skipped.
 */
package com.peldeto.controlflex.mixin;

import com.peldeto.controlflex.ControlFlex;
import com.peldeto.controlflex.input.CursorRenderer;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Screen 类级别的光标渲染钩子：在 {@code extractRenderStateWithTooltipAndSubtitles} 末尾绘制光标。
 * <ul>
 *   <li>是否抑制自动渲染由
 *       {@link com.peldeto.controlflex.input.CursorController#isAutoRenderSuppressed()} 决定，
 *       本钩子只负责查询与执行。</li>
 *   <li>被抑制时不调用 {@link CursorRenderer#render(GuiGraphicsExtractor)}，
 *       只通知渲染器本帧已被抑制。</li>
 * </ul>
 */
@Mixin(Screen.class)
public class ScreenRenderMixin {

    /**
     * TAIL runs after the screen's extraction has finished, so the cursor lands above everything
     * the screen added in that call.
     */
    @Inject(method = "extractRenderStateWithTooltipAndSubtitles",
            at = @At("TAIL"))
    private void controlflex$renderCursor(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick, CallbackInfo ci) {
        renderCursorIfNeeded(graphics);
    }

    private static void renderCursorIfNeeded(GuiGraphicsExtractor graphics) {
        // A missing controller counts as not suppressed, so the renderer still draws whenever one
        // exists.
        if (ControlFlex.getCursorController() != null && ControlFlex.getCursorController().isAutoRenderSuppressed()) {
            CursorRenderer renderer = ControlFlex.getCursorRenderer();
            if (renderer != null) {
                renderer.noteAutoRenderSuppressed();
            }
            return;
        }
        CursorRenderer renderer = ControlFlex.getCursorRenderer();
        if (renderer != null) renderer.render(graphics);
    }
}
