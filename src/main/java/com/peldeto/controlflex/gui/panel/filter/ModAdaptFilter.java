/*
 * Declares five plain constants, ALL first, with no fields or methods.
 */
package com.peldeto.controlflex.gui.panel.filter;

public enum ModAdaptFilter {
    ALL,
    KEYS,
    SCREEN,
    OVERLAY,
    STATE
}
