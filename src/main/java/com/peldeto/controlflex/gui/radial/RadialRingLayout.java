/*
 * Derives all radial ring sizes from one slot size clamped to 16–48 px, with scale factors taken
 * relative to the 24 px default. metrics scales spacing and icon sizes with the slot, then sizes
 * the ring so every slot fits around it.
 */
package com.peldeto.controlflex.gui.radial;

import net.minecraft.util.Mth;

/**
 * Radial ring geometry; radial and ring radii are derived from the slot size.
 */
public final class RadialRingLayout {
    public static final int DEFAULT_SLOT_SIZE = 24;
    public static final int MIN_SLOT_SIZE = 16;
    public static final int MAX_SLOT_SIZE = 48;

    /** Scale factor relative to the default slot size; converted via {@link #slotSizeFromScale(float)}. */
    public static final float DEFAULT_SCALE = DEFAULT_SLOT_SIZE / 24f;
    public static final float MIN_SCALE = MIN_SLOT_SIZE / 24f;
    public static final float MAX_SCALE = MAX_SLOT_SIZE / 24f;

    /** Base icon draw size at default slot size. */
    public static final int BASE_ICON_DRAW_SIZE = 16;
    /** Base icon inset at default slot size. */
    public static final int BASE_ICON_INSET = 4;
    public static final int BASE_BUTTON_SPACING = 6;

    /** @deprecated use slot metrics from {@link #metrics(int, int)} */
    @Deprecated
    public static final int BUTTON_SIZE = DEFAULT_SLOT_SIZE;
    /** @deprecated use slot metrics from {@link #metrics(int, int)} */
    @Deprecated
    public static final int BUTTON_HALF = DEFAULT_SLOT_SIZE / 2;

    private RadialRingLayout() {
    }

    /**
     * The range runs from 16/24, about 0.667, to 48/24 = 2.0.
     */
    public static float clampScale(float fontRelativeScale) {
        return net.minecraft.util.Mth.clamp(fontRelativeScale, MIN_SCALE, MAX_SCALE);
    }

    public static int slotSizeFromScale(float fontRelativeScale) {
        // Example: scale 1.5 gives round(24 × 1.5) = 36 px; scale 3 is first clamped to 2.0 and
        // gives 48 px.
        return clampSlotSize(Math.round(DEFAULT_SLOT_SIZE * clampScale(fontRelativeScale)));
    }

    public static int clampSlotSize(int slotSizePx) {
        return net.minecraft.util.Mth.clamp(slotSizePx, MIN_SLOT_SIZE, MAX_SLOT_SIZE);
    }

    public static Metrics metricsForScale(int slotCount, float fontRelativeScale) {
        return metrics(slotCount, slotSizeFromScale(fontRelativeScale));
    }

    public static Metrics metrics(int slotCount, int slotSizePx) {
        int sz = clampSlotSize(slotSizePx);
        // s is the ratio to the default size; for example sz 36 gives s 1.5, spacing 9, icon inset
        // 6 and icon size 24.
        float s = sz / (float) DEFAULT_SLOT_SIZE;
        int spacing = Math.round(BASE_BUTTON_SPACING * s);
        int iconInset = Math.round(BASE_ICON_INSET * s);
        int iconDraw = Math.round(BASE_ICON_DRAW_SIZE * s);
        // At least one slot is assumed, so an empty menu still gets a ring of valid size.
        int n = Math.max(1, slotCount);

        // Each slot takes its diagonal plus the spacing along the ring's circumference.
        float pitchRadius = (float) Math.sqrt(2.0 * sz * sz) + spacing;
        float minRadialRadius = sz * 4f / 3f;
        float keepTouchingInner = sz * 9f / 8f;
        float minInner = sz * 3f / 4f;
        float radialOuterMargin = sz * 7f / 8f;

        // The radius makes n slots of that pitch fill the circle, with 4/3 slot size as the
        // minimum. Example for 24 px and 8 slots: pitch ≈ 39.94, radius ≈ 50.85, inner =
        // max(23.85, 18) = 23.85, outer ≈ 71.85.
        float radialRadius = Math.max(pitchRadius * n / (2f * (float) Math.PI), minRadialRadius);
        float ringInnerRadius = Math.max(radialRadius - keepTouchingInner, minInner);
        float ringOuterRadius = radialRadius + radialOuterMargin;

        return new Metrics(
            sz,
            sz / 2,
            iconDraw,
            iconInset,
            spacing,
            radialRadius,
            ringInnerRadius,
            ringOuterRadius
        );
    }

    /**
     * Always uses the default 24 px slot size.
     */
    public static Geometry compute(int slotCount) {
        Metrics m = metrics(slotCount, DEFAULT_SLOT_SIZE);
        return new Geometry(m.radialRadius(), m.ringInnerRadius(), m.ringOuterRadius());
    }

    public record Geometry(float radialRadius, float ringInnerRadius, float ringOuterRadius) {
    }

    public record Metrics(
        int slotSize,
        int slotHalf,
        int iconDrawSize,
        int iconInset,
        int buttonSpacing,
        float radialRadius,
        float ringInnerRadius,
        float ringOuterRadius
    ) {
    }
}
