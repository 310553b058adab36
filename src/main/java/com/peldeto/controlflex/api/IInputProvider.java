package com.peldeto.controlflex.api;

import org.jetbrains.annotations.Nullable;

/** Input-layer gamepad queries. */
public interface IInputProvider {
    /** Whether a gamepad is currently connected. */
    boolean isConnected();

    /**
     * Whether analog movement is enabled. Defaults to {@code true}.
     */
    default boolean isAnalogMovementEnabled() {
        return true;
    }

    /**
     * Null is a valid result, for example with no controller present; callers must check.
     */
    @Nullable
    IControllerState getControllerState();

    @Nullable
    String getGamepadName();

    int getGamepadIndex();

    @Nullable
    IControllerCapabilities getCapabilities();
}
