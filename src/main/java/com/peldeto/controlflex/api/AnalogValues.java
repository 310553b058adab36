package com.peldeto.controlflex.api;

/**
 * Maps a named digital button to its current analog magnitude (0..1).
 * Sticks read as signed axes, so "stick pushed up" is treated as a positive
 * magnitude; triggers are already 0..1; buttons are 0 or 1. All values are
 * clamped to [0, 1].
 */
public final class AnalogValues {
    private AnalogValues() {
    }

    /**
     * A null state or name reads as zero magnitude rather than throwing.
     */
    public static float magnitude(IControllerState state, String buttonName) {
        if (state == null || buttonName == null) {
            return 0.0f;
        }
        switch (buttonName) {
            case "leftStickUp":
                // Stick Y is negative when pushed up, so it is negated. For example, Y = -0.7
                // gives up 0.7 and down 0.
                return clamp01(-state.getLeftStickY());
            case "leftStickDown":
                return clamp01(state.getLeftStickY());
            case "leftStickLeft":
                return clamp01(-state.getLeftStickX());
            case "leftStickRight":
                return clamp01(state.getLeftStickX());
            case "rightStickUp":
                return clamp01(-state.getRightStickY());
            case "rightStickDown":
                return clamp01(state.getRightStickY());
            case "rightStickLeft":
                return clamp01(-state.getRightStickX());
            case "rightStickRight":
                return clamp01(state.getRightStickX());
            case "leftTrigger":
                return clamp01(state.getLeftTrigger());
            case "rightTrigger":
                return clamp01(state.getRightTrigger());
            // Any other name counts as a plain button and reads only as 0 or 1.
            default:
                return state.isButtonPressed(buttonName) ? 1.0f : 0.0f;
        }
    }

    private static float clamp01(float value) {
        // Negative values and NaN's opposite edge meet here: anything at or below zero becomes 0.
        // A stick at 1.3 clamps to 1.
        if (value <= 0.0f) {
            return 0.0f;
        }
        return value >= 1.0f ? 1.0f : value;
    }
}
