package com.peldeto.controlflex.input;

import java.util.HashMap;
import java.util.Map;

/**
 * Per-category radial stick angle memory.
 *
 * <p>Each radial wheel's stick angle is remembered under a category key, so switching wheels
 * preserves each category's last stored direction.</p>
 */
public class RadialAngleMemory {
    private final Map<String, Double> angles = new HashMap<>();
    private String currentKey;

    /** Sets the category key that {@link #putCurrent} and {@link #currentAngle} use. */
    public void setKey(String key) {
        this.currentKey = key;
    }

    public String currentKey() {
        return currentKey;
    }

    /** Stores {@code angle} for the current category; no-op when key unset or angle NaN. */
    public void putCurrent(double angle) {
        // NaN is reserved as the "never set" value returned by get, so storing it is refused.
        if (currentKey == null || Double.isNaN(angle)) return;
        angles.put(currentKey, angle);
    }

    /** Remembered angle for {@code key}, or NaN if never set. */
    public double get(String key) {
        // Callers must test with Double.isNaN, since NaN never equals itself; a null key also
        // returns NaN unless an angle was stored under null.
        return angles.getOrDefault(key, Double.NaN);
    }

    /** Remembered angle for the current category, or NaN if never set. */
    public double currentAngle() {
        return get(currentKey);
    }

    /** Forgets all stored angles and the current key. */
    public void clear() {
        angles.clear();
        currentKey = null;
    }
}
