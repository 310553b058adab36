// Stand-in for the game's net.minecraft.client.gui.components.OptionsList, written from this mod's calls.
package net.minecraft.client.gui.components;

import java.util.ArrayList;
import java.util.List;

public class OptionsList {
    private final List<Object> entries = new ArrayList<>();
    private final int top;
    private final int itemHeight;

    public OptionsList(int top, int itemHeight) {
        this.top = top;
        this.itemHeight = itemHeight;
    }

    public List<Object> children() { return entries; }

    /**
     * Ignores scrolling, while the game's list also subtracts its scroll amount.
     */
    public int getRowTop(int index) { return top + 4 + index * itemHeight; }
}
