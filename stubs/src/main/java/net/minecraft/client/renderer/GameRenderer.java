// Stand-in for the game's net.minecraft.client.renderer.GameRenderer, written from this mod's calls.
package net.minecraft.client.renderer;

public class GameRenderer {
}
