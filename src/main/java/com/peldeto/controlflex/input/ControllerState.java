package com.peldeto.controlflex.input;

/**
 * Holds the current state of a controller.
 * This includes connection state and input values.
 */
public class ControllerState {

    //Controller identity and connection
    public String controllerName;
    public int controllerIndex;
    /**
     * The public input fields are volatile so a poller thread can write them while the game thread
     * reads them; each field is read on its own, with no lock across fields.
     */
    public volatile boolean isConnected;

    //Analog Sticks
    public volatile float leftStickX = 0.0f;
    public volatile float leftStickY = 0.0f;
    public volatile float rightStickX = 0.0f;
    public volatile float rightStickY = 0.0f;

    //Triggers
    public volatile float leftTrigger = 0.0f;
    public volatile float rightTrigger = 0.0f;

    //Buttons
    public volatile boolean buttonA = false;
    public volatile boolean buttonB = false;
    public volatile boolean buttonX = false;
    public volatile boolean buttonY = false;
    public volatile boolean buttonBack = false;
    public volatile boolean buttonStart = false;
    public volatile boolean buttonGuide = false;

    //Stick clicks and shoulder buttons
    public volatile boolean leftStickClick = false;
    public volatile boolean rightStickClick = false;
    public volatile boolean leftBumper = false;
    public volatile boolean rightBumper = false;

    //D-Pad
    public volatile boolean dpadUp = false;
    public volatile boolean dpadDown = false;
    public volatile boolean dpadLeft = false;
    public volatile boolean dpadRight = false;

    //Optional paddles/touchpad
    public volatile boolean paddle1 = false;
    public volatile boolean paddle2 = false;
    public volatile boolean paddle3 = false;
    public volatile boolean paddle4 = false;
    public volatile boolean touchpad = false;

    // ========== Button State Tracking for Edge Detection ==========
    // One slot per tracked digital button.
    private static final int IDX_BUTTON_A = 0;
    private static final int IDX_BUTTON_B = 1;
    private static final int IDX_BUTTON_X = 2;
    private static final int IDX_BUTTON_Y = 3;
    private static final int IDX_BUTTON_BACK = 4;
    private static final int IDX_BUTTON_START = 5;
    private static final int IDX_BUTTON_GUIDE = 6;
    private static final int IDX_LEFT_STICK_CLICK = 7;
    private static final int IDX_RIGHT_STICK_CLICK = 8;
    private static final int IDX_LEFT_BUMPER = 9;
    private static final int IDX_RIGHT_BUMPER = 10;
    private static final int IDX_DPAD_UP = 11;
    private static final int IDX_DPAD_DOWN = 12;
    private static final int IDX_DPAD_LEFT = 13;
    private static final int IDX_DPAD_RIGHT = 14;
    private static final int IDX_PADDLE_1 = 15;
    private static final int IDX_PADDLE_2 = 16;
    private static final int IDX_PADDLE_3 = 17;
    private static final int IDX_PADDLE_4 = 18;
    private static final int IDX_TOUCHPAD = 19;
    private static final int IDX_COUNT = 20;

    /**
     * Holds the button values seen at the last updateButtons(), the baseline for just-pressed and
     * just-released checks.
     */
    private final boolean[] previousButtonStates = new boolean[IDX_COUNT];

    /**
     * Cleared by reset() together with the inputs, but controllerIndex is left as it is.
     */
    public volatile boolean shiftLayerActive = false;

    /**
     * Updates the previous button states from the current button values.
     */
    public void updateButtons() {
        // Must be called once per frame after edge checks are read; calling it earlier makes the
        // current and previous states equal, so no edge is seen.
        previousButtonStates[IDX_BUTTON_A] = buttonA;
        previousButtonStates[IDX_BUTTON_B] = buttonB;
        previousButtonStates[IDX_BUTTON_X] = buttonX;
        previousButtonStates[IDX_BUTTON_Y] = buttonY;
        previousButtonStates[IDX_BUTTON_BACK] = buttonBack;
        previousButtonStates[IDX_BUTTON_START] = buttonStart;
        previousButtonStates[IDX_BUTTON_GUIDE] = buttonGuide;
        previousButtonStates[IDX_LEFT_STICK_CLICK] = leftStickClick;
        previousButtonStates[IDX_RIGHT_STICK_CLICK] = rightStickClick;
        previousButtonStates[IDX_LEFT_BUMPER] = leftBumper;
        previousButtonStates[IDX_RIGHT_BUMPER] = rightBumper;
        previousButtonStates[IDX_DPAD_UP] = dpadUp;
        previousButtonStates[IDX_DPAD_DOWN] = dpadDown;
        previousButtonStates[IDX_DPAD_LEFT] = dpadLeft;
        previousButtonStates[IDX_DPAD_RIGHT] = dpadRight;
        previousButtonStates[IDX_PADDLE_1] = paddle1;
        previousButtonStates[IDX_PADDLE_2] = paddle2;
        previousButtonStates[IDX_PADDLE_3] = paddle3;
        previousButtonStates[IDX_PADDLE_4] = paddle4;
        previousButtonStates[IDX_TOUCHPAD] = touchpad;
    }

    /**
     * Checks if a button was just pressed (pressed now, not pressed at the last updateButtons())
     *
     * @param buttonName The name of the button to check
     * @return true if the button was just pressed
     */
    @Deprecated
    public boolean isButtonJustPressed(String buttonName) {
        boolean currentState = getButtonState(buttonName);
        boolean previousState = getPreviousButtonState(buttonName);
        // Triggers have no tracked previous state, so a trigger above 0.5 reports just pressed on
        // every call while held.
        return currentState && !previousState;
    }

    /**
     * Checks if a button was just released (released now, pressed at the last updateButtons())
     *
     * @param buttonName The name of the button to check
     * @return true if the button was just released
     */
    @Deprecated
    public boolean isButtonJustReleased(String buttonName) {
        boolean currentState = getButtonState(buttonName);
        boolean previousState = getPreviousButtonState(buttonName);
        // For triggers the previous state is always false, so this never returns true for them.
        return !currentState && previousState;
    }

    /**
     * Checks if a button is currently pressed (held down)
     * Use this for continuous actions while button is held
     *
     * @param buttonName The name of the button to check
     * @return true if the button is currently pressed
     */
    public boolean isButtonPressed(String buttonName) {
        return getButtonState(buttonName);
    }

    /**
     * Gets the current state of a button
     */
    private boolean getButtonState(String buttonName) {
        // Unknown names fall to default and read as not pressed rather than throwing; a null name
        // throws, as a string switch requires a non-null value.
        return switch (buttonName) {
            case "buttonA" -> buttonA;
            case "buttonB" -> buttonB;
            case "buttonX" -> buttonX;
            case "buttonY" -> buttonY;
            case "buttonBack" -> buttonBack;
            case "buttonStart" -> buttonStart;
            case "buttonGuide" -> buttonGuide;
            case "leftStickClick" -> leftStickClick;
            case "rightStickClick" -> rightStickClick;
            case "leftBumper" -> leftBumper;
            case "rightBumper" -> rightBumper;
            // A trigger counts as pressed only when strictly above 0.5, so exactly 0.5 is
            // released.
            case "leftTrigger" -> leftTrigger > 0.5f; //Treat trigger as button
            case "rightTrigger" -> rightTrigger > 0.5f;
            case "dpadUp" -> dpadUp;
            case "dpadDown" -> dpadDown;
            case "dpadLeft" -> dpadLeft;
            case "dpadRight" -> dpadRight;
            case "paddle1" -> paddle1;
            case "paddle2" -> paddle2;
            case "paddle3" -> paddle3;
            case "paddle4" -> paddle4;
            case "touchpad" -> touchpad;
            default -> false;
        };
    }

    /**
     * Gets the previous state of a button
     */
    private boolean getPreviousButtonState(String buttonName) {
        int idx = buttonNameToIndex(buttonName);
        if (idx < 0) {
            // Unknown names and triggers land here and count as not pressed before.
            return false;
        }
        return previousButtonStates[idx];
    }

    /**
     * Maps a button name to its previous-state array index, or -1 if unknown.
     * Triggers are not tracked and map to -1, so their previous state is always false.
     */
    private static int buttonNameToIndex(String buttonName) {
        return switch (buttonName) {
            case "buttonA" -> IDX_BUTTON_A;
            case "buttonB" -> IDX_BUTTON_B;
            case "buttonX" -> IDX_BUTTON_X;
            case "buttonY" -> IDX_BUTTON_Y;
            case "buttonBack" -> IDX_BUTTON_BACK;
            case "buttonStart" -> IDX_BUTTON_START;
            case "buttonGuide" -> IDX_BUTTON_GUIDE;
            case "leftStickClick" -> IDX_LEFT_STICK_CLICK;
            case "rightStickClick" -> IDX_RIGHT_STICK_CLICK;
            case "leftBumper" -> IDX_LEFT_BUMPER;
            case "rightBumper" -> IDX_RIGHT_BUMPER;
            case "dpadUp" -> IDX_DPAD_UP;
            case "dpadDown" -> IDX_DPAD_DOWN;
            case "dpadLeft" -> IDX_DPAD_LEFT;
            case "dpadRight" -> IDX_DPAD_RIGHT;
            case "paddle1" -> IDX_PADDLE_1;
            case "paddle2" -> IDX_PADDLE_2;
            case "paddle3" -> IDX_PADDLE_3;
            case "paddle4" -> IDX_PADDLE_4;
            case "touchpad" -> IDX_TOUCHPAD;
            default -> -1;
        };
    }

    //Resets all state
    public void reset() {
        // previousButtonStates is not cleared, so a button held before reset can report just
        // released on the next check until updateButtons() runs.
        isConnected = false;
        controllerName = null;
        leftStickX = 0.0f;
        leftStickY = 0.0f;
        rightStickX = 0.0f;
        rightStickY = 0.0f;
        leftTrigger = 0.0f;
        rightTrigger = 0.0f;
        buttonA = false;
        buttonB = false;
        buttonX = false;
        buttonY = false;
        buttonBack = false;
        buttonStart = false;
        buttonGuide = false;
        leftStickClick = false;
        rightStickClick = false;
        leftBumper = false;
        rightBumper = false;
        dpadUp = false;
        dpadDown = false;
        dpadLeft = false;
        dpadRight = false;
        paddle1 = false;
        paddle2 = false;
        paddle3 = false;
        paddle4 = false;
        touchpad = false;
        shiftLayerActive = false;
    }

    //Returns a string representation for debugging
    @Override
    public String toString() {
        return String.format("ControllerState{name='%s', index=%d, connected=%s}",
                controllerName, controllerIndex, isConnected);
    }
}
