package com.peldeto.controlflex.binding;

/**
 * Button identifier constants and classification helpers.
 */
public final class ButtonId {

    /**
     * Holds only constants and helpers, so it is never instantiated.
     */
    private ButtonId() {}

    // ── Face Buttons ──
    public static final String BUTTON_A = "buttonA";
    public static final String BUTTON_B = "buttonB";
    public static final String BUTTON_X = "buttonX";
    public static final String BUTTON_Y = "buttonY";

    // ── D-Pad ──
    public static final String DPAD_UP = "dpadUp";
    public static final String DPAD_DOWN = "dpadDown";
    public static final String DPAD_LEFT = "dpadLeft";
    public static final String DPAD_RIGHT = "dpadRight";

    // ── Bumpers / Triggers ──
    public static final String LEFT_BUMPER = "leftBumper";
    public static final String RIGHT_BUMPER = "rightBumper";
    public static final String LEFT_TRIGGER = "leftTrigger";
    public static final String RIGHT_TRIGGER = "rightTrigger";

    // ── Stick Clicks ──
    public static final String LEFT_STICK_CLICK = "leftStickClick";
    public static final String RIGHT_STICK_CLICK = "rightStickClick";

    // ── Stick Directions ──
    public static final String LEFT_STICK_UP = "leftStickUp";
    public static final String LEFT_STICK_DOWN = "leftStickDown";
    public static final String LEFT_STICK_LEFT = "leftStickLeft";
    public static final String LEFT_STICK_RIGHT = "leftStickRight";
    public static final String RIGHT_STICK_UP = "rightStickUp";
    public static final String RIGHT_STICK_DOWN = "rightStickDown";
    public static final String RIGHT_STICK_LEFT = "rightStickLeft";
    public static final String RIGHT_STICK_RIGHT = "rightStickRight";

    // ── Extra / System ──
    public static final String BUTTON_BACK = "buttonBack";
    public static final String BUTTON_START = "buttonStart";
    public static final String BUTTON_GUIDE = "buttonGuide";
    public static final String PADDLE_1 = "paddle1";
    public static final String PADDLE_2 = "paddle2";
    public static final String PADDLE_3 = "paddle3";
    public static final String PADDLE_4 = "paddle4";
    public static final String TOUCHPAD = "touchpad";

    // ── Button sets ──
    /** Digital buttons (press/release). */
    public static final String[] ALL_DIGITAL = {
        BUTTON_A, BUTTON_B, BUTTON_X, BUTTON_Y,
        DPAD_UP, DPAD_DOWN, DPAD_LEFT, DPAD_RIGHT,
        LEFT_BUMPER, RIGHT_BUMPER,
        LEFT_STICK_CLICK, RIGHT_STICK_CLICK,
        BUTTON_BACK, BUTTON_START, BUTTON_GUIDE,
        PADDLE_1, PADDLE_2, PADDLE_3, PADDLE_4
    };

    /** Directional / analog inputs (stick + triggers). */
    public static final String[] ALL_DIRECTIONS = {
        LEFT_STICK_UP, LEFT_STICK_DOWN, LEFT_STICK_LEFT, LEFT_STICK_RIGHT,
        RIGHT_STICK_UP, RIGHT_STICK_DOWN, RIGHT_STICK_LEFT, RIGHT_STICK_RIGHT,
        LEFT_TRIGGER, RIGHT_TRIGGER
    };

    /** Trackable buttons: the digital buttons plus the touchpad. */
    public static final String[] ALL_TRACKABLE = {
        BUTTON_A, BUTTON_B, BUTTON_X, BUTTON_Y,
        BUTTON_BACK, BUTTON_START, BUTTON_GUIDE,
        LEFT_STICK_CLICK, RIGHT_STICK_CLICK, LEFT_BUMPER, RIGHT_BUMPER,
        DPAD_UP, DPAD_DOWN, DPAD_LEFT, DPAD_RIGHT,
        PADDLE_1, PADDLE_2, PADDLE_3, PADDLE_4,
        TOUCHPAD
    };

    // ── Classification helpers ──

    private static final String LEFT_STICK_PREFIX = "leftStick";
    private static final String RIGHT_STICK_PREFIX = "rightStick";

    /** Returns true for left/right stick direction IDs (not triggers). */
    public static boolean isStickDirection(String btnId) {
        // This matches by prefix (stick clicks excluded), not against a fixed list. btnId must
        // not be null, because startsWith is called on it.
        return (btnId.startsWith(LEFT_STICK_PREFIX) || btnId.startsWith(RIGHT_STICK_PREFIX))
                && !LEFT_STICK_CLICK.equals(btnId) && !RIGHT_STICK_CLICK.equals(btnId);
    }

    /** Returns true for trigger buttons (leftTrigger / rightTrigger). */
    public static boolean isTrigger(String btnId) {
        // Null returns false here, since equals is called on the constant.
        return LEFT_TRIGGER.equals(btnId) || RIGHT_TRIGGER.equals(btnId);
    }

    /** Returns true for analog inputs (stick directions + triggers). */
    public static boolean isAnalogInput(String btnId) {
        // Null is not accepted: isStickDirection is evaluated first and calls startsWith on btnId.
        return isStickDirection(btnId) || isTrigger(btnId);
    }
}
