/*
 * Radial menu activation mode; fromString upper-cases its input, so "press" gives PRESS, while
 * null or unknown text gives HOLD.
 */
package com.peldeto.controlflex.gui.radial;

public enum RadialMenuMode {
    HOLD,

    PRESS;

    public static RadialMenuMode fromString(String value) {
        if (value == null) return HOLD;
        try {
            return valueOf(value.toUpperCase());
        } catch (IllegalArgumentException e) {
            return HOLD;
        }
    }
}
