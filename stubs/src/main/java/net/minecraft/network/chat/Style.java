// Stand-in for the game's net.minecraft.network.chat.Style, written from this mod's calls.
package net.minecraft.network.chat;

public class Style {
    public static final Style EMPTY = new Style(null, false);
    private final TextColor color;
    private final boolean bold;

    private Style(TextColor color, boolean bold) {
        this.color = color;
        this.bold = bold;
    }

    public TextColor getColor() { return color; }
    public Style withBold(boolean bold) { return new Style(color, bold); }
    public Style withColor(int rgb) { return new Style(new TextColor(rgb), bold); }
}
