package com.peldeto.controlflex.api;

/**
 * Lets another mod drive the on-screen cursor; receives cursor positions in GUI coordinates.
 */
public interface ICursorController {
    /**
     * Coordinates are GUI-scaled, not raw window pixels.
     */
    void warpToGui(double x, double y);

    /** Whether this controller is currently driving the cursor. */
    boolean isActive();
}
