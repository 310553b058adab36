// Stand-in for the game's net.minecraft.world.item.CreativeModeTab, written from this mod's calls.
package net.minecraft.world.item;

import net.minecraft.network.chat.Component;

public class CreativeModeTab {
    private final Component displayName;

    public CreativeModeTab(Component displayName) { this.displayName = displayName; }

    public Component getDisplayName() { return displayName; }
}
