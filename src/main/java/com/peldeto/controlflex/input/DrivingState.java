/*
 * The kind of entity the player currently controls.
 */
package com.peldeto.controlflex.input;

public enum DrivingState {
    NONE,
    VEHICLE,
    MOUNT
}
