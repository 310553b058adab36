// Stand-in for the game's net.minecraft.client.input.MouseButtonEvent, written from this mod's calls.
package net.minecraft.client.input;

public record MouseButtonEvent(double x, double y, MouseButtonInfo buttonInfo) implements InputWithModifiers {
    public int button() { return buttonInfo.button(); }

    @Override
    public int modifiers() { return buttonInfo.modifiers(); }
}
