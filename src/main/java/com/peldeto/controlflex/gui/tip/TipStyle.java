package com.peldeto.controlflex.gui.tip;

/**
 * Visual style for floating tip boxes.
 * Persisted as a short string id (see {@link #fromId}).
 */
public enum TipStyle {

    /** Neutral card with balanced padding — the default. */
    CLASSIC("classic", 10, 10, 4, 4, 1.0f, false, false),
    /** Card with extra left padding for an accent stripe; uses the layer color. */
    ACCENT("accent", 13, 10, 4, 4, 1.0f, true, false),
    /** No padding — bare text. */
    PLAIN("plain", 0, 0, 0, 0, 1.0f, false, false),
    /** Outlined card. */
    OUTLINE("outline", 10, 10, 4, 4, 1.0f, false, false),
    /** Card with a gradient fill. */
    GRADIENT("gradient", 10, 10, 4, 4, 1.0f, false, false),
    /** Pill-shaped card. */
    PILL("pill", 11, 11, 4, 4, 1.0f, false, false),
    /** Compact card with a colored dot beside a smaller label. */
    BADGE("badge", 7, 7, 3, 3, 0.85f, true, true),
    /** Card with a colored header; uses the layer color. */
    HEADER("header", 10, 10, 5, 4, 1.0f, true, false);

    /** Width of the color dot drawn at the BADGE style's left edge. */
    public static final int DOT = 3;
    /** Gap between the color dot and the text in the BADGE style. */
    public static final int DOT_GAP = 3;

    /**
     * Persisted string id; fromId matches it exactly and case-sensitively.
     */
    private final String id;
    private final int padLeft;
    private final int padRight;
    private final int padTop;
    private final int padBottom;
    private final float textScale;
    private final boolean usesLayerColor;
    private final boolean hasDot;

    TipStyle(String id, int padLeft, int padRight, int padTop, int padBottom,
                 float textScale, boolean usesLayerColor, boolean hasDot) {
        this.id = id;
        this.padLeft = padLeft;
        this.padRight = padRight;
        this.padTop = padTop;
        this.padBottom = padBottom;
        this.textScale = textScale;
        this.usesLayerColor = usesLayerColor;
        this.hasDot = hasDot;
    }

    public String id() {
        return id;
    }

    public int padLeft() {
        return padLeft;
    }

    public int padRight() {
        return padRight;
    }

    public int padTop() {
        return padTop;
    }

    public int padBottom() {
        return padBottom;
    }

    /** Draw scale applied to the card's text (1.0 = normal). */
    public float textScale() {
        return textScale;
    }

    /** True when the style draws color from the tip layer. */
    public boolean usesLayerColor() {
        return usesLayerColor;
    }

    /** Whether the style draws a color dot to the left of the label. */
    public boolean hasDot() {
        return hasDot;
    }

    /** Horizontal space the color dot occupies (0 when the style has no dot). */
    public int dotBlockWidth() {
        // Only styles built with hasDot add DOT + DOT_GAP, which is 6px, to the card width.
        return hasDot ? DOT + DOT_GAP : 0;
    }

    /** Look up a style by persisted id, falling back to {@link #CLASSIC} for unknown/missing ids. */
    public static TipStyle fromId(String raw) {
        if (raw == null) {
            return CLASSIC;
        }
        for (TipStyle style : values()) {
            if (style.id.equals(raw)) {
                return style;
            }
        }
        return CLASSIC;
    }
}
