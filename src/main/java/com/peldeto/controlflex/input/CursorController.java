/*
 * Turns controller stick input into a virtual GUI cursor position, kept in the same pixel space
 * that glfwGetCursorPos reports, and keeps the OS cursor's mode, image and position in step with
 * it. handleCursorMovement moves a target point once per input step, clamps it, and after the
 * stick stops can pull it onto the nearest container slot. applyCursorPosition, called per frame,
 * eases the drawn point toward that target and either reports it to the mouse handler or also
 * writes it to the OS cursor, depending on the style. Shared flags (controllerActive,
 * cursorInitialized, needsSync, transparentCursorInstalled, cursorSuppressed) tie these paths to
 * hide/restore, activation and reset. Positions the class writes itself are recorded so
 * isSyntheticCallback can tell them apart from real mouse motion.
 */
package com.peldeto.controlflex.input;

import com.peldeto.controlflex.bridge.MixinBridges;
import com.peldeto.controlflex.compat.MCCompat;
import com.peldeto.controlflex.config.TemplateManager;
import com.peldeto.controlflex.mixin.AbstractContainerScreenAccessor;
import com.peldeto.controlflex.platform.OS;
import com.peldeto.controlflex.util.ControlFlexLogger;
import com.mojang.blaze3d.platform.Window;

import java.nio.ByteBuffer;
import java.util.Arrays;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.util.Mth;
import net.minecraft.world.inventory.Slot;

import org.lwjgl.glfw.GLFWImage;
import org.lwjgl.system.MemoryUtil;

import static org.lwjgl.glfw.GLFW.*;

/**
 * Drives the virtual GUI cursor from stick input: stick delta → target position
 * → exponential smoothing toward target, syncing the OS cursor once it settles.
 * Frame timing uses the render-frame {@code deltaTime} for FPS-independent
 * smoothing.
 */
public class CursorController {
    /**
     * targetX/targetY is where input wants the cursor, and currentX/currentY is the smoothed point
     * that is actually reported. Every seeding path overwrites the -1 start values before it sets
     * cursorInitialized.
     */
    private double targetX, targetY, currentX = -1, currentY = -1;
    /**
     * Set once a seed position has been taken. applyCursorPosition does nothing until it is true.
     * It is cleared when neither a screen nor the overlay is up, and by reset, so the next
     * activation seeds again.
     */
    private boolean cursorInitialized;
    /**
     * Holds isMoving from the previous handleCursorMovement call. It detects the first step of a
     * new stick motion and keeps applyCursorPosition from treating the cursor as settled while the
     * stick is held.
     */
    private boolean wasMovingCursor;
    /**
     * Armed by every moving step and consumed by the first still step, so a slot snap happens at
     * most once per stick motion.
     */
    private boolean snapToSlot;
    /**
     * True while the stick owns the pointer. It decides whether the activation, unsuppress and
     * apply-mode paths hide the OS cursor or give it back.
     */
    private boolean controllerActive;
    /**
     * True after stick motion and false after markMouseInput. reset leaves it as it is, so a newly
     * opened screen can start with the OS cursor already hidden.
     */
    private boolean lastInputController;
    /**
     * Set on each frame where a texture-style cursor moves without settling. The OS cursor is then
     * warped once, on the first settled frame with a focused window.
     */
    private boolean needsSync;
    /**
     * Only the value "system" is tested in this class. Any other string takes the texture-cursor
     * branches.
     */
    private String cursorStyle = "bedrock";
    private float cursorScale = 0.8f;
    private boolean overlayModeActive = false;

    /**
     * GLFW cursor handles, where 0 means not created. They are built lazily by
     * ensureCursorTextures and freed by destroyCursorTextures.
     */
    private long transparentCursor;
    private long arrowCursor;
    private boolean glfwCursorsReady;
    /**
     * True while the transparent image is set on the window. Only hideSystemCursor sets it, and
     * restoreSystemCursor and destroyCursorTextures clear it.
     */
    private boolean transparentCursorInstalled;

    /**
     * Last OS cursor position this class wrote. isSyntheticCallback compares incoming callback
     * coordinates against it.
     */
    private volatile double lastSetCursorX;
    private volatile double lastSetCursorY;

    /**
     * Image swapping is off on Windows. There, hiding and restoring only change the GLFW input
     * mode, and transparentCursorInstalled stays false.
     */
    private static final boolean TEXTURE_CURSOR_ENABLED = !OS.IS_WINDOWS;

    public static final boolean DEFAULT_CURSOR_TIERS = true;
    public static final float DEFAULT_CURSOR_SCALE = 0.8f;
    public static final int DEFAULT_CURSOR_SPEED = 8;

    /**
     * Returns early when image swapping is off or both handles already exist. If either creation
     * yields 0, glfwCursorsReady stays false and a later call tries again.
     */
    private void ensureCursorTextures(long window) {
        if (!TEXTURE_CURSOR_ENABLED) return;
        if (glfwCursorsReady) return;

        // 8×8 pixels at 4 bytes each gives 256 bytes. memAlloc does not clear memory, so every
        // byte is zeroed first, and then the single byte at index 3 is set.
        int size = 8;
        int numBytes = size * size * 4;
        ByteBuffer pixels = MemoryUtil.memAlloc(numBytes);
        for (int i = 0; i < numBytes; i++) {
            pixels.put(i, (byte) 0);
        }
        pixels.put(3, (byte) 1);

        // The image struct and the pixel buffer are both freed in finally, even if creation
        // throws. Only the returned handle is kept; the hotspot is the top-left pixel (0, 0).
        GLFWImage image = GLFWImage.malloc();
        try {
            image.width(size);
            image.height(size);
            image.pixels(pixels);
            transparentCursor = glfwCreateCursor(image, 0, 0);
        } finally {
            image.free();
            MemoryUtil.memFree(pixels);
        }

        arrowCursor = glfwCreateStandardCursor(GLFW_ARROW_CURSOR);
        glfwCursorsReady = transparentCursor != 0L && arrowCursor != 0L;
    }

    /**
     * Frees whichever handles exist and clears both flags, so the next hide or restore builds
     * fresh cursors. On Windows this does nothing.
     */
    public void destroyCursorTextures() {
        if (!TEXTURE_CURSOR_ENABLED) return;
        if (transparentCursor != 0L) {
            glfwDestroyCursor(transparentCursor);
            transparentCursor = 0L;
        }
        if (arrowCursor != 0L) {
            glfwDestroyCursor(arrowCursor);
            arrowCursor = 0L;
        }
        glfwCursorsReady = false;
        transparentCursorInstalled = false;
    }

    /**
     * Whether the OS cursor can serve as the "system" cursor style.
     * Mobile has no cursor at all; Linux is X11-only.
     */
    public static boolean isSystemCursorSupported() {
        return resolveSystemCursorSupported(OS.IS_MOBILE, OS.IS_LINUX, System.getenv("XDG_SESSION_TYPE"));
    }

    /**
     * Takes the platform flags and session type as parameters so the rule can be evaluated without
     * the real environment. Linux with "wayland" or an unset variable (null) gives false, "X11"
     * gives true because case is ignored, and any non-mobile, non-Linux platform gives true.
     */
    static boolean resolveSystemCursorSupported(boolean mobile, boolean linux, String xdgSessionType) {
        if (mobile) return false;
        if (!linux) return true;
        return "x11".equalsIgnoreCase(xdgSessionType);
    }

    /** Uniform coordinate clamp rectangle in fractional pixels. */
    record CursorClampMargins(double startX, double endX, double startY, double endY) {
    }

    /**
     * Margins that keep the scaled cursor sprite inside the screen, in
     * framebuffer pixels.
     */
    CursorClampMargins getClampMargins(int screenW, int screenH, int guiW, int guiH) {
        // Sprite size in these pixels: scale × screen / GUI width. With scale 0.8, screen 1920 and
        // GUI width 480, scaleX = 3.2, so endX = 4.2 and targetX is capped at 1915.8.
        double scaleX = (double) (cursorScale * screenW) / guiW;
        double scaleY = (double) (cursorScale * screenH) / guiH;
        return new CursorClampMargins(0, 1 + scaleX, 0, 1 + scaleY);
    }

    // Cursor movement settings
    private int cursorSpeed = DEFAULT_CURSOR_SPEED;

    /**
     * Index into cursorTierBySlot, so each input source keeps its own tier state.
     * handleCursorMovement clamps other values into 0..2.
     */
    public static final int SLOT_AXIS = 0;
    public static final int SLOT_LEFT = 1;
    public static final int SLOT_RIGHT = 2;

    private static final int SLOT_COUNT = 3;
    private boolean cursorTiersEnabled = DEFAULT_CURSOR_TIERS;
    /**
     * Tier speeds for slow, medium, fast and full. Setters and config replace them only through
     * CursorTierModel.normalizeSpeeds.
     */
    private int[] cursorTierSpeeds = {2, 5, 8, 20};
    private TierBands cursorTierBands = TierBands.defaults();
    /**
     * Last tier reached per slot. It is fed back into CursorTierModel.step on the next call so the
     * tier carries over between steps. resetTiers zeroes it.
     */
    private final int[] cursorTierBySlot = new int[SLOT_COUNT];
    private static final boolean DEFAULT_SLOT_SNAP_ENABLED = true;
    public static final int DEFAULT_SLOT_SNAP_DIST = 12;
    private static final boolean DEFAULT_SLOT_SNAP_CARRY_ONLY = false;
    private boolean slotSnapEnabled = DEFAULT_SLOT_SNAP_ENABLED;
    /**
     * Snap radius in GUI-scaled units, since snapToContainerSlot compares it against GUI
     * coordinates. The setter and loader keep it within 1..80.
     */
    private int slotSnapDist = DEFAULT_SLOT_SNAP_DIST;
    /**
     * When true, snapping only happens while the container menu has an item carried on the cursor.
     */
    private boolean slotSnapCarryOnly = DEFAULT_SLOT_SNAP_CARRY_ONLY;
    /**
     * Set by setCursorSuppressed(true). reset restores the system cursor when this flag is set,
     * even if the controller is inactive.
     */
    private boolean cursorSuppressed;
    private boolean autoRenderSuppressed;

    public boolean isSlotSnapEnabled() {
        return this.slotSnapEnabled;
    }

    public void setSlotSnapEnabled(boolean value) {
        this.slotSnapEnabled = value;
    }

    public int getSlotSnapDist() {
        return this.slotSnapDist;
    }

    public void setSlotSnapDist(int value) {
        // Clamps to 1..80; for example, 0 becomes 1 and 100 becomes 80.
        this.slotSnapDist = Math.max(1, Math.min(80, value));
    }

    public boolean isSlotSnapCarryOnly() {
        return this.slotSnapCarryOnly;
    }

    public void setSlotSnapCarryOnly(boolean value) {
        this.slotSnapCarryOnly = value;
    }

    public int getCursorSpeed() {
        return cursorSpeed;
    }

    public void setCursorSpeed(int value) {
        // Same 2..20 range that loadClientConfig applies, so 25 becomes 20.
        cursorSpeed = Math.max(2, Math.min(20, value));
    }

    public boolean isCursorTiersEnabled() {
        return cursorTiersEnabled;
    }

    public void setCursorTiersEnabled(boolean value) {
        cursorTiersEnabled = value;
        // Clears every slot's tier so that switching the mode never resumes a tier reached under
        // the other mode.
        resetTiers();
    }
    private void resetTiers() { Arrays.fill(cursorTierBySlot, 0); }
    public int[] getCursorTierSpeeds() {
        // Returns a copy, so callers cannot change the live speeds in place.
        return cursorTierSpeeds.clone();
    }
    public void setCursorTierSpeeds(int slow, int medium, int fast, int full) {
        cursorTierSpeeds = CursorTierModel.normalizeSpeeds(slow, medium, fast, full);
    }
    public TierBands getCursorTierBands() {
        return cursorTierBands;
    }
    public void setCursorTierSplits(int split1, int split2, int split3) {
        // loadClientConfig uses the defaults 32, 63 and 95 for these splits.
        cursorTierBands = TierBands.of(split1, split2, split3);
    }

    public void setOverlayMode(boolean active) {
        this.overlayModeActive = active;
    }

    public boolean isOverlayModeActive() {
        return overlayModeActive;
    }

    public void loadClientConfig(TemplateManager tm) {
        // With a null manager every setting keeps its current value. Otherwise each value is read
        // with its default and clamped to the same ranges as the setters.
        if (tm == null) {
            return;
        }
        slotSnapEnabled = tm.getClientConfigBoolean("slotSnap", "enable", DEFAULT_SLOT_SNAP_ENABLED);
        // The config distance is clamped to 1..80 just as setSlotSnapDist does.
        slotSnapDist = Math.max(1, Math.min(80, tm.getClientConfigInt("slotSnap", "distance", DEFAULT_SLOT_SNAP_DIST)));
        cursorSpeed = Math.max(2, Math.min(20, tm.getClientConfigInt("cursorSpeed", DEFAULT_CURSOR_SPEED)));
        slotSnapCarryOnly = tm.getClientConfigBoolean("slotSnap", "carryOnly", DEFAULT_SLOT_SNAP_CARRY_ONLY);

        cursorTiersEnabled = tm.getClientConfigBoolean("cursorTiers", "enable", DEFAULT_CURSOR_TIERS);
        cursorTierSpeeds = CursorTierModel.normalizeSpeeds(
                tm.getClientConfigInt("cursorTiers", "slow", 2),
                tm.getClientConfigInt("cursorTiers", "medium", 5),
                tm.getClientConfigInt("cursorTiers", "fast", 8),
                tm.getClientConfigInt("cursorTiers", "full", 20));
        cursorTierBands = TierBands.of(
                tm.getClientConfigInt("cursorTiers", "split1", 32),
                tm.getClientConfigInt("cursorTiers", "split2", 63),
                tm.getClientConfigInt("cursorTiers", "split3", 95));
    }

    public void loadCursorConfig(TemplateManager tm) {
        if (tm == null) {
            return;
        }
        cursorStyle = tm.getClientConfigString("cursorSettings", "style", "bedrock");
        // A stored "system" style falls back to "bedrock" where isSystemCursorSupported is false,
        // so an unsupported style never stays active.
        if ("system".equals(cursorStyle) && !isSystemCursorSupported()) {
            cursorStyle = "bedrock";
        }
        cursorScale = tm.getClientConfigFloat("cursorSettings", "scale", DEFAULT_CURSOR_SCALE);
        // Clamped to 0.1..1.0, the same bounds as setCursorScale.
        cursorScale = Math.max(0.1f, Math.min(1.0f, cursorScale));
    }

    /**
     * Convenience wrapper that extracts stick inputs from ControllerState and
     * delegates to {@link #handleCursorMovement}.
     */
    public void handleCursorMovement(ControllerState state, Minecraft mc) {
        // Uses the left stick with speed scale 1.0 and the SLOT_AXIS tier slot.
        handleCursorMovement(mc, state.leftStickX, state.leftStickY);
    }

    public void handleCursorMovement(Minecraft mc, float inputX, float inputY) {
        handleCursorMovement(mc, inputX, inputY, 1.0f, SLOT_AXIS);
    }

    public void handleCursorMovement(Minecraft mc, float inputX, float inputY, float speedScale) {
        handleCursorMovement(mc, inputX, inputY, speedScale, SLOT_AXIS);
    }

    public void handleCursorMovement(Minecraft mc, float inputX, float inputY, float speedScale, int slot) {
        // With no screen and no overlay, this input is dropped. The flags are cleared so the next
        // screen seeds a new position and no stale snap fires.
        if (MCCompat.getScreen(mc) == null && !overlayModeActive) {
            cursorInitialized = false;
            snapToSlot = false;
            return;
        }

        String style = cursorStyle;
        // Out-of-range slots are clamped, so 5 becomes SLOT_RIGHT (2) and -1 becomes SLOT_AXIS
        // (0).
        int slotIndex = Math.max(0, Math.min(SLOT_COUNT - 1, slot));
        // With tiers on, the step starts from this slot's previous tier. With tiers off, digital
        // uses the fixed cursorSpeed. Both return a Step that gives the tier, direction, speed and
        // whether the cursor moves.
        CursorTierModel.Step move = cursorTiersEnabled
                ? CursorTierModel.step(
                        inputX,
                        inputY,
                        cursorTierBySlot[slotIndex],
                        cursorTierSpeeds,
                        speedScale,
                        cursorTierBands)
                : CursorTierModel.digital(inputX, inputY, speedScale, cursorSpeed);
        // The tier is stored even on a still step, so the slot's next call continues from whatever
        // tier the model returned.
        cursorTierBySlot[slotIndex] = move.tier();
        boolean isMoving = move.isMoving();

        // First step after activation: the seed is the OS cursor position when the window is
        // focused, otherwise the screen center. xb/yb stay 0 when not read, but resolveInitialSeed
        // does not use them in that case.
        if (!cursorInitialized) {
            boolean windowActive = mc.isWindowActive();
            double[] xb = new double[1];
            double[] yb = new double[1];
            if (mayTouchOsCursor(windowActive)) {
                glfwGetCursorPos(MCCompat.getWindowHandle(mc), xb, yb);
            }
            CursorSeed seed = resolveInitialSeed(windowActive, mc.getWindow().getScreenWidth(),
                    mc.getWindow().getScreenHeight(), xb[0], yb[0]);
            targetX = currentX = seed.x();
            targetY = currentY = seed.y();
            cursorInitialized = true;
            needsSync = false;

            // If the stick was the last input and the style is a texture, the OS pointer is hidden
            // right at seeding and the controller takes ownership.
            if (lastInputController && !"system".equals(style)) {
                hideSystemCursor(mc, "gui-seed(lastInputController)");
                controllerActive = true;
            }
        }

        // First moving step after a pause. If the controller already owns the cursor, the target
        // is pulled back to the drawn point, so distance the smoothing had not yet covered (such
        // as a pending snap) is dropped. Otherwise the mouse was in use, so both points jump to
        // the OS cursor, if the window is focused.
        if (!wasMovingCursor && isMoving) {
            if (controllerActive) {
                targetX = currentX;
                targetY = currentY;
                if (!"system".equals(style)) {
                    hideSystemCursor(mc, "stick-start-rehide");
                }
            } else if (mayTouchOsCursor(mc.isWindowActive())) {
                double[] xb = new double[1];
                double[] yb = new double[1];
                glfwGetCursorPos(MCCompat.getWindowHandle(mc), xb, yb);
                targetX = currentX = xb[0];
                targetY = currentY = yb[0];
            }
        }

        if (isMoving) {
            lastInputController = true;
            // Hiding happens only when the controller first takes over, not on every step. The
            // system style keeps the OS pointer visible.
            if (!controllerActive) {
                if (!"system".equals(style)) {
                    hideSystemCursor(mc, "stick-move(x=" + inputX + ", y=" + inputY + ")");
                }
                controllerActive = true;
            }
            double guiScale = mc.getWindow().getGuiScale();
            // Ratio of getScreenWidth to getWidth; it is 1.0 when the two widths are equal.
            double screenRatio = (double) mc.getWindow().getScreenWidth() / mc.getWindow().getWidth();

            // Pixels moved per step. With guiScale 2, ratio 1.0 and speed 8, the unit is 16, so
            // dirX = 1 moves the target 16 px.
            double unit = guiScale * screenRatio * move.speed();
            targetX += unit * move.dirX();
            targetY += unit * move.dirY();

            int screenW = mc.getWindow().getScreenWidth();
            int screenH = mc.getWindow().getScreenHeight();
            int guiW = mc.getWindow().getGuiScaledWidth();
            int guiH = mc.getWindow().getGuiScaledHeight();
            // The overlay may reach the full screen edges. GUI mode keeps a margin of one sprite
            // size plus 1 on the right and bottom so the scaled cursor image stays visible.
            if (overlayModeActive) {
                targetX = Mth.clamp(targetX, 0, screenW);
                targetY = Mth.clamp(targetY, 0, screenH);
            } else {
                CursorClampMargins m = getClampMargins(screenW, screenH, guiW, guiH);
                targetX = Mth.clamp(targetX, m.startX(), screenW - m.endX());
                targetY = Mth.clamp(targetY, m.startY(), screenH - m.endY());
            }
            // Any movement arms a snap for when the stick is released.
            snapToSlot = true;
        } else if (snapToSlot) {
            if (slotSnapEnabled) {
                snapToContainerSlot(mc);
            }
            snapToSlot = false;
        }

        // Must run last, because the start-of-motion check at the top of the next call compares
        // against it.
        wasMovingCursor = isMoving;
    }

    /**
     * Advances the framerate-independent exponential smoothing toward the
     * target and reports the smoothed position to the mouse handler.
     */
    public void applyCursorPosition(float deltaTime) {
        Minecraft mc = Minecraft.getInstance();
        // Nothing to smooth before a seed exists, or when neither a screen nor the overlay is up.
        if (!cursorInitialized || (MCCompat.getScreen(mc) == null && !overlayModeActive)) {
            return;
        }

        String style = cursorStyle;
        // Window focus is read once per frame. It decides whether the OS cursor may be written on
        // this frame.
        boolean osCursorWritable = mayTouchOsCursor(mc.isWindowActive());

        // Framerate-independent exponential smoothing toward target.
        double t = 1.0 - Math.exp(-SMOOTH_FACTOR * deltaTime);
        // t = 1 − e^(−30·dt). At 60 fps (dt ≈ 0.0167), t ≈ 0.393 and 60.7% of the gap remains
        // after one frame. Two such frames leave 0.607² ≈ 0.368, the same as one 30 fps frame with
        // t ≈ 0.632, so speed does not depend on frame rate.
        currentX += (targetX - currentX) * t;
        currentY += (targetY - currentY) * t;

        // Settled means the stick is released and the drawn point is within half a pixel of the
        // target on both axes.
        boolean settled = !wasMovingCursor
                && Math.abs(targetX - currentX) < 0.5
                && Math.abs(targetY - currentY) < 0.5;

        if (!"system".equals(style)) {
            // Texture cursor: the OS cursor is only synced once the movement settles.
            if (settled) {
                // Called on every settled frame while the controller owns the pointer.
                // hideSystemCursor only logs when the mode or image actually changes, so repeats
                // are quiet.
                if (controllerActive) {
                    hideSystemCursor(mc, "settled-rehide");
                }
                // One OS warp per settle. If the window is unfocused, needsSync stays true and the
                // warp happens on a later focused, settled frame. The position is recorded first
                // so the resulting callback counts as synthetic.
                if (needsSync && osCursorWritable) {
                    lastSetCursorX = currentX;
                    lastSetCursorY = currentY;
                    warpOsCursor(MCCompat.getWindowHandle(mc), currentX, currentY);
                    needsSync = false;
                }
                return;
            }
            // While moving, only the mouse handler sees the new point; the hidden OS cursor is
            // left alone until settling.
            needsSync = true;
            MixinBridges.invokeOnMove(mc.mouseHandler, MCCompat.getWindowHandle(mc), currentX, currentY);
            return;
        }

        // System cursor: warp the OS cursor while moving so the desktop pointer follows.
        if (settled) {
            // System style has nothing left to do once settled, because the OS cursor was already
            // written on each moving frame.
            return;
        }
        // The system style moves the real pointer every unsettled frame, recording each write so
        // its callback is recognized as synthetic.
        if (osCursorWritable) {
            lastSetCursorX = currentX;
            lastSetCursorY = currentY;
            warpOsCursor(MCCompat.getWindowHandle(mc), currentX, currentY);
        }
        MixinBridges.invokeOnMove(mc.mouseHandler, MCCompat.getWindowHandle(mc), currentX, currentY);
    }

    // Rate of the exponential smoothing, per second.
    private static final double SMOOTH_FACTOR = 30.0;

    public void snapToContainerSlot(Minecraft mc) {
        if (MCCompat.getScreen(mc) instanceof AbstractContainerScreen<?> containerScreen) {
            // With carry-only on, an empty carried stack on the container menu skips snapping
            // entirely.
            if (slotSnapCarryOnly && containerScreen.getMenu().getCarried().isEmpty()) {
                return;
            }
            double guiW = mc.getWindow().getGuiScaledWidth();
            double guiH = mc.getWindow().getGuiScaledHeight();
            double screenW = mc.getWindow().getScreenWidth();
            double screenH = mc.getWindow().getScreenHeight();

            // Converts the target to GUI units. For example, targetX 960 with screen 1920 and GUI
            // width 480 gives guiX 240.
            double guiX = targetX * guiW / screenW;
            double guiY = targetY * guiH / screenH;

            Slot nearestSlot = null;
            double nearestDist = Double.MAX_VALUE;
            // Squared distances avoid a square root. A distance of 12 gives 144, so a slot center
            // 10 units across and 5 down (100 + 25 = 125) is in range.
            double snapDistSq = (double) slotSnapDist * slotSnapDist;

            for (Slot slot : containerScreen.getMenu().slots) {
                if (!slot.isActive()) continue;
                // Slot coordinates are relative to the screen's left/top position, which is read
                // through the accessor interface.
                int slotX = ((AbstractContainerScreenAccessor) containerScreen).controlflex$getLeftPos() + slot.x;
                int slotY = ((AbstractContainerScreenAccessor) containerScreen).controlflex$getTopPos() + slot.y;
                // Adding 8 to the slot's top-left gives the middle of a 16-unit slot square.
                double cx = slotX + 8;
                double cy = slotY + 8;
                double dx = guiX - cx;
                double dy = guiY - cy;
                double dist = dx * dx + dy * dy;
                // Strictly less than: a slot exactly at the radius is skipped, and on equal
                // distances the slot earlier in menu order wins.
                if (dist < nearestDist && dist < snapDistSq) {
                    nearestDist = dist;
                    nearestSlot = slot;
                }
            }

            if (nearestSlot != null) {
                int slotX = ((AbstractContainerScreenAccessor) containerScreen).controlflex$getLeftPos() + nearestSlot.x;
                int slotY = ((AbstractContainerScreenAccessor) containerScreen).controlflex$getTopPos() + nearestSlot.y;
                // Only the target moves, back into screen pixels with the inverse ratio.
                // applyCursorPosition then eases the cursor onto the slot center.
                targetX = (slotX + 8) * screenW / guiW;
                targetY = (slotY + 8) * screenH / guiH;
            }
        }
    }

    public void hideSystemCursor(Minecraft mc) {
        hideSystemCursor(mc, "unspecified");
    }

    /**
     * The input mode is set to HIDDEN on every call. Off Windows, the transparent image is
     * installed once and then left until restore or destroy. A null Minecraft or window makes the
     * call a no-op.
     */
    public void hideSystemCursor(Minecraft mc, String reason) {
        if (mc == null || mc.getWindow() == null) return;
        long window = MCCompat.getWindowHandle(mc);

        // The mode is read before it is changed, so the log line is written only when something
        // actually switched.
        int previousMode = glfwGetInputMode(window, GLFW_CURSOR);
        glfwSetInputMode(window, GLFW_CURSOR, GLFW_CURSOR_HIDDEN);

        boolean imageReplaced = false;
        if (TEXTURE_CURSOR_ENABLED) {
            ensureCursorTextures(window);
            if (glfwCursorsReady && !transparentCursorInstalled) {
                glfwSetCursor(window, transparentCursor);
                transparentCursorInstalled = true;
                imageReplaced = true;
            }
        }
        if ((imageReplaced || previousMode != GLFW_CURSOR_HIDDEN) && ControlFlexLogger.isBugReporting()) {
            ControlFlexLogger.logBugReport(
                    "CursorController: system cursor hidden (reason={}, mode {} -> HIDDEN{}, {})",
                    reason,
                    cursorModeName(previousMode),
                    imageReplaced ? ", image -> transparent" : "",
                    cursorStateSummary(mc));
        }
    }

    public void restoreSystemCursor(Minecraft mc) {
        restoreSystemCursor(mc, "unspecified");
    }

    public void restoreSystemCursor(Minecraft mc, String reason) {
        if (mc == null || mc.getWindow() == null) return;
        long window = MCCompat.getWindowHandle(mc);

        // planRestore makes every decision. This method only carries out the chosen actions and
        // logs them.
        boolean screenOpen = MCCompat.getScreen(mc) != null;
        boolean mouseGrabbed = mc.mouseHandler != null && mc.mouseHandler.isMouseGrabbed();
        RestoreActions actions = planRestore(
                TEXTURE_CURSOR_ENABLED,
                transparentCursorInstalled,
                screenOpen,
                mouseGrabbed,
                mc.isWindowActive());

        boolean imageRestored = false;
        // The image is put back before the mode changes. If the handles cannot be built,
        // transparentCursorInstalled stays true and a later restore tries again.
        if (actions.restoreImage()) {
            ensureCursorTextures(window);
            if (glfwCursorsReady) {
                glfwSetCursor(window, arrowCursor);
                transparentCursorInstalled = false;
                imageRestored = true;
            }
        }

        // The mode is read after the image restore but before the mode write, so the log reports
        // the real transition.
        int previousMode = glfwGetInputMode(window, GLFW_CURSOR);
        if (actions.restoreMode()) {
            glfwSetInputMode(window, GLFW_CURSOR, GLFW_CURSOR_NORMAL);
        }

        boolean imageRefreshed = false;
        // Writes the current OS position back unchanged, recording it as a synthetic write so
        // isSyntheticCallback ignores the callback it causes.
        if (actions.refreshImage()) {
            double[] px = new double[1], py = new double[1];
            glfwGetCursorPos(window, px, py);
            lastSetCursorX = px[0];
            lastSetCursorY = py[0];
            warpOsCursor(window, px[0], py[0]);
            imageRefreshed = true;
        }
        // Logs only when the image changed, a refresh ran, or the mode really moved to NORMAL, and
        // only when bug reporting is on.
        if ((imageRestored || imageRefreshed
                || (actions.restoreMode() && previousMode != GLFW_CURSOR_NORMAL))
                && ControlFlexLogger.isBugReporting()) {
            ControlFlexLogger.logBugReport(
                    "CursorController: system cursor restored (reason={}, mode {} -> {}{}{}{}, {})",
                    reason,
                    cursorModeName(previousMode),
                    cursorModeName(actions.restoreMode() ? GLFW_CURSOR_NORMAL : previousMode),
                    imageRestored ? ", image -> arrow" : "",
                    imageRefreshed ? ", image refresh via cursor-pos write" : "",
                    actions.restoreMode() ? "" : ", mouse grabbed: mode owned by MC",
                    cursorStateSummary(mc));
        }
    }

    /**
     * Builds a one-line state snapshot for bug-report logs. It reads the live OS cursor position,
     * rounded to whole pixels.
     */
    private String cursorStateSummary(Minecraft mc) {
        Screen screen = MCCompat.getScreen(mc);
        long window = MCCompat.getWindowHandle(mc);
        double[] px = new double[1], py = new double[1];
        glfwGetCursorPos(window, px, py);
        return "active=" + controllerActive
                + ", lastInputController=" + lastInputController
                + ", initialized=" + cursorInitialized
                + ", screen=" + (screen == null ? "null" : screen.getClass().getSimpleName())
                + ", focused=" + mc.isWindowActive()
                + ", grabbed=" + (mc.mouseHandler != null && mc.mouseHandler.isMouseGrabbed())
                + ", cursor=(" + Math.round(px[0]) + "," + Math.round(py[0]) + ")"
                + ", window=" + mc.getWindow().getWidth() + "x" + mc.getWindow().getHeight()
                + ", framebuffer=" + mc.getWindow().getScreenWidth() + "x" + mc.getWindow().getScreenHeight();

    }

    /**
     * What {@link #restoreSystemCursor} must do:
     * <ul>
     *   <li><b>image</b> — put the system arrow back only when a transparent
     *       hide texture is currently installed.</li>
     *   <li><b>mode</b> — claim NORMAL only when a screen is open, or
     *       <em>nobody</em> has grabbed the mouse: never override an active grab
     *       whose owner set its own mode.</li>
     *   <li><b>refresh</b> — after changing the mode on a focused window,
     *       rewrite the OS position so the pointer image is refreshed.</li>
     * </ul>
     */
    record RestoreActions(boolean restoreImage, boolean restoreMode, boolean refreshImage) {}

    /**
     * No side effects, so it can be evaluated in isolation. For example, with textures on, the
     * transparent image installed, no screen, the mouse grabbed and a focused window, the result
     * is image yes, mode no, refresh no: the arrow returns but the grab's mode stays.
     */
    static RestoreActions planRestore(boolean textureCursorEnabled, boolean transparentInstalled,
                                      boolean screenOpen, boolean mouseGrabbed, boolean windowActive) {
        boolean restoreImage = textureCursorEnabled && transparentInstalled;
        boolean restoreMode = screenOpen || !mouseGrabbed;
        boolean refreshImage = textureCursorEnabled && restoreMode && windowActive;
        return new RestoreActions(restoreImage, restoreMode, refreshImage);
    }

    /**
     * Unknown modes are printed by their number, for example "MODE_" plus the value.
     */
    private static String cursorModeName(int mode) {
        return switch (mode) {
            case GLFW_CURSOR_NORMAL -> "NORMAL";
            case GLFW_CURSOR_HIDDEN -> "HIDDEN";
            case GLFW_CURSOR_DISABLED -> "DISABLED";
            default -> "MODE_" + mode;
        };
    }

    /**
     * Always false on Windows, since the transparent image is never installed there.
     */
    public boolean hasHiddenSystemCursor() {
        return transparentCursorInstalled;
    }

    /**
     * Gives the system cursor back if the controller hid or suppressed it and
     * drops the cursor state.
     */
    public void reset() {
        Minecraft mc = Minecraft.getInstance();
        // The system cursor is restored only if the controller hid it, suppression hid it, or the
        // transparent image is installed. The flags are cleared afterwards either way, but
        // lastInputController is kept.
        if (controllerActive || cursorSuppressed || transparentCursorInstalled) {
            restoreSystemCursor(mc, "gui-exit-reset(active=" + controllerActive
                    + ", suppressed=" + cursorSuppressed + ", texture=" + transparentCursorInstalled + ")");
        }
        controllerActive = false;
        cursorSuppressed = false;
        cursorInitialized = false;
        snapToSlot = false;
        wasMovingCursor = false;
        needsSync = false;
        resetTiers();
    }

    /**
     * Hides the system cursor while suppressed. On unsuppress the cursor is
     * restored unless the controller cursor still owns it.
     */
    public void setCursorSuppressed(boolean hidden, String resolvedStyle) {
        // Hiding ignores resolvedStyle and always hides, even when the controller is inactive.
        if (hidden) {
            hideSystemCursor(Minecraft.getInstance(), "cursor-suppressed");
            cursorSuppressed = true;
            return;
        }
        // Unsuppressing while not suppressed is a no-op, so repeated false calls never restore the
        // cursor a second time.
        if (!cursorSuppressed) return;
        cursorSuppressed = false;
        if (restoreOnUnsuppress(controllerActive, resolvedStyle)) {
            restoreSystemCursor(Minecraft.getInstance(),
                    "cursor-unsuppressed(style=" + resolvedStyle + ")");
        }
    }

    /**
     * Unsuppress restores the system cursor unless the controller cursor is
     * active with a non-system style, which keeps the OS cursor hidden.
     */
    static boolean restoreOnUnsuppress(boolean controllerActive, String resolvedStyle) {
        // For example, inactive with any style gives true; active with "system" gives true; active
        // with "bedrock" gives false, so the pointer stays hidden.
        if (!controllerActive) {
            return true;
        }
        return "system".equals(resolvedStyle);
    }

    /** Tracks our own GLFW cursor write so the injected callback is treated as synthetic. */
    public void markSyntheticCursorPos(double x, double y) {
        // For cursor writes made outside this class, so isSyntheticCallback still matches the
        // callback those writes produce.
        this.lastSetCursorX = x;
        this.lastSetCursorY = y;
    }

    /** Writes the OS cursor position as a synthetic mouse event. */
    static void warpOsCursor(long window, double x, double y) {
        SyntheticMouseEvents.run(() -> glfwSetCursorPos(window, x, y));
    }

    /** Initial position of the virtual cursor. */
    record CursorSeed(double x, double y) {}

    /** The OS cursor is only read or written while the window is focused. */
    static boolean mayTouchOsCursor(boolean windowActive) {
        // The single place for the focus rule that every OS cursor read and write in this class
        // consults.
        return windowActive;
    }

    static boolean needsManualSeed(String style, boolean windowActive) {
        // Example: "system" with a focused window gives false, because the OS pointer is already
        // where the user left it. Any texture style, or an unfocused window, gives true.
        return !"system".equals(style) || !mayTouchOsCursor(windowActive);
    }

    /**
     * Where a freshly activated virtual cursor starts: the OS cursor position
     * when it may be read, otherwise the screen center.
     */
    static CursorSeed resolveInitialSeed(boolean windowActive, int screenW, int screenH,
                                         double osX, double osY) {
        // Passes the platform's mobile flag to the testable variant.
        return resolveInitialSeed(OS.IS_MOBILE, windowActive, screenW, screenH, osX, osY);
    }

    /** Variant with the mobile flag passed in. */
    static CursorSeed resolveInitialSeed(boolean mobile, boolean windowActive, int screenW, int screenH,
                                         double osX, double osY) {
        // Mobile always starts at the screen center.
        if (mobile) {
            // For example, a 1280×720 screen gives a seed of (640, 360).
            return new CursorSeed(screenW / 2.0, screenH / 2.0);
        }
        if (mayTouchOsCursor(windowActive)) {
            return new CursorSeed(osX, osY);
        }
        // Unfocused window: the OS cursor is left alone, start at the screen center.
        return new CursorSeed(screenW / 2.0, screenH / 2.0);
    }

    /**
     * Activates the cursor when a screen (or the overlay) is shown: an active
     * controller cursor is re-synced, otherwise the system cursor is restored
     * and the virtual cursor seeded where needed.
     */
    public void ensureActivated(Minecraft mc) {
        // Nothing to activate without a screen or the overlay.
        if (MCCompat.getScreen(mc) == null && !overlayModeActive) {
            return;
        }
        // An already active controller is not reseeded. The existing point is pushed back to the
        // OS (if focused) and to the mouse handler.
        if (controllerActive) {
            long window = MCCompat.getWindowHandle(mc);
            if (mayTouchOsCursor(mc.isWindowActive())) {
                lastSetCursorX = currentX;
                lastSetCursorY = currentY;
                warpOsCursor(window, currentX, currentY);
            }
            MixinBridges.invokeOnMove(mc.mouseHandler, window, currentX, currentY);
            return;
        }

        String style = cursorStyle;
        boolean windowActive = mc.isWindowActive();
        // Give the system cursor back before deciding whether to seed manually.
        restoreSystemCursor(mc, "screen-open");
        // System style on a focused window needs no seed here. cursorInitialized stays false, so
        // handleCursorMovement seeds from the OS position on the first stick step.
        if (!needsManualSeed(style, windowActive)) {
            return;
        }
        // The screen and overlay are checked again after restoreSystemCursor, before any seeding.
        if (MCCompat.getScreen(mc) == null && !overlayModeActive) {
            return;
        }

        long window = MCCompat.getWindowHandle(mc);
        double[] xb = new double[1], yb = new double[1];
        if (mayTouchOsCursor(windowActive)) {
            glfwGetCursorPos(window, xb, yb);
        }
        CursorSeed seed = resolveInitialSeed(windowActive, mc.getWindow().getScreenWidth(),
                mc.getWindow().getScreenHeight(), xb[0], yb[0]);
        targetX = currentX = seed.x();
        targetY = currentY = seed.y();
        cursorInitialized = true;
        // The OS cursor is only written when focused. Otherwise the seed exists only virtually and
        // the event is logged.
        if (mayTouchOsCursor(windowActive)) {
            lastSetCursorX = currentX;
            lastSetCursorY = currentY;
            warpOsCursor(window, currentX, currentY);
        } else {
            ControlFlexLogger.logInfo("[CursorController] ensureActivated: unfocused window, seeded cursor at window center ("
                    + currentX + ", " + currentY + "), OS cursor untouched");
        }
        MixinBridges.invokeOnMove(mc.mouseHandler, window, currentX, currentY);

        // If the stick was the last input, the screen opens in controller mode, with the OS
        // pointer hidden for texture styles.
        if (lastInputController) {
            if (!"system".equals(style)) {
                hideSystemCursor(mc, "screen-open-activate");
            }
            controllerActive = true;
        }
    }

    /**
     * Seeds the virtual cursor for overlay mode while no screen is open,
     * without touching the system cursor.
     */
    public void ensureOverlayActivated(Minecraft mc) {
        // Overlay seeding only applies when no screen is open; screens go through ensureActivated.
        if (MCCompat.getScreen(mc) != null) {
            return;
        }
        // Keep an existing cursor position; reset() clears it.
        if (cursorInitialized) {
            return;
        }
        // Same seed rule as the other paths, but neither the OS cursor is written nor is it
        // hidden.
        boolean windowActive = mc.isWindowActive();
        double[] xb = new double[1], yb = new double[1];
        if (mayTouchOsCursor(windowActive)) {
            glfwGetCursorPos(MCCompat.getWindowHandle(mc), xb, yb);
        }
        CursorSeed seed = resolveInitialSeed(windowActive, mc.getWindow().getScreenWidth(),
                mc.getWindow().getScreenHeight(), xb[0], yb[0]);
        targetX = currentX = seed.x();
        targetY = currentY = seed.y();
        cursorInitialized = true;
        // Cleared so the first settled frame after the seed does not warp the OS cursor.
        needsSync = false;
        ControlFlexLogger.logInfo("[CursorController] Overlay cursor activated at (" + seed.x() + ", " + seed.y() + ")"
                + (mayTouchOsCursor(windowActive) ? " [OS cursor]" : " [unfocused window: window center]"));
    }

    /**
     * Warps both virtual coordinates to a GUI coordinate and immediately reports
     * the warped pointer to the mouse handler.
     */
    public void warpToGui(Minecraft mc, double guiX, double guiY) {
        Window window = mc.getWindow();
        // For example, guiX 240 with GUI width 480 and screen width 1920 gives 960.
        double screenX = guiX * window.getScreenWidth() / window.getGuiScaledWidth();
        double screenY = guiY * window.getScreenHeight() / window.getGuiScaledHeight();

        // Setting both points at once skips smoothing, so the cursor lands there on this frame.
        currentX = targetX = screenX;
        currentY = targetY = screenY;

        long handle = window.handle();
        if (mayTouchOsCursor(mc.isWindowActive())) {
            lastSetCursorX = screenX;
            lastSetCursorY = screenY;
            warpOsCursor(handle, screenX, screenY);
        }
        MixinBridges.invokeOnMove(mc.mouseHandler, handle, screenX, screenY);
    }

    /**
     * Writes the radial selector's live screen position into both the target and
     * current coordinates — no OS warp, no lag.
     */
    public void trackRadialPosition(double x, double y) {
        // Both points are set to the same value, so applyCursorPosition sees no gap. needsSync and
        // wasMovingCursor are untouched.
        targetX = currentX = x;
        targetY = currentY = y;
    }

    public boolean isCursorInitialized() { return cursorInitialized; }
    public boolean isAutoRenderSuppressed() { return autoRenderSuppressed; }
    public void setAutoRenderSuppressed(boolean value) { autoRenderSuppressed = value; }
    public double getCurrentX() { return currentX; }
    public double getCurrentY() { return currentY; }
    public String getCursorStyle() { return cursorStyle; }
    public float getCursorScale() { return cursorScale; }
    public boolean isControllerActive() { return controllerActive; }
    /**
     * Only changes ownership. The hide/restore that goes with it happens through applyCursorMode
     * or the movement path.
     */
    public void setControllerActive(boolean value) {
        controllerActive = value;
    }
    /**
     * The next screen activation will then not hide the OS cursor for the controller.
     */
    public void markMouseInput() { lastInputController = false; }
    public void setCursorStyle(String value) {
        cursorStyle = value;
    }
    /**
     * Hides only for a texture style under controller ownership. Every other combination restores
     * the system cursor.
     */
    public void applyCursorMode() {
        Minecraft mc = Minecraft.getInstance();
        if (!"system".equals(cursorStyle) && controllerActive) {
            hideSystemCursor(mc, "apply-cursor-mode(style=" + cursorStyle + ")");
        } else {
            restoreSystemCursor(mc, "apply-cursor-mode(style=" + cursorStyle + ")");
        }
    }
    public void setCursorScale(float value) {
        // Clamped to 0.1..1.0, so 1.5 becomes 1.0.
        cursorScale = Math.max(0.1f, Math.min(1.0f, value));
    }

    public boolean isSyntheticCallback(double callbackX, double callbackY) {
        // Tolerance below 1.5 px on each axis. With a last write of (100, 100), a callback at
        // (101.2, 99) counts as synthetic, but one at (102, 100) does not.
        return Math.abs(callbackX - lastSetCursorX) < 1.5 && Math.abs(callbackY - lastSetCursorY) < 1.5;
    }
}
