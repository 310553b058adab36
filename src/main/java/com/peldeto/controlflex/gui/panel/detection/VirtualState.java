/*
 * Lists every trigger state the detection log can show, split into single-key and combo states by
 * an isCombo flag. fromEvent turns a combo Event plus that flag into a state, and getDisplayName
 * gives the text shown for each state.
 */
package com.peldeto.controlflex.gui.panel.detection;

import com.peldeto.controlflex.binding.combo.Event;

/**
 * 按键触发等级枚举
 * <p>
 * 涵盖单键状态机（PRESS/HOLD/DELAY/TAP/LONG_PRESS/RELEASE/DOUBLE_PRESS/DOUBLE_TAP）
 * 和按键组合状态机（COMBO_*）的所有事件。
 * <p>
 * 该枚举用于区分单键事件和组合键事件。
 *
 * @see DetectionLogStore
 */
public enum VirtualState {

    // ====== 单键状态 ======
    PRESS(false), HOLD(false), DELAY(false), TAP(false), LONG_PRESS(false), RELEASE(false), DOUBLE_PRESS(false), DOUBLE_TAP(false),

    // ====== 组合状态 ======
    COMBO_PRESS(true), COMBO_HOLD(true), COMBO_DELAY(true), COMBO_TAP(true),
    /**
     * COMBO_DESTROY is also reached from a single-key DESTROY event, as fromEvent shows.
     */
    COMBO_LONG_PRESS(true), COMBO_RELEASE(true), COMBO_DESTROY(true),
    /**
     * COMBO_WAITING has no Event counterpart, so fromEvent never returns it; it can only be used
     * directly.
     */
    COMBO_DOUBLE_PRESS(true), COMBO_DOUBLE_TAP(true), COMBO_WAITING(true),

    // ====== 保留事件 ======
    PRESERVED(true);

    /**
     * True for every COMBO_* constant and for PRESERVED, false for the eight single-key states.
     */
    private final boolean isCombo;

    VirtualState(boolean isCombo) { this.isCombo = isCombo; }

    public boolean isCombo() { return isCombo; }

    /**
     * 从 {@link Event} 和 isCombo 标志获取对应的 VirtualState
     */
    public static VirtualState fromEvent(Event event, boolean isCombo) {
        // Each Event maps to its combo or single-key twin depending on the flag; for example, TAP
        // with true gives COMBO_TAP, and with false gives TAP.
        return switch (event) {
            case PRESS         -> isCombo ? COMBO_PRESS : PRESS;
            case HOLD          -> isCombo ? COMBO_HOLD : HOLD;
            case DELAY         -> isCombo ? COMBO_DELAY : DELAY;
            case TAP           -> isCombo ? COMBO_TAP : TAP;
            case LONG_PRESS    -> isCombo ? COMBO_LONG_PRESS : LONG_PRESS;
            case RELEASE       -> isCombo ? COMBO_RELEASE : RELEASE;
            // DESTROY ignores the flag and always returns COMBO_DESTROY.
            case DESTROY       -> COMBO_DESTROY;  // destroy 只适用于组合
            case DOUBLE_PRESS  -> isCombo ? COMBO_DOUBLE_PRESS : DOUBLE_PRESS;
            case DOUBLE_TAP    -> isCombo ? COMBO_DOUBLE_TAP : DOUBLE_TAP;
        };
    }

    /**
     * 获取显示名称
     */
    public String getDisplayName() {
        // Multi-word single-key names are shown with a space, such as LONG_PRESS as "LONG PRESS",
        // while combo names keep their underscores. PRESERVED shows as "(preserved)".
        return switch (this) {
            case PRESS           -> "PRESS";
            case HOLD            -> "HOLD";
            case DELAY           -> "DELAY";
            case TAP             -> "TAP";
            case LONG_PRESS      -> "LONG PRESS";
            case RELEASE         -> "RELEASE";
            case DOUBLE_PRESS    -> "DOUBLE PRESS";
            case DOUBLE_TAP      -> "DOUBLE TAP";
            case COMBO_PRESS     -> "COMBO_PRESS";
            case COMBO_HOLD      -> "COMBO_HOLD";
            case COMBO_DELAY     -> "COMBO_DELAY";
            case COMBO_TAP       -> "COMBO_TAP";
            case COMBO_LONG_PRESS -> "COMBO_LONG_PRESS";
            case COMBO_RELEASE   -> "COMBO_RELEASE";
            case COMBO_DESTROY   -> "COMBO_DESTROY";
            case COMBO_DOUBLE_PRESS -> "COMBO_DOUBLE_PRESS";
            case COMBO_DOUBLE_TAP -> "COMBO_DOUBLE_TAP";
            case COMBO_WAITING   -> "COMBO_WAITING";
            case PRESERVED       -> "(preserved)";
        };
    }
}
