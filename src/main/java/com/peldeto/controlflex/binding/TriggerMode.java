/*
 * Enumerates the ways a binding can fire, with a UI-style cycle through them, a display label and
 * two groupings. fromName turns stored text back into a mode, mapping two alias names to
 * LONG_PRESS and falling back to PRESS on anything else it cannot resolve.
 */
package com.peldeto.controlflex.binding;

public enum TriggerMode {
    PRESS, RELEASE, HOLD, TAP, DELAY_PRESS, DELAY_HOLD, LONG_PRESS, LONG_HOLD, DOUBLE_PRESS, DOUBLE_TAP, DOUBLE_HOLD, DOUBLE_TOGGLE, TOGGLE;

    /**
     * Steps through the constants in declaration order, so repeated calls visit all thirteen modes
     * before returning to the start.
     */
    public TriggerMode next() {
        return switch (this) {
            case PRESS -> RELEASE;
            case RELEASE -> HOLD;
            case HOLD -> TAP;
            case TAP -> DELAY_PRESS;
            case DELAY_PRESS -> DELAY_HOLD;
            case DELAY_HOLD -> LONG_PRESS;
            case LONG_PRESS -> LONG_HOLD;
            case LONG_HOLD -> DOUBLE_PRESS;
            case DOUBLE_PRESS -> DOUBLE_TAP;
            case DOUBLE_TAP -> DOUBLE_HOLD;
            case DOUBLE_HOLD -> DOUBLE_TOGGLE;
            case DOUBLE_TOGGLE -> TOGGLE;
            // Wraps around: TOGGLE goes back to PRESS, so the cycle never ends.
            case TOGGLE -> PRESS;
        };
    }

    public String getDisplayName() {
        return switch (this) {
            case PRESS -> "Press";
            case RELEASE -> "Release";
            case HOLD -> "Hold";
            case TAP -> "Tap";
            case DELAY_PRESS -> "Delay Press";
            case DELAY_HOLD -> "Delay Hold";
            case LONG_PRESS -> "Long Press";
            case LONG_HOLD -> "Long Hold";
            case DOUBLE_PRESS -> "Double Press";
            case DOUBLE_TAP -> "Double Tap";
            case DOUBLE_HOLD -> "Double Hold";
            case DOUBLE_TOGGLE -> "Double Toggle";
            case TOGGLE -> "Toggle";
        };
    }

    /**
     * Returns true for the toggle/latch modes (TOGGLE, DOUBLE_TOGGLE).
     */
    public boolean isToggleLatch() {
        return this == TOGGLE || this == DOUBLE_TOGGLE;
    }

    /**
     * Returns true for the hold-style modes (HOLD, DOUBLE_HOLD, DELAY_HOLD,
     * LONG_HOLD).
     */
    public boolean isHoldSustain() {
        return this == HOLD || this == DOUBLE_HOLD
            || this == DELAY_HOLD || this == LONG_HOLD;
    }

    public static TriggerMode fromName(String name) {
        try {
            // Both alias names, in any letter case, resolve to LONG_PRESS.
            if ("HOLD_RELEASE".equalsIgnoreCase(name) || "SUPER_HOLD".equalsIgnoreCase(name)) {
                return LONG_PRESS;
            }
            // Upper-casing lets "hold" resolve to HOLD.
            return valueOf(name.toUpperCase());
        } catch (Exception e) {
            return PRESS;
        }
    }
}
