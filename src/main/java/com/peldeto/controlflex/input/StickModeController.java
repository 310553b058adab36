/*
 * Chooses a behaviour for each stick when the open screen changes. It asks ModCompatManager for a
 * user override first, then for the built-in per-screen entry, and finally falls back to
 * VIRTUAL_MOUSE on the left and INDEPENDENT on the right. updateModes is meant to be called
 * repeatedly: it caches the last screen instance, so the lookups and the log line run only when
 * that instance changes. With no screen open, both modes are cleared to null, so the getters
 * return null outside screens.
 */
package com.peldeto.controlflex.input;

import com.peldeto.controlflex.compat.MCCompat;
import com.peldeto.controlflex.compat.ModCompatConfig;
import com.peldeto.controlflex.compat.ModCompatManager;
import com.peldeto.controlflex.util.ControlFlexLogger;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;

public class StickModeController {

    private ModCompatConfig.StickModeEntry currentLeftMode = null;
    private ModCompatConfig.StickModeEntry currentRightMode = null;
    /**
     * Compared by reference, so reopening the same screen class as a new object resolves the modes
     * again.
     */
    private Screen lastScreen = null;

    public void updateModes(Minecraft mc) {
        if (MCCompat.getScreen(mc) == null) {
            currentLeftMode = null;
            currentRightMode = null;
            lastScreen = null;
            return;
        }

        if (MCCompat.getScreen(mc) == lastScreen) {
            return;
        }

        lastScreen = MCCompat.getScreen(mc);
        String screenClass = MCCompat.getScreen(mc).getClass().getName();
        ModCompatManager mgr = ModCompatManager.getInstance();

        // When the manager reports the user key disabled for this screen class, the lookups are
        // skipped and both sides get their defaults.
        if (mgr.isUserKeyDisabled(false, screenClass)) {
            currentLeftMode  = defaultMode(ModCompatManager.StickSide.LEFT);
            currentRightMode = defaultMode(ModCompatManager.StickSide.RIGHT);
            return;
        }

        // User overrides take precedence over the built-in per-screen modes
        ModCompatConfig.StickModeEntry userLeft  = mgr.getActiveStickModeUser(ModCompatManager.StickSide.LEFT,  screenClass);
        ModCompatConfig.StickModeEntry userRight = mgr.getActiveStickModeUser(ModCompatManager.StickSide.RIGHT, screenClass);
        currentLeftMode  = userLeft  != null ? userLeft  : mgr.getActiveStickMode(ModCompatManager.StickSide.LEFT,  screenClass);
        currentRightMode = userRight != null ? userRight : mgr.getActiveStickMode(ModCompatManager.StickSide.RIGHT, screenClass);

        // Either lookup can come back empty, and these lines ensure that each side ends with an
        // entry whenever a screen is open.
        if (currentLeftMode  == null) currentLeftMode  = defaultMode(ModCompatManager.StickSide.LEFT);
        if (currentRightMode == null) currentRightMode = defaultMode(ModCompatManager.StickSide.RIGHT);

        ControlFlexLogger.logInfo("[StickMode] screen="
                + screenClass
                + " left=" + (currentLeftMode  != null ? currentLeftMode.behavior  : "DEFAULT")
                + " right=" + (currentRightMode != null ? currentRightMode.behavior : "DEFAULT"));
    }

    /**
     * Builds a new entry on each call, so changing the returned entry leaves later defaults
     * unaffected; only behavior is set here.
     */
    public static ModCompatConfig.StickModeEntry defaultMode(ModCompatManager.StickSide side) {
        ModCompatConfig.StickModeEntry e = new ModCompatConfig.StickModeEntry();
        e.behavior = (side == ModCompatManager.StickSide.LEFT) ? "VIRTUAL_MOUSE" : "INDEPENDENT";
        return e;
    }

    public ModCompatConfig.StickModeEntry getLeftStickMode() {
        return currentLeftMode;
    }

    public ModCompatConfig.StickModeEntry getRightStickMode() {
        return currentRightMode;
    }
}
