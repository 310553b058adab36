/*
 * Pure helpers for laying out an EditBox's visible text. They give the usable width under a render
 * scale, the space kept for the caret, and the first character index to show so that the cursor
 * stays visible.
 */
package com.peldeto.controlflex.keyboard;

import java.util.function.ToIntFunction;

public final class EditBoxCursorView {
    private EditBoxCursorView() {}

    public static int visualInnerWidth(int innerWidth, float scale) {
        if (innerWidth <= 0) {
            return 1;
        }
        // A non-positive scale, or one within 1e-4 of 1, leaves the width unchanged. Otherwise the
        // width is divided by the scale, so 100 at scale 2 gives 50.
        if (scale <= 0f || Math.abs(scale - 1f) < 1e-4f) {
            return innerWidth;
        }
        return Math.max(1, (int) Math.floor(innerWidth / scale));
    }

    /**
     * A cursor at the end reserves the underscore's width (at least 1). A cursor elsewhere
     * reserves 1.
     */
    public static int caretReserve(boolean cursorAtEnd, int underscoreWidth) {
        return cursorAtEnd ? Math.max(1, underscoreWidth) : 1;
    }

    public static int displayPos(String value, int cursor, int innerWidth, ToIntFunction<String> width) {
        return displayPos(value, cursor, innerWidth, 0, width);
    }

    public static int displayPos(
            String value,
            int cursor,
            int innerWidth,
            int caretReserve,
            ToIntFunction<String> width
    ) {
        if (value == null || value.isEmpty() || innerWidth <= 0 || width == null) {
            return 0;
        }
        // Trace with "abcdef" at 6 units per character, innerWidth 20 and reserve 2: the budget is
        // 18 and the cursor is 6. The prefix width of 36 does not fit, so start steps back to 5, 4
        // and 3, where the width is 18. Stepping to 2 would make it 24, so the result is 3.
        int budget = Math.max(1, innerWidth - Math.max(0, caretReserve));
        // The cursor is clamped into [0, length], so an out-of-range cursor cannot break
        // substring.
        int c = Math.max(0, Math.min(cursor, value.length()));
        if (width.applyAsInt(value.substring(0, c)) <= budget) {
            return 0;
        }
        int start = c;
        while (start > 0 && width.applyAsInt(value.substring(start - 1, c)) <= budget) {
            start--;
        }
        // If even the one character before the cursor is wider than the budget, it is shown
        // anyway, so the start never equals a non-zero cursor.
        if (start == c && c > 0) {
            start = c - 1;
        }
        return start;
    }
}
