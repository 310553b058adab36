/*
 * Computes shared column x positions and widths for action tables so that header and row drawing
 * line up. Each public entry point picks a layer count, whether a keyboard column exists, the
 * width of an optional last column and how much spare width the action column keeps. It then calls
 * layoutInternal, which returns a Layout record. No state is kept between calls.
 */
package com.peldeto.controlflex.gui.screen.actionlist;

import com.peldeto.controlflex.binding.BindingRegistry;

/**
 * タブ 2 在下半区域内的列布局 (Action 名称 + 各层绑定 + 键盘可视化)。
 *
 * <p>行渲染和表头渲染都从此类计算坐标，避免对齐错位。</p>
 */
public final class ActionListColumns {

    /** 两列之间的间距。 */
    public static final int COL_GAP            = 4;
    /** 动作名称列的最小宽度。 */
    public static final int ACTION_MIN_W       = 100;
    /** 单个绑定列（含键盘可视化）的最小/最大宽度约束。 */
    public static final int UNIFORM_COL_W_MIN  = 48;
    public static final int UNIFORM_COL_W_MAX  = 68;
    /** 移动列固定宽度。 */
    public static final int MOVE_COL_W = 36;
    /** 状态覆盖编辑表末列：状态/删除叠放。 */
    public static final int STATE_DELETE_COL_W = 24;

    // --- 已废弃 ---
    @Deprecated public static final int KEYBOARD_COL_W     = 68;
    @Deprecated public static final int LAYER_COL_W_MIN    = 48;
    @Deprecated public static final int LAYER_COL_W_MAX    = 68;

    private ActionListColumns() {}

    /**
     * 列坐标结果。
     *
     * @param actionX    动作名称列左边
     * @param actionW    动作名称列宽度
     * @param layerX     各层绑定列左边 X 坐标（长度 = 层数）
     * @param layerW     各层绑定列宽度（统一）
     * @param keyboardX  键盘可视化列左边 X
     * @param keyboardW  键盘可视化列宽度（无键盘列时为 0）
     * @param moveX      末列左边 X（无末列时为 0）
     * @param moveW      末列宽度（无末列时为 0）
     */
    public record Layout(int actionX, int actionW, int[] layerX, int layerW,
                          int keyboardX, int keyboardW, int moveX, int moveW) {
        /** 表格右边界。 */
        public int tableRight() {
            // When there is no keyboard column, keyboardX holds the last layer column's right edge
            // and keyboardW is 0, so this sum still gives the table's right end.
            return moveW > 0 ? moveX + moveW : keyboardX + keyboardW;
        }

        /** 是否启用了末列（越移 / 状态删除）。 */
        public boolean hasMoveColumn() {
            return moveW > 0;
        }
    }

    /**
     * 计算 tab 2 内表格的列布局。**纯函数**，渲染和行渲染共用。
     *
     * <p>绑定 + 键盘列统一宽度，限制在 UNIFORM_COL_W_MIN..UNIFORM_COL_W_MAX，
     * 剩余空间给动作名称列（保 ≥ ACTION_MIN_W）。空间不足时缩窄统一列宽。</p>
     */
    public static Layout layout(int contentW, int contentX) {
        return layoutInternal(contentW, contentX, 1.0f, 0, BindingRegistry.LAYERS.size(), true);
    }

    /**
     * 模组详情「状态覆盖」编辑表：7 列，无键盘列，末列为状态/删除。
     */
    public static Layout layoutStateOverride(int contentW, int contentX) {
        return layoutInternal(contentW, contentX, 1.0f, STATE_DELETE_COL_W,
            7, false);
    }

    /**
     * 状态覆盖只读表：7 列，无键盘列，无末列。
     */
    public static Layout layoutStateOverrideReadOnly(int contentW, int contentX) {
        return layoutInternal(contentW, contentX, 1.0f, 0, 7, false);
    }

    /**
     * 紧凑表：各层 + 键盘，{@code actionExtraFraction} 控制把剩余宽度多少比例给动作列。
     */
    public static Layout layoutCompact(int contentW, int contentX, float actionExtraFraction) {
        return layoutInternal(contentW, contentX, actionExtraFraction, 0,
            BindingRegistry.LAYERS.size(), true);
    }

    /**
     * 模组详情：动作 + 各层 + 键盘 + 越移。
     */
    public static Layout layoutModDetail(int contentW, int contentX) {
        return layoutInternal(contentW, contentX, 1.0f, MOVE_COL_W,
            BindingRegistry.LAYERS.size(), true);
    }

    /**
     * One COL_GAP precedes each column after the action column, hence one gap per layer, keyboard
     * and last column. The uniform width is first what remains after the minimum action width,
     * clamped to 48..68. For layoutStateOverride at contentW 600, gaps are 8 * 4 = 32, uniformW is
     * (600 - 32 - 100 - 24) / 7 = 63 and actionW is 600 - 497 = 103.
     */
    private static Layout layoutInternal(int contentW, int contentX, float actionExtraFraction,
                                           int moveW, int layerCount, boolean includeKeyboard) {
        int uniformCount = layerCount + (includeKeyboard ? 1 : 0);
        int gapCount = layerCount + (includeKeyboard ? 1 : 0) + (moveW > 0 ? 1 : 0);
        int gaps = COL_GAP * gapCount;
        int uniformW = (contentW - gaps - ACTION_MIN_W - moveW) / uniformCount;
        uniformW = Math.max(UNIFORM_COL_W_MIN, Math.min(UNIFORM_COL_W_MAX, uniformW));

        int fixed = uniformCount * uniformW + moveW + gaps;
        int actionW = Math.max(ACTION_MIN_W, contentW - fixed);
        // If the clamped width does not fit, it is recomputed without the clamp (at least 1) so
        // the action column keeps ACTION_MIN_W. At contentW 400 the clamped 48 makes 100 + 392
        // exceed 400, so rem = 244 gives uniformW 34 and actionW 106, with the division remainder
        // going to the action column.
        if (actionW + fixed > contentW) {
            int rem = contentW - ACTION_MIN_W - moveW - gaps;
            uniformW = Math.max(1, rem / uniformCount);
            fixed = uniformCount * uniformW + moveW + gaps;
            actionW = Math.max(ACTION_MIN_W, contentW - fixed);
        }
        // Only tables without a last column scale the spare action width. With fraction 0.5 and
        // actionW 180 the result is 100 + 40 = 140, and the remaining 40 pixels stay unused at the
        // right.
        if (moveW == 0) {
            int extra = Math.max(0, actionW - ACTION_MIN_W);
            actionW = ACTION_MIN_W + Math.round(extra * actionExtraFraction);
        }

        int x = contentX;
        int actionX = x;
        x += actionW + COL_GAP;
        int[] layerX = new int[layerCount];
        for (int i = 0; i < layerCount; i++) {
            layerX[i] = x;
            x += uniformW + COL_GAP;
        }
        int keyboardX;
        int keyboardW;
        if (includeKeyboard) {
            keyboardX = x;
            keyboardW = uniformW;
            // The trailing gap is added only when a last column follows.
            x += uniformW + (moveW > 0 ? COL_GAP : 0);
        } else {
            // Steps back over the gap already added after the last layer column, so keyboardX
            // equals that column's right edge.
            keyboardX = Math.max(0, x - COL_GAP);
            keyboardW = 0;
        }
        int moveX = moveW > 0 ? x : 0;
        return new Layout(actionX, actionW, layerX, uniformW, keyboardX, keyboardW, moveX, moveW);
    }
}
