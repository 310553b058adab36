package com.peldeto.controlflex.keyboard;

/**
 * The size math for the keyboard's keycaps, in particular the <em>action</em> keycaps (CLEAR,
 * DONE), kept as pure functions of their inputs.
 *
 * <ul>
 *   <li>{@link #keycapFit} — the largest scale at which content of a given size fits inside a key
 *       cap, inset on every side by the given padding, capped at a maximum.</li>
 *   <li>{@link #scaledTextWidth} — the width of a text label after applying the fixed text
 *       scale.</li>
 * </ul>
 */
public final class KeycapActionScale {
    private KeycapActionScale() {}

    /** Pixels between the two action columns and the separators bordering them. */
    public static final int GAP = 2;

    /** The largest per-action-key scale factor. */
    public static final float ACTION_MAX_FIT = 1.6f;

    /**
     * Returns the width of a label {@code fontWidth} pixels wide after scaling, rounded; negative
     * widths count as zero.
     */
    public static int scaledTextWidth(int fontWidth) {
        // A fixed text scale of 0.648, e.g. a 50-pixel label becomes round(32.4) = 32.
        return Math.round(Math.max(0, fontWidth) * KeyboardGeometry.KEY_LABEL_SCALE);
    }

    /**
     * The largest factor at which content of {@code contentW x contentH} fits inside an
     * {@code innerW x innerH} key cap whose every side is inset by {@code inset} pixels. Capped at
     * {@code maxFit} and floored at 0.01.
     */
    public static float keycapFit(int innerW, int innerH, int inset, int contentW, int contentH, float maxFit) {
        // Negative insets count as zero, and usable size never drops below one pixel, so a cap
        // smaller than its padding still yields a positive fit.
        float usableW = Math.max(1, innerW - 2 * Math.max(0, inset));
        float usableH = Math.max(1, innerH - 2 * Math.max(0, inset));
        // Content sizes below one are treated as one to avoid division by zero.
        float byW = usableW / Math.max(1, contentW);
        float byH = usableH / Math.max(1, contentH);
        // The smaller axis ratio keeps the aspect ratio; e.g. a 20×10 cap with inset 2 and 8×8
        // content gives min(2.0, 0.75) = 0.75, under maxFit 1.6.
        return Math.max(0.01f, Math.min(maxFit, Math.min(byW, byH)));
    }

    /** True for the keyboard's <em>action</em> keycaps (CLEAR, DONE). */
    public static boolean isActionKey(KeyboardKey.Kind kind) {
        // ENTER is the key labelled Done, so it counts as an action key alongside CLEAR.
        return kind == KeyboardKey.Kind.CLEAR || kind == KeyboardKey.Kind.ENTER;
    }

    /**
     * True for keys drawn as fitted glyphs (Backspace, Space and the action keys) rather than
     * font-rendered labels.
     */
    public static boolean isGlyphKeycap(KeyboardKey.Kind kind) {
        return kind == KeyboardKey.Kind.BACKSPACE
                || kind == KeyboardKey.Kind.SPACE
                || isActionKey(kind);
    }
}
