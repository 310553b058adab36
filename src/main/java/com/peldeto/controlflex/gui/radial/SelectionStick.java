/*
 * Chooses which stick drives radial selection. Config text is parsed case-insensitively, and each
 * value maps to its label's translation key.
 */
package com.peldeto.controlflex.gui.radial;

import java.util.Locale;

public enum SelectionStick {
    LEFT,
    RIGHT,
    BOTH;

    /**
     * Null or unknown text falls back to BOTH; for example "left" gives LEFT and "up" gives BOTH.
     */
    public static SelectionStick fromString(String s) {
        if (s == null) return BOTH;
        try {
            return valueOf(s.toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            return BOTH;
        }
    }

    public String labelKey() {
        return switch (this) {
            case LEFT -> "controlflex.radial.selection_stick.left";
            case RIGHT -> "controlflex.radial.selection_stick.right";
            case BOTH -> "controlflex.radial.selection_stick.both";
        };
    }
}
