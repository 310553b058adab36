/*
 * Captures both sticks' axes plus a selected identifier string for a tick; EMPTY has every axis at
 * zero and no selection.
 */
package com.peldeto.controlflex.input;

public record TickStickSnapshot(float leftX, float leftY, float rightX, float rightY, String selectedUid) {
    public static final TickStickSnapshot EMPTY = new TickStickSnapshot(0f, 0f, 0f, 0f, null);
}
