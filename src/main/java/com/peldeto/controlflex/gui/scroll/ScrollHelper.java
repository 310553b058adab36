package com.peldeto.controlflex.gui.scroll;

/**
 * Shared scroll-direction state: the last observed scroll components, used by
 * {@link #isPrimaryHorizontal()} to infer the wheel orientation.
 */
public final class ScrollHelper {

    /** Last raw horizontal scroll component observed. */
    public static double lastScrollXOffset = 0.0;
    /** Last raw vertical scroll component observed. */
    public static double lastScrollYOffset = 0.0;

    private ScrollHelper() {}

    /**
     * {@code true} when the last scroll event was predominantly horizontal.
     */
    public static boolean isPrimaryHorizontal() {
        return Math.abs(lastScrollXOffset) > Math.abs(lastScrollYOffset);
    }
}
