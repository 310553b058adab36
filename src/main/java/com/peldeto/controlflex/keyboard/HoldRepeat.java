/*
 * Turns a held flag, sampled once per tick, into repeat pulses. tick() fires at once and then
 * repeats, while tickHeld() waits out the full delay first. Both share heldTicks, and reset()
 * clears it.
 */
package com.peldeto.controlflex.keyboard;

public final class HoldRepeat {
    private boolean wasDown;
    private int heldTicks;

    public boolean tick(boolean down, int initialDelay, int repeatInterval) {
        if (!down) {
            wasDown = false;
            heldTicks = 0;
            return false;
        }
        // The first held tick fires immediately with heldTicks at 0. With delay 10 and interval 3,
        // later pulses come at heldTicks 10, 13, 16 and so on.
        if (!wasDown) {
            wasDown = true;
            heldTicks = 0;
            return true;
        }
        heldTicks++;
        int delay = Math.max(1, initialDelay);
        int interval = Math.max(1, repeatInterval);
        // A delay or interval below 1 counts as 1.
        if (heldTicks == delay) {
            return true;
        }
        return heldTicks > delay && (heldTicks - delay) % interval == 0;
    }

    /**
     * There is no immediate pulse here. With delay 10 and interval 3, held ticks 1 to 9 return
     * false, and ticks 10, 13 and so on return true. This method does not set wasDown.
     */
    public boolean tickHeld(boolean down, int initialDelay, int repeatInterval) {
        if (!down) {
            reset();
            return false;
        }
        heldTicks++;
        int delay = Math.max(1, initialDelay);
        int interval = Math.max(1, repeatInterval);
        if (heldTicks < delay) {
            return false;
        }
        return (heldTicks - delay) % interval == 0;
    }

    public void reset() {
        wasDown = false;
        heldTicks = 0;
    }
}
