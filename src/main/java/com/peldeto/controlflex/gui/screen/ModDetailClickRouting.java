package com.peldeto.controlflex.gui.screen;

/**
 * Pure click routing decision for the mod detail page, kept free of GUI code.
 */
final class ModDetailClickRouting {

    private ModDetailClickRouting() {}

    /**
     * Whether the page chrome handles clicks; it does not while an adaptation popup is open.
     */
    static boolean pageChromeConsumesClicks(boolean adaptationPopupOpen) {
        // Negated so callers read it as "chrome handles the click"; an open popup takes clicks
        // first.
        return !adaptationPopupOpen;
    }
}
