/*
 * Names the column or region a hit lands on; HitTarget stores one of these.
 */
package com.peldeto.controlflex.gui.panel.filter;

public enum ColumnKind {
    ACTION,
    BUTTON,
    MODE,
    RESET,
    CLEAR,
    TIP,
    SECTION_HEADER,
    ROW_BODY,
    NONE
}
