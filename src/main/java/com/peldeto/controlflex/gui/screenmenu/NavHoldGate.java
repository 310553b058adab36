package com.peldeto.controlflex.gui.screenmenu;

/**
 * Throttle for gamepad menu navigation. A fresh press steps immediately, while
 * continuous calls from a held direction repeat after an initial delay and then at
 * a fixed cadence (500 ms to the first repeat, 200 ms between subsequent steps).
 * The gate counts as released once the direction has not been called for
 * {@link #RELEASE_GAP_MS}.
 */
final class NavHoldGate {
    /** Gap between consecutive calls beyond which the input counts as released. */
    static final long RELEASE_GAP_MS = 120L;

    /** Hold to first step. */
    static final long INITIAL_DELAY_MS = 500L;

    /** Step-to-step interval while held. */
    static final long REPEAT_MS = 200L;

    /**
     * NEVER sits far below any real clock value yet leaves room to subtract from it: now - NEVER
     * cannot overflow for non-negative times, so the first call is always fresh.
     */
    private static final long NEVER = Long.MIN_VALUE / 4;

    private long lastCallMs = NEVER;
    private long lastMoveMs;
    private boolean repeatedOnce;

    /** True to move now, false to block; a fresh press always moves. */
    boolean shouldMove(long now) {
        // A gap above 120 ms counts as a new press. With calls every 50 ms a held direction stays
        // in one hold.
        boolean fresh = now - lastCallMs > RELEASE_GAP_MS;
        lastCallMs = now;
        if (fresh) {
            lastMoveMs = now;
            repeatedOnce = false;
            return true;
        }
        // The first repeat waits 500 ms and later ones 200 ms, so a hold steps at 0, 500, 700, 900
        // ms.
        long interval = repeatedOnce ? REPEAT_MS : INITIAL_DELAY_MS;
        if (now - lastMoveMs < interval) {
            return false;
        }
        lastMoveMs = now;
        repeatedOnce = true;
        return true;
    }

    /** Declares the input released now. */
    void reset() {
        lastCallMs = NEVER;
        lastMoveMs = 0L;
        repeatedOnce = false;
    }
}
