package com.peldeto.controlflex.keyboard;

import net.minecraft.client.gui.GuiGraphicsExtractor;

/**
 * 16x16 pixel glyph for the CAPS SHIFT key, drawn in code.
 *
 * <p>The shape is an up-arrow: a triangular head pointing up above a
 * vertical stem. {@link #draw} paints either the filled mask or a 1-px
 * OUTLINE of it.
 */
public final class CapsShiftGlyph {

    /**
     * Width and height of the mask grid. FILL_ROWS must have exactly this many rows.
     */
    public static final int SIZE = 16;

    /* 16x16 ASCII grid, '#' = filled, '.' = transparent.
       Layout: arrow head widening downwards, then a stem. */
    private static final String[] FILL_ROWS = new String[] {
            "................",
            "................",
            ".......##.......",
            "......####......",
            ".....######.....",
            "....########....",
            "...##########...",
            "..############..",
            ".##############.",
            ".....######.....",
            ".....######.....",
            ".....######.....",
            ".....######.....",
            "................",
            "................",
            "................"
    };

    /**
     * FILL must be initialised before OUTLINE, because static initialisers run in textual order
     * and outlineOf reads FILL.
     */
    private static final boolean[][] FILL = parse(FILL_ROWS);
    private static final boolean[][] OUTLINE = outlineOf(FILL);

    private CapsShiftGlyph() {
    }

    /**
     * Returns a fresh copy, so callers can change the result without altering the glyph used by
     * draw.
     */
    public static boolean[][] fill() {
        return copy(FILL);
    }

    public static boolean[][] outline() {
        return copy(OUTLINE);
    }

    /**
     * Sentinel {@code insetX} value that means "center on the key".
     * Any other value is the glyph's left offset from the key's left edge.
     */
    public static final int CENTER = Integer.MIN_VALUE;

    /**
     * Draw the glyph centered inside the key at {@code (kx, ky, keyW, rowH)}.
     * Scale is chosen so the drawn glyph fits inside the key with a 1-px
     * margin.
     *
     * @param g        target graphics
     * @param kx/ky    key top-left
     * @param keyW/rowH key footprint
     * @param on       true to draw the FILL mask, false for the OUTLINE mask
     * @param color    ARGB colour to paint the solid pixels with
     */
    public static void draw(GuiGraphicsExtractor g, int kx, int ky, int keyW, int rowH, boolean on, int color) {
        draw(g, kx, ky, keyW, rowH, on, color, CENTER);
    }

    /**
     * Same as {@link #draw(GuiGraphicsExtractor, int, int, int, int, boolean, int)},
     * but {@code insetX} positions the glyph horizontally — pass
     * {@link #CENTER} to centre it on the key, or an offset from the
     * key's left edge.
     */
    public static void draw(GuiGraphicsExtractor g, int kx, int ky, int keyW, int rowH, boolean on, int color,
                            int insetX) {
        draw(g, kx, ky, keyW, rowH, on, color, insetX, 0);
    }

    /**
     * Variant taking a fixed maximum height for the drawn glyph, in pixels.
     * The size is additionally clamped by {@code targetH}. Pass {@code 0}
     * (or negative) to fall back to the key-derived sizing.
     */
    public static void draw(GuiGraphicsExtractor g, int kx, int ky, int keyW, int rowH, boolean on, int color,
                            int insetX, int targetH) {
        // Cap to the smaller of key footprint and optional target height.
        int cap = (targetH > 0) ? Math.min(targetH, Math.min(keyW, rowH)) : Math.min(keyW, rowH);
        // Reserves a 1-px margin on each side and never goes below 1, so a key of 18 px or less
        // still gets a scale of 1.
        int maxDraw = Math.max(1, cap - 2);
        // Integer scale keeps every mask pixel the same size. A 40-px key gives maxDraw 38 and
        // scale 2, so draw is 32 before the 0.5 transform.
        int scale = Math.max(1, maxDraw / SIZE);
        int draw = SIZE * scale;
        // Reads the shared masks directly rather than through the copying accessors, so nothing
        // here may write into px.
        boolean[][] px = on ? FILL : OUTLINE;

        // The final transform is scaled by 0.5 in addition to the integer
        // scale, halving the on-screen size.
        final float extra = 0.5f;

        // Compute the horizontal anchor. `insetX == CENTER` is a sentinel
        // for "centre on the key"; any other value places the glyph's left
        // edge that far from the key's left edge. `draw` is the pre-halving
        // size, so half of it is scaled by the extra 0.5.
        float anchorX = (insetX == CENTER)
                ? kx + keyW / 2.0f
                : kx + insetX + (draw / 2.0f) * extra;

        g.pose().pushMatrix();
        g.pose().translate(anchorX, ky + rowH / 2.0f);
        g.pose().scale(extra, extra);
        // Centres the grid on the translated anchor, so a cell's top-left sits at x0 + x * scale
        // in the scaled space.
        int x0 = -draw / 2;
        int y0 = -draw / 2;
        for (int y = 0; y < SIZE; y++) {
            for (int x = 0; x < SIZE; x++) {
                if (px[y][x]) {
                    int sx = x0 + x * scale;
                    int sy = y0 + y * scale;
                    g.fill(sx, sy, sx + scale, sy + scale, color);
                }
            }
        }
        g.pose().popMatrix();
    }

    private static boolean[][] parse(String[] rows) {
        boolean[][] out = new boolean[SIZE][SIZE];
        for (int y = 0; y < SIZE; y++) {
            String row = rows[y];
            for (int x = 0; x < SIZE; x++) {
                // Spaces count as transparent, like '.'. Every row must hold at least SIZE
                // characters, or charAt throws during class initialisation.
                out[y][x] = row.charAt(x) != '.' && row.charAt(x) != ' ';
            }
        }
        return out;
    }

    /**
     * Keeps a filled pixel when any of its four orthogonal neighbours is empty or off the grid,
     * giving a 1-px inner edge.
     */
    private static boolean[][] outlineOf(boolean[][] fill) {
        boolean[][] out = new boolean[SIZE][SIZE];
        int[] dx = {-1, 1, 0, 0};
        int[] dy = {0, 0, -1, 1};
        for (int y = 0; y < SIZE; y++) {
            for (int x = 0; x < SIZE; x++) {
                if (!fill[y][x]) continue;
                for (int i = 0; i < 4; i++) {
                    int nx = x + dx[i];
                    int ny = y + dy[i];
                    if (nx < 0 || ny < 0 || nx >= SIZE || ny >= SIZE || !fill[ny][nx]) {
                        out[y][x] = true;
                        break;
                    }
                }
            }
        }
        return out;
    }

    private static boolean[][] copy(boolean[][] src) {
        boolean[][] out = new boolean[SIZE][SIZE];
        for (int y = 0; y < SIZE; y++) System.arraycopy(src[y], 0, out[y], 0, SIZE);
        return out;
    }
}
