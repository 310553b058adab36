package com.peldeto.controlflex.keyboard;

/**
 * The on-screen keyboard layout. Each layout comes in a 3-row and a 4-row flavour (the extra top
 * row holds the numbers).
 * <p>
 * The default is {@link #QWERTY_4}; the chat keyboard can override the global layout
 * independently.
 */
public enum KeyboardStyle {
    /** 3-row QWERTY grid. */
    QWERTY(3),
    /** 3-row A-Z grid. */
    AZ(3),
    /** 4-row QWERTY grid (adds the number row). */
    QWERTY_4(4),
    /** 4-row A-Z grid (adds the number row). */
    AZ_4(4);

    private final int rows;

    KeyboardStyle(int rows) {
        this.rows = rows;
    }

    /** Number of keyboard rows in this layout: 3 or 4. */
    public int rows() {
        return rows;
    }

    /** True for the 4-row (number-row) variants. */
    public boolean fourRow() {
        return rows == 4;
    }

    /**
     * Re-targets this layout to the requested row count (4 for 4 or more, otherwise 3), keeping
     * the QWERTY/A-Z identity. A layout already at that row count is returned unchanged.
     */
    public KeyboardStyle withRows(int wanted) {
        // Any request of 4 or more means the number-row variant; everything else, including 0 or
        // negatives, means 3 rows.
        int clamped = wanted >= 4 ? 4 : 3;
        if (clamped == rows) {
            return this;
        }
        // Each case maps to the same letter order with the other row count; a new style needs its
        // partner added here.
        return switch (this) {
            case QWERTY -> QWERTY_4;
            case AZ -> AZ_4;
            case QWERTY_4 -> QWERTY;
            case AZ_4 -> AZ;
        };
    }

    /** Parse a preference id; an unknown value falls back to {@link #DEFAULT}. */
    public static KeyboardStyle fromName(String name) {
        if (name == null) {
            return DEFAULT;
        }
        // Matching ignores case and accepts the underscored aliases; a null or unrecognised id
        // yields QWERTY_4.
        return switch (name.toLowerCase()) {
            case "qwerty" -> QWERTY;
            case "az" -> AZ;
            case "qwerty4", "qwerty_4" -> QWERTY_4;
            case "az4", "az_4" -> AZ_4;
            default -> DEFAULT;
        };
    }

    /** Stable preference id, round-trippable through {@link #fromName}. */
    public String id() {
        // These ids must stay in step with fromName and KeyboardSettings' style ids so saved
        // preferences read back.
        return switch (this) {
            case QWERTY -> "qwerty";
            case AZ -> "az";
            case QWERTY_4 -> "qwerty4";
            case AZ_4 -> "az4";
        };
    }

    /**
     * Declared after the constants because an enum's constants must come first; fromName reads it
     * only after class init.
     */
    public static final KeyboardStyle DEFAULT = QWERTY_4;
}
