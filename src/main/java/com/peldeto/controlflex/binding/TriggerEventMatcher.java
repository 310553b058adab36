/*
 * Decides whether an emitted combo event fires a binding with a given trigger mode. HOLD and
 * TOGGLE fire on PRESS, each DELAY or LONG variant shares one event, and DOUBLE_HOLD and
 * DOUBLE_TOGGLE fire on DOUBLE_PRESS.
 */
package com.peldeto.controlflex.binding;

import com.peldeto.controlflex.binding.combo.Event;

/** Pure mapping from ActionBinding trigger modes to emitted trigger events. */
public final class TriggerEventMatcher {

    private TriggerEventMatcher() {
    }

    public static boolean matches(TriggerMode mode, Event event) {
        // The switch lists every mode and has no default, so a null mode throws
        // NullPointerException.
        return switch (mode) {
            case PRESS -> event == Event.PRESS;
            case RELEASE -> event == Event.RELEASE;
            case HOLD -> event == Event.PRESS;
            case TAP -> event == Event.TAP;
            case TOGGLE -> event == Event.PRESS;
            case DELAY_PRESS -> event == Event.DELAY;
            case DELAY_HOLD -> event == Event.DELAY;
            case LONG_PRESS -> event == Event.LONG_PRESS;
            case LONG_HOLD -> event == Event.LONG_PRESS;
            case DOUBLE_PRESS -> event == Event.DOUBLE_PRESS;
            case DOUBLE_HOLD -> event == Event.DOUBLE_PRESS;
            case DOUBLE_TAP -> event == Event.DOUBLE_TAP;
            case DOUBLE_TOGGLE -> event == Event.DOUBLE_PRESS;
        };
    }

    public static TriggerMode clampRadialMenuMode(TriggerMode mode) {
        // Radial menus allow only PRESS or HOLD, so every other mode, and a null one, becomes
        // HOLD.
        return mode == TriggerMode.PRESS ? TriggerMode.PRESS : TriggerMode.HOLD;
    }
}
