/*
 * Remembers the last focused EditBox and the screen it was on, returning it only while that exact
 * screen instance is asked about and the box still has focus. note ignores nulls, so only forget
 * clears it.
 */
package com.peldeto.controlflex.keyboard;

import net.minecraft.client.gui.components.EditBox;

public final class OskFocusTracker {
    private static Object hostScreen;
    private static EditBox box;

    private OskFocusTracker() {}

    public static void note(Object screen, EditBox focused) {
        if (screen == null || focused == null) return;
        hostScreen = screen;
        box = focused;
    }

    public static EditBox trackedOn(Object screen) {
        if (box == null || screen == null || screen != hostScreen) return null;
        return box.isFocused() ? box : null;
    }

    public static void forget() {
        hostScreen = null;
        box = null;
    }
}
