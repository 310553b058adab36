/*
 * Maps a stick magnitude through a power curve whose exponent rises from 1 for LINEAR through 1.5
 * and 2 to 2.5 for STRONG. fromName reads a name in any letter case and returns the fallback for
 * null or unknown text.
 */
package com.peldeto.controlflex.input;

public enum StickResponseCurve {

    LINEAR,

    GENTLE,

    STANDARD,

    STRONG;

    public float apply(float t) {
        // Clamping first maps inputs outside [0, 1] to the end values, so STANDARD maps 0.5 to
        // 0.25 and 1.3 to 1.
        float v = Math.max(0f, Math.min(1f, t));
        return switch (this) {
            case LINEAR   -> v;
            case GENTLE   -> (float) Math.pow(v, 1.5);
            case STANDARD -> v * v;
            case STRONG   -> (float) Math.pow(v, 2.5);
        };
    }

    public static StickResponseCurve fromName(String name, StickResponseCurve fallback) {
        if (name == null) return fallback;
        try {
            return valueOf(name.toUpperCase());
        } catch (IllegalArgumentException e) {
            return fallback;
        }
    }
}
