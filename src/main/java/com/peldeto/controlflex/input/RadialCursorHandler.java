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
    private int lastSectorIndex = -1;
    private boolean initialized = false;
    private double lastAngle = Double.NaN;

    /**
     * Each memory key keeps its own last angle; on a key change the outgoing angle is stored and
     * the new key's angle restored, and initialized is cleared so an idle stick still places the
     * cursor once.
     */
    public void handle(Minecraft mc, ModCompatConfig.StickModeEntry mode, float stickX, float stickY, String memoryKey) {
        if (memoryKey != null && !memoryKey.equals(memory.currentKey())) {
            memory.putCurrent(lastAngle);
            memory.setKey(memoryKey);
            lastAngle = memory.currentAngle();
            initialized = false;
        }

        long window = MCCompat.getWindowHandle(mc);
        int[] m_windowWidth = new int[1];
        int[] m_windowHeight = new int[1];
        GLFW.glfwGetWindowSize(window, m_windowWidth, m_windowHeight);
        double centerX = m_windowWidth[0] / 2.0;
        double centerY = m_windowHeight[0] / 2.0;

        // Framebuffer vs window size (HiDPI): keep on-screen circle using input-coordinate radius
        int[] m_fbWidth = new int[1], m_fbH = new int[1];
        GLFW.glfwGetFramebufferSize(window, m_fbWidth, m_fbH);
        // Converts framebuffer pixels to window input coordinates, e.g. 1600 window / 3200
        // framebuffer gives 0.5; a zero-width framebuffer falls back to 1.0 to avoid dividing by
        // zero.
        double coordScale = (m_fbWidth[0] == 0) ? 1.0 : (double) m_windowWidth[0] / m_fbWidth[0];
        double radius = mode.cursorRadius * mc.getWindow().getGuiScale() * coordScale;

        float magnitude = (float) Math.sqrt(stickX * stickX + stickY * stickY);

        if (magnitude >= mode.threshold) {
            // atan2(x, -y) puts angle 0 at stick-up and grows clockwise, so sin gives the X offset
            // and -cos the Y offset on screen.
            double angle = Math.atan2(stickX, -stickY);
            if (mode.angleBias != 0.0f) {
                angle += Math.toRadians(mode.angleBias);
            }

            double m_targetX = centerX + radius * Math.sin(angle);
            double m_targetY = centerY - radius * Math.cos(angle);
            // Clamped to the last valid pixel so a large radius or small window never pushes the
            // cursor off-window.
            m_targetX = Math.max(0, Math.min(m_targetX, m_windowWidth[0] - 1));
            m_targetY = Math.max(0, Math.min(m_targetY, m_windowHeight[0] - 1));
            if (CursorController.mayTouchOsCursor(mc.isWindowActive())) {
                // The position is marked synthetic before the warp, so the resulting OS move event
                // can be recognised as ours.
                markSynthetic(m_targetX, m_targetY);
                CursorController.warpOsCursor(window, m_targetX, m_targetY);
            }
            // The game's mouse handler is fed directly, so the in-game cursor moves even when the
            // OS cursor may not be touched.
            MixinBridges.invokeOnMove(mc.mouseHandler, window, m_targetX, m_targetY);
            trackPosition(m_targetX, m_targetY);
            initialized = true;
            lastAngle = angle;

            // Sector by angle only (10 sectors of 36 degrees)
            double m_angleDeg = Math.toDegrees(angle);
            if (m_angleDeg < 0) m_angleDeg += 360;
            // Normalised to [0,360) first, e.g. -30 degrees becomes 330, giving sector 9; the
            // modulo keeps a rounded 360.0 at sector 0.
            final int curSector = (int) (m_angleDeg / 36.0) % 10;
            if (curSector != lastSectorIndex) {
                lastSectorIndex = curSector;
            }
        } else if (!initialized) {
            double m_initX, m_initY;
            if (mode.keepLastPosition && !Double.isNaN(lastAngle)) {
                m_initX = centerX + radius * Math.sin(lastAngle);
                m_initY = centerY - radius * Math.cos(lastAngle);
            } else {
                m_initX = centerX;
                m_initY = centerY;
            }
            m_initX = Math.max(0, Math.min(m_initX, m_windowWidth[0] - 1));
            m_initY = Math.max(0, Math.min(m_initY, m_windowHeight[0] - 1));
            if (CursorController.mayTouchOsCursor(mc.isWindowActive())) {
                markSynthetic(m_initX, m_initY);
                CursorController.warpOsCursor(window, m_initX, m_initY);
            }
            MixinBridges.invokeOnMove(mc.mouseHandler, window, m_initX, m_initY);
            trackPosition(m_initX, m_initY);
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

    public void reset() {
        // The current angle is saved under the old key before it is cleared, so returning to that
        // key can restore it.
        memory.putCurrent(lastAngle);
        memory.setKey(null);
        lastAngle = Double.NaN;
        lastSectorIndex = -1;
        initialized = false;
    }
}
