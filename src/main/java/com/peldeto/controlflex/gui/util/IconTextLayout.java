package com.peldeto.controlflex.gui.util;

/**
 * Even spacing for icon+text rows inside a fixed-height hit area.
 *
 * <p>Rows share one height; vertical gaps are equal between consecutive rows,
 * capped at {@value #MAX_GAP} px, and the total height stays within {@code boxH}
 * when the box is tall enough.
 *
 * <p>Engine-agnostic: only {@code lineH} and {@code boxH} matter, so this is
 * testable without booting Minecraft.
 */
public final class IconTextLayout {

    /** Maximum gap between consecutive rows. */
    public static final int MAX_GAP = 3;

    private IconTextLayout() {}

    /**
     * Top Y of each row's content box, relative to the top of {@code boxH}.
     * A single row is vertically centered; multiple rows use up to {@link #MAX_GAP}
     * between rows, centered when slack remains.
     *
     * @param lineCount 1..N rows; 0 returns an empty array
     * @param lineH     height of one row (px)
     * @param boxH      vertical hit area (px)
     */
    public static int[] lineYs(int lineCount, int lineH, int boxH) {
        // A negative count is treated like zero.
        if (lineCount <= 0) return new int[0];
        if (lineCount == 1) {
            // When the line is taller than the box, it is pinned to the top instead of given a
            // negative offset.
            return new int[] { Math.max(0, (boxH - lineH) / 2) };
        }

        // Ideal gap spreads all slack between rows; when rows overflow the box it goes negative
        // and is clamped to 0 below.
        int gap = (boxH - lineCount * lineH) / (lineCount - 1);
        gap = Math.max(0, Math.min(MAX_GAP, gap));

        int total = lineCount * lineH + (lineCount - 1) * gap;
        // For 3 rows of 10px in a 40px box: gap = 5, capped to 3, total 36, start 2, ys = 2, 15,
        // 28.
        int start = Math.max(0, (boxH - total) / 2);

        int[] ys = new int[lineCount];
        for (int i = 0; i < lineCount; i++) {
            ys[i] = start + i * (lineH + gap);
        }
        return ys;
    }
}
