/*
 * Flags derived once when the class loads; Android is recognised from either os.name or
 * java.vendor.
 */
package com.peldeto.controlflex.platform;

import java.util.Locale;

/** The operating system the client runs on, read once from {@code os.name}. */
public final class OS {
    private static final String NAME = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);

    /** A platform with no OS cursor (an Android launcher). */
    public static final boolean IS_MOBILE = NAME.contains("android")
            || System.getProperty("java.vendor", "").toLowerCase(Locale.ROOT).contains("android");
    public static final boolean IS_WINDOWS = NAME.startsWith("windows");
    /**
     * Linux excludes mobile, so an Android JVM reporting a Linux os.name sets only IS_MOBILE.
     */
    public static final boolean IS_LINUX = NAME.contains("linux") && !IS_MOBILE;

    private OS() {}
}
