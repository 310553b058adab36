package com.peldeto.controlflex.keyboard;

import com.peldeto.controlflex.binding.TriggerMode;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

/**
 * Hold-trigger repeat logic.
 */
public final class KeyboardHoldBindings {

    /** Ticks of hold before delete starts repeating. */
    public static final int DELETE_REPEAT_DELAY = 4;
    /** Ticks between delete repeats after the delay. */
    public static final int DELETE_REPEAT_INTERVAL = 1;

    /**
     * Static helpers only.
     */
    private KeyboardHoldBindings() {
    }

    /** Fires on press edge unless the slot is a hold trigger or a live analog source already drives this action. */
    public static boolean pressEdge(KeyboardBindings.Slot slot, boolean analogCovered) {
        // Unbound or null slots never fire on press. An analog source takes precedence over the
        // digital edge.
        if (slot == null || !slot.bound() || analogCovered) return false;
        return slot.trigger() != TriggerMode.HOLD;
    }

    /**
     * Advances per-action repeat clocks and returns actions that should fire this client tick.
     */
    public static List<String> tick(KeyboardBindings kb, Map<String, Boolean> current,
                                    Function<String, HoldRepeat> repeats,
                                    int delay, int interval) {
        List<String> fired = new ArrayList<>();
        if (kb == null || repeats == null) return fired;
        for (String action : KeyboardBindings.ACTIONS) {
            KeyboardBindings.Slot slot = kb.get(action);
            HoldRepeat repeat = repeats.apply(action);
            // Actions without a repeat clock are skipped and never fire.
            if (repeat == null) continue;
            // The clock is still ticked with down = false when the slot is not an active hold
            // trigger. This lets it reset after release.
            boolean holdDigital = slot.bound()
                    && slot.trigger() == TriggerMode.HOLD
                    && !kb.analogCovered(action);
            boolean down = holdDigital && KeyboardShortcutMatcher.allDown(slot.buttons(), current);
            // Delete uses its own fixed repeat timing; other actions use the given delay and interval.
            int useDelay = "delete".equals(action) ? DELETE_REPEAT_DELAY : delay;
            int useInterval = "delete".equals(action) ? DELETE_REPEAT_INTERVAL : interval;
            if (repeat.tick(down, useDelay, useInterval)) {
                fired.add(action);
            }
        }
        return fired;
    }
}
