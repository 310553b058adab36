// Stand-in for the game's net.minecraft.network.chat.TextColor, written from this mod's calls.
package net.minecraft.network.chat;

public class TextColor {
    private final int value;

    public TextColor(int value) { this.value = value; }

    public int getValue() { return value; }
}
