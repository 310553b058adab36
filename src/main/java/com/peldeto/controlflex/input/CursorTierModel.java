package com.peldeto.controlflex.input;

/**
 * 游戏手柄摇杆输入 → 光标运动步进的纯数学模型。
 *
 * <p>无状态，全部为静态函数。
 */
public final class CursorTierModel {

    /** 速度档数。 */
    public static final int TIER_COUNT = 4;

    public static final int SPEED_MIN = 1;
    public static final int SPEED_MAX = 50;
    public static final int DEFAULT_SLOW = 2;
    public static final int DEFAULT_MEDIUM = 5;
    public static final int DEFAULT_FAST = 8;
    public static final int DEFAULT_FULL = 20;

    /** 数字方向输入的单轴触发阈值（与缩放后的分量比较）。 */
    public static final float DIGITAL_THRESHOLD = 0.35F;

    /** 摇杆幅值不超过此值视为静止。 */
    public static final float MOVE_EPSILON = 0.05F;

    /** 速度表缺失或不足 {@link #TIER_COUNT} 档时使用的默认速度。 */
    private static final int[] DEFAULT_SPEEDS =
            { DEFAULT_SLOW, DEFAULT_MEDIUM, DEFAULT_FAST, DEFAULT_FULL };

    private CursorTierModel() {}

    /**
     * 一步运动结果。
     *
     * @param tier     本步使用的档位
     * @param dirX     方向 x 分量
     * @param dirY     方向 y 分量
     * @param speed    速度；0 表示不移动
     */
    public record Step(int tier, float dirX, float dirY, double speed) {
        /** speed &gt; 0 即为移动。 */
        public boolean isMoving() { return speed > 0.0D; }
    }

    /**
     * 模拟摇杆的一步：幅值不超过 {@link #MOVE_EPSILON} 时回到 0 档静止；
     * 否则按档位表取速度，方向为单位向量。
     *
     * @param curTier      上一步的档位
     * @param speeds       各档速度表（无效时用 {@link #DEFAULT_SPEEDS}）
     * @param speedScale   速度缩放系数
     */
    public static Step step(float x, float y, int curTier, int[] speeds, float speedScale,
                            TierBands bands) {
        float len = (float) Math.hypot(x, y);
        // The negated test also treats NaN as idle, because NaN > ε is false.
        if (!(len > MOVE_EPSILON)) {
            return new Step(0, 0.0f, 0.0f, 0.0D);
        }
        int tier = nextTier(curTier, len, bands);
        int[] table = usableSpeeds(speeds);
        // Negative speeds and negative scales are treated as 0. For example, tier 3 with the
        // default table and a scale of 0.5 gives 20 × 0.5 = 10.
        double speed = Math.max(0, table[tier]) * Math.max(0.0f, speedScale);
        if (speed <= 0.0D) {
            // 速度为 0 时保留档位但不移动
            return new Step(tier, 0.0f, 0.0f, 0.0D);
        }
        // The direction is normalised. For example, (0.6, 0.8) has a length of 1, so the direction
        // stays (0.6, 0.8).
        return new Step(tier, x / len, y / len, speed);
    }

    /**
     * 数字方向输入的一步：各轴缩放后低于 {@link #DIGITAL_THRESHOLD} 的分量置 0，
     * 两轴都为 0 时不移动；速度为非负的 cursorSpeed，档位恒为 0。
     *
     * @param speedScale   分量缩放系数
     * @param cursorSpeed  光标速度
     */
    public static Step digital(float x, float y, float speedScale, int cursorSpeed) {
        float sx = x * speedScale;
        float sy = y * speedScale;
        // The threshold is applied per axis after scaling. For example, x=0.5 with a scale of 0.5
        // gives 0.25, which is below 0.35 and becomes 0. Unlike step, the direction here is not
        // normalised.
        float moveX = Math.abs(sx) >= DIGITAL_THRESHOLD ? sx : 0.0f;
        float moveY = Math.abs(sy) >= DIGITAL_THRESHOLD ? sy : 0.0f;
        if (moveX == 0.0f && moveY == 0.0f) {
            return new Step(0, 0.0f, 0.0f, 0.0D);
        }
        return new Step(0, moveX, moveY, Math.max(0, cursorSpeed));
    }

    /**
     * 由上一档位和当前幅值求下一档位；幅值不超过 {@link #MOVE_EPSILON} 时为 0。
     *
     * @param prevTier  上一步的档位
     * @param len       当前摇杆幅值
     */
    public static int nextTier(int prevTier, float len, TierBands bands) {
        if (!(len > MOVE_EPSILON)) {
            return 0;
        }
        return bands.nextTier(prevTier, len);
    }

    /** 第 {@code idx} 个档位边界的幅值。 */
    public static float tierBoundary(TierBands bands, int idx) {
        return bands.boundary(idx);
    }

    /**
     * 把第 {@code tier} 档的 value 限制在相邻两档之间，
     * 首档下限为 {@link #SPEED_MIN}，末档上限为 {@link #SPEED_MAX}。
     */
    public static int clampTierValue(int tier, int value, int[] speeds) {
        int[] s = usableSpeeds(speeds);
        // Out-of-range tiers are clamped to 0..3. For example, with speeds {2,5,8,20}, tier 1 and
        // value 30 becomes min(30, 8), which is 8.
        int idx = Math.max(0, Math.min(TIER_COUNT - 1, tier));
        int lower = idx == 0 ? SPEED_MIN : s[idx - 1];
        int upper = idx == TIER_COUNT - 1 ? SPEED_MAX : s[idx + 1];
        return Math.max(lower, Math.min(clampSpeed(value), upper));
    }

    /**
     * 把四档速度限制到 [SPEED_MIN, SPEED_MAX]，并保证单调不减。
     */
    public static int[] normalizeSpeeds(int slow, int medium, int fast, int full) {
        int a0 = clampSpeed(slow);
        // Each tier is raised to at least the one before it. For example, (10,3,60,0) becomes
        // {10,10,50,50}.
        int a1 = Math.max(clampSpeed(medium), a0);
        int a2 = Math.max(clampSpeed(fast), a1);
        int a3 = Math.max(clampSpeed(full), a2);
        return new int[] { a0, a1, a2, a3 };
    }

    private static int clampSpeed(int v) {
        return Math.max(SPEED_MIN, Math.min(SPEED_MAX, v));
    }

    /** 速度表为 null 或不足 {@link #TIER_COUNT} 档时改用默认表。 */
    private static int[] usableSpeeds(int[] speeds) {
        // A table longer than TIER_COUNT is used as it is, but only the first four entries are
        // read.
        return (speeds == null || speeds.length < TIER_COUNT) ? DEFAULT_SPEEDS : speeds;
    }
}
