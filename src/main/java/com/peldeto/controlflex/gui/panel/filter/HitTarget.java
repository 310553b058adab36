/*
 * Holds what lies under the pointer: the action and mod ids, which column was hit, and that line's
 * y; all fields are final.
 */
package com.peldeto.controlflex.gui.panel.filter;

public final class HitTarget {

    public final String actionId;
    public final String modId;
    public final ColumnKind columnKind;
    public final int lineY;

    public HitTarget(String actionId, String modId, ColumnKind columnKind, int lineY) {
        this.actionId = actionId;
        this.modId = modId;
        this.columnKind = columnKind;
        this.lineY = lineY;
    }
}
