package com.peldeto.controlflex.keyboard;

/**
 * A held-stick direction the keyboard treats as a button; diagonals resolve to the dominant axis.
 */
public enum StickDirection {
    UP, DOWN, LEFT, RIGHT;

    /**
     * Classifies a stick deflection: {@code null} inside {@code deadzone} (the stick rests), else
     * the dominant axis — X-dominant by magnitude (ties included) picks LEFT/RIGHT, otherwise Y picks
     * DOWN/UP (positive Y classifies as {@link #DOWN}).
     */
    public static StickDirection fromAxes(float x, float y, float deadzone) {
        // The deadzone test uses the vector length, so a diagonal of (0.3, 0.3) has magnitude
        // about 0.42 and clears a 0.4 deadzone.
        if ((float) Math.hypot(x, y) < deadzone) return null;
        // Ties go to the X axis: (0.5, -0.5) gives RIGHT, and (0, 0) past a zero deadzone also
        // gives RIGHT.
        if (Math.abs(x) >= Math.abs(y)) return x >= 0 ? RIGHT : LEFT;
        return y >= 0 ? DOWN : UP;
    }
}
