package com.peldeto.controlflex.gui.screenmenu;

/**
 * One slot in the screen menu: the action id dispatched on activation. A {@code null} id becomes empty.
 */
public record ScreenMenuSlot(String actionId) {

    public ScreenMenuSlot {
        // Normalising null to empty keeps actionId non-null for callers that dispatch or compare
        // it.
        if (actionId == null) actionId = "";
    }
}
