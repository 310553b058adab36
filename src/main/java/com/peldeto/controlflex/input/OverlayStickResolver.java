/*
 * Finds the per-stick modes that a mod override applies to the overlay now open, and tells whether
 * a given stick is occupied by that override's mode.
 */
package com.peldeto.controlflex.input;

import com.peldeto.controlflex.compat.ModCompatConfig;
import com.peldeto.controlflex.compat.ModCompatManager;
import com.peldeto.controlflex.compat.ScreenHistory;

public class OverlayStickResolver {

    public record OverlayStickModes(ModCompatConfig.StickModeEntry left, ModCompatConfig.StickModeEntry right) {}

    public OverlayStickModes resolve() {
        String opener = ScreenHistory.getInstance().currentOverlayClass();
        // With no overlay open, both sides are null, so stickTakenByModOverride reports every
        // stick as free.
        if (opener == null) return new OverlayStickModes(null, null);
        ModCompatManager mcm = ModCompatManager.getInstance();
        // When the user has switched the override off for this opener, it claims neither stick.
        if (mcm.isUserKeyDisabled(true, opener)) return new OverlayStickModes(null, null);
        return new OverlayStickModes(
                mcm.getActiveOverlayStickMode(ModCompatManager.StickSide.LEFT, opener),
                mcm.getActiveOverlayStickMode(ModCompatManager.StickSide.RIGHT, opener));
    }

    /** True when the mod override's mode for the {@code side} stick occupies that stick. */
    public static boolean stickTakenByModOverride(OverlayStickModes modes, ModCompatManager.StickSide side) {
        // A null modes record or an unset entry for the requested side both leave that stick free.
        ModCompatConfig.StickModeEntry e = modes == null ? null
                : (side == ModCompatManager.StickSide.LEFT ? modes.left() : modes.right());
        if (e == null) return false;
        return StickOccupancy.occupies(e.behavior);
    }
}
