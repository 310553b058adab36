package com.peldeto.controlflex.gui.screenmenu;

import com.peldeto.controlflex.ControlFlex;
import com.peldeto.controlflex.input.CursorController;
import com.peldeto.controlflex.mixin.MouseHandlerAccessor;
import com.mojang.blaze3d.platform.Window;

import net.minecraft.client.Minecraft;

/**
 * Keeps an open wheel and the GUI beneath it from both reacting to the same
 * pointer. While a wheel is open, cursor queries report an off-screen position
 * and the wheel owns mouse wheel turns. The pointer is warped onto the selected
 * slot's badge; after the wheel closes it is put back where it stood when the
 * wheel opened, unless the real mouse moved in the meantime.
 */
public final class ScreenMenuMask {

    /** Off-screen coordinate reported while the wheel is open. */
    static final double PARKED = -10000.0;

    /** Open token whose opening pointer is already remembered. */
    private static long lastToken = -1L;

    /** Last synced badge, so the jump happens once per input pulse. */
    private static int lastIndex = -1;
    private static int lastTotal = -1;
    private static int lastGuiW = -1;
    private static int lastGuiH = -1;

    /** Pointer position at the time the wheel opened; null = nothing to restore. */
    private static int[] openPointer;

    /** True once the mouse moved while the wheel was open; cancels the pointer restore. */
    private static boolean mouseMoved;

    private ScreenMenuMask() {}

    /** True while the wheel owns the pointer and the real cursor must be hidden. */
    public static boolean active() {
        return ScreenMenuSession.isOpen();
    }

    /** Replaces a real coordinate with the parked value while the wheel is open. */
    public static double parked(double real) {
        return active() ? PARKED : real;
    }

    /** True while the wheel must consume mouse wheel turns. */
    public static boolean ownsWheel() {
        return active();
    }

    /** Forgets the last synced state. */
    public static void reset() {
        lastToken = -1L;
        lastIndex = -1;
        lastTotal = -1;
        lastGuiW = -1;
        lastGuiH = -1;
    }

    /** Records a cursor move arriving while the wheel is open. */
    public static void noteMouseMoved() {
        if (active()) {
            mouseMoved = true;
        }
    }

    /**
     * Once the wheel is closed, warps the pointer back to where it stood when the
     * wheel opened, unless the mouse moved during the session.
     */
    public static void restorePointer() {
        if (active() || openPointer == null) {
            return;
        }
        int[] target = openPointer;
        // The moved flag and the saved position are cleared before returning, so a restore happens
        // at most once per session.
        boolean keepMousePosition = mouseMoved;
        openPointer = null;
        mouseMoved = false;
        if (keepMousePosition) {
            // A real mouse move during the session takes priority over the saved position.
            return; // the real cursor moved during the session; leave it there
        }
        Minecraft mc = Minecraft.getInstance();
        CursorController cursor = ControlFlex.getCursorController();
        if (mc != null && cursor != null) {
            cursor.warpToGui(mc, target[0], target[1]);
        }
    }

    /** The physical pointer in gui coordinates, unmasked; {@code [0, 0]} without a mouse handler. */
    public static int[] rawGuiPos() {
        Minecraft mc = Minecraft.getInstance();
        if (mc == null || mc.mouseHandler == null) {
            return new int[] {0, 0};
        }

        Window window = mc.getWindow();
        MouseHandlerAccessor accessor = (MouseHandlerAccessor) mc.mouseHandler;
        // Math.max(1, …) guards against dividing by zero on a zero-sized window, for example while
        // minimized.
        double scaleX = (double) window.getGuiScaledWidth() / Math.max(1, window.getScreenWidth());
        double scaleY = (double) window.getGuiScaledHeight() / Math.max(1, window.getScreenHeight());
        return new int[] {
                (int) Math.round(accessor.controlflex$getXpos() * scaleX),
                (int) Math.round(accessor.controlflex$getYpos() * scaleY)
        };
    }

    /**
     * Moves the pointer onto the badge of the selected slot, at most once per
     * change of session, selection or window size, and remembers where it stood
     * when a new session began.
     *
     * @return the synced gui position, or {@code null} when nothing moved
     */
    public static int[] syncPointer(ScreenMenuPainter.Frame frame, int index, int total) {
        if (!active() || frame == null) {
            return null;
        }
        Minecraft mc = Minecraft.getInstance();
        if (mc == null) {
            return null;
        }

        Window window = mc.getWindow();
        int guiW = window.getGuiScaledWidth();
        int guiH = window.getGuiScaledHeight();
        long token = ScreenMenuSession.openToken();
        // When nothing changed the call returns early, so the pointer is not warped on every frame
        // and the mouse can still move it.
        if (token == lastToken && index == lastIndex && total == lastTotal
                && guiW == lastGuiW && guiH == lastGuiH) {
            return null;
        }

        int[] center = ScreenMenuPainter.badgeCenter(frame, index, total);
        if (center == null) {
            return null;
        }

        boolean newSession = token != lastToken;
        // The opening position is captured only on the first sync of a new token, before any warp,
        // so it holds the user's own pointer position.
        if (newSession) {
            openPointer = rawGuiPos();
            mouseMoved = false;
        }
        lastToken = token;
        lastIndex = index;
        lastTotal = total;
        lastGuiW = guiW;
        lastGuiH = guiH;

        CursorController cursor = ControlFlex.getCursorController();
        if (cursor != null) {
            cursor.warpToGui(mc, center[0], center[1]);
        }
        // A warp is reported as gamepad input, which keeps the session from treating the jump as a
        // mouse move.
        ScreenMenuSession.noteGamepadInput();
        return center;
    }
}
