package com.peldeto.controlflex.api;

/** Movement mode of a state adaptation. */
public enum StateMoveMode {
    /**
     * WASD is distinct from EIGHT_WAY.
     */
    ANALOG,
    EIGHT_WAY,
    WASD
}
