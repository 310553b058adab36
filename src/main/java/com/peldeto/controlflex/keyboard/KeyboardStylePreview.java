package com.peldeto.controlflex.keyboard;

import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.resources.language.I18n;

/**
 * Renders a static preview of the on-screen keyboard. It builds the letters grid from the shared
 * {@link KeyboardLayout} and draws it as flat key rectangles; the selected
 * {@link com.peldeto.controlflex.keyboard.KeyboardStyle} supplies the legends, while the sizing and
 * palette are shared, so only the legends change when the style is switched.
 */
public final class KeyboardStylePreview {
    // Flat keycap palette shared by every style, only the glyph differs.
    private static final int PANEL_BG = 0xFF101014;
    private static final int KEY_BG = 0xFF1C1E26;
    private static final int KEY_FN = 0xFF14161C;
    private static final int KEY_FG = 0xFFF2F2F4;
    private static final int KEY_FN_FG = 0xFFD5D5DC;
    private static final int GAP = 1;
    // Default label scale, used whenever the label fits.
    static final float LABEL_SCALE = 0.5f;
    // Floor for the shrunk scale so an overflowing word still gets drawn at a readable size.
    static final float LABEL_SCALE_MIN = 0.35f;

    private KeyboardStylePreview() {}

    /**
     * Draws the keyboard preview into the region {@code (x, y, width, height)}.
     *
     * <p>The grid sits on one flat panel; each key shows the chosen style's legend, and Backspace is
     * drawn with {@link DeleteGlyph} instead of a text label.
     */
    public static void render(GuiGraphicsExtractor g, Font font, int x, int y, int width, int height, KeyboardStyle style) {
        if (width <= 0 || height <= 0) return;
        // One shared panel behind the grid.
        g.fill(x, y, x + width, y + height, PANEL_BG);
        List<List<KeyboardKey>> rows = KeyboardLayout.rows(style, KeyboardLayout.Page.LETTERS);
        // Each row gets an equal integer share of the height; the remainder is left unused at the
        // bottom, e.g. height 50 with 4 rows gives rowH 12 and 2 spare pixels.
        int rowH = Math.max(1, height / rows.size());
        for (int r = 0; r < rows.size(); r++) {
            List<KeyboardKey> rowKeys = rows.get(r);
            int ky = y + r * rowH;
            for (int c = 0; c < rowKeys.size(); c++) {
                KeyboardKey key = rowKeys.get(c);
                // Key edges come from the layout for the full width, so neighbouring keys share a
                // boundary and the GAP inset on both sides leaves a 2-pixel seam between them.
                int kx = x + KeyboardLayout.leftOf(rowKeys, c, width);
                int keyW = Math.max(1, KeyboardLayout.rightOf(rowKeys, c, width) - KeyboardLayout.leftOf(rowKeys, c, width));
                int x1 = kx + GAP, y1 = ky + GAP, x2 = kx + keyW - GAP, y2 = ky + rowH - GAP;
                // Keys too small to survive the GAP inset are skipped entirely rather than drawn
                // inverted.
                if (x2 <= x1 || y2 <= y1) continue;
                // Only character keys use the brighter keycap; every other kind, including space
                // and the action keys, uses the function palette.
                boolean letter = key.kind() == KeyboardKey.Kind.CHAR;
                g.fill(x1, y1, x2, y2, letter ? KEY_BG : KEY_FN);
                // Backspace bypasses the text path, which is why previewLabel returns an empty
                // string for it.
                if (key.kind() == KeyboardKey.Kind.BACKSPACE) {
                    DeleteGlyph.draw(g, x1, y1, x2 - x1, y2 - y1, KEY_FN_FG);
                } else {
                    String label = previewLabel(key);
                    if (!label.isEmpty()) {
                        drawLabel(g, font, label, x1, y1, x2, y2, letter ? KEY_FG : KEY_FN_FG);
                    }
                }
            }
        }
    }

    /**
     * Returns the label shown on a keycap in the preview. Glyph keys show the selected style's
     * legend; the space bar and Backspace stay blank and the action keys read as translated words
     * (Clear / Done).
     */
    static String previewLabel(KeyboardKey key) {
        if (key == null) return "";
        return switch (key.kind()) {
            case SPACE -> "";
            case CLEAR -> I18n.get("controlflex.osk.key.clear");
            case BACKSPACE -> "";
            case ENTER -> I18n.get("controlflex.osk.key.done");
            // Any other kind shows the style's legend; a null legend becomes empty so the caller
            // can skip drawing.
            default -> {
                String legend = key.display(false);
                yield legend == null ? "" : legend;
            }
        };
    }

    /**
     * Returns the uniform scale to draw a label at: the smaller of the fixed {@link #LABEL_SCALE}
     * and the largest scale that keeps a {@code fontWidth}-pixel-wide label inside an
     * {@code innerW}-pixel-wide key, floored at {@link #LABEL_SCALE_MIN} so it stays legible. A
     * non-positive font width or a key at most one pixel wide falls back to the fixed scale. The
     * result is one value for both axes, so the label keeps its aspect ratio instead of stretching.
     */
    static float labelScale(int fontWidth, int innerW) {
        // Guards the division below and keeps a degenerate one-pixel key from producing a zero or
        // negative scale.
        if (fontWidth <= 0 || innerW <= 1) return LABEL_SCALE;
        float scale = LABEL_SCALE;
        // One pixel of margin is kept, e.g. fontWidth 40 in a 16-pixel key: 40 × 0.5 = 20 > 15, so
        // scale becomes 15 / 40 = 0.375.
        if (fontWidth * scale > innerW - 1) scale = (innerW - 1f) / fontWidth;
        // The floor wins over fitting, so a very long word can still overflow its key at 0.35.
        return Math.max(LABEL_SCALE_MIN, scale);
    }

    /** Draws {@code label} centered in {@code (x1, y1)-(x2, y2)} at a uniformly shrunk scale. */
    private static void drawLabel(GuiGraphicsExtractor g, Font font, String label, int x1, int y1, int x2, int y2, int color) {
        int tw = font.width(label), th = font.lineHeight;
        float scale = labelScale(tw, x2 - x1);
        g.pose().pushMatrix();
        // Translating to the key centre before scaling lets the label be drawn at negative
        // half-extents, keeping it centred whatever the scale.
        g.pose().translate((x1 + x2) / 2f, (y1 + y2) / 2f);
        g.pose().scale(scale, scale);
        g.text(font, label, Math.round(-tw / 2f), Math.round(-th / 2f), color, false);
        // Push and pop must stay paired or the scale and translation would leak into everything
        // drawn afterwards.
        g.pose().popMatrix();
    }
}
