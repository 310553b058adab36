/*
 * Reports a controller's type and its hardware features, such as paddles, touchpad, gyro, rumble
 * and analog triggers.
 */
package com.peldeto.controlflex.api;

public interface IControllerCapabilities {
    ControllerType getControllerType();

    boolean hasPaddles();

    int getPaddleCount();

    boolean hasTouchpad();

    boolean hasGyro();

    boolean hasRumble();

    boolean hasAnalogTriggers();

    boolean isNintendoLayout();
}
