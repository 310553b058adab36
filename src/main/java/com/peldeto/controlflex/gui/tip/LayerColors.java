package com.peldeto.controlflex.gui.tip;

/**
 * Per-layer accent colors for the layer-switch tip and its plate.
 *
 * <p>Accents are packed ARGB; callers supply their own alpha. Unknown or inactive layers get
 * the Shift Layer 1 color as a fallback.
 */
public final class LayerColors {

    /** Main layer: green. */
    private static final int MAIN = 0xFF7FBF5F;
    /** Shift layers 1-4: blue, teal, lavender, gold. */
    private static final int SHIFT1 = 0xFF55AAFF;
    private static final int SHIFT2 = 0xFF55D4C0;
    private static final int SHIFT3 = 0xFFB58CFF;
    private static final int SHIFT4 = 0xFFE8C84A;

    /** Neutral dark plate base (packed RGB) that the layer color tints. */
    public static final int NEUTRAL_PLATE = 0x222218;
    /** How much of the layer color biases the fixed-{@link #NEUTRAL_PLATE} tip fill. */
    private static final float PLATE_TINT = 0.30f;

    private LayerColors() {}

    /** The accent for {@code layerId}, or the Shift Layer 1 color if unknown or null. */
    public static int colorFor(String layerId) {
        if (layerId == null) return SHIFT1;
        return switch (layerId) {
            case "main" -> MAIN;
            case "shift2" -> SHIFT2;
            case "shift3" -> SHIFT3;
            case "shift4" -> SHIFT4;
            default -> SHIFT1;
        };
    }

    /**
     * The layer's accent gently tinting {@link #NEUTRAL_PLATE} — a dark plate that only
     * faintly hints at the layer color.
     */
    public static int plateColorFor(String layerId) {
        // Result is packed RGB with no alpha; callers add it.
        return mix(NEUTRAL_PLATE, colorFor(layerId), PLATE_TINT);
    }

    /** Per-channel linear mix {@code base*(1-t) + tint*t}, returned as packed RGB. */
    private static int mix(int base, int tint, float t) {
        // Channel example at t = 0.3: base 0x22 and tint 0x55 give round(34*0.7 + 85*0.3) = 49.
        int r = Math.round(((base >> 16) & 0xFF) * (1 - t) + ((tint >> 16) & 0xFF) * t);
        int g = Math.round(((base >> 8) & 0xFF) * (1 - t) + ((tint >> 8) & 0xFF) * t);
        int b = Math.round((base & 0xFF) * (1 - t) + (tint & 0xFF) * t);
        return (r << 16) | (g << 8) | b;
    }
}
