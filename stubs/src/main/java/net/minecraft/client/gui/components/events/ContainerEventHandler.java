// Stand-in for the game's net.minecraft.client.gui.components.events.ContainerEventHandler, written from this mod's calls.
package net.minecraft.client.gui.components.events;

import java.util.List;

public interface ContainerEventHandler extends GuiEventListener {
    /**
     * Only children() is declared in this stub, while the game's interface also routes input to
     * children by default.
     */
    List<? extends GuiEventListener> children();
}
