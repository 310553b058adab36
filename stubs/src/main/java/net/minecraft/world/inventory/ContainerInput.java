// Stand-in for the game's net.minecraft.world.inventory.ContainerInput, written from this mod's calls.
package net.minecraft.world.inventory;

public enum ContainerInput {
    PICKUP, QUICK_MOVE, SWAP
}
