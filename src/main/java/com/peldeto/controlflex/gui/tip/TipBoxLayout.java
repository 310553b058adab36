package com.peldeto.controlflex.gui.tip;

/** Pure tip-box sizing and screen placement (testable; no GL). */
public final class TipBoxLayout {

    /**
     * Margin kept from every screen edge by the corner and top positions, and subtracted twice
     * from the screen width to cap card width.
     */
    public static final int EDGE = 4;
    /** Horizontal text padding inside the tip card. */
    public static final int PAD_X = 10;
    /** Vertical padding above/below the text. Styles carry their own padding in {@link TipStyle}. */
    public static final int PAD_Y = 4;
    /**
     * Unscaled height of one text line; boxHeight multiplies it by the style's text scale.
     */
    public static final int LINE_H = 11;
    /** Offset of the health row from the screen bottom. */
    public static final int HEALTH_ROW_TOP = 39;
    /** Gap below a bottom-center tip card. */
    public static final int BOTTOM_CENTER_GAP = 10;
    /**
     * Clearance from the screen bottom for {@code "bottom_center"} tips. Larger than
     * {@link #HEALTH_ROW_TOP} so tips do not sit on the hearts.
     */
    public static final int BOTTOM_CENTER_CLEARANCE = 49;

    private TipBoxLayout() {}

    /** x, y, w, h of a placed tip box. */
    public record Rect(int x, int y, int w, int h) {}

    /**
     * Padded card width for one text line of width {@code textW}, scaled by the style and
     * including the style's dot block. {@link #place} clamps the final width to the screen.
     */
    public static int boxWidth(int textW, TipStyle style) {
        // Rounded rather than truncated, so a BADGE line of 100px at 0.85 gives 85px.
        int scaledText = Math.round(textW * style.textScale());
        return scaledText + style.padLeft() + style.padRight() + style.dotBlockWidth();
    }

    /** Padded single-line card height: top/bottom padding around the (scaled) text line. */
    public static int boxHeight(TipStyle style) {
        // Includes two extra pixels beyond the padding, e.g. CLASSIC: 11 + 4 + 4 + 2 = 21.
        return Math.round(LINE_H * style.textScale()) + style.padTop() + style.padBottom() + 2;
    }

    /** Place a {@code boxW x boxH} tip card at the named screen position. */
    public static Rect place(int screenW, int screenH, int boxW, int boxH, String position) {
        // On screens narrower than 8px this goes negative and so does the clamped width.
        int maxW = screenW - EDGE * 2;
        int w = Math.min(boxW, maxW);
        int x;
        int y;
        // A null position takes the default branch, the same as an unknown id.
        switch (position == null ? "" : position) {
            case "top_left" -> {
                x = EDGE;
                y = EDGE;
            }
            case "top_right" -> {
                x = screenW - w - EDGE;
                y = EDGE;
            }
            case "bottom_left" -> {
                x = EDGE;
                y = screenH - boxH - EDGE;
            }
            case "bottom_center" -> {
                // Integer halving, so an odd leftover puts the extra pixel on the right.
                x = (screenW - w) / 2;
                // Only width is clamped; height is not, so a tall card can have a negative y.
                y = screenH - boxH - BOTTOM_CENTER_CLEARANCE;
            }
            case "bottom_right" -> {
                x = screenW - w - EDGE;
                y = screenH - boxH - EDGE;
            }
            // "top_center" and anything unknown map to the top-center default
            default -> {
                x = (screenW - w) / 2;
                y = EDGE;
            }
        }
        return new Rect(x, y, w, boxH);
    }
}
