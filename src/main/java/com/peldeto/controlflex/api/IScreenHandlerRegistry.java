package com.peldeto.controlflex.api;

import org.jetbrains.annotations.Nullable;

/**
 * Holds screen handlers keyed by screen class name.
 */
public interface IScreenHandlerRegistry {
    /** Registers a handler for a screen class name. */
    boolean register(String screenClassName, IScreenHandler handler);

    /** Unregisters the handler for a screen class name. */
    boolean unregister(String screenClassName);

    /** The handler registered for a screen class name, or {@code null} if none. */
    @Nullable
    IScreenHandler registeredFor(String screenClassName);

    /** Whether the HUD is visible for the given screen class name. */
    boolean isHudVisible(String screenClassName);
}
