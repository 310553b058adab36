/*
 * Decides from movement policies whether movement should be treated as keyboard-like.
 */
package com.peldeto.controlflex.input;

public final class DrivingSnap {

    private DrivingSnap() {}

    public static boolean shouldSnap(MovementPolicy conn,
                                     DrivingState driving,
                                     MovementPolicy drivePolicy,
                                     MovementPolicy ridePolicy) {
        // A keyboard-like connection policy wins on its own; otherwise only the policy for the
        // current driving kind counts, e.g. VEHICLE ignores ridePolicy.
        if (conn == MovementPolicy.KEYBOARD_LIKE) return true;
        return switch (driving) {
            case NONE    -> false;
            case VEHICLE -> drivePolicy == MovementPolicy.KEYBOARD_LIKE;
            case MOUNT   -> ridePolicy  == MovementPolicy.KEYBOARD_LIKE;
        };
    }
}
