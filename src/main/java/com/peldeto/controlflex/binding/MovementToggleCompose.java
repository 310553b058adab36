/*
 * Restricts the trigger modes of four movement actions and computes the next latch state for
 * toggle-style ones. clamp forces a mode into the allowed set for an action, cycle steps between
 * the two allowed modes for a settings UI, and applyTo writes a clamped mode back onto a binding.
 * nextLatch is a pure step function; callers keep the latch state and the gesture-start state
 * themselves.
 */
package com.peldeto.controlflex.binding;

/**
 * 潜行/疾跑的触发模式约束:
 * <ul>
 *   <li>{@code sneak} / {@code sprint}:仅 {@code HOLD} 或 {@code DOUBLE_HOLD}。</li>
 *   <li>{@code toggle_sneak} / {@code toggle_sprint}:仅锁存类模式,默认 {@code TOGGLE}。</li>
 * </ul>
 */
public final class MovementToggleCompose {

    private MovementToggleCompose() {}

    /** 是否为受触发模式约束的移动动作。 */
    public static boolean isRestricted(String actionId) {
        return "sneak".equals(actionId) || "toggle_sneak".equals(actionId)
            || "sprint".equals(actionId) || "toggle_sprint".equals(actionId);
    }

    private static boolean isHoldSustainAction(String actionId) {
        return "sneak".equals(actionId) || "sprint".equals(actionId);
    }

    private static boolean isToggleLatchAction(String actionId) {
        return "toggle_sneak".equals(actionId) || "toggle_sprint".equals(actionId);
    }

    /** 钳制到合法域:sneak/sprint 取 HOLD/DOUBLE_HOLD,toggle_sneak/toggle_sprint 取锁存类模式(否则 TOGGLE),
     *  其余原样。{@code null} → toggle_sneak/toggle_sprint 取 TOGGLE,其余 HOLD。 */
    public static TriggerMode clamp(String actionId, TriggerMode mode) {
        // A null mode gets the action's default. Any action other than toggle_sneak or
        // toggle_sprint, even an unrestricted one, gets HOLD.
        if (mode == null) return isToggleLatchAction(actionId) ? TriggerMode.TOGGLE : TriggerMode.HOLD;
        if (isHoldSustainAction(actionId)) {
            // Any mode outside the pair falls back to HOLD; for example, sneak with TOGGLE becomes
            // HOLD.
            return (mode == TriggerMode.HOLD || mode == TriggerMode.DOUBLE_HOLD) ? mode : TriggerMode.HOLD;
        }
        if (isToggleLatchAction(actionId)) {
            // Any mode for which isToggleLatch is false becomes TOGGLE.
            return mode.isToggleLatch() ? mode : TriggerMode.TOGGLE;
        }
        // Unrestricted actions keep their mode unchanged.
        return mode;
    }

    /** UI 循环顺序:sneak/sprint 在 HOLD·DOUBLE_HOLD 间切;toggle_sneak/toggle_sprint
     *  在 TOGGLE·DOUBLE_TOGGLE 间切;其余原样返回。 */
    public static TriggerMode cycle(String actionId, TriggerMode current) {
        TriggerMode clamped = clamp(actionId, current);
        if (isHoldSustainAction(actionId)) {
            // An out-of-set mode resets to HOLD instead of advancing. For example, sneak at TOGGLE
            // gives HOLD, not DOUBLE_HOLD.
            if (current != TriggerMode.HOLD && current != TriggerMode.DOUBLE_HOLD) {
                return TriggerMode.HOLD;
            }
            return clamped == TriggerMode.HOLD
                    ? TriggerMode.DOUBLE_HOLD
                    : TriggerMode.HOLD;
        }
        if (isToggleLatchAction(actionId)) {
            // Latch modes other than TOGGLE and DOUBLE_TOGGLE, although clamp accepts them, are
            // reset to TOGGLE here.
            if (current != TriggerMode.TOGGLE && current != TriggerMode.DOUBLE_TOGGLE) {
                return TriggerMode.TOGGLE;
            }
            return clamped == TriggerMode.TOGGLE
                    ? TriggerMode.DOUBLE_TOGGLE
                    : TriggerMode.TOGGLE;
        }
        return current;
    }

    /**
     * 锁存次态:toggle 触发时取手势起始锁态之反;按住且已锁存则解除;其余维持。
     */
    public static boolean nextLatch(boolean current, boolean holdPressed, boolean toggleFired,
                                    boolean gestureStartLatch) {
        // Flips the state recorded when the gesture began, not the current state. For example, a
        // gesture that started unlatched ends latched even if current was already true.
        if (toggleFired) return !gestureStartLatch;
        // A hold press clears an active latch; without a fire or a hold, the state stays as it is.
        if (holdPressed && current) return false;
        return current;
    }

    /** 将绑定的触发模式钳制到合法域;null 绑定忽略。 */
    public static void applyTo(ActionBinding binding) {
        if (binding == null) return;
        TriggerMode clamped = clamp(binding.getActionId(), binding.getTriggerMode());
        // The setter is called only when clamping changed the mode, so bindings already in range
        // are left unchanged.
        if (clamped != binding.getTriggerMode()) binding.setTriggerMode(clamped);
    }
}
