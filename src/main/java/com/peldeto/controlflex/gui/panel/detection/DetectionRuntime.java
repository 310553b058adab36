/*
 * Replays controller and allowed keyboard input each tick through the binding logic and records
 * what would fire as rows in one shared DetectionLogStore. tick samples the input into two
 * alternating button-state maps and builds the physical-input columns. It then takes one of two
 * paths. The in-game path detects the layer, writes layer-switch and TAP rows, advances
 * gameManager, then adds waiting-combo, orphan-button and cross-layer rows. The GUI path first
 * finishes leftover game combos, then writes GUI layer-switch rows, advances guiManager and adds
 * the same kinds of extra rows. Both paths share currentTick, the button maps, the tick columns
 * and the per-tick ownership sets, and the orphan scans read those sets so that no button edge is
 * logged twice.
 */
package com.peldeto.controlflex.gui.panel.detection;

import com.peldeto.controlflex.ControlFlex;
import com.peldeto.controlflex.binding.ActionBinding;
import com.peldeto.controlflex.binding.ActionCategory;
import com.peldeto.controlflex.binding.ActionId;
import com.peldeto.controlflex.binding.BackButtonKeyPolicy;
import com.peldeto.controlflex.binding.BindingKeyboardIds;
import com.peldeto.controlflex.binding.BindingRegistry;
import com.peldeto.controlflex.binding.ButtonId;
import com.peldeto.controlflex.binding.TriggerMode;
import com.peldeto.controlflex.binding.combo.ActiveCombo;
import com.peldeto.controlflex.binding.combo.ActiveComboManager;
import com.peldeto.controlflex.compat.MCCompat;
import com.peldeto.controlflex.compat.ModCompatManager;
import com.peldeto.controlflex.input.ControllerState;
import com.peldeto.controlflex.input.InputPoller;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.language.I18n;

/**
 * 独立轻量事件处理器，只把检测结果写入日志：
 * - 不向系统发送按键/鼠标
 * - 不影响真实游戏运行
 *
 * 游戏模式与 GUI 模式各自拥有 ActiveComboManager + EventLoggerSink，
 * 两者向同一个 DetectionLogStore 写入：游戏模式负责 Main/Shift 层，GUI 模式负责 GUI 层。
 */
public class DetectionRuntime {

    /** 跨层被动动作条目的层显示标识。 */
    static final String CROSS_LAYER_DISPLAY = "PPA";

    // ==================== 独立处理器实例 ====================

    /** 游戏层（Main/Shift 层）active combo 管理器 */
    private final ActiveComboManager gameManager = new ActiveComboManager();

    /** GUI 层 active combo 管理器 —— 与 gameManager 并行驱动 */
    private final ActiveComboManager guiManager = new ActiveComboManager();

    /** 独立 tick 计数器，由两种模式共享 */
    private int currentTick = 0;

    // ==================== 上一帧按钮状态 ====================

    private Map<String, Boolean> prevButtonStates = new LinkedHashMap<>();
    /**
     * Holds this tick's states. tick swaps it with prevButtonStates instead of allocating a new
     * map, so each map is refilled every other tick, and keys written by buildButtonStateMap are
     * overwritten rather than cleared.
     */
    private Map<String, Boolean> currButtonStates = new LinkedHashMap<>();

    /** 上一 tick 的激活层（用于检测层切换） */
    private String previousLayer = "main";

    // ==================== 共享存储 ====================

    private final DetectionLogStore store;

    // ==================== Sinks ====================

    /** 游戏层 combo 输出 */
    private final EventLoggerSink gameSink;

    /** GUI 层 combo 输出 */
    private final EventLoggerSink guiSink;

    // ==================== 共享 tick 上下文 ====================

    /** 本 tick 物理输入列的值（按钮名 / 状态） */
    private String tickPhysicalKeys = "";
    /**
     * Both columns are rebuilt by buildTickPhysicalColumns before any row of a tick is written.
     * Each entry built here and each sink context copies them, so all rows of one tick show the
     * same physical input.
     */
    private String tickPhysicalStates = "";

    // ==================== Layer switch hold tracking ====================

    /** 每个动作的 HOLD 持续时间计数器（key=actionId，仅层切换） */
    private final Map<String, Integer> layerSwitchHoldTicks = new LinkedHashMap<>();

    /** 本 tick 层切换拥有的按钮（阻止 orphan 扫描重复） */
    private final Set<String> layerSwitchOwnedButtons = new LinkedHashSet<>();

    // ==================== TAP 独占追踪 ====================

    /** 共享层切换按钮的 TAP 动作 HOLD 时长计数器（key=actionId） */
    private final Map<String, Integer> tapHoldTicks = new LinkedHashMap<>();

    /** 本 tick 的 TAP 拥有按钮（阻止 orphan 扫描重复） */
    private final Set<String> tapOwnedButtons = new LinkedHashSet<>();

    // ==================== Cross-layer passive tracking ====================

    /** 各动作的上一 tick 激活状态（跟踪变化以产生 PRESS/RELEASE 事件） */
    private final Map<String, Boolean> crossLayerActiveStates = new LinkedHashMap<>();
    /** 跨层动作拥有按钮（阻止 orphan 扫描重复发事件） */
    private final Set<String> crossLayerOwnedButtons = new LinkedHashSet<>();

    /** 扳机模拟值视为按下的阈值 */
    private static final float TRIGGER_THRESHOLD = 0.5f;

    /**
     * Both sinks write into the same store as the rows built directly in this class, so
     * game-layer, GUI-layer, layer-switch, TAP and cross-layer rows interleave in one log in
     * append order.
     */
    public DetectionRuntime(DetectionLogStore store) {
        this.store = store;
        this.gameSink = new EventLoggerSink(store);
        this.guiSink = new EventLoggerSink(store);
    }

    // ==================== Per-tick 处理 ====================

    /**
     * 执行一次轻量事件处理 tick。
     *
     * 数据流：
     * 1. 采样 InputPoller 状态
     * 2. 滚换前后按钮状态并构建当前按钮状态
     * 3. 构建物理输入按钮/状态列值
     * 4. 按模式驱动游戏层或 GUI 层处理
     *
     * @param testMode 当前测试模式；"ingame" 时处理层切换并驱动游戏层，
     *                 其它值驱动 GUI 层。
     */
    public void tick(String testMode) {
        // 1. 获取 InputPoller 当前状态
        InputPoller poller = ControlFlex.getInputPoller();
        // Without a poller there is no input source, so the whole tick is skipped: currentTick
        // does not advance and the button maps are not swapped.
        if (poller == null) return;

        ControllerState state = poller.getControllerState();
        // A disconnected controller also returns before the swap, so prev and curr keep the last
        // connected sample, and the first tick after reconnecting compares against that sample.
        if (state == null || !state.isConnected) return;

        // 2. 滚换前后按钮状态，再从 ControllerState 填充当前状态
        {
            // Swapping references keeps both maps alive. The old current map becomes previous, and
            // the old previous map becomes the target that buildButtonStateMap refills.
            Map<String, Boolean> swap = prevButtonStates;
            prevButtonStates = currButtonStates;
            currButtonStates = swap;
        }
        buildButtonStateMap(state, currButtonStates);

        // 3. 获取绑定注册表（游戏模式/GUI 模式都需要）
        BindingRegistry registry = ControlFlex.getBindingRegistry();
        // This return comes after the swap and refill but before currentTick increments, so a tick
        // without a registry still advances the button history while writing no rows.
        if (registry == null) return;

        // 4. 递增独立 tick 计数器
        currentTick++;

        // 5. 构建物理输入显示列（本帧或上一帧按下的按钮都会列出）
        buildTickPhysicalColumns();

        // 6. 游戏模式驱动层切换 + 游戏层 combo；其它模式只驱动 GUI 层。
        if ("ingame".equals(testMode)) {
            // Layer detection runs before tickIngameMode. registry.getActiveLayer() there
            // therefore already reflects this tick's held modifiers, and the layer-change row is
            // logged on the same tick.
            processLayerSwitch(registry, currButtonStates, prevButtonStates);
            tickIngameMode(registry);
        } else {
            // Any mode other than "ingame" takes this path. processLayerSwitch is not run here, so
            // this class leaves the registry's active layer where the last in-game tick put it.
            tickGuiMode(registry);
        }
    }

    /**
     * Ingame 模式 tick 主体：记录层切换，处理层切换/TAP 显示行，
     * 推进 gameManager，然后扫描等待中的 combo、孤立按钮与跨层被动动作。
     */
    private void tickIngameMode(BindingRegistry registry) {
        // previousLayer is compared with the layer just set by processLayerSwitch. The first
        // in-game tick after reset or construction compares against "main".
        String layer = registry.getActiveLayer();
        String layerDisplay = formatLayerName(layer);

        // 激活层变化时，为对应的层切换动作写一行：按钮列为 Main 层的层切换绑定，
        // 动作列附带 [来源层->目标层]。
        if (!layer.equals(previousLayer)) {
            String fromLayer = formatLayerName(previousLayer);
            String toLayer = formatLayerName(layer);

            // 从目标层反推出对应层切换动作ID
            String layerSwitchId = findLayerSwitchActionId(layer);

            // The binding is read from the main layer, the same way processLayerSwitch detects
            // switches, so the button column shows the buttons that caused the switch.
            ActionBinding layerBinding = registry.getEffectiveBinding(layerSwitchId, "main");
            // Shows "---" when the main-layer binding is unbound. This happens, for example, when
            // the layer fell back to main with no layer_main binding.
            String layerBtn = layerBinding.isBound() ? layerBinding.getButtonsDisplayString() : "---";
            String actionDisplay = BindingRegistry.getActionLocalizedName(layerSwitchId)
                    + " [" + fromLayer + "->" + toLayer + "]";

            // The flag records whether the store's last row already carries this tick number.
            boolean sameTick = store.getLastWrittenTick() == currentTick;
            // Unlike the other rows, this one passes a fixed color instead of
            // EventLoggerSink.getColorForState. It also always uses hold ticks 0 and phase
            // PRESSED, whatever the binding's trigger mode.
            DetectionLogEntry entry = new DetectionLogEntry(
                currentTick, layerDisplay, tickPhysicalKeys, tickPhysicalStates,
                layerBtn,
                VirtualState.PRESS, layerSwitchId, actionDisplay,
                TriggerMode.PRESS, 0, "PRESSED",
                EventLoggerSink.prependModActionTooltipLines(layerSwitchId,
                    "Layer switch: " + fromLayer + " \u2192 " + toLayer),
                sameTick, -5614081
            );
                store.append(entry);

            // 重置 gameManager；guiManager 独立运行，未被此层切换影响。
            gameManager.destroyAll((a, e) -> {});
            // The destroyAll call above uses a no-op callback, so interrupted game combos end
            // without writing rows. Layer-switch hold counts and owned buttons are cleared because
            // the new layer's bindings are read from here on.
            layerSwitchHoldTicks.clear();
            layerSwitchOwnedButtons.clear();
            // Updating previousLayer last yields one row per change; ticks that stay on the same
            // layer write nothing here.
            previousLayer = layer;
        }

        // 游戏层候选列表
        List<ActionBinding> candidates = buildGameCandidates(registry, layer);

        // 处理层切换动作（PRESS/HOLD/RELEASE 事件）
        processLayerSwitchDisplay(registry, layer, layerDisplay);

        // 处理与层切换共享按钮的 TAP 动作
        processTapBindings(registry, layer, layerDisplay);

        // The sink context must be set before onTick so that combo rows carry this tick's number,
        // layer label and physical columns.
        gameSink.setTickContext(currentTick, layerDisplay,
            currButtonStates, prevButtonStates,
            tickPhysicalKeys, tickPhysicalStates);
        // onTick receives both state maps and the three registry tick thresholds. The thresholds
        // are read fresh each tick, so a changed setting applies from the next tick.
        gameManager.onTick(currButtonStates, prevButtonStates, candidates,
            registry.getTapThresholdTicks(),
            registry.getDelayPressTicks(),
            registry.getLongPressThresholdTicks(),
            gameSink);

        // 为本轮未输出任何行的 active combo 补一行等待状态
        scanDisplayStates(gameManager, gameSink, layerDisplay);

        // 未被 combo / 层切换 / TAP / 跨层动作拥有的按钮变化记为 orphan
        scanOrphanButtons(gameManager, gameSink, layerDisplay);

        // 处理跨层被动动作
        processPhasePersistentBindings(registry);
    }

    /**
     * GUI 模式 tick 主体。
     *
     * 若游戏层仍有进行中的 combo，则以空候选列表继续推进 gameManager，
     * 本轮未输出行的 combo 通过 gameSink 以保留状态记录。
     * 随后用 GUI 绑定驱动 guiManager，并扫描等待中的 combo、孤立按钮与跨层被动动作。
     */
    private void tickGuiMode(BindingRegistry registry) {
        // The GUI path labels its own rows GUI, while leftover game combos below keep the label of
        // the registry's active layer.
        String layerDisplay = "GUI";

        // Switching from in-game to GUI mode does not destroy game combos. They keep being
        // advanced here on every tick while gameManager reports any, so combos started in-game can
        // finish under the GUI path.
        if (gameManager.hasActiveCombos()) {
            String gameLayerDisplay = formatLayerName(registry.getActiveLayer());
            // An empty candidate list offers no bindings to gameManager, so only combos already in
            // progress are advanced.
            List<ActionBinding> emptyCandidates = Collections.emptyList();
            // A new sink is created on each such tick. It is used only to drive this onTick call
            // and to check which combos it wrote rows for.
            EventLoggerSink preservedSink = new EventLoggerSink(store);
            preservedSink.setTickContext(currentTick, gameLayerDisplay,
                currButtonStates, prevButtonStates,
                tickPhysicalKeys, tickPhysicalStates);
            gameManager.onTick(currButtonStates, prevButtonStates, emptyCandidates,
                registry.getTapThresholdTicks(),
                registry.getDelayPressTicks(),
                registry.getLongPressThresholdTicks(),
                preservedSink);
            // Each active combo that got no row through preservedSink gets a preserved-state row
            // through gameSink, so every active game combo stays visible on each GUI tick.
            for (ActiveCombo combo : gameManager.snapshot()) {
                if (preservedSink.getEmittedActionIds().contains(combo.getActionId())) {
                    continue;
                }
                // The context is set inside the loop; otherwise gameSink would still hold the
                // tick, layer and columns of the last tick it was set for.
                gameSink.setTickContext(currentTick, gameLayerDisplay,
                    currButtonStates, prevButtonStates,
                    tickPhysicalKeys, tickPhysicalStates);
                gameSink.emitPreserved(combo.getActionId(), combo.getHoldTicks(), combo.getPhase().name());
            }
        }

        // GUI bindings come as a map from action id to binding. Both buildGuiCandidates and
        // processLayerSwitchDisplayGui walk it in the map's own iteration order.
        Map<String, ActionBinding> guiBindings = registry.getGuiActionBindings();
        List<ActionBinding> guiCandidates = buildGuiCandidates(registry, guiBindings);

        // 层切换行固定显示为 GUI 层
        processLayerSwitchDisplayGui(registry, guiBindings, layerDisplay);

        // guiSink's context is set after the GUI layer-switch pass and before onTick, so GUI combo
        // rows carry this tick's values.
        guiSink.setTickContext(currentTick, layerDisplay,
            currButtonStates, prevButtonStates,
            tickPhysicalKeys, tickPhysicalStates);
        guiManager.onTick(currButtonStates, prevButtonStates, guiCandidates,
            registry.getTapThresholdTicks(),
            registry.getDelayPressTicks(),
            registry.getLongPressThresholdTicks(),
            guiSink);

        // 为本轮未输出任何行的 active combo 补一行等待状态
        scanDisplayStates(guiManager, guiSink, layerDisplay);

        // The GUI orphan scan also skips buttons owned by gameManager, so a button held by a
        // leftover game combo is not reported again as a GUI orphan.
        scanOrphanButtonsGui(layerDisplay);

        // 处理跨层被动动作
        processPhasePersistentBindings(registry);
    }

    // ==================== 跨层被动动作（PPA） ====================

    /**
     * 检测跨层被动动作的按住状态，状态变化时发出 PRESS/RELEASE 条目，
     * 并记录其拥有的按钮。
     */
    private void processPhasePersistentBindings(BindingRegistry registry) {
        // Without a compat manager there are no cross-layer actions. Returning early also leaves
        // crossLayerOwnedButtons as it was.
        ModCompatManager compat = ModCompatManager.getInstance();
        if (compat == null) return;

        // The owned set is rebuilt on each call. Both tick paths run this after their orphan scan,
        // so that scan sees the set from the previous call.
        crossLayerOwnedButtons.clear();
        // Bindings are resolved on the registry's active layer even in GUI mode, where this class
        // does not run processLayerSwitch.
        String layer = registry.getActiveLayer();

        for (String actionId : compat.getPhasePersistentActionIds()) {
            ActionBinding binding = registry.getEffectiveBinding(actionId, layer);
            if (!binding.isBound()) continue;

            // State is level-based: the current map is compared with the stored flag, not with the
            // previous map. Example for leftBumper+buttonA: leftBumper alone emits nothing; adding
            // buttonA emits PRESS once; releasing either button emits RELEASE once.
            boolean allPressed = areAllButtonsPressed(binding.getControllerButtons(), currButtonStates);
            boolean wasActive = crossLayerActiveStates.getOrDefault(actionId, false);

            if (allPressed && !wasActive) {
                // PRESS 事件
                crossLayerActiveStates.put(actionId, true);
                crossLayerOwnedButtons.addAll(binding.getControllerButtons());
                emitCrossLayerEntry(actionId, binding, VirtualState.PRESS);
            } else if (!allPressed && wasActive) {
                // RELEASE 事件
                crossLayerActiveStates.put(actionId, false);
                crossLayerOwnedButtons.addAll(binding.getControllerButtons());
                emitCrossLayerEntry(actionId, binding, VirtualState.RELEASE);
            } else if (allPressed) {
                // 持续按住状态——纳入所有权跟踪
                crossLayerOwnedButtons.addAll(binding.getControllerButtons());
            }
        }
    }

    /**
     * 构建并追加 PPA 事件显示条目。
     */
    private void emitCrossLayerEntry(String actionId, ActionBinding binding, VirtualState vState) {
        boolean sameTick = store.getLastWrittenTick() == currentTick;

        // Only the PRESS row names the action. The RELEASE row shows "---" in the action column,
        // with hold ticks -1 and phase RELEASED.
        String actionDisplay = (vState == VirtualState.PRESS)
            ? BindingRegistry.getActionLocalizedName(actionId) : "---";
        String eventLine = (vState == VirtualState.PRESS)
            ? I18n.get("controlflex.key_detection.tip.cross_press")
            : I18n.get("controlflex.key_detection.tip.cross_release");
        String tooltip = EventLoggerSink.prependModActionTooltipLines(
            actionId, eventLine);
        // Colors follow the virtual state through EventLoggerSink. The layer column is always
        // CROSS_LAYER_DISPLAY, whatever layer is active.
        int color = EventLoggerSink.getColorForState(vState);

        DetectionLogEntry entry = new DetectionLogEntry(
            currentTick, CROSS_LAYER_DISPLAY,
            tickPhysicalKeys, tickPhysicalStates,
            binding.getButtonsDisplayString(),
            vState, actionId, actionDisplay,
            binding.getTriggerMode(),
            vState == VirtualState.PRESS ? 0 : -1,
            vState == VirtualState.PRESS ? "PRESSED" : "RELEASED",
            tooltip,
            sameTick,
            color);
        store.append(entry);
    }

    // ==================== 候选列表构建 ====================

    /**
     * 构建游戏模式候选动作列表。跳过 layer-switch、无绑定以及共享层切换按钮的 TAP bindings（由
     * processLayerSwitchDisplay / processTapBindings 独立处理）。
     * 按组合按钮数降序排列（多按钮 combo 在前）。
     */
    private List<ActionBinding> buildGameCandidates(BindingRegistry registry, String layer) {
        // Stale dynamic actions, unbound actions and layer switches are left out. Layer switches
        // are detected by processLayerSwitch and shown by processLayerSwitchDisplay instead.
        List<ActionBinding> candidates = new ArrayList<>();
        for (String actionId : BindingRegistry.getActionIds()) {
            if (ModCompatManager.getInstance().isStaleDynamicAction(actionId)) continue;
            ActionBinding binding = registry.getEffectiveBinding(actionId, layer);
            if (!binding.isBound()) continue;
            if (ActionId.isLayerSwitch(actionId)) continue;
            // 共享层切换按钮的 TAP bindings 由 processTapBindings 单独显示
            if (binding.getTriggerMode() == TriggerMode.TAP && sharesButtonWithLayerSwitch(binding, registry, layer)) continue;
            candidates.add(binding);
        }
        // Descending button count puts multi-button combos first, e.g. leftBumper+buttonA before
        // buttonA. List.sort is stable, so equal counts keep the order of
        // BindingRegistry.getActionIds().
        candidates.sort((a, b) -> Integer.compare(b.getControllerButtons().size(), a.getControllerButtons().size()));
        return candidates;
    }

    /**
     * 构建 GUI 模式候选动作列表：保留 GUI 分类动作，以及带命名空间且非
     * ControlFlex 自有非轮盘动作（{@link ActionId#isControlFlexOwnNonRadialAction(String)}）的动作；
     * 排除光标导航与层切换动作。按组合按钮数降序排列。
     */
    private List<ActionBinding> buildGuiCandidates(BindingRegistry registry, Map<String, ActionBinding> guiBindings) {
        List<ActionBinding> candidates = new ArrayList<>();
        for (Map.Entry<String, ActionBinding> entry : guiBindings.entrySet()) {
            String actionId = entry.getKey();
            ActionBinding binding = entry.getValue();
            if (!binding.isBound()) continue;
            String category = BindingRegistry.getActionCategory(actionId);
            // An action is kept when its category is a GUI category, or when its id contains a
            // colon and isControlFlexOwnNonRadialAction is false. For example, an id without a
            // colon in a non-GUI category is dropped.
            if (!ActionCategory.isGuiCategory(category) && (!actionId.contains(":") || ActionId.isControlFlexOwnNonRadialAction(actionId))) continue;
            if (ActionId.isCursorNaviAction(actionId)) continue;
            if (ActionId.isLayerSwitch(actionId)) continue;
            candidates.add(binding);
        }
        // Same descending-size order as the game list; ties keep the GUI map's iteration order.
        candidates.sort((a, b) -> Integer.compare(b.getControllerButtons().size(), a.getControllerButtons().size()));
        return candidates;
    }

    // ==================== 显示状态扫描 ====================

    /**
     * 对本 tick 在 sink 中尚未输出行的 active combo，补发一行等待状态。
     */
    private void scanDisplayStates(ActiveComboManager manager, EventLoggerSink sink, String layerDisplay) {
        // A combo whose action id already has a row in this sink on this tick gets no extra
        // waiting row.
        Set<String> emittedIds = sink.getEmittedActionIds();
        for (ActiveCombo combo : manager.snapshot()) {
            if (!emittedIds.contains(combo.getActionId())) {
                sink.setTickContext(currentTick, layerDisplay,
                    currButtonStates, prevButtonStates,
                    tickPhysicalKeys, tickPhysicalStates);
                sink.emitComboWaiting(combo.getActionId(), combo.getHoldTicks(), combo.getPhase().name());
            }
        }
    }

    // ==================== Orphan 按钮扫描 ====================

    /**
     * 将未被 combo、层切换、TAP 或跨层动作拥有的按钮的按下/松开边沿显示为 orphan。
     * 已被 combo 在本 tick 释放的按钮也跳过，避免重复记录。
     */
    private void scanOrphanButtons(ActiveComboManager manager, EventLoggerSink sink, String layerDisplay) {
        // Checks run in order, and the first matching owner skips the button. A button absent from
        // both maps counts as up in both ticks, so it never produces an edge.
        Set<String> comboReleasedButtons = sink.getComboReleasedButtons();
        for (String btnId : getAllButtonIds()) {
            if (manager.isOwned(btnId))          continue;
            if (layerSwitchOwnedButtons.contains(btnId)) continue;
            if (tapOwnedButtons.contains(btnId))    continue;
            if (crossLayerOwnedButtons.contains(btnId)) continue;
            if (comboReleasedButtons.contains(btnId)) continue;

            Boolean curState = currButtonStates.get(btnId);
            Boolean prevState = prevButtonStates.get(btnId);
            boolean isCurrent = curState != null && curState;
            boolean wasPrevious = prevState != null && prevState;

            // Only edges are reported. Example: buttonA up last tick and down now emits a press
            // orphan; down on both ticks emits nothing; down then up emits a release orphan.
            if (isCurrent != wasPrevious) {
                sink.setTickContext(currentTick, layerDisplay,
                    currButtonStates, prevButtonStates,
                    tickPhysicalKeys, tickPhysicalStates);
                sink.emitOrphanButton(btnId, isCurrent);
            }
        }
    }

    /**
     * GUI-mode variant: reports press / release edges of buttons not owned by an
     * active GUI combo. Also skips buttons still owned by a game combo
     * and buttons whose combo already released them.
     */
    private void scanOrphanButtonsGui(String layerDisplay) {
        // This scan reads the layerSwitchOwnedButtons filled by processLayerSwitchDisplayGui and a
        // tapOwnedButtons that the same pass emptied, so TAP ownership never hides a GUI orphan.
        Set<String> comboReleasedButtons = guiSink.getComboReleasedButtons();
        for (String btnId : getAllButtonIds()) {
            if (guiManager.isOwned(btnId))          continue;
            if (gameManager.isOwned(btnId))         continue;
            if (layerSwitchOwnedButtons.contains(btnId)) continue;
            if (tapOwnedButtons.contains(btnId))    continue;
            if (crossLayerOwnedButtons.contains(btnId)) continue;
            if (comboReleasedButtons.contains(btnId)) continue;

            Boolean curState = currButtonStates.get(btnId);
            Boolean prevState = prevButtonStates.get(btnId);
            boolean isCurrent = curState != null && curState;
            boolean wasPrevious = prevState != null && prevState;

            // Same edge rule as scanOrphanButtons, but rows go through guiSink with the GUI label.
            if (isCurrent != wasPrevious) {
                guiSink.setTickContext(currentTick, layerDisplay,
                    currButtonStates, prevButtonStates,
                    tickPhysicalKeys, tickPhysicalStates);
                guiSink.emitOrphanButton(btnId, isCurrent);
            }
        }
    }

    // ==================== 状态与重置 ====================

    /** 重置所有状态 */
    public void reset() {
        // Combos are destroyed with no-op callbacks, so resetting writes no rows before the store
        // is cleared.
        gameManager.destroyAll((a, e) -> {});
        guiManager.destroyAll((a, e) -> {});
        prevButtonStates.clear();
        currButtonStates.clear();
        // The registry's active layer is not reset here. The next in-game tick recomputes it from
        // held buttons and logs a change row only if it then differs from main.
        previousLayer = "main";
        // Tick numbering restarts, so the first processed tick after reset is 1.
        currentTick = 0;
        store.clear();
        layerSwitchHoldTicks.clear();
        layerSwitchOwnedButtons.clear();
        tapHoldTicks.clear();
        tapOwnedButtons.clear();
        crossLayerActiveStates.clear();
        crossLayerOwnedButtons.clear();
    }

    /**
     * Returns the store shared by both sinks and by the rows written directly in this class.
     */
    public DetectionLogStore getStore() {
        return store;
    }

    /**
     * Counts processed ticks since construction or reset. Ticks skipped for a missing poller, a
     * disconnected controller or a missing registry are not counted.
     */
    public int getCurrentTick() {
        return currentTick;
    }

    // ==================== 物理输入列构建 ====================

    /**
     * 构建本次 tick 物理输入显示列：列出本帧或上一帧按下的按钮（按显示名称），
     * 状态列按下显示 `1`、松开显示 `0`，均以逗号分隔。
     */
    private void buildTickPhysicalColumns() {
        // Buttons up in both ticks are left out, and order follows getAllButtonIds. Example:
        // buttonA held on both ticks and buttonB released this tick give the display names of both
        // buttons and the states "1,0".
        List<String> keys = new ArrayList<>();
        List<String> states = new ArrayList<>();
        for (String btnId : getAllButtonIds()) {
            Boolean cur = currButtonStates.get(btnId);
            Boolean prev = prevButtonStates.get(btnId);
            boolean isCurrent = cur != null && cur;
            boolean wasPrevious = prev != null && prev;
            if (!isCurrent && !wasPrevious) continue;
            keys.add(ActionBinding.getButtonDisplayName(btnId));
            // 按下显示为 "1"，松开显示为 "0"。
            states.add(isCurrent ? "1" : "0");
        }
        // With nothing pressed in either tick, both columns become empty strings; keys and states
        // stay aligned by index.
        tickPhysicalKeys = String.join(",", keys);
        tickPhysicalStates = String.join(",", states);
    }

    // ==================== 层切换处理 ====================

    /**
     * 处理层切换：检测哪条层切换动作的按钮全部被按下，
     * 并相应更新 active layer。
     */
    private void processLayerSwitch(BindingRegistry registry, Map<String, Boolean> currentStates, Map<String, Boolean> prevStates) {
        // 数组顺序即优先级：layer_shift1 > layer_shift2 > layer_shift3 > layer_shift4 > layer_main
        String[] layerActionIds = {"layer_shift1", "layer_shift2", "layer_shift3", "layer_shift4", "layer_main"};
        // targetLayers[i] is the layer entered when layerActionIds[i] is fully held, so the two
        // arrays must keep the same length and order.
        String[] targetLayers = {"shift1", "shift2", "shift3", "shift4", "main"};
        // The first fully held binding wins. For example, holding the buttons of both layer_shift1
        // and layer_shift3 selects shift1.
        String currentLayer = registry.getActiveLayer();

        String newLayer = null;
        for (int i = 0; i < layerActionIds.length; i++) {
            // 层切换绑定取自主层（shift 层上的 layer_main 是按住按钮的派生槽，会让层每 tick 来回切换）
            ActionBinding binding = registry.getEffectiveBinding(layerActionIds[i], "main");
            if (binding != null && binding.isBound()) {
                boolean allPressed = areAllButtonsPressed(binding.getControllerButtons(), currentStates);
                if (allPressed) {
                    newLayer = targetLayers[i];
                    break;
                }
            }
        }

        // This fallback covers both cases: no layer_shift binding is held, and layer_main is
        // either unbound or not held.
        if (newLayer == null) {
            // 没有修饰键被按下——返回主层
            newLayer = "main";
        }

        // setActiveLayer is called only on a change, so holding a modifier does not rewrite the
        // registry every tick. tickIngameMode then notices the change through previousLayer.
        if (!newLayer.equals(currentLayer)) {
            registry.setActiveLayer(newLayer);
        }
    }

    /**
     * 处理层切换动作显示状态 — 使用适合每种 TriggerMode 的事件检测：
     * - PRESS/HOLD: 所有按钮按住且有按钮刚按下时发出 PRESS
     * - HOLD: 之后持续按住的每个 tick 发出 HOLD 并累计 tick 数
     * - RELEASE: 任意按钮刚从按住→释放时发出 RELEASE
     * 还会标记层切换拥有的按钮，防止孤立按钮扫描重复显示。
     */
    private void processLayerSwitchDisplay(BindingRegistry registry, String layer, String layerDisplay) {
        // Ownership is rebuilt each in-game tick. Only bindings that are fully held or just
        // released this tick claim their buttons.
        layerSwitchOwnedButtons.clear();

        for (String actionId : BindingRegistry.getActionIds()) {
            if (ModCompatManager.getInstance().isStaleDynamicAction(actionId)) continue;
            if (!ActionId.isLayerSwitch(actionId)) continue;

            // Unlike processLayerSwitch, bindings are read on the current layer, so on a shift
            // layer the rows reflect that layer's effective layer-switch bindings.
            ActionBinding binding = registry.getEffectiveBinding(actionId, layer);
            if (!binding.isBound()) continue;

            TriggerMode mode = binding.getTriggerMode();
            boolean allPressed = areAllButtonsPressed(binding.getControllerButtons(), currButtonStates);
            // Edges are tested per button. For a two-button binding, pressing the second while the
            // first is held counts as just pressed, and lifting either counts as just released.
            boolean anyJustPressed = areAnyButtonsJustPressed(binding.getControllerButtons(), currButtonStates, prevButtonStates);
            boolean anyJustReleased = areAnyButtonsJustReleased(binding.getControllerButtons(), currButtonStates, prevButtonStates);

            if (allPressed) {
                layerSwitchOwnedButtons.addAll(binding.getControllerButtons());

                // PRESS-mode bindings write a row only on the tick they become fully held.
                // RELEASE-mode bindings write nothing while held.
                if ((mode == TriggerMode.PRESS || mode == TriggerMode.HOLD) && anyJustPressed) {
                    // keys went from non-pressed to pressed → PRESS event
                    layerSwitchHoldTicks.put(actionId, 0);
                    emitLayerSwitchEntry(actionId, binding, VirtualState.PRESS, mode, 0, "PRESSED", layerDisplay);
                } else if (mode == TriggerMode.HOLD && !anyJustPressed) {
                    // continuing HOLD — increment tick counter
                    int ticks = layerSwitchHoldTicks.getOrDefault(actionId, 0) + 1;
                    // The HOLD count restarts at 0 on the PRESS tick, so three held ticks read
                    // PRESS 0, HOLD 1, HOLD 2.
                    layerSwitchHoldTicks.put(actionId, ticks);
                    emitLayerSwitchEntry(actionId, binding, VirtualState.HOLD, mode, ticks, "PRESSED", layerDisplay);
                }
            } else if (anyJustReleased) {
                // Reached only when the binding is not fully held and at least one button went
                // from down to up this tick. A binding that was up on both ticks does nothing.
                if (mode == TriggerMode.RELEASE) {
                    layerSwitchHoldTicks.remove(actionId);
                    emitLayerSwitchEntry(actionId, binding, VirtualState.RELEASE, mode, -1, "RELEASED", layerDisplay);
                }

                // PRESS and HOLD bindings write no release row but still claim their buttons on
                // the release tick, so the release edge is not also logged as an orphan.
                if (mode == TriggerMode.HOLD || mode == TriggerMode.PRESS) {
                    layerSwitchHoldTicks.remove(actionId);
                    layerSwitchOwnedButtons.addAll(binding.getControllerButtons());
                }
            }
        }
    }

    private void emitLayerSwitchEntry(String actionId, ActionBinding binding, VirtualState vState,
            TriggerMode mode, int holdTicks, String phase, String layerDisplay) {
        // Used by both the in-game and GUI layer-switch passes. Phase and hold ticks come from the
        // caller, and the tooltip records the id, trigger mode and virtual state.
        boolean sameTick = store.getLastWrittenTick() == currentTick;
        String actionDisplay = BindingRegistry.getActionLocalizedName(actionId);
        String tooltip = EventLoggerSink.prependModActionTooltipLines(actionId,
            "Layer switch binding: " + actionId + " | mode=" + mode.name() + " | " + vState.getDisplayName());
        int color = EventLoggerSink.getColorForState(vState);
        DetectionLogEntry entry = new DetectionLogEntry(
            currentTick, layerDisplay,
            tickPhysicalKeys, tickPhysicalStates,
            binding.getButtonsDisplayString(),
            vState, actionId, actionDisplay,
            mode, holdTicks, phase,
            tooltip,
            sameTick, color);
        store.append(entry);
    }

    /**
     * GUI 模式层切换动作显示 — 与 {@link #processLayerSwitchDisplay} 相同的事件检测，
     * 但使用 GUI 绑定。
     */
    private void processLayerSwitchDisplayGui(BindingRegistry registry, Map<String, ActionBinding> guiBindings, String layerDisplay) {
        // The GUI path has no TAP pass, so tapOwnedButtons is emptied here as well. Otherwise TAP
        // ownership left from an in-game tick would hide GUI orphans.
        layerSwitchOwnedButtons.clear();
        tapOwnedButtons.clear();
        // Walks the GUI binding map directly, with no stale-dynamic-action filter. Hold counts
        // share layerSwitchHoldTicks with the in-game pass, keyed by action id.
        for (Map.Entry<String, ActionBinding> entry : guiBindings.entrySet()) {
            String actionId = entry.getKey();
            ActionBinding binding = entry.getValue();
            if (!binding.isBound()) continue;
            if (!ActionId.isLayerSwitch(actionId)) continue;

            TriggerMode mode = binding.getTriggerMode();
            boolean allPressed = areAllButtonsPressed(binding.getControllerButtons(), currButtonStates);
            boolean anyJustPressed = areAnyButtonsJustPressed(binding.getControllerButtons(), currButtonStates, prevButtonStates);
            boolean anyJustReleased = areAnyButtonsJustReleased(binding.getControllerButtons(), currButtonStates, prevButtonStates);

            if (allPressed) {
                layerSwitchOwnedButtons.addAll(binding.getControllerButtons());

                // Event rules match processLayerSwitchDisplay: PRESS on the fully-held edge for
                // PRESS and HOLD modes, rising HOLD counts afterwards for HOLD mode, and release
                // rows only for RELEASE mode.
                if ((mode == TriggerMode.PRESS || mode == TriggerMode.HOLD) && anyJustPressed) {
                    layerSwitchHoldTicks.put(actionId, 0);
                    emitLayerSwitchEntry(actionId, binding, VirtualState.PRESS, mode, 0, "PRESSED", layerDisplay);
                } else if (mode == TriggerMode.HOLD && !anyJustPressed) {
                    int ticks = layerSwitchHoldTicks.getOrDefault(actionId, 0) + 1;
                    layerSwitchHoldTicks.put(actionId, ticks);
                    emitLayerSwitchEntry(actionId, binding, VirtualState.HOLD, mode, ticks, "PRESSED", layerDisplay);
                }
            } else if (anyJustReleased) {
                if (mode == TriggerMode.RELEASE) {
                    layerSwitchHoldTicks.remove(actionId);
                    emitLayerSwitchEntry(actionId, binding, VirtualState.RELEASE, mode, -1, "RELEASED", layerDisplay);
                }

                if (mode == TriggerMode.HOLD || mode == TriggerMode.PRESS) {
                    layerSwitchHoldTicks.remove(actionId);
                    layerSwitchOwnedButtons.addAll(binding.getControllerButtons());
                }
            }
        }
    }

    // ==================== TAP 绑定处理 ====================

    /**
     * 处理与层切换共享按钮的 TAP 动作显示：
     * <ul>
     *   <li>刚按下时发出 PRESS，持续按住的每个 tick 发出 HOLD 并累计时长；</li>
     *   <li>松开时时长在 {@code tapThresholdTicks} 内则发出 TAP（显示动作名）；</li>
     *   <li>超过阈值则发出 RELEASE，phase 为 TAP_TIMEOUT。</li>
     * </ul>
     * 涉及的按钮记入 tapOwnedButtons，避免孤立按钮扫描重复显示。
     */
    private void processTapBindings(BindingRegistry registry, String layer, String layerDisplay) {
        // Rebuilt each in-game tick. Only TAP bindings that overlap a bound layer-switch binding
        // on this layer are handled here; buildGameCandidates passes the other TAP bindings to
        // gameManager.
        tapOwnedButtons.clear();

        for (String actionId : BindingRegistry.getActionIds()) {
            if (ModCompatManager.getInstance().isStaleDynamicAction(actionId)) continue;
            if (ActionId.isLayerSwitch(actionId)) continue;

            ActionBinding binding = registry.getEffectiveBinding(actionId, layer);
            if (!binding.isBound()) continue;
            if (binding.getTriggerMode() != TriggerMode.TAP) continue;
            // For example, a TAP bound to leftBumper is handled here when leftBumper also belongs
            // to a layer-switch binding on this layer.
            if (!sharesButtonWithLayerSwitch(binding, registry, layer)) continue;

            boolean allPressed = areAllButtonsPressed(binding.getControllerButtons(), currButtonStates);
            boolean anyJustPressed = areAnyButtonsJustPressed(binding.getControllerButtons(), currButtonStates, prevButtonStates);
            boolean anyJustReleased = areAnyButtonsJustReleased(binding.getControllerButtons(), currButtonStates, prevButtonStates);

            if (allPressed) {
                tapOwnedButtons.addAll(binding.getControllerButtons());

                // Rows run PRESS with 0 on the tick the binding becomes fully held, then HOLD with
                // 1, 2 and so on for each further held tick.
                if (anyJustPressed) {
                    tapHoldTicks.put(actionId, 0);
                    emitTapEntry(actionId, binding, VirtualState.PRESS, TriggerMode.TAP, 0, "PRESSED", layerDisplay, false);
                } else {
                    int ticks = tapHoldTicks.getOrDefault(actionId, 0) + 1;
                    tapHoldTicks.put(actionId, ticks);
                    emitTapEntry(actionId, binding, VirtualState.HOLD, TriggerMode.TAP, ticks, "PRESSED", layerDisplay, false);
                }
            } else if (anyJustReleased) {
                // Worked case with a threshold of 5: three further held ticks give 3, so a TAP row
                // with the action name is written; seven give TAP_TIMEOUT. A release on the tick
                // right after PRESS leaves the count at 0, so neither row is written.
                int holdTicks = tapHoldTicks.getOrDefault(actionId, 0);
                if (holdTicks > 0 && holdTicks <= registry.getTapThresholdTicks()) {
                    // 按住时长在 TAP 阈值内：TAP 生效，显示动作名。
                    emitTapEntry(actionId, binding, VirtualState.TAP, TriggerMode.TAP, holdTicks, "TAP", layerDisplay, true);
                } else if (holdTicks > registry.getTapThresholdTicks()) {
                    // 按住时长超过 TAP 阈值：记为 TAP_TIMEOUT。
                    emitTapEntry(actionId, binding, VirtualState.RELEASE, TriggerMode.TAP, holdTicks, "TAP_TIMEOUT", layerDisplay, false);
                }
                // The counter is dropped and the buttons are claimed on the release tick whichever
                // row was written, so the release edge never reaches the orphan scan.
                tapHoldTicks.remove(actionId);
                tapOwnedButtons.addAll(binding.getControllerButtons());
            }
        }
    }

    private void emitTapEntry(String actionId, ActionBinding binding, VirtualState vState,
            TriggerMode mode, int holdTicks, String phase, String layerDisplay, boolean actionMatches) {
        boolean sameTick = store.getLastWrittenTick() == currentTick;
        // 仅当 TAP 真正生效时才显示动作名，其余行显示 "---"。
        String actionDisplay = actionMatches
            ? BindingRegistry.getActionLocalizedName(actionId) : "---";
        // The tooltip carries the hold count, so a TAP_TIMEOUT row shows how long the press
        // lasted.
        String tooltip = EventLoggerSink.prependModActionTooltipLines(actionId,
            "TAP (shared with layer-switch): " + actionId + " | mode=" + mode.name() + " | "
                + vState.getDisplayName() + " | holdTicks=" + holdTicks);
        int color = EventLoggerSink.getColorForState(vState);
        DetectionLogEntry entry = new DetectionLogEntry(
            currentTick, layerDisplay,
            tickPhysicalKeys, tickPhysicalStates,
            binding.getButtonsDisplayString(),
            vState, actionId, actionDisplay,
            mode, holdTicks, phase,
            tooltip,
            sameTick, color);
        store.append(entry);
    }

    /**
     * 检查绑定是否与本层任一已绑定的层切换动作共享按钮。
     */
    private boolean sharesButtonWithLayerSwitch(ActionBinding binding, BindingRegistry registry, String layer) {
        // Returns true on the first of the binding's buttons found in any bound layer-switch
        // binding of this layer. A binding with no buttons returns false.
        for (String actionId : BindingRegistry.getActionIds()) {
            if (ModCompatManager.getInstance().isStaleDynamicAction(actionId)) continue;
            if (!ActionId.isLayerSwitch(actionId)) continue;

            ActionBinding lsBinding = registry.getEffectiveBinding(actionId, layer);
            if (!lsBinding.isBound()) continue;

            // Cost grows with the number of action ids times both button lists.
            // buildGameCandidates and processTapBindings call this for TAP bindings on every
            // in-game tick.
            for (String btn : binding.getControllerButtons()) {
                if (lsBinding.getControllerButtons().contains(btn)) {
                    return true;
                }
            }
        }
        return false;
    }

    // ==================== 工具方法 ====================

    private boolean areAllButtonsPressed(List<String> buttons, Map<String, Boolean> states) {
        // A missing key counts as not pressed. An empty list returns true because the loop never
        // runs.
        for (String btn : buttons) {
            Boolean pressed = states.get(btn);
            if (pressed == null || !pressed) return false;
        }
        return true;
    }

    private boolean areAnyButtonsJustPressed(List<String> buttons, Map<String, Boolean> currentStates, Map<String, Boolean> prevStates) {
        for (String btn : buttons) {
            Boolean current = currentStates.get(btn);
            Boolean previous = prevStates.get(btn);
            // Just pressed means down now and up or absent in the previous map; one such button is
            // enough.
            if (current != null && current && (previous == null || !previous)) {
                return true;
            }
        }
        return false;
    }

    private boolean areAnyButtonsJustReleased(List<String> buttons, Map<String, Boolean> currentStates, Map<String, Boolean> prevStates) {
        for (String btn : buttons) {
            Boolean current = currentStates.get(btn);
            Boolean previous = prevStates.get(btn);
            // just released: prev=true && current=false
            if ((current == null || !current) && previous != null && previous) {
                return true;
            }
        }
        return false;
    }

    /**
     * 从 ControllerState 构建按钮状态 Map（按钮ID → 是否按下）。
     */
    private void buildButtonStateMap(ControllerState state, Map<String, Boolean> target) {
        // Each controller id is written on every call, so controller values in the reused map
        // never carry over from two ticks back.
        target.put("buttonA", state.buttonA);
        target.put("buttonB", state.buttonB);
        target.put("buttonX", state.buttonX);
        target.put("buttonY", state.buttonY);
        target.put("dpadUp", state.dpadUp);
        target.put("dpadDown", state.dpadDown);
        target.put("dpadLeft", state.dpadLeft);
        target.put("dpadRight", state.dpadRight);
        target.put("leftBumper", state.leftBumper);
        target.put("rightBumper", state.rightBumper);
        target.put("leftStickClick", state.leftStickClick);
        target.put("rightStickClick", state.rightStickClick);
        target.put("buttonBack", state.buttonBack);
        target.put("buttonStart", state.buttonStart);
        target.put("buttonGuide", state.buttonGuide);
        // Paddle 按钮
        target.put("paddle1", state.paddle1);
        target.put("paddle2", state.paddle2);
        target.put("paddle3", state.paddle3);
        target.put("paddle4", state.paddle4);
        // 扳机超过阈值视为按下；摇杆偏移超过 0.3 视为对应方向按下
        target.put("leftTrigger", state.leftTrigger > TRIGGER_THRESHOLD);
        target.put("rightTrigger", state.rightTrigger > TRIGGER_THRESHOLD);
        target.put("leftStickUp", state.leftStickY < -0.3F);
        target.put("leftStickDown", state.leftStickY > 0.3F);
        target.put("leftStickLeft", state.leftStickX < -0.3F);
        target.put("leftStickRight", state.leftStickX > 0.3F);
        target.put("rightStickUp", state.rightStickY < -0.3F);
        target.put("rightStickDown", state.rightStickY > 0.3F);
        target.put("rightStickLeft", state.rightStickX < -0.3F);
        target.put("rightStickRight", state.rightStickX > 0.3F);

        // 轮询允许的键盘按键状态并写入同一 Map
        Minecraft mc = Minecraft.getInstance();
        // Keyboard ids are polled only when a client window exists, and only the ids that the
        // back-button key policy allows.
        if (mc != null && mc.getWindow() != null) {
            BindingKeyboardIds.pollKeyIdsInto(
                    target,
                    MCCompat.getWindowHandle(mc),
                    BackButtonKeyPolicy.get().allowedKeyboardIds());
        }
    }

    /**
     * 获取所有按钮ID列表：数字按钮、方向，以及允许的键盘按键。
     */
    private String[] getAllButtonIds() {
        // Order is ButtonId.ALL_DIGITAL, then ButtonId.ALL_DIRECTIONS, then the allowed keyboard
        // ids. The array is rebuilt on each call, so a policy change shows up on the next scan.
        Set<String> keys = BackButtonKeyPolicy.get().allowedKeyboardIds();
        String[] all = new String[ButtonId.ALL_DIGITAL.length + ButtonId.ALL_DIRECTIONS.length + keys.size()];
        System.arraycopy(ButtonId.ALL_DIGITAL, 0, all, 0, ButtonId.ALL_DIGITAL.length);
        System.arraycopy(ButtonId.ALL_DIRECTIONS, 0, all, ButtonId.ALL_DIGITAL.length, ButtonId.ALL_DIRECTIONS.length);
        // Keyboard ids are filled in after the two copied blocks, and the array was sized to fit
        // all three parts exactly.
        int i = ButtonId.ALL_DIGITAL.length + ButtonId.ALL_DIRECTIONS.length;
        for (String k : keys) {
            all[i++] = k;
        }
        return all;
    }

    /**
     * 格式化层名称为显示文本（Main/Shift1..4/GUI），未知层原样返回。
     */
    static String formatLayerName(String layer) {
        // Unknown names pass through unchanged; null matches no branch and is returned as null.
        if ("main".equals(layer)) return "Main";
        if ("shift1".equals(layer)) return "Shift1";
        if ("shift2".equals(layer)) return "Shift2";
        if ("shift3".equals(layer)) return "Shift3";
        if ("shift4".equals(layer)) return "Shift4";
        if ("gui".equals(layer)) return "GUI";
        return layer;
    }

    /**
     * 根据目标层名称查找对应的层切换动作ID。
     */
    private String findLayerSwitchActionId(String targetLayer) {
        // Inverse of the targetLayers table in processLayerSwitch; "gui" and unknown names map to
        // layer_main.
        if ("main".equals(targetLayer)) return "layer_main";
        if ("shift1".equals(targetLayer)) return "layer_shift1";
        if ("shift2".equals(targetLayer)) return "layer_shift2";
        if ("shift3".equals(targetLayer)) return "layer_shift3";
        if ("shift4".equals(targetLayer)) return "layer_shift4";
        // 其它层回退为 layer_main
        return "layer_main";
    }
}
