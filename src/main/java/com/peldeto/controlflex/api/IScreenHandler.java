package com.peldeto.controlflex.api;

public interface IScreenHandler {
    /** Whether the back action was consumed. Default false. */
    default boolean onBack() {
        return false;
    }

    /**
     * Whether this handler declares ownership of the HUD for its screen. Default false.
     */
    default boolean ownsHud() {
        return false;
    }

    /**
     * Called on HUD visibility events for this screen.
     *
     * @param visible the HUD visibility in question
     * @param reason  why this event is firing (see {@link HudStateReason})
     * @return {@code true} to consume the event; {@code false} (default) otherwise
     */
    default boolean onHudState(boolean visible, HudStateReason reason) {
        return false;
    }
}
