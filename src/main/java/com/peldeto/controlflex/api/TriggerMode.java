/*
 * Activation patterns a binding can fire on: press, release, hold, tap, and delayed, long, double
 * and toggle forms.
 */
package com.peldeto.controlflex.api;

public enum TriggerMode {
    PRESS,
    RELEASE,
    HOLD,
    TAP,
    DELAY_PRESS,
    DELAY_HOLD,
    LONG_PRESS,
    LONG_HOLD,
    DOUBLE_PRESS,
    DOUBLE_TAP,
    DOUBLE_HOLD,
    DOUBLE_TOGGLE,
    TOGGLE;
}
