/*
 * Exposes the internal controller snapshot through the public IControllerState interface by
 * reading its fields on each call. Nothing is copied at construction, so one view reflects every
 * later update to the same ControllerState object. The interface offers only getters, so callers
 * get read-only access.
 */
package com.peldeto.controlflex.compat;

import com.peldeto.controlflex.api.IControllerState;
import com.peldeto.controlflex.input.ControllerState;

/**
 * Read-only {@link IControllerState} view over internal {@link ControllerState}.
 *
 * <p>Delegates all reads directly to the internal snapshot — no copying.
 * The public snapshot is only readable (no setter methods).</p>
 *
 */
class ControllerStateView implements IControllerState {

    /**
     * The live state object; every getter reads it at call time.
     */
    private final ControllerState delegate;

    ControllerStateView(ControllerState delegate) {
        this.delegate = delegate;
    }

    /**
     * Connection, stick and trigger values are returned exactly as stored, with no scaling or
     * filtering added here.
     */
    @Override public boolean isConnected() { return delegate.isConnected; }

    @Override public float getLeftStickX() { return delegate.leftStickX; }
    @Override public float getLeftStickY() { return delegate.leftStickY; }
    @Override public float getRightStickX() { return delegate.rightStickX; }
    @Override public float getRightStickY() { return delegate.rightStickY; }
    @Override public float getLeftTrigger() { return delegate.leftTrigger; }
    @Override public float getRightTrigger() { return delegate.rightTrigger; }

    @Override public boolean isButtonAPressed() { return delegate.buttonA; }
    @Override public boolean isButtonBPressed() { return delegate.buttonB; }
    @Override public boolean isButtonXPressed() { return delegate.buttonX; }
    @Override public boolean isButtonYPressed() { return delegate.buttonY; }
    @Override public boolean isButtonBackPressed() { return delegate.buttonBack; }
    @Override public boolean isButtonStartPressed() { return delegate.buttonStart; }
    @Override public boolean isButtonGuidePressed() { return delegate.buttonGuide; }

    @Override public boolean isLeftBumperPressed() { return delegate.leftBumper; }
    @Override public boolean isRightBumperPressed() { return delegate.rightBumper; }
    @Override public boolean isLeftStickClicked() { return delegate.leftStickClick; }
    @Override public boolean isRightStickClicked() { return delegate.rightStickClick; }

    @Override public boolean isDpadUpPressed() { return delegate.dpadUp; }
    @Override public boolean isDpadDownPressed() { return delegate.dpadDown; }
    @Override public boolean isDpadLeftPressed() { return delegate.dpadLeft; }
    @Override public boolean isDpadRightPressed() { return delegate.dpadRight; }

    @Override public boolean isPaddle1Pressed() { return delegate.paddle1; }
    @Override public boolean isPaddle2Pressed() { return delegate.paddle2; }
    @Override public boolean isPaddle3Pressed() { return delegate.paddle3; }
    @Override public boolean isPaddle4Pressed() { return delegate.paddle4; }

    @Override public boolean isTouchpadPressed() { return delegate.touchpad; }
    @Override public boolean isShiftLayerActive() { return delegate.shiftLayerActive; }

    /**
     * Button lookup by name is passed on unchanged, so its naming rules are those of
     * ControllerState.
     */
    @Override public boolean isButtonPressed(String buttonName) { return delegate.isButtonPressed(buttonName); }

    /**
     * Matches only these six exact, case-sensitive names. For example, "leftTrigger" returns the
     * trigger value, while "LeftTrigger" falls through to the default.
     */
    @Override
    public float getAxisValue(String axisName) {
        // A null axisName makes the String switch throw NullPointerException, so callers must pass
        // a name.
        switch (axisName) {
            case "leftStickX": return delegate.leftStickX;
            case "leftStickY": return delegate.leftStickY;
            case "rightStickX": return delegate.rightStickX;
            case "rightStickY": return delegate.rightStickY;
            case "leftTrigger": return delegate.leftTrigger;
            case "rightTrigger": return delegate.rightTrigger;
            // Unknown names read as 0.0, which cannot be told apart from a real axis reading of
            // zero.
            default: return 0.0f;
        }
    }
}
