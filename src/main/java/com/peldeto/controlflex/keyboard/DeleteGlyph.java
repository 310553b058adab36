/*
 * Draws a fixed 16×16 icon from a character grid as filled squares. The grid is parsed once into a
 * boolean table that every draw reads. draw() fits the icon into a key cell and centres it, blit()
 * paints it at a given cell size, and the drawnWidth/drawnOffsetX helpers give its scaled extent.
 */
package com.peldeto.controlflex.keyboard;

import net.minecraft.client.gui.GuiGraphicsExtractor;

public final class DeleteGlyph {
    public static final int SIZE = 16;

    private static final String[] PIXEL_ROWS = {
        "................",
        "................",
        "................",
        ".....##########.",
        "....#.........#.",
        "...#....#...#.#.",
        "..#......#.#..#.",
        ".#........#...#.",
        "..#......#.#..#.",
        "...#....#...#.#.",
        "....#.........#.",
        ".....##########.",
        "................",
        "................",
        "................",
        "................"
    };

    /**
     * Parsed once at class load. parse reads 16 rows of 16 characters each, so a shorter row or
     * fewer rows would throw during class initialisation.
     */
    private static final boolean[][] PIXELS = parse(PIXEL_ROWS);

    public static final int INK_LEFT = 1;
    public static final int INK_RIGHT = 14;

    private DeleteGlyph() {}

    /**
     * Scales a 15-unit width, clamping the scale to at least 0.01 and the result to at least 1.
     * Scale 2 gives 30.
     */
    public static int drawnWidth(float scale) {
        return Math.max(1, Math.round(15f * Math.max(0.01f, scale)));
    }

    public static int drawnOffsetX(float scale) {
        return Math.round(INK_LEFT * Math.max(0.01f, scale));
    }

    /**
     * Returns a fresh copy, so callers cannot alter the shared grid that blit reads.
     */
    public static boolean[][] pixels() {
        return copy(PIXELS);
    }

    public static void draw(GuiGraphicsExtractor g, int kx, int ky, int keyW, int rowH, int color) {
        // Trace with keyW 40 and rowH 34: maxDraw is 32, scale is 32/16 = 2, and draw is 32.
        int maxDraw = Math.max(1, Math.min(keyW, rowH) - 2);
        int scale = Math.max(1, maxDraw / SIZE);
        int draw = SIZE * scale;
        g.pose().pushMatrix();
        g.pose().translate(kx + keyW / 2f, ky + rowH / 2f);
        // The pose is halved after translating to the key centre. Blitting at -draw/2 therefore
        // centres the icon, and the example's 32-unit icon covers 16 screen units.
        g.pose().scale(0.5f, 0.5f);
        blit(g, -draw / 2, -draw / 2, scale, color);
        g.pose().popMatrix();
    }

    /**
     * Each set cell becomes an s×s fill at x+px*s, y+py*s. A scale below 1 is treated as 1.
     */
    public static void blit(GuiGraphicsExtractor g, int x, int y, int scale, int color) {
        int s = Math.max(1, scale);
        for (int py = 0; py < SIZE; py++) {
            for (int px = 0; px < SIZE; px++) {
                if (!PIXELS[py][px]) {
                    continue;
                }
                int sx = x + px * s;
                int sy = y + py * s;
                g.fill(sx, sy, sx + s, sy + s, color);
            }
        }
    }

    private static boolean[][] parse(String[] rows) {
        boolean[][] out = new boolean[SIZE][SIZE];
        for (int y = 0; y < SIZE; y++) {
            String row = rows[y];
            for (int x = 0; x < SIZE; x++) {
                // Any character other than '.' or a space counts as an inked pixel.
                out[y][x] = row.charAt(x) != '.' && row.charAt(x) != ' ';
            }
        }
        return out;
    }

    private static boolean[][] copy(boolean[][] src) {
        boolean[][] out = new boolean[SIZE][SIZE];
        for (int y = 0; y < SIZE; y++) {
            System.arraycopy(src[y], 0, out[y], 0, SIZE);
        }
        return out;
    }
}
