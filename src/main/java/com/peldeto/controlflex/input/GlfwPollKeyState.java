package com.peldeto.controlflex.input;

import com.mojang.blaze3d.platform.InputConstants;

import java.util.HashMap;
import java.util.Map;

/**
 * Reference-counted set of pollable keys held down by synthetic input, so poll queries can
 * report them as pressed.
 */
public final class GlfwPollKeyState {

    /** Offset added to mouse button values so they don't collide with keyboard codes. */
    private static final int MOUSE_KEY_OFFSET = 4096;

    /**
     * All reference-count access goes through this lock, so presses and releases may come from any
     * thread.
     */
    private static final Object LOCK = new Object();
    private static final Map<Integer, Integer> REF_COUNTS = new HashMap<>();

    private GlfwPollKeyState() {}

    public static void applyKey(InputConstants.Key key, boolean pressed) {
        if (key == null) {
            return;
        }
        int code = pollCodeForKey(key);
        if (code < 0) {
            return; // negative codes (unknown keys) are not tracked
        }
        synchronized (LOCK) {
            if (pressed) {
                // Counts overlapping synthetic presses of the same code; the key reads as down
                // until every press is released.
                REF_COUNTS.merge(code, 1, Integer::sum);
            } else {
                REF_COUNTS.compute(code, (k, v) -> {
                    // A release with no count or a count of 1 removes the entry, so extra releases
                    // never go negative.
                    if (v == null || v <= 1) {
                        return null;
                    }
                    return v - 1;
                });
            }
        }
    }

    /** Keyboard keys map to their value; mouse buttons are offset by {@link #MOUSE_KEY_OFFSET}. */
    public static int pollCodeForKey(InputConstants.Key key) {
        return switch (key.getType()) {
            case KEYBOARD -> key.getValue();
            // Mouse button 0 maps to 4096, which keeps it apart from keyboard values below that
            // offset.
            case MOUSE -> MOUSE_KEY_OFFSET + key.getValue();
        };
    }

    public static boolean isSyntheticDown(int code) {
        synchronized (LOCK) {
            return REF_COUNTS.getOrDefault(code, 0) > 0;
        }
    }

    public static void clearAll() {
        synchronized (LOCK) {
            REF_COUNTS.clear();
        }
    }
}
