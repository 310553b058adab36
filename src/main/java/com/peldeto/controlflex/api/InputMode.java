package com.peldeto.controlflex.api;

/** The active input combination. */
public enum InputMode {
    /**
     * There is no controller-only mode.
     */
    KEYBOARD_MOUSE,
    MIXED;
}
