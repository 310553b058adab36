/*
 * Moves the cursor around a circle on the game window from a stick direction. Each handle call
 * turns the stick vector into an angle and puts both the OS cursor and the game's mouse handler at
 * that point on a ring of cursorRadius GUI units around the window centre. The angle is saved per
 * memoryKey in a RadialAngleMemory, so switching back to a key brings back its last direction;
 * reset saves the angle before clearing the state.
 */
package com.peldeto.controlflex.input;

import com.peldeto.controlflex.ControlFlex;
import com.peldeto.controlflex.bridge.MixinBridges;
import com.peldeto.controlflex.compat.MCCompat;
import com.peldeto.controlflex.compat.ModCompatConfig;

import net.minecraft.client.Minecraft;

import org.lwjgl.glfw.GLFW;

/** Move OS + MC cursor to stick angle; sector from angle. */
public class RadialCursorHandler {
    private final RadialAngleMemory memory = new RadialAngleMemory();
    /**
     * Written on each sector change but not read anywhere in this class; -1 means no sector yet.
     */
    private int lastSectorIndex = -1;
    /**
     * False until the cursor has been placed once after construction, reset or a key change; while
     * false, a stick inside the threshold still positions the cursor once.
     */
    private boolean initialized = false;
    /**
     * NaN means no direction is known, so keepLastPosition falls back to the window centre.
     */
    private double lastAngle = Double.NaN;

    public void handle(Minecraft mc, ModCompatConfig.StickModeEntry mode, float stickX, float stickY, String memoryKey) {
        // On a key change, the angle is filed under the old key and the new key's angle is loaded.
        // Clearing initialized makes the next idle call place the cursor there. A null key keeps
        // the current one.
        if (memoryKey != null && !memoryKey.equals(memory.currentKey())) {
            memory.putCurrent(lastAngle);
            memory.setKey(memoryKey);
            lastAngle = memory.currentAngle();
            initialized = false;
        }

        long window = MCCompat.getWindowHandle(mc);
        int[] windowWidth = new int[1];
        int[] windowHeight = new int[1];
        GLFW.glfwGetWindowSize(window, windowWidth, windowHeight);
        double centerX = windowWidth[0] / 2.0;
        double centerY = windowHeight[0] / 2.0;

        // Framebuffer vs window size (HiDPI): keep on-screen circle using input-coordinate radius
        int[] fbWidth = new int[1], fbHeight = new int[1];
        GLFW.glfwGetFramebufferSize(window, fbWidth, fbHeight);
        // Window and framebuffer sizes differ on HiDPI screens, e.g. 1280 wide against 2560 gives
        // 0.5. A zero framebuffer width falls back to 1.0 instead of dividing by zero.
        double coordScale = (fbWidth[0] == 0) ? 1.0 : (double) windowWidth[0] / fbWidth[0];
        // Example: cursorRadius 60 at GUI scale 2 with coordScale 0.5 gives 60 window units.
        double radius = mode.cursorRadius * mc.getWindow().getGuiScale() * coordScale;

        float magnitude = (float) Math.sqrt(stickX * stickX + stickY * stickY);

        if (magnitude >= mode.threshold) {
            // Stick (0, -1) gives angle 0, which puts the cursor straight above the centre; stick
            // (1, 0) gives pi/2, which puts it to the right, so angles grow clockwise.
            double angle = Math.atan2(stickX, -stickY);
            if (mode.angleBias != 0.0f) {
                angle += Math.toRadians(mode.angleBias);
            }

            double targetX = centerX + radius * Math.sin(angle);
            double targetY = centerY - radius * Math.cos(angle);
            // Clamped to the last valid pixel so a large radius on a small window stays inside it.
            targetX = Math.max(0, Math.min(targetX, windowWidth[0] - 1));
            targetY = Math.max(0, Math.min(targetY, windowHeight[0] - 1));
            if (CursorController.mayTouchOsCursor(mc.isWindowActive())) {
                markSynthetic(targetX, targetY);
                CursorController.warpOsCursor(window, targetX, targetY);
            }
            // The mouse handler gets the position even when the OS cursor is not warped, so the
            // in-game pointer still follows.
            MixinBridges.invokeOnMove(mc.mouseHandler, window, targetX, targetY);
            trackPosition(targetX, targetY);
            initialized = true;
            lastAngle = angle;

            // Sector by angle only (10 sectors of 36 degrees)
            double angleDeg = Math.toDegrees(angle);
            // atan2 returns values down to -180 degrees; shifting them keeps the sector maths
            // non-negative, e.g. -30 becomes 330, which is sector 9.
            if (angleDeg < 0) angleDeg += 360;
            // 100 degrees falls in sector 2. The modulo folds a biased angle at or above 360 back
            // to sector 0.
            final int curSector = (int) (angleDeg / 36.0) % 10;
            if (curSector != lastSectorIndex) {
                lastSectorIndex = curSector;
            }
        } else if (!initialized) {
            double initX, initY;
            if (mode.keepLastPosition && !Double.isNaN(lastAngle)) {
                initX = centerX + radius * Math.sin(lastAngle);
                initY = centerY - radius * Math.cos(lastAngle);
            } else {
                initX = centerX;
                initY = centerY;
            }
            initX = Math.max(0, Math.min(initX, windowWidth[0] - 1));
            initY = Math.max(0, Math.min(initY, windowHeight[0] - 1));
            if (CursorController.mayTouchOsCursor(mc.isWindowActive())) {
                markSynthetic(initX, initY);
                CursorController.warpOsCursor(window, initX, initY);
            }
            MixinBridges.invokeOnMove(mc.mouseHandler, window, initX, initY);
            trackPosition(initX, initY);
            initialized = true;
        }
    }

    private static void markSynthetic(double x, double y) {
        CursorController cc = ControlFlex.getCursorController();
        if (cc != null) {
            cc.markSyntheticCursorPos(x, y);
        }
    }

    private static void trackPosition(double x, double y) {
        CursorController cc = ControlFlex.getCursorController();
        if (cc != null) {
            cc.trackRadialPosition(x, y);
        }
    }

    /**
     * Saves the last angle under the current key, then drops the key so the next handle call with
     * a key loads that key's angle.
     */
    public void reset() {
        memory.putCurrent(lastAngle);
        memory.setKey(null);
        lastAngle = Double.NaN;
        lastSectorIndex = -1;
        initialized = false;
    }
}
