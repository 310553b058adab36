/*
 * Kinds of input events a combo reports to an event sink.
 */
package com.peldeto.controlflex.binding.combo;

public enum Event {

    PRESS, HOLD, DELAY, TAP, LONG_PRESS, RELEASE, DESTROY, DOUBLE_PRESS, DOUBLE_TAP
}
