// Stand-in for the game's net.minecraft.client.input.InputWithModifiers, written from this mod's calls.
package net.minecraft.client.input;

public interface InputWithModifiers {
    int modifiers();
}
