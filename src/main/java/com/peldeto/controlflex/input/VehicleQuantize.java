/*
 * Decides whether vehicle input is snapped: a KEYBOARD_LIKE policy always snaps, a non-null mode
 * snaps unless it is ANALOG, and otherwise snapByPolicy decides.
 */
package com.peldeto.controlflex.input;

public final class VehicleQuantize {

    private VehicleQuantize() {}

    public static boolean shouldQuantize(MovementPolicy conn, VehicleInputMode mode, boolean snapByPolicy) {
        if (conn == MovementPolicy.KEYBOARD_LIKE) return true;
        if (mode != null) return mode != VehicleInputMode.ANALOG;
        return snapByPolicy;
    }
}
