package com.peldeto.controlflex.gui.util;

import com.peldeto.controlflex.bridge.MixinBridges;
import com.peldeto.controlflex.compat.MCCompat;
import com.mojang.blaze3d.platform.Window;

import net.minecraft.client.Minecraft;
import net.minecraft.client.MouseHandler;

import org.lwjgl.glfw.GLFW;

/**
 * Moves the hardware mouse position (via GLFW) and keeps {@link net.minecraft.client.MouseHandler}
 * in sync. Position helpers are silent no-ops unless {@code mc} and its window are available.
 */
public final class GuiMousePosition {

    private GuiMousePosition() {
    }

    /** Moves the cursor to the centre of the current window. No-op if {@code mc} or its window is null. */
    public static void moveToScreenCenter(Minecraft mc) {
        if (mc == null || mc.getWindow() == null) {
            return;
        }
        Window window = mc.getWindow();
        setScreenPosition(
                mc,
                window.getScreenWidth() / 2.0,
                window.getScreenHeight() / 2.0
        );
    }

    /**
     * Moves the cursor to a point specified in GUI-scaled pixel coordinates. No-op if
     * {@code mc} or its window is null.
     */
    public static void moveToGuiPoint(Minecraft mc, double guiX, double guiY) {
        if (mc == null || mc.getWindow() == null) {
            return;
        }
        Window window = mc.getWindow();
        // Converts GUI-scaled coordinates to window pixels: at scale 2, gui x 100 becomes screen x
        // 200.
        double screenX = guiX * window.getScreenWidth() / window.getGuiScaledWidth();
        double screenY = guiY * window.getScreenHeight() / window.getGuiScaledHeight();
        setScreenPosition(mc, screenX, screenY);
    }

    /**
     * Moves the cursor to a point specified in hardware screen pixel coordinates and syncs
     * {@link net.minecraft.client.MouseHandler} via a direct {@code onMove} call.
     * No-op if {@code mc} or its window is null.
     */
    public static void setScreenPosition(Minecraft mc, double screenX, double screenY) {
        if (mc == null || mc.getWindow() == null) {
            return;
        }
        long handle = MCCompat.getWindowHandle(mc);
        // GLFW alone does not update the game's recorded position, so the fields are set next.
        GLFW.glfwSetCursorPos(handle, screenX, screenY);

        MouseHandler mh = mc.mouseHandler;
        // Stored positions are written before onMove so the handler computes its delta from the
        // new point.
        MixinBridges.setMouseXpos(mh, screenX);
        MixinBridges.setMouseYpos(mh, screenY);
        MixinBridges.invokeOnMove(mh, handle, screenX, screenY);
    }
}
