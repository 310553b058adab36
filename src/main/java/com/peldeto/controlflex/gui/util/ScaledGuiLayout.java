package com.peldeto.controlflex.gui.util;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.MouseButtonEvent;

/**
 * Uniform GUI scale for narrow screens:
 * <ul>
 *   <li>{@code uiScale} — screen width / minimum layout width, clamped to [minScale, 1]; divide mouse coords by it.</li>
 *   <li>{@link #scaledWidth()} / {@link #scaledHeight()} — screen in logical pixels (screen / uiScale).</li>
 * </ul>
 */
public final class ScaledGuiLayout {
    public static final int DEFAULT_MIN_LAYOUT_WIDTH = 580;
    public static final float DEFAULT_MIN_SCALE = 0.65F;

    private final int minLayoutWidth;
    private final float minScale;
    private float uiScale = 1.0F;
    private int screenWidth;
    private int screenHeight;

    public ScaledGuiLayout(int minLayoutWidth, float minScale) {
        this.minLayoutWidth = minLayoutWidth;
        this.minScale = minScale;
    }

    public static ScaledGuiLayout defaults() {
        return new ScaledGuiLayout(DEFAULT_MIN_LAYOUT_WIDTH, DEFAULT_MIN_SCALE);
    }

    public void update(int width, int height) {
        this.screenWidth = width;
        this.screenHeight = height;
        // The scale is clamped to [minScale, 1]. Example: width 435 with a minimum width of 580
        // gives 0.75; width 300 gives 0.517, raised to 0.65; a wide screen stays at 1.
        this.uiScale = Math.max(minScale, Math.min(1.0F, width / (float) minLayoutWidth));
    }

    public float getUiScale() {
        return uiScale;
    }

    public int scaledWidth() {
        // Logical size is the screen size divided by the scale, truncated. Example: 435 / 0.75 =
        // 580.
        return (int) (screenWidth / uiScale);
    }

    public int scaledHeight() {
        return (int) (screenHeight / uiScale);
    }

    public double unscaleX(double mouseX) {
        return mouseX / uiScale;
    }

    public double unscaleY(double mouseY) {
        return mouseY / uiScale;
    }

    public MouseButtonEvent toLogicalEvent(MouseButtonEvent event) {
        // Returns a new event in logical coordinates; the button info is carried over unchanged.
        return new MouseButtonEvent(unscaleX(event.x()), unscaleY(event.y()), event.buttonInfo());
    }

    /**
     * Enables a scissor over the rect {@code x,y,w,h}, passed through to
     * {@link GuiGraphicsExtractor#enableScissor} unchanged.
     */
    public void enableScaledScissor(GuiGraphicsExtractor g, int x, int y, int w, int h) {
        // Coordinates are converted from width and height to corner form; no scaling is applied
        // here.
        g.enableScissor(x, y, x + w, y + h);
    }
}
