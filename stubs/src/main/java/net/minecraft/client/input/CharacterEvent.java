// Stand-in for the game's net.minecraft.client.input.CharacterEvent, written from this mod's calls.
package net.minecraft.client.input;

public record CharacterEvent(int codepoint) {
    public CharacterEvent(char c) { this((int) c); }
}
