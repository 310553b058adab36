/*
 * Parses a stored vehicle input mode name into one of three modes, giving null rather than a
 * default for a missing or unknown name, which leaves the default to the caller.
 */
package com.peldeto.controlflex.input;

import java.util.Locale;

/**
 * 驾驶状态条目的移动方式：ANALOG 连续输入，EIGHT_WAY 量化为八方向，WASD 把摇杆转为按住的 W/A/S/D 键。
 */
public enum VehicleInputMode {
    ANALOG,
    EIGHT_WAY,
    WASD;

    /**
     * Reads a stored name, trimmed and without regard to case; null or unknown names give null.
     */
    public static VehicleInputMode parse(String name) {
        if (name == null) return null;
        try {
            // Upper-casing with Locale.ROOT lets "wasd" or " Eight_Way " match whatever the system
            // locale is.
            return valueOf(name.trim().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
