// Stand-in for the game's net.minecraft.client.input.KeyEvent, written from this mod's calls.
package net.minecraft.client.input;

public record KeyEvent(int key, int keycode, int modifiers) implements InputWithModifiers {
}
