package com.peldeto.controlflex.api;

/** Declares which overlays are in the foreground and which in the background. */
public interface IInteractiveContextRegistrar {
    /**
     * Foreground and background calls take the same overlay id.
     */
    void notifyOverlayForeground(String overlayId);

    void notifyOverlayBackground(String overlayId);

    void clearAll();
}
