// Stand-in for the game's net.minecraft.client.gui.narration.NarrationElementOutput, written from this mod's calls.
package net.minecraft.client.gui.narration;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.network.chat.Component;

/**
 * A class in this stub that keeps the added titles in a list, while the game's is an interface.
 */
public class NarrationElementOutput {
    private final List<Component> titles = new ArrayList<>();

    public void addTitle(Component title) { titles.add(title); }

    public List<Component> titles() { return titles; }
}
