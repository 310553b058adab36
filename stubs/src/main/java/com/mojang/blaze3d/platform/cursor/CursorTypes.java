// Stand-in for the game's com.mojang.blaze3d.platform.cursor.CursorTypes, written from this mod's calls.
package com.mojang.blaze3d.platform.cursor;

public class CursorTypes {
    public static final CursorType ARROW = new CursorType("arrow");
    public static final CursorType IBEAM = new CursorType("ibeam");
    public static final CursorType CROSSHAIR = new CursorType("crosshair");
    public static final CursorType POINTING_HAND = new CursorType("pointing_hand");
    public static final CursorType NOT_ALLOWED = new CursorType("not_allowed");
}
