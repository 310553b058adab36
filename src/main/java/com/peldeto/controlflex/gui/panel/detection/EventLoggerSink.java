/*
 * Turns the action events produced each tick into entries for a key-detection log, appending each
 * entry to a DetectionLogStore together with a colour and a tooltip string. The caller must call
 * setTickContext once per tick before any emit method, because every entry copies that tick's
 * number, layer and physical-key strings. emit resolves the action's binding, derives a
 * VirtualState per event and logs it, while emitComboWaiting, emitPreserved and emitOrphanButton
 * log extra states that emit never produces. Tooltips are built from a mod/action prefix, the tick
 * context and a dispatch-status verdict. emit also collects emitted action IDs and released
 * buttons, which callers read back as read-only views until the next setTickContext clears them.
 */
package com.peldeto.controlflex.gui.panel.detection;

import com.peldeto.controlflex.ControlFlex;
import com.peldeto.controlflex.binding.ActionBinding;
import com.peldeto.controlflex.binding.ActionCategory;
import com.peldeto.controlflex.binding.BindingRegistry;
import com.peldeto.controlflex.binding.TriggerMode;
import com.peldeto.controlflex.binding.combo.Event;
import com.peldeto.controlflex.binding.combo.EventSink;
import com.peldeto.controlflex.compat.ModCompatManager;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.resources.language.I18n;

/**
 * 事件日志输出Observer — 将处理链结果写入 DetectionLogStore。
 */
public class EventLoggerSink implements EventSink {

    /**
     * Sink for every entry this class builds; its last written tick is compared with currentTick
     * to set each entry's same-tick-as-previous flag.
     */
    private final DetectionLogStore store;

    /** 本 tick 已分发过事件的 actionId 集合（在 emit 中填充） */
    private final Set<String> emittedActionIds = new LinkedHashSet<>();

    /** 本 tick 因 RELEASE 事件而释放的手柄按键集合（在 emit 中填充） */
    private final Set<String> comboReleasedButtons = new LinkedHashSet<>();

    // 当前 tick 上下文
    private int currentTick;
    /**
     * Layer used by emit and emitComboWaiting to resolve bindings and recorded in every entry;
     * findOrphanActionId checks it against "GUI" to choose which bindings to scan.
     */
    private String currentLayer;
    private Map<String, Boolean> currentButtons;
    private Map<String, Boolean> previousButtons;
    /**
     * Physical key and state strings for the whole tick, copied unchanged into every entry and
     * tooltip written until the next setTickContext.
     */
    private String tickPhysicalKeys;
    private String tickPhysicalStates;

    public EventLoggerSink(DetectionLogStore store) {
        this.store = store;
    }

    /** 设置当前 tick 上下文，并清空上一 tick 的记录 */
    public void setTickContext(int tick, String layer,
                               Map<String, Boolean> currentButtons,
                               Map<String, Boolean> previousButtons,
                               String tickPhysicalKeys, String tickPhysicalStates) {
        // Must run at the start of each tick, before any emit call, or entries carry the previous
        // tick's number, layer and key strings.
        this.currentTick = tick;
        this.currentLayer = layer;
        this.currentButtons = currentButtons;
        this.previousButtons = previousButtons;
        this.tickPhysicalKeys = tickPhysicalKeys;
        this.tickPhysicalStates = tickPhysicalStates;
        // Clearing here limits both getters to what was recorded since this call, which means the
        // sets describe only the current tick.
        this.emittedActionIds.clear();
        this.comboReleasedButtons.clear();
    }

    /** 获取本 tick 已分发过事件的 actionId（只读视图） */
    public Set<String> getEmittedActionIds() {
        // The view is backed by the live set, so later emits and the clear in setTickContext show
        // through it; callers can read it but cannot change it.
        return Collections.unmodifiableSet(emittedActionIds);
    }

    /** 获取本 tick 已释放事件的手柄按键（只读视图） */
    public Set<String> getComboReleasedButtons() {
        return Collections.unmodifiableSet(comboReleasedButtons);
    }

    @Override
    public void emit(String actionId, List<Event> events) {
        // Returns before recording the ID, so an action with an empty event list does not count as
        // emitted this tick.
        if (events.isEmpty()) return;

        // 记录本 tick 已分发的 actionId
        emittedActionIds.add(actionId);

        // With no registry the binding stays null, so virtualKeys falls back to the raw actionId,
        // triggerMode is null, isCombo is false and every entry shows "---" with an unbound
        // dispatch status.
        BindingRegistry registry = ControlFlex.getBindingRegistry();
        ActionBinding binding = null;
        if (registry != null) {
            binding = registry.getEffectiveBinding(actionId, currentLayer);
        }

        // A binding counts as a combo when it lists more than one controller button; for example
        // A+B gives true, and a single A gives false. The flag is passed to VirtualState.fromEvent
        // and buildTooltip.
        boolean isCombo = binding != null && binding.getControllerButtons().size() > 1;

        // 虚拟键位显示
        String virtualKeys;
        if (binding != null && binding.isBound()) {
            virtualKeys = binding.getButtonsDisplayString();
        } else {
            virtualKeys = actionId;
        }

        // triggerMode（可能为 null — 未绑定虚拟按键）
        TriggerMode triggerMode = binding != null ? binding.getTriggerMode() : null;

        String physicalKeys = tickPhysicalKeys;
        String physicalStates = tickPhysicalStates;

        // 是否与上一条日志处于同一 tick
        boolean sameTickAsPrev = store.getLastWrittenTick() == currentTick;

        for (Event event : events) {
            VirtualState vState;
            String actionDisplay;
            int holdTicks = -1;
            String phase = null;

            // A DESTROY event writes an entry only for combo bindings. Both cases then skip the
            // rest of the loop body, so a non-combo DESTROY leaves no log entry and adds nothing
            // to comboReleasedButtons.
            if (event == Event.DESTROY) {
                vState = VirtualState.COMBO_DESTROY;
                // 仅组合键记录 DESTROY 日志
                if (isCombo) {
                    vState = VirtualState.COMBO_DESTROY;
                    String tooltip = buildTooltip(actionId, vState, triggerMode,
                            -1, "RELEASED", isCombo, virtualKeys);
                    int color = getColorForState(vState);
                    // A DESTROY entry always shows "---" as its action text, has no hold count
                    // (-1) and uses the phase "RELEASED".
                    DetectionLogEntry entry = new DetectionLogEntry(
                            currentTick, currentLayer, physicalKeys, physicalStates,
                            virtualKeys, vState, actionId, "---",
                            triggerMode, -1, "RELEASED", tooltip, sameTickAsPrev, color);
                    store.append(entry);
                }
                continue;
            }

            // 由事件推导虚拟状态
            vState = VirtualState.fromEvent(event, isCombo);
            // 同步更新 comboReleasedButtons
            if (event == Event.RELEASE || event == Event.DESTROY) {
                if (binding != null && binding.isBound()) {
                    // Every button of the released binding is recorded; for example, releasing a
                    // bound A+B combo adds both A and B. An unbound or missing binding adds
                    // nothing.
                    comboReleasedButtons.addAll(binding.getControllerButtons());
                }
            }

            // triggerMode 为 null（未绑定虚拟按键）或不匹配 → "---"
            boolean triggerMatches = matchesTriggerMode(event, triggerMode);
            // The localized action name is shown only when the event actually fires in the
            // binding's trigger mode; for example, a RELEASE event under mode PRESS shows "---".
            actionDisplay = triggerMatches
                    ? BindingRegistry.getActionLocalizedName(actionId)
                    : "---";

            // 确定 holdTicks 和 phase
            if (event == Event.PRESS || event == Event.DOUBLE_PRESS) {
                // Only PRESS and DOUBLE_PRESS set a hold count (0); every other event keeps -1, so
                // its tooltip has no hold-ticks segment. DELAY matches no branch and keeps a null
                // phase.
                holdTicks = 0;
                phase = "PRESSED";
            } else if (event == Event.HOLD) {
                phase = "PRESSED";
            } else if (event == Event.RELEASE) {
                phase = "RELEASED";
            } else if (event == Event.TAP || event == Event.DOUBLE_TAP) {
                phase = "RELEASED";
            } else if (event == Event.LONG_PRESS) {
                phase = "PRESSED";
            }

            // 构建 tooltip
            String tooltip = buildTooltip(actionId, vState, triggerMode, holdTicks, phase, isCombo, virtualKeys);
            // The colour depends only on the derived virtual state, not on whether the trigger
            // mode matched.
            int color = getColorForState(vState);

            DetectionLogEntry entry = new DetectionLogEntry(
                    currentTick, currentLayer, physicalKeys, physicalStates,
                    virtualKeys, vState, actionId, actionDisplay, triggerMode,
                    holdTicks, phase, tooltip, sameTickAsPrev, color);

            store.append(entry);
        }
    }

    /**
     * 发射 COMBO_WAITING 日志 — 组合候补期间显示等待状态。
     *
     * @param actionId    候补动作 ID
     * @param holdTicks   已持续 tick 数
     * @param phase       当前阶段 (PRESSED/RELEASED/null)
     */
    public void emitComboWaiting(String actionId, int holdTicks, String phase) {
        // Resolves the binding in currentLayer, as emit does. Unlike emit, it always shows the
        // localized action name, always passes isCombo=true to the tooltip, and records nothing in
        // either per-tick set.
        BindingRegistry registry = ControlFlex.getBindingRegistry();
        ActionBinding binding = null;
        if (registry != null) {
            binding = registry.getEffectiveBinding(actionId, currentLayer);
        }

        String virtualKeys;
        if (binding != null && binding.isBound()) {
            virtualKeys = binding.getButtonsDisplayString();
        } else {
            virtualKeys = actionId;
        }

        String actionDisplay = BindingRegistry.getActionLocalizedName(actionId);
        TriggerMode triggerMode = binding != null ? binding.getTriggerMode() : null;

        String physicalKeys = tickPhysicalKeys;
        String physicalStates = tickPhysicalStates;

        boolean sameTickAsPrev = store.getLastWrittenTick() == currentTick;

        String tooltip = buildTooltip(actionId, VirtualState.COMBO_WAITING, triggerMode,
                holdTicks, phase, true, virtualKeys);
        int color = getColorForState(VirtualState.COMBO_WAITING);

        DetectionLogEntry entry = new DetectionLogEntry(
                currentTick, currentLayer, physicalKeys, physicalStates,
                virtualKeys, VirtualState.COMBO_WAITING, actionId, actionDisplay,
                triggerMode, holdTicks, phase, tooltip, sameTickAsPrev, color);

        store.append(entry);
    }

    /**
     * 发射 PRESERVED 日志（绑定取自 "main" 层）。
     *
     * @param actionId    保留的动作 ID
     * @param holdTicks   已持续 tick 数
     * @param phase       当前阶段
     */
    public void emitPreserved(String actionId, int holdTicks, String phase) {
        BindingRegistry registry = ControlFlex.getBindingRegistry();
        ActionBinding binding = null;
        if (registry != null) {
            // The binding is looked up in the "main" layer, not currentLayer, yet the entry below
            // still records currentLayer as its layer.
            binding = registry.getEffectiveBinding(actionId, "main");
        }

        String virtualKeys;
        if (binding != null && binding.isBound()) {
            virtualKeys = binding.getButtonsDisplayString();
        } else {
            virtualKeys = actionId;
        }

        String actionDisplay = BindingRegistry.getActionLocalizedName(actionId);
        TriggerMode triggerMode = binding != null ? binding.getTriggerMode() : null;

        String physicalKeys = tickPhysicalKeys;
        String physicalStates = tickPhysicalStates;

        // Each call reads the store's last tick at call time, so a second entry in the same tick
        // gets true once the first has been appended.
        boolean sameTickAsPrev = store.getLastWrittenTick() == currentTick;

        String tooltip = buildTooltip(actionId, VirtualState.PRESERVED, triggerMode,
                holdTicks, phase, true, virtualKeys);
        int color = getColorForState(VirtualState.PRESERVED);

        DetectionLogEntry entry = new DetectionLogEntry(
                currentTick, currentLayer, physicalKeys, physicalStates,
                virtualKeys, VirtualState.PRESERVED, actionId, actionDisplay,
                triggerMode, holdTicks, phase, tooltip, sameTickAsPrev, color);

        store.append(entry);
    }

    /**
     * 发射孤立按下/释放日志。
     *
     * @param buttonId  按键标识
     * @param isPress   true=按下，false=释放
     */
    public void emitOrphanButton(String buttonId, boolean isPress) {
        // Orphan entries put the button's display name in the virtual-keys column and carry no
        // action ID, trigger mode, hold count (-1) or phase.
        String displayName = ActionBinding.getButtonDisplayName(buttonId);
        boolean sameTickAsPrev = store.getLastWrittenTick() == currentTick;

        VirtualState vState = isPress ? VirtualState.PRESS : VirtualState.RELEASE;
        // These two values are the same ones getColorForState returns for PRESS and RELEASE.
        int color = isPress ? 0xFF55FF55 : 0xFFAAAAAA;

        // 查找该单键可能对应的动作名称
        String orphanActionId = findOrphanActionId(buttonId, vState);
        String actionDisplay = orphanActionId != null
                ? BindingRegistry.getActionLocalizedName(orphanActionId)
                : "---";

        StringBuilder tooltip = new StringBuilder();
        appendModActionTooltipLines(tooltip, orphanActionId);
        if (isPress) {
            // The orphan text receives, in order, the tick's physical keys, its physical states
            // and the button's display name, after the mod/action prefix.
            tooltip.append(I18n.get("controlflex.key_detection.tip.orphan_press", tickPhysicalKeys, tickPhysicalStates, displayName));
        } else {
            tooltip.append(I18n.get("controlflex.key_detection.tip.orphan_release", tickPhysicalKeys, tickPhysicalStates, displayName));
        }

        // 孤立按键不关联动作 ID、触发模式与阶段
        DetectionLogEntry entry = new DetectionLogEntry(
                currentTick, currentLayer, tickPhysicalKeys, tickPhysicalStates,
                displayName, vState, null, actionDisplay, null, -1, null, tooltip.toString(), sameTickAsPrev, color);

        store.append(entry);
    }

    /**
     * 在 body 前加上模组/动作前缀与分隔符。
     */
    public static String prependModActionTooltipLines(String actionId, String body) {
        // The result has the form "mod label — action label — body", with no separator added after
        // body.
        StringBuilder sb = new StringBuilder();
        appendModActionTooltipLines(sb, actionId);
        sb.append(body);
        return sb.toString();
    }

    /**
     * 写入 tooltip 前缀：模组标签、动作标签及分隔符。
     */
    private static void appendModActionTooltipLines(StringBuilder sb, String actionId) {
        // 标签为空时使用 N/A 占位文本
        String modLabel = actionId != null ? BindingRegistry.getActionModLabel(actionId) : "";
        String actionLabel = actionId != null ? BindingRegistry.getActionTextLabel(actionId) : "";

        if (modLabel.isEmpty()) {
            modLabel = I18n.get("controlflex.key_detection.tip.na");
        }
        if (actionLabel.isEmpty()) {
            actionLabel = I18n.get("controlflex.key_detection.tip.na");
        }

        // Each label is followed by an em-dash separator, so anything appended after this prefix
        // is already separated.
        sb.append(I18n.get("controlflex.key_detection.tip.mod", modLabel)).append(" \u2014 ");
        sb.append(I18n.get("controlflex.key_detection.tip.action", actionLabel)).append(" \u2014 ");
    }

    /**
     * 构建 tooltip 文本。
     *
     * @param actionId   动作 ID
     * @param state      虚拟状态
     * @param mode       触发模式（null=未绑定）
     * @param holdTicks  长按 tick 数（-1=不涉及）
     * @param phase      阶段 (PRESSED/RELEASED/null)
     * @param isCombo    是否组合键
     * @param virtualKeys 虚拟按键显示
     */
    private String buildTooltip(String actionId, VirtualState state, TriggerMode mode,
                                int holdTicks, String phase,
                                boolean isCombo, String virtualKeys) {
        // null 参数的占位文本
        String na = I18n.get("controlflex.key_detection.tip.na");

        // Segments appear in a fixed order joined by em dashes. For example, a PRESS under mode
        // PRESS with holdTicks 0 and phase PRESSED gives: mod, action, event, trigger mode, action
        // ID, virtual keys, physical keys, physical states, hold ticks 0, phase PRESSED, then the
        // dispatched status.
        StringBuilder sb = new StringBuilder();
        appendModActionTooltipLines(sb, actionId);
        sb.append(I18n.get("controlflex.key_detection.tip.event", state.getDisplayName()));
        // The combo marker follows the event text directly, before the next separator.
        if (isCombo) {
            sb.append(I18n.get("controlflex.key_detection.tip.combo_paren"));
        }
        sb.append(" \u2014 ");
        sb.append(I18n.get("controlflex.key_detection.tip.trigger_mode", mode != null ? mode.name() : na)).append(" \u2014 ");
        sb.append(I18n.get("controlflex.key_detection.tip.action_id", actionId != null ? actionId : na)).append(" \u2014 ");
        sb.append(I18n.get("controlflex.key_detection.tip.virtual_keys", virtualKeys != null ? virtualKeys : na)).append(" \u2014 ");
        sb.append(I18n.get("controlflex.key_detection.tip.physical_keys", tickPhysicalKeys)).append(" \u2014 ");
        sb.append(I18n.get("controlflex.key_detection.tip.physical_states", tickPhysicalStates));

        // -1 is the "not applicable" value, so entries logged with -1 omit the hold segment; a
        // null phase likewise omits the phase segment.
        if (holdTicks >= 0) {
            sb.append(" \u2014 ").append(I18n.get("controlflex.key_detection.tip.hold_ticks", holdTicks));
        }
        if (phase != null) {
            sb.append(" \u2014 ").append(I18n.get("controlflex.key_detection.tip.phase", phase));
        }

        sb.append(" \u2014 ").append(buildDispatchStatus(state, mode));
        return sb.toString();
    }

    /**
     * 构建分发状态字符串。
     */
    private static String buildDispatchStatus(VirtualState state, TriggerMode mode) {
        // The null-mode check comes first, so an unbound action reports "unbound" even for
        // COMBO_WAITING, PRESERVED or COMBO_DESTROY.
        if (mode == null) {
            return I18n.get("controlflex.key_detection.tip.unbound");
        }
        // PRESS + TAP/LONG_PRESS/RELEASE → 模式不匹配
        if (state == VirtualState.PRESS && (mode == TriggerMode.TAP
                || mode == TriggerMode.LONG_PRESS || mode == TriggerMode.RELEASE)) {
            return I18n.get("controlflex.key_detection.tip.no_dispatch_press", mode.name());
        }
        // HOLD + 非持续模式 → 无分发
        if (state == VirtualState.HOLD && !mode.isHoldSustain()) {
            return I18n.get("controlflex.key_detection.tip.no_dispatch_hold", mode.name());
        }
        // RELEASE + 非 RELEASE 模式 → 无分发
        if (state == VirtualState.RELEASE && mode != TriggerMode.RELEASE) {
            // For example, RELEASE under mode TAP reports no dispatch, while RELEASE under mode
            // RELEASE falls through to "dispatched".
            return I18n.get("controlflex.key_detection.tip.no_dispatch_release", mode.name());
        }
        // COMBO_WAITING 特殊
        if (state == VirtualState.COMBO_WAITING) {
            return I18n.get("controlflex.key_detection.tip.combo_waiting");
        }
        // PRESERVED 特殊
        if (state == VirtualState.PRESERVED) {
            return I18n.get("controlflex.key_detection.tip.preserved");
        }
        // COMBO_DESTROY 特殊
        if (state == VirtualState.COMBO_DESTROY) {
            return I18n.get("controlflex.key_detection.tip.combo_destroy");
        }
        // 其他 → 已分发
        return I18n.get("controlflex.key_detection.tip.dispatched");
    }

    /**
     * 判断 Event 是否与 TriggerMode 匹配。
     */
    private boolean matchesTriggerMode(Event event, TriggerMode mode) {
        // No binding mode means no event matches; emit then shows "---" as the action text.
        if (mode == null) return false;
        // An event may satisfy several modes. For example, PRESS matches PRESS, HOLD and TOGGLE,
        // and HOLD matches every hold-style mode, while DESTROY never matches.
        return switch (event) {
            case PRESS -> mode == TriggerMode.PRESS || mode == TriggerMode.HOLD || mode == TriggerMode.TOGGLE;
            case HOLD -> mode == TriggerMode.HOLD || mode == TriggerMode.DOUBLE_HOLD || mode == TriggerMode.DELAY_HOLD || mode == TriggerMode.LONG_HOLD;
            case RELEASE -> mode == TriggerMode.RELEASE;
            case TAP -> mode == TriggerMode.TAP;
            case DELAY -> mode == TriggerMode.DELAY_PRESS || mode == TriggerMode.DELAY_HOLD;
            case LONG_PRESS -> mode == TriggerMode.LONG_PRESS || mode == TriggerMode.LONG_HOLD;
            case DOUBLE_PRESS -> mode == TriggerMode.DOUBLE_PRESS || mode == TriggerMode.DOUBLE_HOLD || mode == TriggerMode.DOUBLE_TOGGLE;
            case DOUBLE_TAP -> mode == TriggerMode.DOUBLE_TAP;
            case DESTROY -> false;
        };
    }

    /**
     * 查找孤立按键对应的可能动作 ID。
     * 先检查阶段持久动作，再遍历当前 Layer 的 bindings，找单键绑定匹配 buttonId+state。
     */
    private String findOrphanActionId(String buttonId, VirtualState vState) {
        // Without a registry no candidate can be found, so the orphan entry shows "---" and N/A
        // labels.
        BindingRegistry registry = ControlFlex.getBindingRegistry();
        if (registry == null) return null;

        // emitOrphanButton only passes PRESS or RELEASE. A press matches bindings in mode PRESS or
        // HOLD, and a release matches only mode RELEASE.
        boolean matchPressOrHold = vState == VirtualState.PRESS;
        boolean matchRelease = vState == VirtualState.RELEASE;

        // 单按键匹配阶段持久动作
        String crossMatch = findSingleButtonCrossAction(registry, buttonId,
                matchPressOrHold, matchRelease);
        // Phase-persistent actions take priority: a match there returns before the layer bindings
        // are scanned.
        if (crossMatch != null) return crossMatch;

        // 单按键正常匹配
        if ("GUI".equals(currentLayer)) {
            // In the GUI layer only GUI action bindings are scanned, and the first single-button
            // match in map iteration order wins, returned by its map key.
            Map<String, ActionBinding> guiBindings = registry.getGuiActionBindings();
            for (Map.Entry<String, ActionBinding> entry : guiBindings.entrySet()) {
                ActionBinding b = entry.getValue();
                if (!b.isBound() || b.getControllerButtons().size() != 1) continue;
                if (!b.getControllerButtons().get(0).equals(buttonId)) continue;
                TriggerMode mode = b.getTriggerMode();
                if ((matchPressOrHold && (mode == TriggerMode.PRESS || mode == TriggerMode.HOLD)) ||
                    (matchRelease && mode == TriggerMode.RELEASE)) {
                    return entry.getKey();
                }
            }
        } else {
            // Outside the GUI layer the registry's active layer is used, not currentLayer. Stale
            // dynamic actions and GUI-category actions are skipped, and the first match in
            // getActionIds order is returned.
            String layer = registry.getActiveLayer();
            for (String actionId : BindingRegistry.getActionIds()) {
                if (ModCompatManager.getInstance().isStaleDynamicAction(actionId)) continue;
                if (ActionCategory.isGuiCategory(BindingRegistry.getActionCategory(actionId))) continue;
                ActionBinding b = registry.getEffectiveBinding(actionId, layer);
                // Only bound bindings with exactly one controller button are candidates; a combo
                // containing buttonId never matches here.
                if (!b.isBound() || b.getControllerButtons().size() != 1) continue;
                if (!b.getControllerButtons().get(0).equals(buttonId)) continue;
                TriggerMode mode = b.getTriggerMode();
                if ((matchPressOrHold && (mode == TriggerMode.PRESS || mode == TriggerMode.HOLD)) ||
                    (matchRelease && mode == TriggerMode.RELEASE)) {
                    return actionId;
                }
            }
        }

        return null;
    }

    /**
     * 单键匹配：在兼容管理器的阶段持久动作中查找。
     */
    private static String findSingleButtonCrossAction(BindingRegistry registry, String buttonId,
                                                       boolean matchPressOrHold, boolean matchRelease) {
        ModCompatManager compat = ModCompatManager.getInstance();
        // Without a compat manager there are no phase-persistent actions to check, so the lookup
        // falls through to the normal scan.
        if (compat == null) return null;
        String layer = registry.getActiveLayer();
        for (String actionId : compat.getPhasePersistentActionIds()) {
            // Bindings are resolved in the registry's active layer; the match rule is the same
            // single-button PRESS/HOLD-or-RELEASE test used in findOrphanActionId.
            ActionBinding b = registry.getEffectiveBinding(actionId, layer);
            if (!b.isBound() || b.getControllerButtons().size() != 1) continue;
            if (!b.getControllerButtons().get(0).equals(buttonId)) continue;
            TriggerMode mode = b.getTriggerMode();
            if ((matchPressOrHold && (mode == TriggerMode.PRESS || mode == TriggerMode.HOLD)) ||
                (matchRelease && mode == TriggerMode.RELEASE)) {
                return actionId;
            }
        }
        return null;
    }

    /**
     * 根据虚拟状态获取对应颜色。
     */
    static int getColorForState(VirtualState state) {
        // Each combo state shares its value with the matching plain state, DOUBLE_PRESS shares
        // PRESS's value and DOUBLE_TAP shares TAP's. Only COMBO_DESTROY, COMBO_WAITING and
        // PRESERVED have values of their own.
        return switch (state) {
            case PRESS -> 0xFF55FF55;
            case HOLD -> 0xFFFFFF55;
            case DELAY -> 0xFFFFAA55;
            case TAP -> 0xFF55FFFF;
            case LONG_PRESS -> 0xFFFF5555;
            case RELEASE -> 0xFFAAAAAA;
            case DOUBLE_PRESS -> 0xFF55FF55;
            case DOUBLE_TAP -> 0xFF55FFFF;
            case COMBO_PRESS -> 0xFF55FF55;
            case COMBO_HOLD -> 0xFFFFFF55;
            case COMBO_DELAY -> 0xFFFFAA55;
            case COMBO_TAP -> 0xFF55FFFF;
            case COMBO_LONG_PRESS -> 0xFFFF5555;
            case COMBO_RELEASE -> 0xFFAAAAAA;
            case COMBO_DESTROY -> 0xFFFF8800;
            case COMBO_DOUBLE_PRESS -> 0xFF55FF55;
            case COMBO_DOUBLE_TAP -> 0xFF55FFFF;
            case COMBO_WAITING -> 0xFF888888;
            case PRESERVED -> 0xFF886644;
        };
    }
}
