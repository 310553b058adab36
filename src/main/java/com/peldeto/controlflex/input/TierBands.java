/*
 * Splits a 0..1 value into four tiers using three split points stored as whole percentages, and
 * adds hysteresis so that a value hovering near a split does not flicker between adjacent tiers.
 * of forces the splits into strictly increasing order, at least one percent apart and away from 0
 * and 100. withSplit returns an adjusted copy, and nextTier takes the current tier and a new value
 * and returns the tier to use. Instances are immutable.
 */
package com.peldeto.controlflex.input;

public final class TierBands {

    public static final int TIER_COUNT = 4;

    public static final int DEFAULT_SPLIT_1 = 32;
    public static final int DEFAULT_SPLIT_2 = 63;
    public static final int DEFAULT_SPLIT_3 = 95;

    public static final int MIN_GAP_PERCENT = 1;

    public static final float MAX_HYSTERESIS = 0.03f;

    private final int split1;
    private final int split2;
    private final int split3;

    private TierBands(int split1, int split2, int split3) {
        this.split1 = split1;
        this.split2 = split2;
        this.split3 = split3;
    }

    public static TierBands of(int p1, int p2, int p3) {
        // For example, of(50, 40, 120) gives b1 50, b2 max(51, 40) = 51 and b3 max(52, min(99,
        // 120)) = 99.
        int b1 = Math.max(MIN_GAP_PERCENT, Math.min(100 - 3 * MIN_GAP_PERCENT, p1));
        int b2 = Math.max(b1 + MIN_GAP_PERCENT, Math.min(100 - 2 * MIN_GAP_PERCENT, p2));
        int b3 = Math.max(b2 + MIN_GAP_PERCENT, Math.min(100 - MIN_GAP_PERCENT, p3));
        return new TierBands(b1, b2, b3);
    }

    public static TierBands defaults() {
        return of(DEFAULT_SPLIT_1, DEFAULT_SPLIT_2, DEFAULT_SPLIT_3);
    }

    public int splitPercent(int index) {
        return switch (index) {
            case 1 -> split1;
            case 2 -> split2;
            case 3 -> split3;
            default -> throw new IllegalArgumentException("split index must be 1..3: " + index);
        };
    }

    public TierBands withSplit(int index, int percent) {
        return switch (index) {
            case 1 -> of(Math.min(percent, split2 - 1), split2, split3);
            case 2 -> of(split1, Math.max(split1 + 1, Math.min(percent, split3 - 1)), split3);
            // Split 3 gets only a lower bound here, and of then caps it at 99.
            case 3 -> of(split1, split2, Math.max(percent, split2 + 1));
            default -> this;
        };
    }

    public float boundary(int index) {
        return switch (index) {
            case 0 -> 0f;
            case 1 -> split1 / 100f;
            case 2 -> split2 / 100f;
            case 3 -> split3 / 100f;
            default -> 1f;
        };
    }

    public int tierOf(float t) {
        // The low end of each band is inclusive, so with the default splits t = 0.63 is tier 2.
        if (t >= boundary(3)) return 3;
        if (t >= boundary(2)) return 2;
        if (t >= boundary(1)) return 1;
        return 0;
    }

    public int nextTier(int currentTier, float t) {
        int cur = Math.max(0, Math.min(TIER_COUNT - 1, currentTier));
        int raw = tierOf(t);
        if (raw == cur) return cur;
        // Large jumps and the top tier switch immediately; adjacent moves need to clear the hysteresis margin
        if (Math.abs(raw - cur) >= 2) return raw;
        // Entering the top tier skips the margin, so it switches exactly at split 3.
        if (raw == TIER_COUNT - 1) return raw;
        if (raw > cur) {
            // With the default splits the margin at boundary 2 is 0.03, so moving from tier 1 to 2
            // needs t above 0.66 and moving back down needs t below 0.60.
            return t > boundary(raw) + hysteresisAt(raw) ? raw : cur;
        }
        return t < boundary(cur) - hysteresisAt(cur) ? raw : cur;
    }

    public float hysteresisAt(int index) {
        if (index < 1 || index > TIER_COUNT - 1) return 0f;
        float below = boundary(index) - boundary(index - 1);
        float above = boundary(index + 1) - boundary(index);
        // The margin is a quarter of the narrower neighbouring band, capped at 0.03; with splits
        // 32, 34 and 95, the margin at boundary 2 is 0.02/4 = 0.005.
        return Math.min(MAX_HYSTERESIS, Math.min(below, above) / 4f);
    }
}
