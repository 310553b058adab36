// Stand-in for the game's com.mojang.blaze3d.platform.cursor.CursorType, written from this mod's calls.
package com.mojang.blaze3d.platform.cursor;

public class CursorType {
    private final String name;

    public CursorType(String name) { this.name = name; }

    @Override
    public String toString() { return name; }
}
