package com.peldeto.controlflex.gui.tip;

import com.peldeto.controlflex.ControlFlex;
import com.peldeto.controlflex.binding.BindingRegistry;
import com.peldeto.controlflex.compat.MCCompat;
import com.peldeto.controlflex.config.TemplateManager;
import com.peldeto.controlflex.config.TipsConfig;
import com.peldeto.controlflex.gui.util.GuiHelper;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.resources.language.I18n;

import org.joml.Matrix3x2fStack;

/**
 * Renders the layer-switch tip: once the active layer has settled, the layer name is drawn
 * colored by its layer (via {@link LayerColors}), fading in over {@link LayerSwitchTip}'s ramp.
 * Nothing is drawn while a screen is open or when the tip is disabled
 * ({@link com.peldeto.controlflex.config.TipsConfig#layerSwitchEnabled}).
 */
public final class LayerSwitchTipRenderer {
    private static final String KEY_LAYER_SWITCH = "controlflex.tip.layer_switch";
    /** Border color when the style is not layer-colored. */
    private static final int NEUTRAL_BORDER_RGB = 0xAA6633;
    /** Corner radius for the rounded styles. */
    private static final int CORNER_RADIUS = 2;
    /** Thickness of the accent bar in the Accent and Header styles. */
    private static final int ACCENT_BAR = 3;
    /** Tap threshold used when there is no binding registry. */
    private static final int FALLBACK_TAP_MS = 500;

    private LayerSwitchTipRenderer() {
    }

    /** Draws the tip for one HUD frame. */
    public static void renderHud(GuiGraphicsExtractor g) {
        Minecraft mc = Minecraft.getInstance();
        if (mc == null || mc.font == null) return;
        BindingRegistry registry = ControlFlex.getBindingRegistry();
        String active = registry != null ? registry.getActiveLayer() : null;
        long now = System.currentTimeMillis();
        LayerSwitchTip.poll(active, now);
        TemplateManager tm = ControlFlex.getTemplateManager();
        // poll runs before this early return so layer changes made while a screen is open still
        // restart the timer.
        if (MCCompat.getScreen(mc) != null || !TipsConfig.layerSwitchEnabled(tm)) return;
        if (!TipsConfig.isTriggerLayer(active)) return;
        int recommended = LayerSwitchDelay.recommendedMs(registry, tapThresholdMs(registry), now);
        // The config may override the recommended delay computed from shared buttons.
        int delay = TipsConfig.layerSwitchDelayMs(tm, recommended);
        if (!LayerSwitchTip.isSettled(now, delay)) return;
        drawTip(g, mc.font, tipText(active), active, styleOf(tm),
                g.guiWidth(), g.guiHeight(), TipsConfig.layerSwitchPosition(tm),
                TipsConfig.layerSwitchScale(tm), LayerSwitchTip.alpha(now, delay),
                TipsConfig.layerSwitchOpacity(tm));
    }

    /**
     * Draws a style preview of the tip inside a caller-owned cell rect: scaled to the cell,
     * centered, fully opaque and always shown.
     */
    public static void renderSwatch(GuiGraphicsExtractor g, int cellX, int cellY, int cellW, int cellH,
                                    String sampleText, String sampleLayerId, TipStyle style) {
        Minecraft mc = Minecraft.getInstance();
        if (mc == null || mc.font == null || cellW <= 0 || cellH <= 0 || sampleText == null) return;
        int boxW = Math.max(1, TipBoxLayout.boxWidth(mc.font.width(sampleText), style));
        int boxH = Math.max(1, TipBoxLayout.boxHeight(style));
        // Scale to the cell width, clamped to 0.2..0.7.
        float scale = Math.min(0.7f, Math.max(0.2f, (cellW - 4) / (float) boxW));
        int drawnW = Math.max(1, Math.round(boxW * scale));
        int drawnH = Math.max(1, Math.round(boxH * scale));
        int x = cellX + (cellW - drawnW) / 2;
        int y = cellY + (cellH - drawnH) / 2;
        drawTipAt(g, mc.font, sampleText, sampleLayerId, style,
                new TipBoxLayout.Rect(x, y, drawnW, drawnH), scale, 1.0f, 1.0f);
    }

    private static TipStyle styleOf(TemplateManager tm) {
        return TipStyle.fromId(TipsConfig.layerSwitchStyle(tm));
    }

    /** The registry's tap threshold in ms, or {@link #FALLBACK_TAP_MS} without a registry. */
    private static int tapThresholdMs(BindingRegistry registry) {
        return registry != null ? BindingRegistry.ticksToMs(registry.getTapThresholdTicks())
                : FALLBACK_TAP_MS;
    }

    /** The translated tip text with the translated layer name, or the raw id if it has none. */
    private static String tipText(String layerId) {
        String nameKey = LayerSwitchTip.layerNameKey(layerId);
        // Unknown ids show the raw id instead of a missing-translation key; null shows an empty
        // name.
        String name = nameKey != null ? I18n.get(nameKey) : layerId == null ? "" : layerId;
        return I18n.get(KEY_LAYER_SWITCH, name);
    }

    /** The configured scale, shrunk if needed so the box fits the screen width minus 8 px, never below 0.2. */
    private static float fitScale(int boxW, float configuredScale, int screenW) {
        float scale = configuredScale;
        int availW = screenW - 8;
        // Example: a 300 px box at scale 2 on a 400 px screen shrinks to 392/300 ≈ 1.31.
        if (boxW > 0 && boxW * scale > availW) scale = (float) availW / boxW;
        return Math.max(0.2f, scale);
    }

    /** Places and draws one tip on the screen, scaled to fit the screen width. */
    private static void drawTip(GuiGraphicsExtractor g, Font font, String text, String layerId,
                                TipStyle style, int screenW, int screenH, String position,
                                float configuredScale, float fade, float cap) {
        int boxW = TipBoxLayout.boxWidth(font.width(text), style);
        int boxH = TipBoxLayout.boxHeight(style);
        float scale = fitScale(boxW, configuredScale, screenW);
        TipBoxLayout.Rect rect = TipBoxLayout.place(screenW, screenH,
                Math.round(boxW * scale), Math.round(boxH * scale), position);
        drawTipAt(g, font, text, layerId, style, rect, scale, fade, cap);
    }

    /**
     * Draws one tip at an explicit rect + scale, shared by the live HUD ({@link #drawTip})
     * and the swatches ({@link #renderSwatch}). The GUI matrix is translated to the rect
     * origin and scaled, so everything is drawn in unscaled box-local coordinates; the
     * plate is translucent up to {@code cap}.
     */
    private static void drawTipAt(GuiGraphicsExtractor g, Font font, String text, String layerId,
                                  TipStyle style, TipBoxLayout.Rect rect, float scale, float fade, float cap) {
        // Converting back to unscaled units makes the fills under the scaled pose cover the placed
        // rect.
        int localW = Math.max(1, Math.round(rect.w() / scale));
        int localH = Math.max(1, Math.round(rect.h() / scale));

        // Layer-colored chrome for the content-carrying styles; the bare Plain/Gradient styles
        // keep the neutral colors so the layer color rides only the text.
        boolean layerColored = style != TipStyle.PLAIN && style != TipStyle.GRADIENT;
        int plateRgb = layerColored ? LayerColors.plateColorFor(layerId) : LayerColors.NEUTRAL_PLATE;
        int borderRgb = layerColored ? LayerColors.colorFor(layerId) : NEUTRAL_BORDER_RGB;
        int plate = argb(LayerSwitchTip.plateAlpha(cap, fade), plateRgb);
        // The border ignores the opacity setting and follows only the fade, so the frame stays
        // solid.
        int border = argb(LayerSwitchTip.plateAlpha(1f, fade), borderRgb);
        int accent = argb(LayerSwitchTip.textAlpha(fade), LayerColors.colorFor(layerId));
        int textColor = accent;

        Matrix3x2fStack pose = g.pose();
        pose.pushMatrix();
        pose.translate(rect.x(), rect.y());
        pose.scale(scale, scale);

        switch (style) {
            case CLASSIC -> {
                g.fill(0, 0, localW, localH, plate);
                rectBorder(g, localW, localH, border);
            }
            case ACCENT -> {
                g.fill(0, 0, localW, localH, plate);
                g.fill(0, 0, ACCENT_BAR, localH, accent);
            }
            case OUTLINE -> rectBorder(g, localW, localH, border);
            // The gradient fades to the same color at zero alpha, so only the top stays opaque.
            case GRADIENT -> g.fillGradient(0, 0, localW, localH, plate, plate & 0x00FFFFFF);
            case PILL -> GuiHelper.drawRoundedFillWithBorder(g, 0, 0, localW, localH, CORNER_RADIUS, plate, border, 1);
            case BADGE -> {
                GuiHelper.drawRoundedFillWithBorder(g, 0, 0, localW, localH, CORNER_RADIUS, plate, border, 1);
                // A 3 px dot centered vertically in the box.
                int dotY = (localH - 3) / 2;
                g.fill(style.padLeft(), dotY, style.padLeft() + 3, dotY + 3, accent);
            }
            case HEADER -> {
                g.fill(0, 0, localW, localH, plate);
                g.fill(0, 0, localW, ACCENT_BAR, accent);
            }
            default -> { /* PLAIN: text only. */ }
        }

        // Text after any dot block, drawn at style.textScale and vertically centered by the
        // scaled glyph height. Plain/Gradient/Header add a shadow.
        int textX = style.padLeft() + style.dotBlockWidth();
        int contentH = localH - style.padTop() - style.padBottom();
        // Centers the scaled glyph height within the padded content area and never rises above
        // padTop.
        int textY = style.padTop()
                + Math.max(0, Math.round((contentH - font.lineHeight * style.textScale()) / 2f));
        boolean shadow = style == TipStyle.PLAIN || style == TipStyle.GRADIENT || style == TipStyle.HEADER;
        // A nested push keeps the text scale from reaching the chrome and is undone before the
        // outer pop.
        pose.pushMatrix();
        pose.translate(textX, textY);
        pose.scale(style.textScale(), style.textScale());
        g.text(font, text, 0, 0, textColor, shadow);
        pose.popMatrix();

        pose.popMatrix();
    }

    /** 1-px border on the box edges, drawn in box-local coords so the GUI matrix applies. */
    private static void rectBorder(GuiGraphicsExtractor g, int w, int h, int color) {
        g.fill(0, 0, w, 1, color);
        g.fill(0, h - 1, w, h, color);
        g.fill(0, 0, 1, h, color);
        g.fill(w - 1, 0, w, h, color);
    }

    /** Pack a 0..1 alpha with the RGB {@code rgb} into ARGB. */
    private static int argb(float alpha, int rgb) {
        // The alpha is clamped to 0..255 so any alpha outside 0..1 cannot bleed into the RGB bits.
        int a = Math.max(0, Math.min(255, Math.round(255f * alpha)));
        return (a << 24) | (rgb & 0x00FFFFFF);
    }

}
