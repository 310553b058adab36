package com.peldeto.controlflex.api;

/** Why a HUD visibility event is being fired. Passed to {@link IScreenHandler#onHudState}. */
public enum HudStateReason {
    /**
     * Lets a handler tell a default state apart from one restored or set by the user.
     */
    DEFAULT,
    RESTORED,
    USER_TOGGLE
}
