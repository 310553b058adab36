/*
 * Classifies a stick behaviour string: VIRTUAL_MOUSE, RADIAL_PATH and DISABLED occupy the stick,
 * while any other value, null included, leaves its navigation axis free. anySideKeepsNaviAxis is
 * true when at least one stick is free.
 */
package com.peldeto.controlflex.input;

public final class StickOccupancy {

    private StickOccupancy() {}

    public static boolean occupies(String behavior) {
        return "VIRTUAL_MOUSE".equals(behavior)
                || "RADIAL_PATH".equals(behavior)
                || "DISABLED".equals(behavior);
    }

    public static boolean keepsNaviAxis(String behavior) {
        return !occupies(behavior);
    }

    public static boolean anySideKeepsNaviAxis(String leftBehavior, String rightBehavior) {
        return keepsNaviAxis(leftBehavior) || keepsNaviAxis(rightBehavior);
    }
}
