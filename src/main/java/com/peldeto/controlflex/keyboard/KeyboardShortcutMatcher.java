package com.peldeto.controlflex.keyboard;

import java.util.List;
import java.util.Map;

/**
 * Multi-button controller combo logic — pure helpers.
 * <p>
 * {@link #justActivated} fires once when a combo becomes fully held, and {@link #allDown}
 * reports whether the combo is currently held. Both treat a null or empty list as
 * "no binding" — false, never a match.
 */
public final class KeyboardShortcutMatcher {

    private KeyboardShortcutMatcher() {
    }

    /**
     * Edge detector: true exactly on the tick where EVERY named button is held in
     * {@code current} and NOT every one was held in {@code previous}. A lone button that
     * activates later in the combo fires at ITS completion edge (standard combo
     * semantics); a fully-held combo never re-fires while merely kept down.
     *
     * @param previous null is allowed (first tick) → fires if the combo is held now
     */
    public static boolean justActivated(List<String> buttons,
                                        Map<String, Boolean> current,
                                        Map<String, Boolean> previous) {
        // Null or empty combo is treated as unbound, so an empty list can never fire on every
        // tick.
        if (buttons == null || buttons.isEmpty() || current == null) {
            return false;
        }
        boolean edge = false;
        for (String button : buttons) {
            // A missing map entry or a null value counts as not held.
            boolean down = Boolean.TRUE.equals(current.get(button));
            if (!down) {
                // Returns on the first released button; the edge only matters once every button is
                // down.
                return false;
            }
            // With previous null every held button counts as new, so a combo already held on the
            // first tick fires once.
            boolean was = previous != null && Boolean.TRUE.equals(previous.get(button));
            if (!was) {
                // One newly pressed button is enough; e.g. holding A and then pressing B fires on
                // B's tick.
                edge = true;
            }
        }
        return edge;
    }

    /**
     * True iff every named button is currently held in {@code current}. Null/empty is never held.
     */
    public static boolean allDown(List<String> buttons, Map<String, Boolean> current) {
        if (buttons == null || buttons.isEmpty() || current == null) {
            return false;
        }
        for (String button : buttons) {
            if (!Boolean.TRUE.equals(current.get(button))) {
                return false;
            }
        }
        return true;
    }
}
