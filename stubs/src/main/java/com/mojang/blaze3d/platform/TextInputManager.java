// Stand-in for the game's com.mojang.blaze3d.platform.TextInputManager, written from this mod's calls.
package com.mojang.blaze3d.platform;

public class TextInputManager {
    private Object owner;
    private final int[] area = new int[4];

    public void startTextInput(Object owner) { this.owner = owner; }

    public void stopTextInput(Object owner) {
        if (this.owner == owner) this.owner = null;
    }

    public void setTextInputArea(int x, int y, int w, int h) {
        area[0] = x; area[1] = y; area[2] = w; area[3] = h;
    }
}
