/*
 * Computes pixel positions and sizes for an on-screen chat keyboard dock and the pop-ups around
 * it, as stateless static functions of GUI size, scale and style. Vertically, chatKeyboardHeight
 * feeds dockHeight, which fixes inputY; the hint bar sits below the input band, the keyboard sits
 * below that, and lift measures how high the input sits above the bottom. Horizontally, columns
 * splits the width into history card, keyboard and quick card, and sideCardsVisible, keyboardX and
 * quickX work from those widths. Tooltip and option-menu helpers place boxes beside a list and
 * clamp them onto the screen. Shorter overloads fill in defaults such as a hint bar, scale 1.0, a
 * GUI width of 0 and the QWERTY style.
 */
package com.peldeto.controlflex.keyboard;

public final class KeyboardGeometry {

    /**
     * Height of the text input band; inputHintY places the hint bar this far below inputY.
     */
    public static final int INPUT_BAND = 14;
    /**
     * Height of the optional hint bar; dockHeight and keyboardY add it only when the hint bar is
     * on.
     */
    public static final int INPUT_HINT_H = 18;
    // List name label vs row label — tune independently.
    public static final float LIST_TITLE_SCALE = 0.55f;
    public static final float LIST_SCALE = 0.7f;
    /**
     * Extra space below a list header; listBodyOffset adds it even when there is no header.
     */
    public static final int LIST_BODY_PAD = 2;
    public static final float INPUT_HINT_SCALE = 0.58f;
    /**
     * inputHintScale moves between MIN and MAX as the GUI width grows from 480 to 1280.
     */
    public static final float INPUT_HINT_SCALE_MIN = 0.55f;
    public static final float INPUT_HINT_SCALE_MAX = 0.82f;
    public static final int HEADER_DIVIDER = 0xFF2A2A32;
    public static final int TITLE_COLOR = 0xFF9AA0B4;
    public static final int INPUT_HINT_BG = 0xF01C2438;
    public static final int INPUT_HINT_TEXT = 0xFFF8F8FF;
    public static final int INPUT_HINT_EDGE = 0xFF8A9AB8;
    public static final int INPUT_HINT_SEP = 0xFF6A7894;
    /**
     * Reserved in dockHeight, but inputY adds 4 back, so the keyboard ends 4 pixels above the GUI
     * bottom.
     */
    public static final int DOCK_GAP = 8;
    /**
     * Separates the history card, keyboard and quick card, and also a list from its tooltip or
     * option menu.
     */
    public static final int COLUMN_GAP = 4;
    public static final int DOCK_BG = 0xC0101018;
    public static final int BLOCK_BG = 0xE8080814;
    public static final int LIST_ITEM = 0xFF9A9AA4;
    public static final int LIST_ITEM_CURRENT = 0xFF6E6E78;
    public static final int LIST_ITEM_ACTIVE = 0xFFFFFF55;
    public static final float KEY_LABEL_SCALE = 0.648f;
    public static final float SMALL_LABEL_RATIO = 0.80f;
    public static final float KEYCAP_GLYPH_SCALE = 0.80f;
    // List tooltips.
    public static final float LIST_TOOLTIP_SCALE = 0.70f;
    /**
     * Horizontal padding inside a tooltip; listTooltipInnerWidth subtracts it on both sides.
     */
    public static final int LIST_TOOLTIP_PAD = 6;
    public static final int LIST_TOOLTIP_PAD_Y = 4;
    /**
     * Margin kept from the screen edge on the side of the tooltip away from the list.
     */
    public static final int LIST_TOOLTIP_SCREEN_INSET = 6;
    /**
     * Space kept between the screen bottom and tooltips or option menus.
     */
    public static final int LIST_TOOLTIP_BOTTOM_GAP = 2;
    public static final int LIST_TOOLTIP_BORDER = 1;
    public static final int REF_SCREEN_HEIGHT = 1080;
    public static final float REF_KB_HEIGHT_RATIO = 0.24f;
    // Keyboard width as a fraction of the screen height.
    public static final float REF_KB_WIDTH_RATIO = 0.96f;
    /**
     * With the 1080 reference screen this is round(259.2) = 259.
     */
    public static final int REF_KB_HEIGHT = Math.round(REF_KB_HEIGHT_RATIO * REF_SCREEN_HEIGHT);
    /**
     * round(0.96 * 1080) = round(1036.8) = 1037.
     */
    public static final int REF_KB_WIDTH = Math.round(REF_KB_WIDTH_RATIO * REF_SCREEN_HEIGHT);
    // Minimum side card width relative to the keyboard width.
    public static final float SIDE_MIN_RATIO = 0.20f;
    /**
     * layerCell divides the keyboard width into this many square cells.
     */
    private static final int LAYER_COLUMNS = 12;
    // Content scale = cell / BASE, clamped to [MIN, MAX].
    public static final float KEYCELL_CONTENT_BASE = 13.0f;
    public static final float KEYCELL_CONTENT_MIN = 0.6f;
    public static final float KEYCELL_CONTENT_MAX = 3.0f;
    // keyCap drawn size = CELL * ICON_OF_CELL / contentScale → same visual on every key.
    public static final float KEYCAP_ICON_OF_CELL = 0.52f;
    public static final float KEYCAP_ICON_DROP = 0.45f;
    public static final float ACTION_WORD_SHRINK = 0.90f;
    public static final float KEYCAP_ICON_NUDGE_X = -1f;
    /**
     * chatKeyboardHeight scales by a style's rows over this count, and uses it directly when the
     * style is null.
     */
    public static final int THREE_ROW_COUNT = 3;

    private KeyboardGeometry() {
    }

    public static int keyboardHeight(int guiHeight) {
        // Integer arithmetic truncates, so guiHeight 361 gives 1083 / 10 = 108; negative heights
        // give 0.
        return Math.max(0, guiHeight * 3 / 10);
    }

    public static int layerCell(int keyboardWidth) {
        // Rounds to the nearest pixel and never returns less than 1: width 600 gives 50, while
        // width 5 gives round(0.42) = 0, raised to 1.
        return Math.max(1, Math.round(keyboardWidth / (float) LAYER_COLUMNS));
    }

    public static int layerKeyboardHeight(int keyboardWidth, int rows) {
        // Rows below 1 count as one row, so the height is always at least one cell.
        return layerCell(keyboardWidth) * Math.max(1, rows);
    }

    public static float contentScaleForCell(int cellGui) {
        // A non-positive cell returns 1.0 rather than passing through the clamp, which would give
        // 0.6.
        if (cellGui <= 0) return 1.0f;
        return Math.max(KEYCELL_CONTENT_MIN,
                Math.min(KEYCELL_CONTENT_MAX, cellGui / KEYCELL_CONTENT_BASE));
    }

    // Counter-scale: bigger cells must not blow the keyCap image past the key face.
    public static int keycapIconForCell(int cellGui, float contentScale) {
        // A non-positive scale is treated as 1 so the division below cannot fail; cells below 1
        // count as 1.
        float xs = contentScale <= 0f ? 1f : contentScale;
        // Example: cell 26 at scale 2.0 gives round(0.52 * 26 / 2) = 7, which drawn at scale 2 is
        // 14 pixels, about 0.52 of the cell, the same share as cell 13 at scale 1.
        return Math.max(1, Math.round(KEYCAP_ICON_OF_CELL * Math.max(1, cellGui) / xs));
    }

    public static int chatKeyboardHeight(int guiHeight) {
        return chatKeyboardHeight(guiHeight, 1.0f);
    }

    public static int chatKeyboardHeight(int guiHeight, float scale) {
        return chatKeyboardHeight(guiHeight, 0, scale);
    }

    public static int chatKeyboardHeight(int guiHeight, int guiWidth, float scale) {
        return chatKeyboardHeight(guiHeight, guiWidth, scale, KeyboardStyle.QWERTY);
    }

    // Height scales with the style's row count relative to three rows.
    public static int chatKeyboardHeight(int guiHeight, int guiWidth, float scale, KeyboardStyle style) {
        // Example: guiHeight 360, layout scale 1 and a four-row style give round(360 * 0.24 * 4 /
        // 3) = round(115.2) = 115; three rows give round(86.4) = 86.
        float k = layoutScale(guiHeight, guiWidth, scale);
        int rows = style == null ? THREE_ROW_COUNT : style.rows();
        return Math.max(0, Math.round(guiHeight * REF_KB_HEIGHT_RATIO * k * rows / THREE_ROW_COUNT));
    }

    // In fill mode the scale stretches the reference width to the full GUI width.
    public static float layoutScale(int guiHeight, int guiWidth, float scale) {
        // Fill mode stretches only when both sizes are positive, so overloads that pass a width of
        // 0 use the configured layout scale. Example: 640 by 360 gives 640 / 345.6 ≈ 1.85, making
        // the reference width 0.96 * 360 * 1.85 equal the full 640.
        if (KeyboardSettings.isKeyboardFillWidth(scale) && guiWidth > 0 && guiHeight > 0) {
            return guiWidth / (guiHeight * REF_KB_WIDTH_RATIO);
        }
        return KeyboardSettings.keyboardLayoutScale(scale);
    }

    public static int chatKeyboardWidth(int guiHeight, int maxWidth) {
        return chatKeyboardWidth(guiHeight, maxWidth, 1.0f);
    }

    // Extrapolate width from height reference; cap at geometric gap between side cards.
    public static int chatKeyboardWidth(int guiHeight, int maxWidth, float scale) {
        if (KeyboardSettings.isKeyboardFillWidth(scale)) {
            // In fill mode the keyboard takes all of maxWidth, with negatives raised to 0,
            // whatever the height.
            return Math.max(0, maxWidth);
        }
        float k = KeyboardSettings.keyboardLayoutScale(scale);
        // Example: guiHeight 360 at layout scale 1 gives 346, which the next line cuts down to
        // maxWidth when the columns leave less room.
        int fromHeight = Math.round(guiHeight * REF_KB_WIDTH_RATIO * k);
        return clamp(0, Math.max(0, maxWidth), fromHeight);
    }

    public static int dockHeight(int guiHeight) {
        return dockHeight(guiHeight, true);
    }

    public static int dockHeight(int guiHeight, boolean hintBar) {
        return dockHeight(guiHeight, hintBar, 1.0f);
    }

    public static int dockHeight(int guiHeight, boolean hintBar, float kbScale) {
        return dockHeight(guiHeight, 0, hintBar, kbScale);
    }

    public static int dockHeight(int guiHeight, int guiWidth, boolean hintBar, float kbScale) {
        return dockHeight(guiHeight, guiWidth, hintBar, kbScale, KeyboardStyle.QWERTY);
    }

    public static int dockHeight(int guiHeight, int guiWidth, boolean hintBar, float kbScale,
                                 KeyboardStyle style) {
        // Example: an 86 pixel keyboard with the hint bar gives 86 + 14 + 18 + 8 = 126.
        return chatKeyboardHeight(guiHeight, guiWidth, kbScale, style)
                + INPUT_BAND + (hintBar ? INPUT_HINT_H : 0) + DOCK_GAP;
    }

    public static int inputY(int guiHeight) {
        return inputY(guiHeight, true);
    }

    public static int inputY(int guiHeight, boolean hintBar) {
        return inputY(guiHeight, hintBar, 1.0f);
    }

    public static int inputY(int guiHeight, boolean hintBar, float kbScale) {
        return inputY(guiHeight, 0, hintBar, kbScale);
    }

    public static int inputY(int guiHeight, int guiWidth, boolean hintBar, float kbScale) {
        return inputY(guiHeight, guiWidth, hintBar, kbScale, KeyboardStyle.QWERTY);
    }

    public static int inputY(int guiHeight, int guiWidth, boolean hintBar, float kbScale,
                             KeyboardStyle style) {
        // Top of the input band; with a 126 pixel dock on a 360 GUI this is 360 - 126 + 4 = 238.
        return guiHeight - dockHeight(guiHeight, guiWidth, hintBar, kbScale, style) + 4;
    }

    public static int inputHintY(int guiHeight) {
        return inputHintY(guiHeight, true);
    }

    public static int inputHintY(int guiHeight, boolean hintBar) {
        return inputHintY(guiHeight, hintBar, 1.0f);
    }

    public static int inputHintY(int guiHeight, boolean hintBar, float kbScale) {
        return inputHintY(guiHeight, 0, hintBar, kbScale);
    }

    public static int inputHintY(int guiHeight, int guiWidth, boolean hintBar, float kbScale) {
        return inputHintY(guiHeight, guiWidth, hintBar, kbScale, KeyboardStyle.QWERTY);
    }

    public static int inputHintY(int guiHeight, int guiWidth, boolean hintBar, float kbScale,
                                 KeyboardStyle style) {
        // Continuing the example, 238 + 14 = 252.
        return inputY(guiHeight, guiWidth, hintBar, kbScale, style) + INPUT_BAND;
    }

    public static int keyboardY(int guiHeight) {
        return keyboardY(guiHeight, true);
    }

    public static int keyboardY(int guiHeight, boolean hintBar) {
        return keyboardY(guiHeight, hintBar, 1.0f);
    }

    public static int keyboardY(int guiHeight, boolean hintBar, float kbScale) {
        return keyboardY(guiHeight, 0, hintBar, kbScale);
    }

    public static int keyboardY(int guiHeight, int guiWidth, boolean hintBar, float kbScale) {
        return keyboardY(guiHeight, guiWidth, hintBar, kbScale, KeyboardStyle.QWERTY);
    }

    public static int keyboardY(int guiHeight, int guiWidth, boolean hintBar, float kbScale,
                                KeyboardStyle style) {
        int hintY = inputHintY(guiHeight, guiWidth, hintBar, kbScale, style);
        // Without a hint bar the keyboard starts where the hint bar would have; with it, 252 + 18
        // = 270.
        return hintBar ? hintY + INPUT_HINT_H : hintY;
    }

    public static int lift(int guiHeight) {
        return lift(guiHeight, true);
    }

    public static int lift(int guiHeight, boolean hintBar) {
        return lift(guiHeight, hintBar, 1.0f);
    }

    public static int lift(int guiHeight, boolean hintBar, float kbScale) {
        return lift(guiHeight, 0, hintBar, kbScale, KeyboardStyle.QWERTY);
    }

    public static int lift(int guiHeight, int guiWidth, boolean hintBar, float kbScale,
                           KeyboardStyle style) {
        // Continuing the example, 360 - 12 - 238 = 110; turning the hint bar off shrinks the dock
        // by 18, so lift drops by 18 as well.
        return guiHeight - 12 - inputY(guiHeight, guiWidth, hintBar, kbScale, style);
    }

    public static float inputHintScale(int guiWidth) {
        // t is the width's position between 480 and 1280, clamped to 0..1; width 880 gives t = 0.5
        // and a scale of 0.55 + 0.5 * 0.27 = 0.685.
        float t = (guiWidth - 480f) / (1280f - 480f);
        if (t < 0f) t = 0f;
        else if (t > 1f) t = 1f;
        float byWidth = INPUT_HINT_SCALE_MIN
                + t * (INPUT_HINT_SCALE_MAX - INPUT_HINT_SCALE_MIN);
        float byHeight = 0.875f;
        return Math.min(byWidth, byHeight);
    }

    public static boolean[] sideCardsVisible(int width, int guiHeight, boolean historyOn, boolean quickOn) {
        return sideCardsVisible(width, guiHeight, historyOn, quickOn, 1.0f, SIDE_MIN_RATIO);
    }

    public static boolean[] sideCardsVisible(int width, int guiHeight, boolean historyOn, boolean quickOn,
                                             float kbScale, float sideMinRatio) {
        // Index 0 is the history card and index 1 the quick card; with both on they are shown or
        // hidden together, so one narrow card hides both. Example: widths 143, 346, 143 pass,
        // since 143 ≥ 346 * 0.2 = 69.2.
        if (historyOn && quickOn) {
            int[] cols = columns(width, guiHeight, true, true, kbScale);
            boolean ok = sideWideEnough(cols[0], cols[1], sideMinRatio)
                    && sideWideEnough(cols[2], cols[1], sideMinRatio);
            return new boolean[] { ok, ok };
        }
        if (historyOn) {
            int[] cols = columns(width, guiHeight, true, false, kbScale);
            // A single card is measured in the layout where it alone takes all the spare width.
            return new boolean[] { sideWideEnough(cols[0], cols[1], sideMinRatio), false };
        }
        if (quickOn) {
            int[] cols = columns(width, guiHeight, false, true, kbScale);
            return new boolean[] { false, sideWideEnough(cols[2], cols[1], sideMinRatio) };
        }
        return new boolean[] { false, false };
    }

    static boolean sideWideEnough(int sideWidth, int keyboardWidth) {
        return sideWideEnough(sideWidth, keyboardWidth, SIDE_MIN_RATIO);
    }

    static boolean sideWideEnough(int sideWidth, int keyboardWidth, float minRatio) {
        // A keyboard width of 0 or less makes every side card fail.
        return keyboardWidth > 0 && sideWidth >= keyboardWidth * minRatio;
    }

    public static int[] columns(int width, int guiHeight, boolean historyOn, boolean quickOn) {
        return columns(width, guiHeight, historyOn, quickOn, 1.0f);
    }

    // Width fill bypasses height cap and gives every column to the keyboard centre.
    public static int[] columns(int width, int guiHeight, boolean historyOn, boolean quickOn, float kbScale) {
        if (KeyboardSettings.isKeyboardFillWidth(kbScale)) {
            // Fill mode returns zero side widths whether or not either card is on.
            return new int[] { 0, Math.max(0, width), 0 };
        }
        // One COLUMN_GAP per enabled card is taken out before sizing the keyboard, so the keyboard
        // never uses the gap space.
        int gaps = (historyOn ? 1 : 0) + (quickOn ? 1 : 0);
        int gapPx = gaps * COLUMN_GAP;
        int kb = chatKeyboardWidth(guiHeight, Math.max(0, width - gapPx), kbScale);
        // Example: width 640, keyboard 346, both cards: rest = 640 - 346 - 8 = 286, split 143 and
        // 143; an odd rest gives the extra pixel to the quick side.
        int rest = Math.max(0, width - kb - gapPx);
        if (historyOn && quickOn) {
            int hist = rest / 2;
            return new int[] { hist, kb, rest - hist };
        }
        if (historyOn) return new int[] { rest, kb, 0 };
        if (quickOn) return new int[] { 0, kb, rest };
        // With no cards the spare width becomes equal margins, centring the keyboard; an odd pixel
        // goes to the right.
        int left = rest / 2;
        return new int[] { left, kb, rest - left };
    }

    public static int keyboardX(int histW, boolean historyOn) {
        // The gap is added only when the history card is present; otherwise histW is the left
        // margin from columns.
        return historyOn ? histW + COLUMN_GAP : histW;
    }

    public static int quickX(int histW, int kbW, boolean historyOn, boolean quickOn) {
        int x = keyboardX(histW, historyOn) + kbW;
        return quickOn ? x + COLUMN_GAP : x;
    }

    public static int listTooltipStartX(boolean history, int listX, int listW) {
        // History lists put the tooltip to the right of the list; other lists put it in the space
        // to its left, starting at the screen inset.
        return history
                ? listX + listW + COLUMN_GAP
                : LIST_TOOLTIP_SCREEN_INSET;
    }

    public static int listTooltipEndX(boolean history, int listX, int screenWidth) {
        return history
                ? screenWidth - LIST_TOOLTIP_SCREEN_INSET
                : listX - COLUMN_GAP;
    }

    public static int listTooltipInnerWidth(boolean history, int listX, int listW, int screenWidth) {
        int start = listTooltipStartX(history, listX, listW);
        int end = listTooltipEndX(history, listX, screenWidth);
        // Width left for text after both paddings and both borders, never below 1; start 10 and
        // end 200 give 190 - 12 - 2 = 176.
        return Math.max(1, end - start
                - LIST_TOOLTIP_PAD * 2 - LIST_TOOLTIP_BORDER * 2);
    }

    public static int listTooltipX(boolean history, int listX, int listW, int boxWidth, int screenWidth) {
        int start = listTooltipStartX(history, listX, listW);
        // History tooltips are left-aligned just after the list.
        if (history) return start;
        int outerW = boxWidth + LIST_TOOLTIP_BORDER * 2;
        // Other tooltips are right-aligned so their outer edge meets listX - COLUMN_GAP, but never
        // start left of the screen inset.
        return Math.max(start, listTooltipEndX(false, listX, screenWidth) - outerW);
    }

    public static int listTooltipY(int rowY, int innerHeight, int screenHeight) {
        int outerH = innerHeight + LIST_TOOLTIP_BORDER * 2;
        // Keeps the box bottom at least BOTTOM_GAP above the screen bottom; a box too tall for
        // that is pinned at 0.
        int maxY = screenHeight - outerH - LIST_TOOLTIP_BOTTOM_GAP;
        if (maxY < 0) return 0;
        return clamp(0, maxY, rowY);
    }

    public static int optionMenuX(int listX, int outerW, int screenWidth) {
        int maxX = Math.max(0, screenWidth - outerW);
        // Puts the menu's right edge at the list's left edge, clamped onto the screen; a menu
        // wider than the screen goes to 0.
        return clamp(0, maxX, listX - outerW);
    }

    public static int optionMenuXRight(int listRight, int outerW, int screenWidth) {
        int maxX = Math.max(0, screenWidth - outerW);
        // Opens to the right of the list after a COLUMN_GAP, clamped the same way.
        return clamp(0, maxX, listRight + COLUMN_GAP);
    }

    public static int optionMenuBoxHeight(int rows, int lineH, int rowGap, int padY) {
        int gaps = Math.max(0, rows - 1);
        // Example: 3 rows of 9 pixels, gap 2, padY 4 give 8 + 27 + 4 = 39; zero or negative rows
        // give only the padding.
        return padY * 2 + Math.max(0, rows) * lineH + gaps * rowGap;
    }

    public static int optionMenuY(int textBottom, int outerH, int screenHeight) {
        int maxBottom = screenHeight - LIST_TOOLTIP_BOTTOM_GAP;
        // Opens below textBottom when it fits above the bottom gap, otherwise flips to end at
        // textBottom; either way never above 0.
        if (textBottom + outerH <= maxBottom) return Math.max(0, textBottom);
        return Math.max(0, textBottom - outerH);
    }

    public static int listBodyOffset(int headerH) {
        // Zero or negative header heights count as 0, so the body starts LIST_BODY_PAD below the
        // list top.
        int afterHeader = headerH <= 0 ? 0 : headerH;
        return afterHeader + LIST_BODY_PAD;
    }

    public static int clamp(int min, int max, int v) {
        // Argument order is min, max, value; if min exceeds max the result is min.
        return Math.max(min, Math.min(max, v));
    }

    public static boolean overlaps(int ax, int ay, int aw, int ah, int bx, int by, int bw, int bh) {
        // Comparisons are strict, so boxes that only share an edge, or have zero width or height,
        // do not overlap.
        return ax < bx + bw && ax + aw > bx && ay < by + bh && ay + ah > by;
    }
}
