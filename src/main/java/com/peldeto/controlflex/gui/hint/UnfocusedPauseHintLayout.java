/*
 * Pure geometry for the hint box in GUI pixels. It sizes the box from text width and line count,
 * centres it horizontally, and chooses a vertical position against the screen's widgets. tryPlace
 * first tries just below the widgets sharing the box's columns, then the middle of the space above
 * the topmost one, and returns null when neither fits so the caller can retry smaller.
 * fallbackPlacement always returns a position and marks it as plain, without a panel.
 * Near-full-screen widgets, widgets starting in the hotbar strip and widgets outside the box's
 * columns are ignored throughout.
 */
package com.peldeto.controlflex.gui.hint;

import java.util.ArrayList;
import java.util.List;

public final class UnfocusedPauseHintLayout {
    public static final int PAD_X = 10;
    public static final int PAD_Y = 4;

    public static final int LINE_H = 11;
    public static final int FONT_H = 9;

    public static final int HOTBAR_CLEARANCE = 10;
    public static final int EDGE = 4;
    public static final int BUTTON_GAP = 10;
    public static final int MIN_SLOT_CLEARANCE = 5;
    public static final int TOP_MARGIN = 10;

    public static final int TITLE_GAP = 2;

    /**
     * Tried from first to last, largest first; MIN_SCALE equals the last entry.
     */
    public static final float[] SCALES = {
            1.00f, 0.95f, 0.90f, 0.85f, 0.80f, 0.75f, 0.70f
    };
    public static final float MIN_SCALE = 0.70f;

    private static final int BORDER = 2;
    private static final int MIN_WIDTH = 40;

    private UnfocusedPauseHintLayout() {}

    public record Rect(int x, int y, int width, int height) {
        public int right() { return x + width; }
        public int bottom() { return y + height; }
    }

    public record Placement(int y, boolean panel) {}

    public static Placement tryPlace(int guiW, int guiH, int drawnBoxH, List<Rect> widgets, int boxX, int boxW) {
        List<Rect> relevant = relevantWidgets(guiW, guiH, widgets, boxX, boxW);
        int hotbarTop = guiH - HOTBAR_CLEARANCE;

        // With no relevant widgets, anchorBottom is 0 and the box goes at y=10. Example: guiH=240
        // gives hotbarTop=230; buttons ending at 180 give below=190, and a 30-pixel box fits
        // because 220 ≤ 230.
        int below = anchorBottom(relevant, boxX, boxW) + BUTTON_GAP;
        if (below + drawnBoxH <= hotbarTop) {
            return new Placement(below, true);
        }

        Rect top = topmost(relevant);
        int slotTop = (top == null) ? hotbarTop : Math.min(hotbarTop, top.y());
        int topBound = slotTop - TITLE_GAP;
        // Centres the box between y=0 and topBound. Example: topmost widget at y=40 gives
        // topBound=38; a 20-pixel box gives freeTop=9, which passes the minimum of 5.
        int freeTop = (topBound - drawnBoxH) / 2;
        if (freeTop >= MIN_SLOT_CLEARANCE) {
            return new Placement(freeTop, true);
        }
        return null;
    }

    public static Placement fallbackPlacement(int guiW, int guiH, int drawnBoxH, List<Rect> widgets, int boxX, int boxW) {
        List<Rect> relevant = relevantWidgets(guiW, guiH, widgets, boxX, boxW);
        int plainY = guiH - HOTBAR_CLEARANCE - drawnBoxH;
        Rect top = topmost(relevant);
        // The collision test uses a box drawn at TOP_MARGIN. On a hit, the box moves under that
        // widget, but no lower than plainY (itself never below TOP_MARGIN). Example: widget bottom
        // 60 gives 70, capped to plainY when plainY is smaller.
        if (top != null && overlaps(top, boxX, boxW, TOP_MARGIN, drawnBoxH)) {
            int subItemY = top.bottom() + BUTTON_GAP;
            return new Placement(Math.min(subItemY, Math.max(TOP_MARGIN, plainY)), false);
        }
        return new Placement(TOP_MARGIN, false);
    }

    /**
     * Returns 0 for an empty list or when no widget shares the box's columns.
     */
    public static int anchorBottom(List<Rect> widgets, int boxX, int boxW) {
        int bottom = 0;
        for (Rect w : widgets) {
            if (overlapsHorizontally(w, boxX, boxW)) {
                bottom = Math.max(bottom, w.bottom());
            }
        }
        return bottom;
    }

    private static List<Rect> relevantWidgets(int guiW, int guiH, List<Rect> widgets, int boxX, int boxW) {
        int hotbarTop = guiH - HOTBAR_CLEARANCE;
        List<Rect> out = new ArrayList<>();
        for (Rect w : widgets) {
            if (isBackdrop(w, guiW, guiH)) continue;
            if (w.y() >= hotbarTop) continue;
            if (!overlapsHorizontally(w, boxX, boxW)) continue;
            out.add(w);
        }
        return out;
    }

    private static Rect topmost(List<Rect> widgets) {
        Rect best = null;
        for (Rect w : widgets) {
            if (best == null || w.y() < best.y()) best = w;
        }
        return best;
    }

    private static boolean isBackdrop(Rect w, int guiW, int guiH) {
        // Counts as backdrop at 80% or more of both dimensions, using integer arithmetic. Example:
        // guiW=320 needs width ≥ 256.
        return w.width() * 5 >= guiW * 4 && w.height() * 5 >= guiH * 4;
    }

    private static boolean overlaps(Rect w, int boxX, int boxW, int y, int h) {
        boolean verticalOverlap = w.y() < y + h && w.bottom() > y;
        return verticalOverlap && overlapsHorizontally(w, boxX, boxW);
    }

    private static boolean overlapsHorizontally(Rect w, int boxX, int boxW) {
        // Edges that only touch do not count as overlap.
        return w.x() < boxX + boxW && w.right() > boxX;
    }

    public static int boxWidth(int textWidth, int guiW) {
        // The cap never drops below 40, even on tiny screens, and negative text widths are clamped
        // to 0 before padding is added.
        int cap = Math.max(MIN_WIDTH, guiW - EDGE * 2);
        return Math.min(Math.max(textWidth, 0) + PAD_X * 2, cap);
    }

    public static int availableTextWidth(int guiW) {
        // Goes negative on screens narrower than 28 pixels, and then no line fits.
        return guiW - PAD_X * 2 - EDGE * 2;
    }

    public static boolean fitsOneLine(int lineWidth, int guiW, float scale) {
        int scaled = Math.round(lineWidth * scale);
        return scaled <= availableTextWidth(guiW);
    }

    public static float oneLineScaleFor(int[] lineWidths, int guiW) {
        for (float scale : SCALES) {
            if (allFitOneLine(lineWidths, guiW, scale)) return scale;
        }
        // Returns 0 when every line is still too wide at 0.70.
        return 0f;
    }

    private static boolean allFitOneLine(int[] lineWidths, int guiW, float scale) {
        for (int w : lineWidths) {
            if (!fitsOneLine(w, guiW, scale)) return false;
        }
        return true;
    }

    public static int boxHeight(int lineCount) {
        // Example: 1 line gives 11+8+2=21, and 2 lines give 32.
        return Math.max(1, lineCount) * LINE_H + PAD_Y * 2 + BORDER;
    }

    public static int textTop(int lineCount) {
        int lines = Math.max(1, lineCount);
        // Centres the text block using the glyph height for the last line. Example: 1 line gives
        // (21-9)/2=6, and 2 lines give (32-20)/2=6.
        int blockHeight = (lines - 1) * LINE_H + FONT_H;
        return (boxHeight(lines) - blockHeight) / 2;
    }

    public static int lineX(int boxW, int lineWidth) {
        // Clamped so a line wider than the box starts at its left edge.
        return Math.max(0, (boxW - lineWidth) / 2);
    }

    public static int boxX(int guiW, int boxW) {
        return (guiW - boxW) / 2;
    }
}
