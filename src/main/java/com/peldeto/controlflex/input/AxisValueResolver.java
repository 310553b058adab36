/*
 * Converts controller state into per-binding values for stick half-directions and buttons. Each
 * stick id such as leftStickUp maps to one signed axis. resolve keeps only the half of that axis
 * facing the id's direction, resolveFullAxis returns the signed axis itself, and axisOf names the
 * axis.
 */
package com.peldeto.controlflex.input;

public final class AxisValueResolver {
    private AxisValueResolver() {
    }

    public static boolean isAxisButton(String buttonId) {
        return axisOf(buttonId) != null;
    }

    public static float resolve(String buttonId, ControllerState state) {
        return switch (buttonId) {
            // Negative Y is up and negative X is left: with leftStickY = -0.6, leftStickUp gives
            // 0.6 and leftStickDown gives 0; results are never negative.
            case "leftStickUp" -> Math.max(0f, -state.leftStickY);
            case "leftStickDown" -> Math.max(0f, state.leftStickY);
            case "leftStickLeft" -> Math.max(0f, -state.leftStickX);
            case "leftStickRight" -> Math.max(0f, state.leftStickX);
            case "rightStickUp" -> Math.max(0f, -state.rightStickY);
            case "rightStickDown" -> Math.max(0f, state.rightStickY);
            case "rightStickLeft" -> Math.max(0f, -state.rightStickX);
            case "rightStickRight" -> Math.max(0f, state.rightStickX);
            // Non-stick ids are read as digital buttons, giving 1 or 0.
            default -> state.isButtonPressed(buttonId) ? 1.0f : 0.0f;
        };
    }

    public static float resolveFullAxis(String buttonId, ControllerState state) {
        return switch (buttonId) {
            case "leftStickUp", "leftStickDown" -> state.leftStickY;
            case "leftStickLeft", "leftStickRight" -> state.leftStickX;
            case "rightStickUp", "rightStickDown" -> state.rightStickY;
            case "rightStickLeft", "rightStickRight" -> state.rightStickX;
            // Both directions of an axis return the same signed value; non-stick ids return 0.
            default -> 0f;
        };
    }

    public static String axisOf(String buttonId) {
        return switch (buttonId) {
            case "leftStickLeft", "leftStickRight" -> "leftX";
            case "leftStickUp", "leftStickDown" -> "leftY";
            case "rightStickLeft", "rightStickRight" -> "rightX";
            case "rightStickUp", "rightStickDown" -> "rightY";
            // Non-stick ids yield null, which is what isAxisButton checks.
            default -> null;
        };
    }

    public static float resolve(String buttonId, float leftX, float leftY, float rightX, float rightY) {
        return switch (buttonId) {
            case "leftStickUp" -> Math.max(0f, -leftY);
            case "leftStickDown" -> Math.max(0f, leftY);
            case "leftStickLeft" -> Math.max(0f, -leftX);
            case "leftStickRight" -> Math.max(0f, leftX);
            case "rightStickUp" -> Math.max(0f, -rightY);
            case "rightStickDown" -> Math.max(0f, rightY);
            case "rightStickLeft" -> Math.max(0f, -rightX);
            case "rightStickRight" -> Math.max(0f, rightX);
            // Unlike the ControllerState overload, non-stick ids give 0 here because no button
            // state is available.
            default -> 0f;
        };
    }
}
