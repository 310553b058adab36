// Stand-in for the game's net.minecraft.client.gui.narration.NarratableEntry, written from this mod's calls.
package net.minecraft.client.gui.narration;

public interface NarratableEntry {
    void updateNarration(NarrationElementOutput output);
}
