/*
 * Immutable description of one on-screen key; display picks the shifted label when present, and
 * typedChar takes that label's first character.
 */
package com.peldeto.controlflex.keyboard;

public record KeyboardKey(String id, String label, String shiftedLabel, Kind kind, int flexTenths,
                          int fixedPermille) {
    public enum Kind {
        CHAR, SHIFT, LAYER, SPACE, ENTER, BACKSPACE, CAPS, CLEAR, EMPTY
    }

    public KeyboardKey(String id, String label, String shiftedLabel, Kind kind) {
        // Defaults to flexTenths 10 and fixedPermille 0.
        this(id, label, shiftedLabel, kind, 10, 0);
    }

    public static KeyboardKey spaceKey() {
        return new KeyboardKey("space", "", "", Kind.SPACE, 10, 0);
    }

    public String display(boolean shift) {
        if (shift && shiftedLabel != null && !shiftedLabel.isEmpty()) return shiftedLabel;
        return label;
    }

    public char typedChar(boolean shift) {
        String s = display(shift);
        // A null or empty label, as on the space key, yields '\0'.
        return s == null || s.isEmpty() ? '\0' : s.charAt(0);
    }
}
