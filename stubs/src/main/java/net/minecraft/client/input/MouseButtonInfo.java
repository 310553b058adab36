// Stand-in for the game's net.minecraft.client.input.MouseButtonInfo, written from this mod's calls.
package net.minecraft.client.input;

public record MouseButtonInfo(int button, int modifiers) implements InputWithModifiers {
}
