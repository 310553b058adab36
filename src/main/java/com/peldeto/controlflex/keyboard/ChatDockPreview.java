/*
 * Draws a small mock of the chat dock for a settings preview out of flat filled rectangles. render
 * fills the background, derives a padding from the height, then stacks the input strip and, only
 * for the layout that reports hintBar, a bar with three pills, each step moving y0 down. The
 * leftover height goes either to one centred keyboard or to a side card, keyboard and side card
 * row. drawSide and drawKeyboard fill a card and outline it through stroke, which draws four
 * one-pixel edges.
 */
package com.peldeto.controlflex.keyboard;

import net.minecraft.client.gui.GuiGraphicsExtractor;

/**
 * Миниатюра чат-дока для превью в настройках по пресету {@link ChatDockLayout}:
 * строка ввода сверху, блок подсказок ({@link ChatDockLayout#DEFAULT}),
 * боковые карточки и клавиатура; {@link ChatDockLayout#MINIMAL} — только клавиатура.
 */
public final class ChatDockPreview {

    private static final int BG = 0xFF0A0B10;
    private static final int INPUT = 0xFF111111;
    private static final int INPUT_EDGE = 0xFF2A2A32;
    private static final int HINT = 0xFF1A1C24;
    private static final int HINT_CHIP = 0xFF4A4C58;
    private static final int CARD = 0xFF14161C;
    private static final int CARD_EDGE = 0xFF2A2A32;
    private static final int KEY = 0xFF1C1E26;
    private static final int KEY_EDGE = 0xFF2C2E38;
    private static final int LINE = 0xFF2A2C34;
    private static final int HINT_SIDE = 0xFF3A4258;

    private ChatDockPreview() {}

    public static void render(GuiGraphicsExtractor g, int x, int y, int w, int h, ChatDockLayout layout) {
        if (w <= 0 || h <= 0) return;
        ChatDockLayout lay = layout == null ? ChatDockLayout.DEFAULT : layout;

        g.fill(x, y, x + w, y + h, BG);
        // Padding is a sixteenth of the height clamped to 2..5: h=64 gives 4, h=160 gives 5, h=20
        // gives 2.
        int pad = Math.max(2, Math.min(5, h / 16));
        int ix = x + pad;
        int iy = y + pad;
        int iw = w - pad * 2;
        int ih = h - pad * 2;

        // Строка ввода — по высоте превью.
        int inputH = Math.max(2, ih / 10);
        g.fill(ix, iy, ix + iw, iy + inputH, INPUT);
        stroke(g, ix, iy, iw, inputH, INPUT_EDGE);

        int y0 = iy + inputH + Math.max(1, pad / 2);
        if (lay.hintBar()) {
            int hintH = Math.max(3, ih / 9);
            g.fill(ix, y0, ix + iw, y0 + hintH, HINT);
            int cy = y0 + Math.max(1, hintH / 3), ch = Math.max(1, hintH / 3);
            // Три штриха-пилюли подсказок.
            int cx = ix + 3;
            g.fill(cx, cy, cx + iw / 5, cy + ch, HINT_CHIP);
            cx += iw / 5 + 3;
            g.fill(cx, cy, cx + iw / 7, cy + ch, HINT_CHIP);
            cx += iw / 7 + 3;
            g.fill(cx, cy, cx + iw / 4, cy + ch, HINT_CHIP);
            y0 += hintH + Math.max(1, pad / 2);
        }

        // Height left below the input strip and hint bar; when they use it all, nothing else is
        // drawn.
        int colsH = iy + ih - y0;
        if (colsH <= 0) return;

        if (lay == ChatDockLayout.MINIMAL) {
            // The keyboard takes 58% of the inner width, centred: iw=100 gives kbW=58 and starts
            // 21 pixels in.
            int kbW = Math.max(8, iw * 58 / 100);
            int kbX = ix + (iw - kbW) / 2;
            drawKeyboard(g, kbX, y0, kbW, colsH);
            return;
        }

        int gap = Math.max(1, pad / 2);
        int sideW = Math.max(4, iw * 22 / 100);
        // The keyboard gets what the two 22% side cards and two gaps leave: iw=100, pad=4 gives
        // gap=2, sideW=22, kbW=100-44-4=52.
        int kbW = Math.max(8, iw - sideW * 2 - gap * 2);
        drawSide(g, ix, y0, sideW, colsH, lay.sideHints());
        drawKeyboard(g, ix + sideW + gap, y0, kbW, colsH);
        drawSide(g, ix + sideW + gap + kbW + gap, y0, sideW, colsH, lay.sideHints());
    }

    /** Боковая карточка: до четырёх строк-линий, для hint-пресета — короче и другим цветом. */
    private static void drawSide(GuiGraphicsExtractor g, int x, int y, int w, int h, boolean hint) {
        g.fill(x, y, x + w, y + h, CARD);
        stroke(g, x, y, w, h, CARD_EDGE);
        int rowH = Math.max(1, h / 8);
        int gap = Math.max(1, h / 16);
        int lineW = Math.max(2, w - 6);
        int col = hint ? HINT_SIDE : LINE;
        int ry = y + 3;
        // Stops after four rows or when the next row would cross two pixels above the card bottom,
        // so short cards show fewer lines.
        for (int i = 0; i < 4 && ry + rowH < y + h - 2; i++, ry += rowH + gap) {
            int rw = hint ? Math.max(2, lineW * 78 / 100) : lineW;
            g.fill(x + 3, ry, x + 3 + rw, ry + rowH, col);
        }
    }

    /** Клавиатура: три строки плоских клавиш. */
    private static void drawKeyboard(GuiGraphicsExtractor g, int x, int y, int w, int h) {
        g.fill(x, y, x + w, y + h, CARD);
        stroke(g, x, y, w, h, CARD_EDGE);
        int pad = 2, rows = 3, gap = 1;
        int ih = h - pad * 2;
        // Three rows share the inner height minus two one-pixel gaps: h=40 gives ih=36 and
        // rowH=(36-2)/3=11.
        int rowH = Math.max(2, (ih - gap * (rows - 1)) / rows);
        int rw = Math.max(2, w - pad * 2);
        for (int r = 0; r < rows; r++) {
            int ry = y + pad + r * (rowH + gap);
            g.fill(x + pad, ry, x + pad + rw, ry + rowH, KEY);
            stroke(g, x + pad, ry, rw, rowH, KEY_EDGE);
        }
    }

    private static void stroke(GuiGraphicsExtractor g, int x, int y, int w, int h, int color) {
        // A zero or negative size would draw inverted edges, so it is skipped.
        if (w <= 0 || h <= 0) return;
        g.fill(x, y, x + w, y + 1, color);
        g.fill(x, y + h - 1, x + w, y + h, color);
        g.fill(x, y, x + 1, y + h, color);
        g.fill(x + w - 1, y, x + w, y + h, color);
    }
}
