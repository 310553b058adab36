package com.peldeto.controlflex.input;

/**
 * Exposes and controls cursor visibility state.
 */
public interface ICursorVisible {
    /**
     * The $-prefixed names keep these methods from clashing with members of the implementing
     * class.
     */
    void controlflex$setCursorVisible(boolean visible);
    boolean controlflex$isCursorVisible();
}
