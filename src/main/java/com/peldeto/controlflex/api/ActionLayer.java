package com.peldeto.controlflex.api;

/** Where an action may apply. */
public enum ActionLayer {
    /**
     * An action registered with no layer applies in all three of these layers.
     */
    IN_GAME,
    SCREEN,
    OVERLAY;
}
