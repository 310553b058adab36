// Stand-in for the game's net.minecraft.client.gui.Hud, written from this mod's calls.
package net.minecraft.client.gui;

import net.minecraft.network.chat.Component;

public class Hud {
    private Component overlayMessage;
    private boolean animateOverlayMessage;

    public void setOverlayMessage(Component message, boolean animate) {
        this.overlayMessage = message;
        this.animateOverlayMessage = animate;
    }

    public void extractDeferredSubtitles() { }
}
