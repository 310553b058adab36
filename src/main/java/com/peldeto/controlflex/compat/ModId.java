/*
 * Holds two mod id string constants; the class cannot be instantiated.
 */
package com.peldeto.controlflex.compat;

public final class ModId {
    public static final String EPIC_FIGHT = "epicfight";
    public static final String TACZ = "tacz";

    private ModId() {}
}
