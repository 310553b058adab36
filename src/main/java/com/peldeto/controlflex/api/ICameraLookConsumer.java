package com.peldeto.controlflex.api;

/**
 * Extra consumer of controller look deltas.
 */
public interface ICameraLookConsumer {
    /** Returns whether the look input was consumed. */
    boolean consumeLook(float deltaX, float deltaY);
}
