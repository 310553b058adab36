/*
 * Holds the measured widths of an edit hint made of a glyph, a trigger-mode label and an action
 * label, and decides whether it fits on one row or stacks into three. measured takes widths from a
 * Font, plain takes them as given, and modeKey picks the translation key for a trigger mode's
 * label.
 */
package com.peldeto.controlflex.keyboard;

import com.peldeto.controlflex.binding.TriggerMode;

import net.minecraft.client.gui.Font;

public record QuickEditHint(int glyphWidth, String mode, int modeWidth, String action, int actionWidth) {
    public enum Mode { HORIZONTAL, STACKED }

    public static final String ACTION_KEY = "controlflex.hint.edit.action";

    public static final int GAP = 3;
    public static final int MODE_ROW = 0;
    public static final int GLYPH_ROW = 1;
    public static final int ACTION_ROW = 2;

    /**
     * Negative widths are clamped to 0 and null labels become empty, so later width sums and blank
     * checks never see null.
     */
    public QuickEditHint {
        glyphWidth = Math.max(0, glyphWidth);
        mode = mode == null ? "" : mode;
        action = action == null ? "" : action;
        modeWidth = Math.max(0, modeWidth);
        actionWidth = Math.max(0, actionWidth);
    }

    public static QuickEditHint plain(int glyphWidth, String mode, int modeWidth,
                                      String action, int actionWidth) {
        return new QuickEditHint(glyphWidth, mode, modeWidth, action, actionWidth);
    }

    public static QuickEditHint measured(int glyphWidth, Font font, String mode, String action) {
        return plain(glyphWidth, mode, font.width(mode), action, font.width(action));
    }

    public static int rowWidth(QuickEditHint hint) {
        return rowWidth(hint, Mode.HORIZONTAL);
    }

    /**
     * A blank mode or action always forces the stacked layout, whatever the width.
     */
    public static boolean fitsOneRow(QuickEditHint hint, int maxWidth) {
        if (hint.mode().isBlank() || hint.action().isBlank()) return false;
        return rowWidth(hint, Mode.HORIZONTAL) <= maxWidth;
    }

    public static Mode mode(QuickEditHint hint, int maxWidth) {
        return fitsOneRow(hint, maxWidth) ? Mode.HORIZONTAL : Mode.STACKED;
    }

    public static int rowWidth(QuickEditHint hint, Mode mode) {
        return switch (mode == null ? Mode.HORIZONTAL : mode) {
            // For example, glyph 9, mode 40 and action 30 give 9 + 3 + 40 + 3 + 30 = 85
            // horizontally, while stacked takes the widest part, 40.
            case HORIZONTAL -> hint.glyphWidth() + GAP + hint.modeWidth() + GAP + hint.actionWidth();
            case STACKED -> Math.max(hint.glyphWidth(), Math.max(hint.modeWidth(), hint.actionWidth()));
        };
    }

    public int rows(Mode mode) {
        return (mode == null ? Mode.HORIZONTAL : mode) == Mode.STACKED ? 3 : 1;
    }

    /**
     * Rows follow MODE_ROW, GLYPH_ROW and ACTION_ROW, with an empty string at the glyph position.
     */
    public static String[] stackedRows(QuickEditHint hint) {
        return new String[] { hint.mode(), "", hint.action() };
    }

    public static String modeKey(TriggerMode mode) {
        // A null mode falls back to the long-press label.
        TriggerMode use = mode == null ? TriggerMode.LONG_PRESS : mode;
        return switch (use) {
            case PRESS -> "controlflex.hint.edit.mode.press";
            case RELEASE -> "controlflex.hint.edit.mode.release";
            case HOLD -> "controlflex.hint.edit.mode.hold";
            case TAP -> "controlflex.hint.edit.mode.tap";
            case DOUBLE_PRESS -> "controlflex.hint.edit.mode.double_press";
            case DOUBLE_TAP -> "controlflex.hint.edit.mode.double_tap";
            case DOUBLE_HOLD -> "controlflex.hint.edit.mode.double_hold";
            case DOUBLE_TOGGLE -> "controlflex.hint.edit.mode.double_toggle";
            case TOGGLE -> "controlflex.hint.edit.mode.toggle";
            case DELAY_PRESS -> "controlflex.hint.edit.mode.delay_press";
            case DELAY_HOLD -> "controlflex.hint.edit.mode.delay_hold";
            case LONG_PRESS -> "controlflex.hint.edit.mode.long_press";
            case LONG_HOLD -> "controlflex.hint.edit.mode.long_hold";
        };
    }
}
