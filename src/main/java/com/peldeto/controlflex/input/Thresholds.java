/*
 * Holds a shared stick deflection threshold of 0.3, and the class cannot be instantiated.
 */
package com.peldeto.controlflex.input;

public final class Thresholds {
    public static final float STICK_THRESHOLD = 0.3f;
    private Thresholds() {}
}
