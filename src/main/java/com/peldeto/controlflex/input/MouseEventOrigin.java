package com.peldeto.controlflex.input;

/**
 * Shared "was this hardware" predicates for mouse event handling, so the predicate has one
 * source of truth.
 */
public final class MouseEventOrigin {

    private MouseEventOrigin() {}

    /**
     * {@code true} iff this is a real hardware mouse motion event.
     *
     * @param isInSynthInProgress {@code true} iff a synthetic mouse event is in progress.
     * @param isSynthCoords       {@code true} iff the coordinates come from a synthetic event.
     */
    public static boolean isHardwareMotion(boolean isInSynthInProgress, boolean isSynthCoords) {
        // Motion counts as hardware only when no synthetic event is in progress and its
        // coordinates are not synthetic.
        return !isInSynthInProgress && !isSynthCoords;
    }

    /**
     * {@code true} iff this is a real hardware mouse button or scroll event.
     */
    public static boolean isHardwareClickOrScroll(boolean isInSynthInProgress) {
        // Button and scroll events have no coordinate check, so only the in-progress flag matters.
        return !isInSynthInProgress;
    }
}
