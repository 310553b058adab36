/*
 * Possible actions for the keyboard's enter key. keycap() always returns COMPLETE.
 */
package com.peldeto.controlflex.keyboard;

public enum EnterAction {
    COMPLETE,
    NEWLINE;

    public static EnterAction keycap() {
        return COMPLETE;
    }
}
