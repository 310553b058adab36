// Stand-in for the game's net.minecraft.client.gui.Gui, written from this mod's calls.
package net.minecraft.client.gui;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Overlay;
import net.minecraft.client.gui.screens.Screen;

public class Gui {
    public final Hud hud = new Hud();
    private final Minecraft minecraft;
    private Screen screen;
    private Overlay overlay;

    public Gui(Minecraft minecraft) { this.minecraft = minecraft; }

    public Screen screen() { return screen; }
    public Overlay overlay() { return overlay; }

    /**
     * A null screen stays null here even with no world loaded, while the game opens the title
     * screen in that case.
     */
    public void setScreen(Screen next) {
        if (screen != null) screen.removed();
        screen = next;
        if (next != null) {
            minecraft.mouseHandler.releaseMouse();
            next.init(minecraft.getWindow().getGuiScaledWidth(), minecraft.getWindow().getGuiScaledHeight());
        } else {
            minecraft.mouseHandler.grabMouse();
        }
    }
}
