// Stand-in for the game's com.mojang.blaze3d.platform.Window, written from this mod's calls.
package com.mojang.blaze3d.platform;

import java.util.HashSet;
import java.util.Set;

public class Window {
    private long handle;
    /**
     * The size is fixed at 854 by 480 with a GUI scale of 2 and never changes here, unlike the
     * game's window, which follows its real framebuffer.
     */
    private int screenWidth = 854;
    private int screenHeight = 480;
    private double guiScale = 2.0;
    private boolean fullscreen;
    private boolean wantFullscreen;
    private final Set<Integer> keysDown = new HashSet<>();

    /** Host side: the platform window this stands for, and the keys the player holds on it. */
    public void attach(long handle) { this.handle = handle; }
    public void setKeyDown(int key, boolean down) { if (down) keysDown.add(key); else keysDown.remove(key); }
    public boolean isKeyDown(int key) { return keysDown.contains(key); }

    public long handle() { return handle; }
    public int getScreenWidth() { return screenWidth; }
    public int getScreenHeight() { return screenHeight; }
    public double getWidth() { return screenWidth; }
    public int getHeight() { return screenHeight; }
    public double getGuiScale() { return guiScale; }
    public int getGuiScaledWidth() { return (int) Math.ceil(screenWidth / guiScale); }
    public int getGuiScaledHeight() { return (int) Math.ceil(screenHeight / guiScale); }
    public boolean isExclusiveFullscreen() { return fullscreen; }
    public void setFullscreen(boolean fullscreen) { this.wantFullscreen = fullscreen; }
    public void updateFullscreenIfChanged() { this.fullscreen = wantFullscreen; }
}
