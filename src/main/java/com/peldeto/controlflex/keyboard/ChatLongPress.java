/*
 * Turns one held-or-released flag per tick into a single LONG_PRESS once the hold reaches the
 * threshold, or SHORT_RELEASE when released before that.
 */
package com.peldeto.controlflex.keyboard;

public final class ChatLongPress {
    public enum Pulse { NONE, LONG_PRESS, SHORT_RELEASE }

    private boolean wasDown;
    private boolean fired;
    private int ticks;

    public Pulse tick(boolean down, int thresholdTicks) {
        if (!down) {
            Pulse out = wasDown && !fired ? Pulse.SHORT_RELEASE : Pulse.NONE;
            reset();
            return out;
        }
        wasDown = true;
        if (fired) return Pulse.NONE;
        ticks++;
        // A threshold below 1 counts as 1. With threshold 3, the third held tick fires, and later
        // held ticks return NONE until release.
        if (ticks >= Math.max(1, thresholdTicks)) {
            fired = true;
            return Pulse.LONG_PRESS;
        }
        return Pulse.NONE;
    }

    public void reset() {
        wasDown = false;
        fired = false;
        ticks = 0;
    }
}
