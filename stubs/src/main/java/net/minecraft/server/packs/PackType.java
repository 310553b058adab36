// Stand-in for the game's net.minecraft.server.packs.PackType, written from this mod's calls.
package net.minecraft.server.packs;

public enum PackType {
    /**
     * The game also has SERVER_DATA.
     */
    CLIENT_RESOURCES
}
