/*
 * Boolean.getBoolean accepts "true" in any case; the value is fixed when the class loads, so later
 * property changes are not seen.
 */
package com.peldeto.controlflex.util;

/**
 * Whether the game runs split-screen (several players' windows in one client). Read once: the JVM
 * property {@code controlflex.splitscreen=true} turns it on.
 */
public final class SplitscreenSupport {
    private static final boolean ENABLED = Boolean.getBoolean("controlflex.splitscreen");

    private SplitscreenSupport() {}

    public static boolean enabled() {
        return ENABLED;
    }
}
