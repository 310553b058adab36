/*
 * Keeps an active flag across update calls, and reset clears it. The caller passes in its current
 * selection and gets it back unchanged while the stick is inactive or the input is invalid.
 */
package com.peldeto.controlflex.gui.radial;

/**
 * Converts a normalized joystick vector into a radial slot index with hysteresis.
 * Selection starts past an activation radius, stops below a release radius, and
 * only switches sectors once the angle passes a margin beyond the sector edge.
 */
final class RadialStickSelector {
    /**
     * These thresholds compare against the stick vector's length, so they assume inputs normalized
     * to about unit range.
     */
    static final float ACTIVATION_RADIUS = 0.20f;
    static final float RELEASE_RADIUS = 0.08f;
    static final float HYSTERESIS_FRACTION = 0.10f;

    private boolean active;

    void reset() {
        active = false;
    }

    int update(float x, float y, int slotCount, int currentSelected) {
        // No slots or a NaN or infinite axis leaves the selection untouched.
        if (slotCount <= 0 || !Float.isFinite(x) || !Float.isFinite(y)) {
            return currentSelected;
        }

        float magnitude = (float) Math.sqrt(x * x + y * y);
        // A stick between 0.08 and 0.20 keeps selecting only if it was already active; it must
        // pass 0.20 to start and drop below 0.08 to stop.
        if (!active) {
            if (magnitude < ACTIVATION_RADIUS) {
                return currentSelected;
            }
            active = true;
        } else if (magnitude < RELEASE_RADIUS) {
            active = false;
            return currentSelected;
        }

        return resolveIndex(selectionAngle(x, y), slotCount, currentSelected);
    }

    static float selectionAngle(float x, float y) {
        // Maps (0,-1) to 0°, (1,0) to 90°, (0,1) to 180° and (-1,0) to 270°, so slot 0 sits at
        // negative y and indices increase towards positive x.
        float raw = (float) Math.toDegrees(Math.atan2(y, x)) - 90f;
        float angle = wrapDegrees(raw) + 180f;
        if (angle >= 360f) {
            angle -= 360f;
        }
        if (angle < 0f) {
            angle += 360f;
        }
        return angle;
    }

    static int resolveIndex(float angle, int slotCount, int currentSelected) {
        if (slotCount <= 0) {
            return -1;
        }
        float each = 360f / slotCount;
        // Sectors are centred on multiples of each: with 4 slots, 50° gives floor(95/90) = 1, and
        // 350° gives 4 % 4 = 0.
        int candidate = (int) Math.floor((angle + (each / 2f)) / each) % slotCount;
        if (currentSelected < 0 || currentSelected >= slotCount || candidate == currentSelected) {
            return candidate;
        }
        // Hysteresis: the selection leaves the current slot only once the angle is half a sector
        // plus 10% away from that slot's centre. With 4 slots the limit is 54°, so from slot 0 an
        // angle of 50° keeps 0 and 55° switches to 1.
        float currentCenter = currentSelected * each;
        float delta = Math.abs(wrapDegrees(angle - currentCenter));
        float switchAt = (each / 2f) + (each * HYSTERESIS_FRACTION);
        return delta >= switchAt ? candidate : currentSelected;
    }

    private static float wrapDegrees(float degrees) {
        // Brings any angle into [-180, 180), so distances across 0°/360° come out short.
        float wrapped = degrees % 360f;
        if (wrapped >= 180f) {
            wrapped -= 360f;
        }
        if (wrapped < -180f) {
            wrapped += 360f;
        }
        return wrapped;
    }
}
