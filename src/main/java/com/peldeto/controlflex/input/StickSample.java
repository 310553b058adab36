/*
 * Holds both sticks' axes for one tick, in the form stored by StickInterpolator's ring buffer.
 */
package com.peldeto.controlflex.input;

public record StickSample(
    float leftStickX,
    float leftStickY,
    float rightStickX,
    float rightStickY
) {}
