/*
 * Decides whether the unfocused-pause hint applies and in which form. It applies only in the "dead
 * end": pause-on-lost-focus is set, the window is inactive and a pause menu with buttons is open.
 * displayFor combines that with two config switches, and the expanded form is allowed only within
 * EXPAND_MS of the last onBlockedInput call, tracked in one volatile static deadline.
 */
package com.peldeto.controlflex.gui.hint;

public final class UnfocusedPauseHint {
    public static final long EXPAND_MS = 15_000L;

    private UnfocusedPauseHint() {}

    public static boolean isDeadEnd(boolean pauseOnLostFocus, boolean windowActive,
            boolean pauseMenuWithButtons) {
        return pauseOnLostFocus && !windowActive && pauseMenuWithButtons;
    }

    public enum Display {
        NONE, SHORT, EXPANDED
    }

    public static Display displayFor(boolean showShort, boolean showBlocked,
            boolean deadEnd, long nowMs) {
        if (!deadEnd) return Display.NONE;
        // Expanded needs both the blocked switch and a live deadline; otherwise the short switch
        // alone decides between SHORT and NONE.
        if (showBlocked && isExpanded(nowMs)) return Display.EXPANDED;
        return showShort ? Display.SHORT : Display.NONE;
    }

    private static volatile long expandedUntilMs = 0L;

    public static void onBlockedInput(long nowMs) {
        // Example: a blocked input at 1000 sets the deadline to 16000; isExpanded is true at 15999
        // and false at 16000.
        expandedUntilMs = nowMs + EXPAND_MS;
    }

    public static boolean isExpanded(long nowMs) {
        return nowMs < expandedUntilMs;
    }

    public static void resetForTest() {
        expandedUntilMs = 0L;
    }
}
