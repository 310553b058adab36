// Stand-in for the game's com.mojang.brigadier.suggestion.Suggestion, written from this mod's calls.
package com.mojang.brigadier.suggestion;

public class Suggestion {
    private final String text;

    /**
     * Holds only text; Brigadier's Suggestion also takes a StringRange.
     */
    public Suggestion(String text) { this.text = text; }

    public String getText() { return text; }
}
