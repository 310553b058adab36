// Stand-in for the game's net.minecraft.client.gui.screens.Overlay, written from this mod's calls.
package net.minecraft.client.gui.screens;

import net.minecraft.client.gui.components.Renderable;

public abstract class Overlay implements Renderable {
}
