/*
 * Exposes one gamepad snapshot in two ways: a typed getter for each stick axis, trigger and
 * button, and string-keyed lookups for code that picks buttons or axes by name from configuration.
 * The name-based axis lookup reads 0 for unknown names rather than failing.
 */
package com.peldeto.controlflex.api;

/**
 * Read-only live view of the gamepad. Sticks run from -1 to 1 with Y negative when pushed up;
 * triggers run from 0 to 1.
 */
public interface IControllerState {
    boolean isConnected();

    /**
     * Because Y is negative when pushed up, a left stick held fully up reads -1 on getLeftStickY,
     * while its X stays near 0.
     */
    float getLeftStickX();

    float getLeftStickY();

    float getRightStickX();

    float getRightStickY();

    /**
     * Triggers never go negative, so a released trigger reads 0 and a fully pulled one reads 1.
     */
    float getLeftTrigger();

    float getRightTrigger();

    boolean isButtonAPressed();

    boolean isButtonBPressed();

    boolean isButtonXPressed();

    boolean isButtonYPressed();

    boolean isButtonBackPressed();

    boolean isButtonStartPressed();

    boolean isButtonGuidePressed();

    boolean isLeftBumperPressed();

    boolean isRightBumperPressed();

    boolean isLeftStickClicked();

    boolean isRightStickClicked();

    boolean isDpadUpPressed();

    boolean isDpadDownPressed();

    boolean isDpadLeftPressed();

    boolean isDpadRightPressed();

    boolean isPaddle1Pressed();

    boolean isPaddle2Pressed();

    boolean isPaddle3Pressed();

    boolean isPaddle4Pressed();

    boolean isTouchpadPressed();

    boolean isShiftLayerActive();

    /**
     * Button names such as {@code buttonA}, {@code leftBumper}, {@code dpadUp}, {@code paddle1} or
     * {@code touchpad}; a trigger counts as pressed past half travel.
     */
    boolean isButtonPressed(String buttonName);

    /**
     * Axis names {@code leftStickX}, {@code leftStickY}, {@code rightStickX}, {@code rightStickY},
     * {@code leftTrigger}, {@code rightTrigger}; any other name reads 0.
     */
    float getAxisValue(String axisName);
}
