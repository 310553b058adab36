/*
 * Tracks one activated button combo as a two-phase state machine. Each call to step samples the
 * owned buttons, counts held ticks while all of them are down, and returns that tick's events:
 * press, hold, delay, long press, release and tap. From RELEASED the combo returns to PRESSED when
 * all its buttons come down again, and its counters reset. The manager in this package owns the
 * secondBeat flag and destroys the combo once isFullyReleased reports that no owned button is
 * down.
 */
package com.peldeto.controlflex.binding.combo;

import com.peldeto.controlflex.binding.ActionBinding;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class ActiveCombo {

    public enum Phase { PRESSED, RELEASED }

    final String actionId;

    /**
     * Copy of the binding's buttons with duplicates removed and insertion order kept, wrapped
     * read-only so callers of getOwnedButtons cannot change it.
     */
    final Set<String> ownedButtons;

    Phase phase;

    int holdTicks;

    boolean delayFired;

    boolean longPressFired;

    /**
     * Set and cleared only by the manager's double-event logic: true after a press that counted as
     * a double press, so the next tap also reports DOUBLE_TAP.
     */
    boolean secondBeat;

    public ActiveCombo(ActionBinding binding) {
        this.actionId = binding.getActionId();
        this.ownedButtons=Collections.unmodifiableSet(
                new LinkedHashSet<>(binding.getControllerButtons()));
        // Starts pressed with zero ticks because the manager creates a combo only on the tick its
        // buttons all go down, and the manager emits that first PRESS and HOLD itself.
        this.phase = Phase.PRESSED;
        this.holdTicks = 0;
        this.delayFired = false;
        this.longPressFired = false;
    }

    public List<Event> step(Map<String, Boolean> currentButtons,
                            int tapThresholdTicks,
                            int delayPressTicks,
                            int longPressThresholdTicks) {
        boolean allDown = areAllDown(currentButtons);
        List<Event> events = new ArrayList<>(4);

        if (phase == Phase.RELEASED) {
            if (allDown) {
                phase = Phase.PRESSED;
                holdTicks = 0;
                delayFired = false;
                longPressFired = false;
                events.add(Event.PRESS);
                events.add(Event.HOLD);
            }
            return events;
        }

        // phase == PRESSED
        if (allDown) {
            // Ticks count from the first step after activation, so with delayPressTicks 3, DELAY
            // fires on the third held step; DELAY and LONG_PRESS each fire at most once per press.
            holdTicks++;
            events.add(Event.HOLD);
            if (!delayFired && holdTicks >= delayPressTicks) {
                delayFired = true;
                events.add(Event.DELAY);
            }
            if (!longPressFired && holdTicks >= longPressThresholdTicks) {
                longPressFired = true;
                events.add(Event.LONG_PRESS);
            }
            return events;
        }

        phase = Phase.RELEASED;
        events.add(Event.RELEASE);
        // A release counts as a tap only after 1 to tapThresholdTicks held steps with no long
        // press; with threshold 5, 3 held ticks give TAP, and 0 ticks (released on the very next
        // step) give none.
        if (holdTicks > 0 && holdTicks <= tapThresholdTicks && !longPressFired) {
            events.add(Event.TAP);
        }
        return events;
    }

    public boolean isFullyReleased(Map<String, Boolean> currentButtons) {
        for (String btn : ownedButtons) {
            Boolean pressed = currentButtons.get(btn);
            // Unlike areAllDown, a missing or false entry counts as up, so this returns true only
            // when no owned button is down; a RELEASED combo with one button still held stays
            // alive.
            if (pressed != null && pressed) {
                return false;
            }
        }
        return true;
    }

    private boolean areAllDown(Map<String, Boolean> currentButtons) {
        for (String btn : ownedButtons) {
            Boolean pressed = currentButtons.get(btn);
            if (pressed == null || !pressed) {
                return false;
            }
        }
        return true;
    }

    public String getActionId() {
        return actionId;
    }

    public Set<String> getOwnedButtons() {
        return ownedButtons;
    }

    public Phase getPhase() {
        return phase;
    }

    public int getHoldTicks() {
        return holdTicks;
    }

    public boolean wasDelayFired() {
        return delayFired;
    }

    public boolean wasLongPressFired() {
        return longPressFired;
    }

    @Override
    public String toString() {
        return "ActiveCombo{" + actionId + " " + phase
                + " buttons=" + ownedButtons
                + " ticks=" + holdTicks + "}";
    }
}
