// Stand-in for the game's net.minecraft.ChatFormatting, written from this mod's calls.
package net.minecraft;

public enum ChatFormatting {
    YELLOW(0xFFFF55);

    private final int color;

    ChatFormatting(int color) { this.color = color; }

    public int getColor() { return color; }
}
