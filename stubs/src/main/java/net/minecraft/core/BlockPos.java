// Stand-in for the game's net.minecraft.core.BlockPos, written from this mod's calls.
package net.minecraft.core;

public record BlockPos(int x, int y, int z) {
}
