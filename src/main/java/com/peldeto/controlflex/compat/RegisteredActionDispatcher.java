/*
 * Dispatches bound input for registered actions to plugin callbacks. onEvents takes a batch of
 * combo events and onEdge takes a rising or falling boolean edge. Both go through trigger and
 * release, which first update the active state in RegisteredActionRegistry and then call the
 * plugin, logging anything it throws. The mode latched at trigger time is what onEdge uses on a
 * falling edge, so the release decision does not depend on the binding as it stands at release
 * time.
 */
package com.peldeto.controlflex.compat;

import com.peldeto.controlflex.api.ActionLayer;
import com.peldeto.controlflex.api.ActionTrigger;
import com.peldeto.controlflex.binding.ActionBinding;
import com.peldeto.controlflex.binding.TriggerMode;
import com.peldeto.controlflex.binding.combo.Event;
import com.peldeto.controlflex.util.ControlFlexLogger;

import java.util.List;

/**
 * 把已注册动作（{@link RegisteredActionRegistry}）的绑定输入派发给插件：
 * {@link #onEvents} 消费一批 {@link Event}，{@link #onEdge} 消费布尔输入的上/下沿，
 * 命中时回调插件的 onActionTriggered / onActionReleased。激活状态记录在 {@link RegisteredActionRegistry}。
 *
 * <p>toggle 类（{@link TriggerMode#TOGGLE} / {@link TriggerMode#DOUBLE_TOGGLE}）在已激活时再次触发即松手；
 * hold 类（{@link RegisteredActionRegistry#isHoldMode}）在 RELEASE / DESTROY 或下沿时松手；
 * 其余模式只触发、不松手。</p>
 */
public final class RegisteredActionDispatcher {

    /**
     * Created eagerly; the private constructor keeps it the only instance.
     */
    private static final RegisteredActionDispatcher INSTANCE = new RegisteredActionDispatcher();

    private RegisteredActionDispatcher() {
    }

    public static RegisteredActionDispatcher getInstance() {
        return INSTANCE;
    }

    /**
     * 把一批事件派发给绑定的已注册动作。
     *
     * @param actionId  动作 id
     * @param binding   解析后的绑定（{@link ActionBinding}），可能为 null 或未绑定
     * @param events    本次投递的 {@link Event} 列表
     * @param layer     当前激活层（传给 {@link ActionTrigger}）
     * @param className 目标类名（传给 {@link ActionTrigger}）
     */
    public void onEvents(String actionId, ActionBinding binding, List<Event> events,
                         ActionLayer layer, String className) {
        RegisteredActionRegistry.Definition def = RegisteredActionRegistry.getInstance().definition(actionId);
        // 动作未注册或未绑定：忽略
        if (def == null || binding == null || !binding.isBound()) return;

        TriggerMode mode = binding.getTriggerMode();
        // Toggle is tested apart from holdLike, so toggle modes never take the RELEASE/DESTROY
        // release path below, whatever isHoldMode reports for them.
        boolean toggle = mode == TriggerMode.TOGGLE || mode == TriggerMode.DOUBLE_TOGGLE;
        boolean holdLike = RegisteredActionRegistry.isHoldMode(mode);
        // Events are handled in list order. For HOLD, a batch of [PRESS, RELEASE] triggers and
        // then releases within this one call.
        for (Event event : events) {
            // hold 类（非 toggle）：RELEASE / DESTROY 视为松手信号
            if (holdLike && !toggle && (event == Event.RELEASE || event == Event.DESTROY)) {
                // 仅在已激活时松手
                if (!RegisteredActionRegistry.getInstance().isActive(actionId)) continue;
                // The isActive check above keeps a stray RELEASE or DESTROY from reaching
                // onActionReleased for an action that was never triggered.
                release(actionId, def);
                continue;
            }
            // Only the event mapped from the mode triggers. DOUBLE_HOLD, for example, waits for
            // DOUBLE_PRESS and ignores a plain PRESS in the same batch.
            if (event != triggerEvent(mode)) continue;
            // toggle：已激活时再次命中触发事件即松手
            if (toggle && RegisteredActionRegistry.getInstance().isActive(actionId)) {
                // With TOGGLE, the first PRESS triggers and marks the action active. The next
                // PRESS lands here and releases it, and a third triggers again.
                release(actionId, def);
                continue;
            }
            trigger(actionId, def, mode, layer, className);
        }
    }

    /**
     * 派发布尔输入沿：上沿（false→true）触发，toggle 类已激活时改为松手；
     * 下沿（true→false）仅当激活时记录的模式为 hold 类（非 toggle）时松手。
     *
     * @param actionId  动作 id
     * @param binding   解析后的绑定（{@link ActionBinding}），可能为 null 或未绑定
     * @param pressed   当前布尔值（true = 上沿，false = 下沿）
     * @param layer     当前激活层（传给 {@link ActionTrigger}）
     * @param className 目标类名（传给 {@link ActionTrigger}）
     */
    public void onEdge(String actionId, ActionBinding binding, boolean pressed,
                       ActionLayer layer, String className) {
        RegisteredActionRegistry registry = RegisteredActionRegistry.getInstance();
        RegisteredActionRegistry.Definition def = registry.definition(actionId);
        // 动作未注册：忽略
        if (def == null) return;

        if (pressed) {
            // Only the rising edge needs a binding. A falling edge skips this check, so an action
            // that is already active can still be released after its binding is removed.
            if (binding == null || !binding.isBound()) return; // 未绑定：不触发
            TriggerMode mode = binding.getTriggerMode();
            boolean toggle = mode == TriggerMode.TOGGLE || mode == TriggerMode.DOUBLE_TOGGLE;
            if (toggle && registry.isActive(actionId)) {
                // toggle 已激活：再次上沿即松手
                release(actionId, def);
            } else {
                trigger(actionId, def, mode, layer, className);
            }
            return;
        }

        // 下沿：按激活时记录的模式判断（不依赖当前 binding），仅 hold 类（非 toggle）松手。
        TriggerMode latched = registry.activeMode(actionId);
        // activeMode is null when the action is not active, so a falling edge with no matching
        // rising edge does nothing.
        if (latched == null) return; // 未激活：无需松手
        boolean toggle = latched == TriggerMode.TOGGLE || latched == TriggerMode.DOUBLE_TOGGLE;
        // A falling edge leaves toggle and trigger-only modes active; only a non-toggle hold mode
        // is released here.
        if (!toggle && RegisteredActionRegistry.isHoldMode(latched)) {
            release(actionId, def);
        }
    }

    /**
     * The switch expression has no default, so a new TriggerMode constant fails to compile until
     * it gets a case here.
     */
    private static Event triggerEvent(TriggerMode mode) {
        // 各触发模式对应的触发事件
        return switch (mode) {
            case PRESS, HOLD, TOGGLE -> Event.PRESS;
            case DELAY_PRESS, DELAY_HOLD -> Event.DELAY;
            case LONG_PRESS, LONG_HOLD -> Event.LONG_PRESS;
            case DOUBLE_PRESS, DOUBLE_HOLD, DOUBLE_TOGGLE -> Event.DOUBLE_PRESS;
            case TAP -> Event.TAP;
            case DOUBLE_TAP -> Event.DOUBLE_TAP;
            case RELEASE -> Event.RELEASE;
        };
    }

    private static void trigger(String actionId, RegisteredActionRegistry.Definition def,
                                TriggerMode mode, ActionLayer layer, String className) {
        // Marking happens before the plugin call, so the action counts as active even when there
        // is no plugin or onActionTriggered throws.
        RegisteredActionRegistry.getInstance().markTriggered(actionId, mode);
        if (def.plugin() == null) return;
        // Catching Throwable keeps a failing plugin from breaking the rest of the event loop in
        // onEvents.
        try {
            def.plugin().onActionTriggered(new Trigger(actionId, toApiMode(mode), layer, className));
        } catch (Throwable t) {
            ControlFlexLogger.logWarning("[RegisteredAction] " + actionId + " onActionTriggered threw " + t);
        }
    }

    private static void release(String actionId, RegisteredActionRegistry.Definition def) {
        // State is cleared before the plugin call, so a throw in onActionReleased still leaves the
        // action inactive.
        RegisteredActionRegistry.getInstance().markReleased(actionId);
        if (def.plugin() == null) return;
        try {
            def.plugin().onActionReleased(actionId);
        } catch (Throwable t) {
            ControlFlexLogger.logWarning("[RegisteredAction] " + actionId + " onActionReleased threw " + t);
        }
    }

    /** 按同名把内部 {@link TriggerMode} 映射到 API {@link com.peldeto.controlflex.api.TriggerMode}，无同名成员时退回 PRESS。 */
    private static com.peldeto.controlflex.api.TriggerMode toApiMode(TriggerMode internal) {
        try {
            // valueOf throws IllegalArgumentException for a name the API enum lacks, which selects
            // the PRESS fallback.
            return com.peldeto.controlflex.api.TriggerMode.valueOf(internal.name());
        } catch (IllegalArgumentException unknown) {
            return com.peldeto.controlflex.api.TriggerMode.PRESS;
        }
    }

    /** {@link ActionTrigger} 的最小不可变实现。 */
    private static final class Trigger implements ActionTrigger {
        /**
         * Fields are final and set once in the constructor, so each Trigger carries one dispatch's
         * values.
         */
        private final String actionId;
        private final com.peldeto.controlflex.api.TriggerMode mode;
        private final ActionLayer layer;
        private final String className;

        private Trigger(String actionId, com.peldeto.controlflex.api.TriggerMode mode,
                         ActionLayer layer, String className) {
            this.actionId = actionId;
            this.mode = mode;
            this.layer = layer;
            this.className = className;
        }

        @Override public String actionId() { return actionId; }
        @Override public com.peldeto.controlflex.api.TriggerMode mode() { return mode; }
        @Override public ActionLayer layer() { return layer; }
        @Override public String targetClassName() { return className; }
    }
}
