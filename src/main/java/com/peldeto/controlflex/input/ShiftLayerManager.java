/*
 * Tracks whether a controller's shift layer is on: each call to update reads one configured button
 * from the given ControllerState and writes the result back into that state's shiftLayerActive. In
 * HOLD mode the layer follows the button directly, and in TOGGLE mode it flips only when the
 * button goes from released to pressed. That edge test needs update to run once per input frame,
 * so that wasButtonPressed holds the previous reading. toggle lets other code flip the layer
 * outside the button logic.
 */
package com.peldeto.controlflex.input;

import com.peldeto.controlflex.util.ControlFlexLogger;

public class ShiftLayerManager {

    public enum ActivationMode {
        HOLD, TOGGLE
    }

    private ActivationMode activationMode = ActivationMode.HOLD;
    private String activationButton = "paddle1";
    private boolean isActive = false;
    /**
     * Updated in both modes, so switching to TOGGLE while the button is already held does not
     * count as a fresh press.
     */
    private boolean wasButtonPressed = false;

    public void update(ControllerState state) {
        boolean buttonPressed = getButtonState(state, activationButton);

        switch (activationMode) {
            case HOLD -> {
                isActive = buttonPressed;
            }
            case TOGGLE -> {
                if (buttonPressed && !wasButtonPressed) {
                    isActive = !isActive;
                    ControlFlexLogger.logInfo("Shift layer " + (isActive ? "activated" : "deactivated"));
                }
            }
        }

        wasButtonPressed = buttonPressed;
        state.shiftLayerActive = isActive;
    }

    /**
     * An unrecognized button name reads as never pressed, so HOLD mode keeps the layer off and
     * TOGGLE mode never flips it.
     */
    private boolean getButtonState(ControllerState state, String buttonName) {
        switch (buttonName) {
            case "paddle1":
                return state.paddle1;
            case "paddle2":
                return state.paddle2;
            case "paddle3":
                return state.paddle3;
            case "paddle4":
                return state.paddle4;
            case "leftBumper":
                return state.leftBumper;
            case "rightBumper":
                return state.rightBumper;
            case "buttonBack":
                return state.buttonBack;
            default:
                return false;
        }
    }

    /**
     * In HOLD mode a manual toggle lasts only until the next update, which overwrites isActive
     * with the button state.
     */
    public void toggle() {
        isActive = !isActive;
        ControlFlexLogger.logInfo("Shift layer manually " + (isActive ? "activated" : "deactivated"));
    }

    public boolean isActive() {
        return isActive;
    }

    public ActivationMode getActivationMode() {
        return activationMode;
    }

    public void setActivationMode(ActivationMode mode) {
        this.activationMode = mode;
    }

    public String getActivationButton() {
        return activationButton;
    }

    public void setActivationButton(String buttonName) {
        this.activationButton = buttonName;
    }
}
