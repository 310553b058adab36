package com.peldeto.controlflex.api;

/** Which adaptation an event describes. */
public enum StateAdaptationType {
    /**
     * Passed with the adaptation so a consumer knows which state it describes.
     */
    DRIVING,
    HOLDING,
    CROSSHAIR;
}
