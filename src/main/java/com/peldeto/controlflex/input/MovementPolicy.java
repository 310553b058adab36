/*
 * Parses a stored movement-policy name into one of the two values; a missing or unknown name never
 * throws and gives the caller's default instead.
 */
package com.peldeto.controlflex.input;

import java.util.Locale;

/**
 * 移动策略：ANALOG 保留摇杆的连续输入，KEYBOARD_LIKE 把每个轴量化为 -1/0/1，如同按键。
 */
public enum MovementPolicy {
    ANALOG,
    KEYBOARD_LIKE;

    /**
     * Reads a stored name, trimmed and without regard to case; null or unknown names yield the
     * fallback.
     */
    public static MovementPolicy parseOr(String name, MovementPolicy fallback) {
        if (name == null) return fallback;
        try {
            // Locale.ROOT keeps upper-casing the same on every system locale: " analog " reads as
            // ANALOG, while "joystick" makes valueOf throw and yields the fallback.
            return valueOf(name.trim().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            return fallback;
        }
    }
}
