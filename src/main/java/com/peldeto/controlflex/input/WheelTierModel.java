/*
 * Turns an axis value into a repeat interval. deflection rescales the part of the axis above 0.3
 * into the range 0 to 1, TierBands chooses one of four tiers from that and the current tier, and
 * the tier indexes an interval table ordered from slowest to fastest. resolve chooses between an
 * override, the tiered interval and a global interval. Intervals are clamped to 10–500 ms and
 * never rise from one tier to the next.
 */
package com.peldeto.controlflex.input;

public final class WheelTierModel {

    public static final int TIER_COUNT = 4;
    public static final int MIN_MS = 10;
    public static final int MAX_MS = 500;
    public static final int DEFAULT_SLOW = 300;
    public static final int DEFAULT_MEDIUM = 200;
    public static final int DEFAULT_FAST = 100;
    public static final int DEFAULT_FULL = 50;

    private static final int[] DEFAULT_INTERVALS = {DEFAULT_SLOW, DEFAULT_MEDIUM, DEFAULT_FAST, DEFAULT_FULL};

    private WheelTierModel() {
    }

    public record Result(int intervalMs, int tier) {}

    /**
     * For example, 0.65 gives 0.35 / 0.7 = 0.5. NaN and values at or below 0.3 give 0, and
     * anything above 1 is capped at 1.
     */
    public static float deflection(float axisValue) {
        final float threshold = 0.3f;
        if (!(axisValue > threshold)) return 0f;
        float t = (axisValue - threshold) / (1f - threshold);
        return Math.min(1f, t);
    }

    public static int nextTier(int currentTier, float axisValue, TierBands bands) {
        return bands.nextTier(currentTier, deflection(axisValue));
    }

    public static float tierBoundary(TierBands bands, int index) {
        return bands.boundary(index);
    }

    public static int intervalMs(int tier, int[] intervals) {
        int[] table = usable(intervals);
        return table[Math.max(0, Math.min(TIER_COUNT - 1, tier))];
    }

    /**
     * A tier is bounded by its neighbours. With {300,200,100,50} at index 1, the bounds are 100 to
     * 300: a value of 250 stays 250 and 400 becomes 300.
     */
    public static int clampTierInterval(int index, int value, int[] intervals) {
        int[] table = usable(intervals);
        int idx = Math.max(0, Math.min(TIER_COUNT - 1, index));
        int lo = (idx == TIER_COUNT - 1) ? MIN_MS : table[idx + 1];
        int hi = (idx == 0) ? MAX_MS : table[idx - 1];
        return Math.max(lo, Math.min(clampMs(value), hi));
    }

    /**
     * Each tier is capped by the one before it, so (300,400,100,50) becomes {300,300,100,50}.
     */
    public static int[] normalizeIntervals(int slow, int medium, int fast, int full) {
        int s = clampMs(slow);
        int m = Math.min(clampMs(medium), s);
        int f = Math.min(clampMs(fast), m);
        int u = Math.min(clampMs(full), f);
        return new int[] {s, m, f, u};
    }

    /**
     * Priority is override, then tiers when they are enabled and an axis value is present, then
     * the global interval. The two non-tier cases report tier 0.
     */
    public static Result resolve(boolean tiersEnabled, Integer overrideMs, Float axisValue,
                                 int[] intervals, int currentTier, int globalMs, TierBands bands) {
        if (overrideMs != null) return new Result(clampMs(overrideMs), 0);
        if (tiersEnabled && axisValue != null) {
            int tier = nextTier(currentTier, axisValue, bands);
            return new Result(intervalMs(tier, intervals), tier);
        }
        return new Result(clampMs(globalMs), 0);
    }

    private static int clampMs(int v) {
        return Math.max(MIN_MS, Math.min(MAX_MS, v));
    }

    private static int[] usable(int[] intervals) {
        // Arrays shorter than four fall back to the defaults; longer arrays use only their first
        // four entries.
        return (intervals == null || intervals.length < TIER_COUNT) ? DEFAULT_INTERVALS : intervals;
    }
}
