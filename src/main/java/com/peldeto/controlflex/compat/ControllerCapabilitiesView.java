package com.peldeto.controlflex.compat;

import com.peldeto.controlflex.api.ControllerType;
import com.peldeto.controlflex.api.IControllerCapabilities;
import com.peldeto.controlflex.input.ControllerState;

import java.util.Objects;

/**
 * Read-only {@link IControllerCapabilities} view over internal {@link ControllerState}.
 *
 * <p>Controller type is resolved from the gamepad name and cached until the name or connection changes.
 * Capability flags are derived from the detected controller type.</p>
 *
 */
class ControllerCapabilitiesView implements IControllerCapabilities {

    /**
     * The type is cached and resolved again when the connection state or controller name
     * changes.
     */
    private final ControllerState delegate;
    private ControllerType cachedType;
    private boolean typeResolved;
    private boolean resolvedConnected;
    private String resolvedName;

    ControllerCapabilitiesView(ControllerState delegate) {
        this.delegate = delegate;
    }

    @Override
    public ControllerType getControllerType() {
        // Resolved again whenever the connection state or controller name differs from the cached one.
        if (!typeResolved || resolvedConnected != delegate.isConnected
            || !Objects.equals(resolvedName, delegate.controllerName)) {
            resolvedConnected = delegate.isConnected;
            resolvedName = delegate.controllerName;
            cachedType = resolveControllerType();
            typeResolved = true;
        }
        return cachedType;
    }

    @Override
    public boolean hasPaddles() {
        ControllerType type = getControllerType();
        return type == ControllerType.XBOX
            || type == ControllerType.PLAYSTATION
            || type == ControllerType.STEAM_DECK;
    }

    @Override
    public int getPaddleCount() {
        // Paddle count is fixed at 4 for every type that reports paddles.
        return hasPaddles() ? 4 : 0;
    }

    @Override
    public boolean hasTouchpad() {
        ControllerType type = getControllerType();
        return type == ControllerType.PLAYSTATION
            || type == ControllerType.STEAM_DECK;
    }

    @Override
    public boolean hasGyro() {
        ControllerType type = getControllerType();
        return type == ControllerType.PLAYSTATION
            || type == ControllerType.NINTENDO_SWITCH;
    }

    @Override
    public boolean hasRumble() {
        return delegate.isConnected;
    }

    /**
     * UNKNOWN and GENERIC count as having analog triggers, since only the two Nintendo types are
     * excluded.
     */
    @Override
    public boolean hasAnalogTriggers() {
        ControllerType type = getControllerType();
        return type != ControllerType.NINTENDO_SWITCH
            && type != ControllerType.NINTENDO_WII_U;
    }

    @Override
    public boolean isNintendoLayout() {
        ControllerType type = getControllerType();
        return type == ControllerType.NINTENDO_SWITCH
            || type == ControllerType.NINTENDO_WII_U;
    }

    /**
     * Resolve the controller type from the reported gamepad name:
     * Xbox, PlayStation, Nintendo Switch/Wii U, Steam Deck, Google Stadia,
     * with a generic fallback for unrecognized names.
     */
    private ControllerType resolveControllerType() {
        if (!delegate.isConnected) {
            return ControllerType.UNKNOWN;
        }

        String name = delegate.controllerName;
        if (name == null || name.isEmpty()) {
            return ControllerType.UNKNOWN;
        }

        // Order matters: the first match wins, so a name containing both "xbox" and "steam"
        // resolves to XBOX, and "nintendo switch" never reaches the "wii" check.
        String lower = name.toLowerCase();
        if (lower.contains("xbox") || lower.contains("xinput")) {
            return ControllerType.XBOX;
        }
        if (lower.contains("playstation") || lower.contains("dualsense")
            || lower.contains("dualshock") || lower.contains("ps4") || lower.contains("ps5")) {
            return ControllerType.PLAYSTATION;
        }
        if (lower.contains("nintendo") || lower.contains("switch")) {
            return ControllerType.NINTENDO_SWITCH;
        }
        if (lower.contains("wii")) {
            return ControllerType.NINTENDO_WII_U;
        }
        if (lower.contains("steam") || lower.contains("deck")) {
            return ControllerType.STEAM_DECK;
        }
        if (lower.contains("stadia")) {
            return ControllerType.GOOGLE_STADIA;
        }

        return ControllerType.GENERIC;
    }
}
