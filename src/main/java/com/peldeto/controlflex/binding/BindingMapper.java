/*
 * Turns each tick's polled gamepad state into game, overlay and GUI input. onClientTickStart runs
 * before vanilla reads keys and only ends expired jump sustains; onClientTick builds a button map,
 * masks held-out buttons, refreshes the state runtime, switches layers, reconciles held input
 * across a context change, then feeds combos whose emissions are dispatched by trigger mode. The
 * field previous is the shared edge reference, and every path through onClientTick must end by
 * assigning it. Capture locks, disabling and gamepad switches all go through releaseHeld, so
 * nothing is left pressed.
 */
package com.peldeto.controlflex.binding;

import com.mojang.blaze3d.platform.InputConstants;
import com.peldeto.controlflex.ControlFlex;
import com.peldeto.controlflex.binding.combo.ActiveComboManager;
import com.peldeto.controlflex.binding.combo.DoubleHoldInterrupt;
import com.peldeto.controlflex.binding.combo.Event;
import com.peldeto.controlflex.binding.combo.EventSink;
import com.peldeto.controlflex.binding.combo.RecordingEventSink;
import com.peldeto.controlflex.compat.InteractiveContextRegistry;
import com.peldeto.controlflex.compat.MCCompat;
import com.peldeto.controlflex.compat.ModCompatConfig;
import com.peldeto.controlflex.compat.ModCompatManager;
import com.peldeto.controlflex.compat.RegisteredActionDispatcher;
import com.peldeto.controlflex.compat.RegisteredActionRegistry;
import com.peldeto.controlflex.compat.RegisteredActionResolver;
import com.peldeto.controlflex.compat.ScreenHistory;
import com.peldeto.controlflex.compat.StateConflictResolver;
import com.peldeto.controlflex.compat.StateConflictStore;
import com.peldeto.controlflex.compat.StateTargetHistory;
import com.peldeto.controlflex.compat.StateTargetHistoryStore;
import com.peldeto.controlflex.compat.StateTargetOwnership;
import com.peldeto.controlflex.compat.StateType;
import com.peldeto.controlflex.gui.GuiActionHandler;
import com.peldeto.controlflex.gui.radial.RadialMenuManager;
import com.peldeto.controlflex.gui.radial.RadialTempBindingSession;
import com.peldeto.controlflex.gui.screenmenu.ScreenMenuDispatcher;
import com.peldeto.controlflex.gui.screenmenu.ScreenMenuPreviewScreen;
import com.peldeto.controlflex.gui.screenmenu.ScreenMenuSession;
import com.peldeto.controlflex.input.AxisValueResolver;
import com.peldeto.controlflex.input.ControllerState;
import com.peldeto.controlflex.input.CursorController;
import com.peldeto.controlflex.input.GlfwPollKeyState;
import com.peldeto.controlflex.input.InputPoller;
import com.peldeto.controlflex.input.OverlayStickResolver;
import com.peldeto.controlflex.input.RadialCursorHandler;
import com.peldeto.controlflex.input.StickModeController;
import com.peldeto.controlflex.input.StickOccupancy;
import com.peldeto.controlflex.input.Thresholds;
import com.peldeto.controlflex.keyboard.OnScreenKeyboardGate;
import com.peldeto.controlflex.keyboard.OnScreenKeyboardSession;
import com.peldeto.controlflex.platform.Services;
import com.peldeto.controlflex.platform.services.ModifierKey;
import com.peldeto.controlflex.util.ControlFlexLogger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.player.LocalPlayer;

/**
 * Per-tick conductor between the polled controller state and the game. Each client tick it builds
 * the pressed map, works out the input phase (game, overlay or GUI), the layer and the state key,
 * hands held buttons over when that context changes (as {@link PhaseTransition} plans it), runs the
 * candidate bindings' combos through their trigger modes and dispatches the results: game actions
 * through {@link ActionDispatcher}, GUI actions through {@link GuiActionHandler}, the GUI cursor
 * through {@link CursorController} and virtual keys through {@link VirtualKbmManager}.
 *
 * <p>{@link com.peldeto.controlflex.gui.panel.detection.DetectionRuntime} is the log-only mirror
 * of this loop.</p>
 */
public class BindingMapper {

    /** Trigger travel above which a trigger counts as pressed. */
    private static final float TRIGGER_THRESHOLD = 0.5f;

    /** Layer switches in priority order; the first one that fires in a tick wins. */
    private static final String[] LAYER_SWITCH_IDS = {
            ActionId.LAYER_SHIFT1, ActionId.LAYER_SHIFT2, ActionId.LAYER_SHIFT3, ActionId.LAYER_SHIFT4,
            ActionId.LAYER_MAIN
    };

    /** State families in matching order, highest priority first. */
    private static final StateType[] STATE_PRIORITY = Arrays.stream(StateType.values())
            .sorted(Comparator.comparingInt(StateType::priority).reversed())
            .toArray(StateType[]::new);

    /**
     * Discards every event; used when combos are torn down wholesale, while the actions they held
     * are released separately.
     */
    private static final EventSink NO_EVENTS = (actionId, events) -> { };

    /**
     * Taken once in the constructor; code that touches the window or player still null-checks it.
     */
    private final Minecraft mc;
    private final BindingRegistry registry;
    private final InputPoller inputPoller;
    /**
     * May be null; every use is guarded, and when it is null no virtual keys are ticked or
     * released.
     */
    private final VirtualKbmManager virtualKbmManager;

    /**
     * Shared with GuiActionHandler, which is built from the same dispatcher and tracker, so game
     * and GUI presses go through one place.
     */
    private final ActionDispatcher actionDispatcher;
    /**
     * The single record of which game and GUI actions are down, which one-shot releases are
     * pending and which jumps are sustained.
     */
    private final ActionStateTracker actionStateTracker = new ActionStateTracker();
    private final AnalogBindingResolver analogResolver;
    private final GuiActionHandler guiActionHandler;
    private final CursorController cursorController = new CursorController();
    private final StickModeController stickModeController = new StickModeController();
    /**
     * One radial cursor per stick; each keeps its memory under its own key suffix in moveCursor.
     */
    private final RadialCursorHandler leftRadialCursor = new RadialCursorHandler();
    private final RadialCursorHandler rightRadialCursor = new RadialCursorHandler();
    /**
     * Times TAP bindings that share buttons with layer switches, keeping the layer each tap
     * started in.
     */
    private final LayerTapTracker layerTapTracker = new LayerTapTracker();
    private final PhaseTransition phaseTransition = new PhaseTransition();
    private final StateMatcher stateMatcher = new StateMatcher();
    private final StateRuntimeTracker stateRuntime = new StateRuntimeTracker();
    /**
     * Gives the repeat interval of a held mouse-wheel action in tickGui.
     */
    private final WheelScrollSpeed wheelScrollSpeed;

    /** Combos of the game and overlay layers; they keep stepping while a GUI is open. */
    private final ActiveComboManager gameCombos = new ActiveComboManager();
    /** Combos of the GUI layer. */
    private final ActiveComboManager guiCombos = new ActiveComboManager();
    /** One tick's emissions, held back so DoubleHoldInterrupt can edit them before replay. */
    private final RecordingEventSink recording = new RecordingEventSink();

    // State-scoped bindings, handed over by setStateRuntime.
    private StateAdaptationService stateService;
    /**
     * All four state fields stay null until setStateRuntime; while stateService is null, state
     * matching, state keys in game contexts and target recording are all skipped.
     */
    private StateTargetHistory stateHistory;
    private StateTargetHistoryStore stateHistoryStore;
    private StateConflictStore conflictStore;
    private StateConflictResolver stateResolver;
    /**
     * The epoch and revision the current resolver was built from; the first comparison never
     * matches a real reading, and stateResolver is null at that point anyway.
     */
    private int stateResolverEpoch = Integer.MIN_VALUE;
    private long stateResolverRevision = Long.MIN_VALUE;
    /** Last target recorded per surface: driving, main hand, offhand, aim. */
    private final String[] lastRecordedTargets = new String[4];

    /**
     * When false, onClientTick only advances the edge reference and dispatches nothing.
     */
    private boolean controllerEnabled = true;
    /** Owners holding the capture lock; while any is held nothing is dispatched. */
    private final Set<String> captureOwners = new LinkedHashSet<>();

    /**
     * Latched movement toggles, recomputed once per game tick by composeToggleLatches and also
     * readable and settable from outside.
     */
    private boolean toggleSneakActive;
    private boolean toggleSprintActive;
    /** Latch value when the current toggle gesture began (its first press). */
    private boolean sneakGestureStartLatch;
    private boolean sprintGestureStartLatch;
    // Per-tick inputs of the latch compose.
    private boolean sneakHoldPressed;
    private boolean sprintHoldPressed;
    /**
     * Per-tick flags set during dispatch and cleared by composeToggleLatches, so each compose sees
     * only the current tick's fires.
     */
    private boolean toggleSneakFired;
    private boolean toggleSprintFired;

    /** Last tick's effective button map, the edge reference of this tick. */
    private Map<String, Boolean> previous = new LinkedHashMap<>();
    /**
     * Buttons held out after a context change: read as released until they are physically let
     * go.
     */
    private final Set<String> heldOut = new LinkedHashSet<>();
    /** Set by cleanup so the next tick takes its own state as the edge reference. */
    private boolean resyncEdges;

    /**
     * The phase seen last tick; only isOverlayPhaseActive reads it.
     */
    private InputPhase phase = InputPhase.GAME;
    /**
     * Null only before the first tick; on that tick a non-game phase is entered from GAME instead
     * of a transition being planned.
     */
    private PhaseTransition.BindingContext lastContext;
    /**
     * Compared by identity in tickGui, so a new screen instance re-activates the cursor and is
     * recorded in the history once.
     */
    private Screen lastScreen;

    /** Hold-mode game actions pressed by a combo and waiting for its release. */
    private final Set<String> comboHeldGame = new HashSet<>();
    /** Game actions latched on by a TOGGLE / DOUBLE_TOGGLE binding. */
    private final Set<String> toggledOnGame = new HashSet<>();
    /** GUI actions fired by a combo, released when the combo releases. */
    private final Set<String> firedGui = new HashSet<>();
    /** Buttons captured by delete_text; bindings made only of them are swallowed. */
    private Set<String> deleteTextCapture = Set.of();

    /** TAP bindings sharing a layer-switch button that are being timed. */
    private final Set<String> trackedTaps = new HashSet<>();
    /** Timed TAPs that another binding fired during, so their release is no tap. */
    private final Set<String> spoiledTaps = new HashSet<>();

    /** Radial dispatch action pressed in HOLD mode; the session releases it itself. */
    private String radialHeldAction;

    /**
     * Incremented at the start of every onClientTick, including ticks muted by disabling or
     * capture, so jump ages keep advancing.
     */
    private long tickCounter;
    /**
     * Tick of the last sustain-action press; tickCounter minus this value is the held age that
     * FluidJumpSustain judges.
     */
    private long jumpPressTick;
    /** Cursor slot that moved last, so the idle call keeps that slot's tier history. */
    private int lastCursorSlot = CursorController.SLOT_AXIS;

    public BindingMapper(BindingRegistry registry, InputPoller inputPoller, VirtualKbmManager virtualKbmManager) {
        // The dispatcher, analog resolver, GUI handler and wheel speed are all built over the same
        // registry, so they see one binding set.
        this.mc = Minecraft.getInstance();
        this.registry = registry;
        this.inputPoller = inputPoller;
        this.virtualKbmManager = virtualKbmManager;
        this.actionDispatcher = new ActionDispatcher(registry);
        this.analogResolver = new AnalogBindingResolver(registry);
        this.guiActionHandler = new GuiActionHandler(actionDispatcher, actionStateTracker, registry);
        this.wheelScrollSpeed = new WheelScrollSpeed(registry);
        // Cursor speed, tiers and slot snap are read once here; ControlFlex loads only the style.
        cursorController.loadClientConfig(ControlFlex.getTemplateManager());
    }

    public void setStateRuntime(StateAdaptationService stateService, StateTargetHistory history,
                                StateTargetHistoryStore historyStore, StateConflictStore conflictStore) {
        this.stateService = stateService;
        this.stateHistory = history;
        this.stateHistoryStore = historyStore;
        this.conflictStore = conflictStore;
        // Forces the next stateResolver call to rebuild against the new conflict store and to
        // reinstall the runtime states on the new service, whatever the epoch and revision were.
        this.stateResolver = null;
    }

    // ==================== Tick ====================

    /**
     * Runs before vanilla handles this tick's keys: ends a fluid jump sustain that has run out, so
     * the jump key is up before the player's input is read.
     */
    public void onClientTickStart() {
        // Copied because the loop removes entries from the tracker's active set while iterating
        // it.
        for (String actionId : List.copyOf(actionStateTracker.getActiveGameActions())) {
            if (!actionStateTracker.isSustainHeld(actionId)) continue;
            // Example: a jump pressed at tick 100 has age 3 at tick 103; while FluidJumpSustain
            // still wants it held, the action is left down for this tick and checked again next
            // tick.
            if (FluidJumpSustain.shouldKeepHeld((int) (tickCounter - jumpPressTick), isSwimUpCase())) continue;
            actionStateTracker.removeSustainHeld(actionId);
            actionDispatcher.activateAction(actionId, false);
            actionStateTracker.removeActiveGameAction(actionId);
        }
    }

    /**
     * The main pipeline, run at client tick end after the poller has read the pad.
     */
    public void onClientTick() {
        // Counted before the disabled check, so jump ages stay correct across muted ticks.
        tickCounter++;
        ControllerState state = inputPoller.getControllerState();
        Map<String, Boolean> raw = buildButtonStateMap(state);
        // A held-out button is read again once it has been let go.
        heldOut.removeIf(button -> !Boolean.TRUE.equals(raw.get(button)));
        // A held-out button reads false in current, so it cannot make a press edge until some tick
        // after it has physically been let go.
        Map<String, Boolean> current = masked(raw);
        // After a gamepad switch, taking current as previous means that buttons held through the
        // switch give no press edge on this tick.
        if (resyncEdges) {
            resyncEdges = false;
            previous = new LinkedHashMap<>(current);
        }

        // Disabled or capturing: the maps still advance, so buttons held meanwhile give no edge
        // once dispatch resumes.
        if (!controllerEnabled || isCapturingBinding()) {
            previous = current;
            return;
        }

        // Reached only on dispatched ticks, so registered-action ticks do not advance while the
        // mapper is disabled or capturing.
        RegisteredActionRegistry.getInstance().advanceTick();
        // One-shot presses of the last tick are let go now, after vanilla has seen them for a
        // whole tick.
        actionStateTracker.processPendingReleases(this::releaseGameAction);
        // Once the radial session has left its dispatch phase, the tracker forgets the held
        // action; the key itself is not released here.
        if (radialHeldAction != null
                && !RadialMenuManager.getInstance().getRadialSession().isDispatchPhase()) {
            actionStateTracker.removeActiveGameAction(radialHeldAction);
            radialHeldAction = null;
        }

        // Runs before contextFor, so the game context's state key reflects this tick's match.
        updateStateRuntime();

        // Sampled before any layer switch, so a switch chord pressed on the tick a screen opens
        // does nothing.
        InputPhase newPhase = samplePhase();
        // Captured before processLayerSwitches can change the active layer; tap timing uses the
        // layer this tick began in.
        String layerAtTickStart = registry.getActiveLayer();
        if (newPhase == InputPhase.GAME) {
            processLayerSwitches(layerAtTickStart, current);
        }
        // Built after the layer switches, so a layer entered this tick already counts as a context
        // change.
        PhaseTransition.BindingContext context = contextFor(newPhase);
        // Any change of phase, layer or state key triggers the handover; the handover can grow
        // heldOut, so current is remasked from raw afterwards.
        if (lastContext != null && !context.equals(lastContext)) {
            applyTransition(lastContext, context, current, raw);
            current = masked(raw);
        } else if (lastContext == null && newPhase != InputPhase.GAME) {
            enterPhase(InputPhase.GAME, newPhase, current);
        }
        lastContext = context;
        phase = newPhase;

        // Runs in every phase, ahead of the phase-specific tick.
        dispatchRadialSyntheticPress();

        if (newPhase == InputPhase.GUI) {
            tickGui(state, current);
        } else {
            // The overlay phase also runs the game combos, with the context's layer, and then
            // moves the cursor.
            tickGame(context.layer(), state, current);
            if (newPhase == InputPhase.GAME) {
                // Taps are timed after combos, so a combo press on this tick can already spoil a
                // tap being tracked.
                processLayerTaps(layerAtTickStart, current);
            }
            if (newPhase == InputPhase.OVERLAY) {
                moveCursor(state, current, InputPhase.OVERLAY);
            }
        }

        // Virtual keys get the same masked map and edge reference, plus a predicate that marks
        // buttons owned by an active combo or captured by delete_text.
        if (virtualKbmManager != null) {
            virtualKbmManager.onTick(current, previous, context.layer(),
                    registry.getTapThresholdTicks(), registry.getDelayPressTicks(),
                    registry.getLongPressThresholdTicks(), false,
                    button -> gameCombos.isOwned(button) || guiCombos.isOwned(button)
                            || deleteTextCapture.contains(button));
        }

        // Must run last: every edge test in this tick compared against the old map.
        previous = current;
    }

    // ==================== Button map ====================

    /**
     * Digital buttons, the touchpad, triggers past half travel, stick directions past
     * {@link Thresholds#STICK_THRESHOLD} (negative Y is up) and the allowed keyboard keys.
     */
    private Map<String, Boolean> buildButtonStateMap(ControllerState state) {
        // Insertion order follows ButtonId.ALL_TRACKABLE, then triggers, stick directions and
        // keyboard ids, so later puts override earlier entries with the same id.
        Map<String, Boolean> map = new LinkedHashMap<>();
        for (String button : ButtonId.ALL_TRACKABLE) {
            map.put(button, state.isButtonPressed(button));
        }
        // Strictly greater, so a trigger at exactly half travel reads released.
        map.put(ButtonId.LEFT_TRIGGER, state.leftTrigger > TRIGGER_THRESHOLD);
        map.put(ButtonId.RIGHT_TRIGGER, state.rightTrigger > TRIGGER_THRESHOLD);
        float t = Thresholds.STICK_THRESHOLD;
        // For a positive threshold t, one axis can never set both of its directions at once; for
        // example leftStickY of -0.8 sets LEFT_STICK_UP and leaves LEFT_STICK_DOWN false.
        map.put(ButtonId.LEFT_STICK_UP, state.leftStickY < -t);
        map.put(ButtonId.LEFT_STICK_DOWN, state.leftStickY > t);
        map.put(ButtonId.LEFT_STICK_LEFT, state.leftStickX < -t);
        map.put(ButtonId.LEFT_STICK_RIGHT, state.leftStickX > t);
        map.put(ButtonId.RIGHT_STICK_UP, state.rightStickY < -t);
        map.put(ButtonId.RIGHT_STICK_DOWN, state.rightStickY > t);
        map.put(ButtonId.RIGHT_STICK_LEFT, state.rightStickX < -t);
        map.put(ButtonId.RIGHT_STICK_RIGHT, state.rightStickX > t);
        // Keyboard ids are polled only when a window exists, and only for the ids the back-button
        // policy allows.
        if (mc != null && mc.getWindow() != null) {
            BindingKeyboardIds.pollKeyIdsInto(map, MCCompat.getWindowHandle(mc),
                    BackButtonKeyPolicy.get().allowedKeyboardIds());
        }
        return map;
    }

    private Map<String, Boolean> masked(Map<String, Boolean> raw) {
        // Returns raw itself when nothing is held out, so callers must not modify the result;
        // otherwise a copy is returned with held-out buttons forced false.
        if (heldOut.isEmpty()) return raw;
        Map<String, Boolean> map = new LinkedHashMap<>(raw);
        for (String button : heldOut) {
            map.put(button, false);
        }
        return map;
    }

    // ==================== Phase, layer and state ====================

    private InputPhase samplePhase() {
        // Priority order: an open screen beats overlays, and an overlay class or foreground
        // interactive context beats plain game.
        if (MCCompat.getScreen(mc) != null) return InputPhase.GUI;
        if (ScreenHistory.getInstance().currentOverlayClass() != null
                || InteractiveContextRegistry.getInstance().hasForeground()) {
            return InputPhase.OVERLAY;
        }
        return InputPhase.GAME;
    }

    private PhaseTransition.BindingContext contextFor(InputPhase p) {
        // Only GAME contexts carry the active state entry's runtime key, so a state change alters
        // the context only while in game.
        if (p == InputPhase.GAME) {
            StateEntryRef active = stateService == null ? null : stateService.active();
            return PhaseTransition.BindingContext.ofGame(registry.getActiveLayer(),
                    active == null ? null : active.runtimeKey());
        }
        return PhaseTransition.BindingContext.of(p, registry.getActiveLayer());
    }

    /**
     * Samples the state context, picks the highest-priority matching state entry and records the
     * observed targets into the history.
     */
    private void updateStateRuntime() {
        // Without a state service none of the state matching or target recording runs.
        if (stateService == null) return;
        StateContext ctx = StateContextSampler.sample(mc);
        stateRuntime.update(ctx, tickCounter);
        StateConflictResolver resolver = stateResolver();
        StateEntryRef best = null;
        // The first family in descending priority with a match wins, and lower families are not
        // tried; best stays null when nothing matches.
        for (StateType type : STATE_PRIORITY) {
            best = stateMatcher.match(type, ctx, stateRuntime.stableAiming(), resolver);
            if (best != null) break;
        }
        // Passes null when nothing matched; a non-null change is only logged here.
        StateAdaptationService.ActivationChange change = stateService.update(best);
        if (change != null) {
            ControlFlexLogger.logInfo("[BindingMapper] state " + change.fromKey() + " -> " + change.toKey());
        }
        // Targets are recorded every tick, whether or not a state entry matched.
        recordStateTargets(ctx);
    }

    /** Rebuilt when the compat epoch or the conflict store's revision changes. */
    private StateConflictResolver stateResolver() {
        ModCompatManager mcm = ModCompatManager.getInstance();
        int epoch = mcm.compatEpoch();
        long revision = conflictStore == null ? -1L : conflictStore.revision();
        // Example: a compat reload moves the epoch from 3 to 4, so the next tick refetches the
        // runtime states, installs them on the service and builds a new resolver; with no conflict
        // store the revision reads -1 on every tick and never forces a rebuild.
        if (stateResolver == null || epoch != stateResolverEpoch || revision != stateResolverRevision) {
            List<StateEntryRef> installed = mcm.getRuntimeStates();
            // Installing the same list on the service keeps the service and the resolver in step.
            stateService.setInstalled(installed);
            stateResolver = new StateConflictResolver(installed, conflictStore);
            stateResolverEpoch = epoch;
            stateResolverRevision = revision;
        }
        return stateResolver;
    }

    private void recordStateTargets(StateContext ctx) {
        if (stateHistory == null) return;
        StateRuntimeTracker.StableAiming aim = stateRuntime.stableAiming();
        // Surface indices match lastRecordedTargets: 0 driving, 1 main hand, 2 offhand, 3 aim; the
        // non-short-circuit |= makes every surface get checked each tick.
        boolean recorded = recordTarget(0, StateType.DRIVING, ctx.drivingEntityTypeId(), ctx.drivingClass());
        recorded |= recordTarget(1, StateType.HOLDING, ctx.mainItemId(), ctx.mainItemClass());
        recorded |= recordTarget(2, StateType.HOLDING, ctx.offItemId(), ctx.offItemClass());
        recorded |= recordTarget(3, StateType.AIMING, aim.id(), aim.className());
        // Persistence is flagged only when at least one surface recorded a new non-null target.
        if (recorded && stateHistoryStore != null) {
            stateHistoryStore.markDirty();
        }
    }

    /** Records a surface's target when it differs from the one recorded last for that surface. */
    private boolean recordTarget(int surface, StateType type, String target, String classHint) {
        // Going from a target to null updates the memory but records nothing, so holding a sword,
        // then nothing, then the sword again records the sword twice.
        if (Objects.equals(lastRecordedTargets[surface], target)) return false;
        lastRecordedTargets[surface] = target;
        if (target == null) return false;
        stateHistory.record(type, target, StateTargetOwnership.namespaceOf(target), classHint,
                System.currentTimeMillis());
        return true;
    }

    // ==================== Layer switches ====================

    /**
     * Enters a layer on the press of its switch chord, unless a held behaviour chord gates it; a
     * RELEASE-mode switch fires when its chord is let go.
     */
    private void processLayerSwitches(String layer, Map<String, Boolean> current) {
        // The order of LAYER_SWITCH_IDS decides ties, and returning after the first fire allows at
        // most one switch per tick.
        for (String actionId : LAYER_SWITCH_IDS) {
            ActionBinding binding = registry.getResolvedGameBinding(actionId, layer);
            if (!binding.isBound()) continue;
            List<String> buttons = binding.getControllerButtons();
            boolean fire;
            if (binding.getTriggerMode() != TriggerMode.RELEASE) {
                // A press-style switch needs the whole chord held with at least one button new
                // this tick; for LB+RB with LB already held, pressing RB fires, and the next tick
                // with both held does not.
                fire = allPressed(buttons, current) && anyJustPressed(buttons, current, previous);
            } else if (BindingRegistry.isAutoDerivedSlot(actionId, layer)) {
                // The derived way back from a shift layer fires whenever its chord is not held, so
                // a release made while another phase had the input still returns to main.
                fire = !allPressed(buttons, current);
            } else {
                // Any other RELEASE switch fires when the chord was fully held last tick and is
                // not now, so letting go of one button of the chord is enough.
                fire = allPressed(buttons, previous) && !allPressed(buttons, current);
            }
            if (!fire) continue;
            // A gated switch is skipped and the loop continues, so a lower-priority switch can
            // still fire on this tick.
            if (SuppressLayerSwitchGate.isGated(actionId, layer, registry, current,
                    ModCompatManager.getInstance()::isSuppressLayerSwitchAction)) {
                continue;
            }
            actionDispatcher.activateAction(actionId, true);
            return;
        }
    }

    /**
     * TAP bindings that share a button with a layer switch: timed by {@link LayerTapTracker} from
     * the layer they were pressed in, and fired on a short release unless another binding fired
     * while they were held.
     */
    private void processLayerTaps(String layerAtTickStart, Map<String, Boolean> current) {
        // Cached per lookup layer within this call, because taps that started in different layers
        // are checked against different switch sets.
        Map<String, Set<String>> switchButtonsByLayer = new LinkedHashMap<>();
        int threshold = registry.getTapThresholdTicks();
        for (String actionId : BindingRegistry.getActionIds()) {
            if (ActionId.isLayerSwitch(actionId)) continue;
            if (ModCompatManager.getInstance().isStaleDynamicAction(actionId)) continue;
            // A tap already being timed keeps resolving in its start layer, so a layer change
            // mid-press still times the same binding.
            String startLayer = layerTapTracker.startLayerOf(actionId);
            String lookupLayer = startLayer != null ? startLayer : layerAtTickStart;
            ActionBinding binding = resolveGameBinding(actionId, lookupLayer);
            if (!binding.isBound() || binding.getTriggerMode() != TriggerMode.TAP) continue;
            Set<String> switchButtons = switchButtonsByLayer.computeIfAbsent(lookupLayer, this::layerSwitchButtons);
            // buildGameCandidates drops exactly these TAP bindings, so each TAP binding is handled
            // either here or by the combos, never both.
            if (!sharesAny(binding.getControllerButtons(), switchButtons)) continue;

            List<String> buttons = binding.getControllerButtons();
            boolean tapped = layerTapTracker.onTick(actionId,
                    anyJustPressed(buttons, current, previous), allPressed(buttons, current),
                    anyJustReleased(buttons, current, previous), layerAtTickStart, threshold);
            // A start layer that appears on this tick means timing has begun: the tap is tracked
            // and any stale spoil mark is cleared.
            if (startLayer == null && layerTapTracker.startLayerOf(actionId) != null) {
                trackedTaps.add(actionId);
                spoiledTaps.remove(actionId);
            }
            // No start layer after onTick means timing ended or never began; a spoiled tap ends
            // without firing.
            if (layerTapTracker.startLayerOf(actionId) == null) {
                trackedTaps.remove(actionId);
                boolean spoiled = spoiledTaps.remove(actionId);
                if (tapped && !spoiled) {
                    // Dispatched as a lone TAP event in the layer the press started in.
                    dispatchGameEvents(actionId, binding, lookupLayer, List.of(Event.TAP), false);
                }
            }
        }
    }

    private Set<String> layerSwitchButtons(String layer) {
        // The union of the buttons of every bound switch chord in that layer.
        Set<String> buttons = new HashSet<>();
        for (String actionId : LAYER_SWITCH_IDS) {
            ActionBinding binding = registry.getResolvedGameBinding(actionId, layer);
            if (binding.isBound()) buttons.addAll(binding.getControllerButtons());
        }
        return buttons;
    }

    // ==================== Context change ====================

    /**
     * Hands held buttons over from {@code from} to {@code to}: actions whose binding stays the same
     * keep their combos, the others are released, and entering the GUI holds every other pressed
     * button out until it is let go, so nothing clicks through.
     */
    private void applyTransition(PhaseTransition.BindingContext from, PhaseTransition.BindingContext to,
                                 Map<String, Boolean> current, Map<String, Boolean> raw) {
        // The plan reads the currently active game actions before anything below releases them.
        PhaseTransition.Plan plan = phaseTransition.plan(from, to, current,
                actionStateTracker.getActiveGameActions(), registry, stateService);

        // Actions kept alive by any preserved button; their combos survive the handover.
        Set<String> survivors = new HashSet<>();
        for (String button : plan.preservedButtons()) {
            survivors.addAll(PhaseTransition.preservedActionsFor(button, from, to, current, registry, stateService));
        }
        // On entering the GUI every game combo is kept; tickGui runs them on in releases-only mode
        // until they end.
        if (to.phase() != InputPhase.GUI) {
            // Destroyed combos emit through releaseOnlyGame, so their held actions are let go and
            // none fires.
            gameCombos.destroyAllExcept(c -> survivors.contains(c.getActionId()), this::releaseOnlyGame);
        }
        for (String actionId : plan.releaseActions()) {
            forceReleaseGameAction(actionId);
        }
        // These buttons read released until physically let go; the caller remasks current after
        // this method returns.
        heldOut.addAll(plan.suppressedButtons());
        if (plan.fullCleanup()) {
            guiCombos.destroyAll(NO_EVENTS);
            releaseGuiActions();
        }
        // Phase side effects run only on a real phase change; a change of layer or state key alone
        // stays within the phase.
        if (from.phase() != to.phase()) {
            ControlFlexLogger.logInfo("[BindingMapper] phase " + from.phase() + " -> " + to.phase()
                    + " preserved=" + plan.preservedButtons() + " suppressed=" + plan.suppressedButtons()
                    + " released=" + plan.releaseActions());
            // Given the freshly masked map, so edge seeding sees suppressed buttons as up.
            enterPhase(from.phase(), to.phase(), masked(raw));
        }
    }

    private void enterPhase(InputPhase from, InputPhase to, Map<String, Boolean> current) {
        // Tap timing never crosses a phase boundary.
        layerTapTracker.clear();
        trackedTaps.clear();
        spoiledTaps.clear();
        if (from == InputPhase.GUI) {
            cursorController.reset();
            leftRadialCursor.reset();
            rightRadialCursor.reset();
            // Stick modes are recomputed now that no screen is open, and the screen memory is
            // dropped so the next GUI entry counts as a new screen.
            stickModeController.updateModes(mc);
            lastScreen = null;
        }
        if (from == InputPhase.OVERLAY) {
            // Leaving the overlay for the GUI keeps the overlay history and cursor position; only
            // a return to game resets them.
            cursorController.setOverlayMode(false);
            if (to == InputPhase.GAME) {
                cursorController.reset();
                ScreenHistory.getInstance().onOverlayPhaseExit();
                InteractiveContextRegistry.getInstance().onPhaseExit();
            }
        }
        // PhaseEdgeSeed decides, per phase pair, whether the edge reference is adjusted from the
        // incoming map.
        if (PhaseEdgeSeed.needed(from, to)) {
            PhaseEdgeSeed.apply(previous, current);
        }
        if (to == InputPhase.OVERLAY) {
            cursorController.setOverlayMode(true);
            // Overlay mode is switched on before activation, so the cursor is activated as an
            // overlay cursor.
            cursorController.ensureOverlayActivated(mc);
        }
    }

    // ==================== Game and overlay ====================

    private void tickGame(String layer, ControllerState state, Map<String, Boolean> current) {
        // Recomputed from this tick's edges and the previous capture before the candidates are
        // built, so swallowing applies on this same tick.
        deleteTextCapture = DeleteTextCapture.buttons(layer, current, previous, deleteTextCapture);
        List<ActionBinding> candidates = buildGameCandidates(layer);
        // The resolver and the sink use the same layer, so double-hold interrupts and dispatch
        // judge one binding set.
        runCombos(gameCombos, candidates, current, id -> resolveGameBinding(id, layer),
                (actionId, events) -> dispatchGameEvents(actionId, resolveGameBinding(actionId, layer),
                        layer, events, false));
        // Resets the per-tick flags, so it must run exactly once per game tick and after every
        // combo of that tick.
        composeToggleLatches();
    }

    private List<ActionBinding> buildGameCandidates(String layer) {
        Set<String> switchButtons = layerSwitchButtons(layer);
        // With the move group analog, move actions are left out of the digital combos.
        boolean analogMove = ControlFlex.isAnalogChannelEnabled()
                && analogResolver.isMoveGroupAnalog(registry.getActiveLayer());
        // Overlay stick modes are resolved only on the overlay layer; null elsewhere turns the
        // occupied-stick filter off.
        OverlayStickResolver.OverlayStickModes overlayModes = phaseIsOverlay(layer)
                ? new OverlayStickResolver().resolve() : null;
        List<ActionBinding> candidates = new ArrayList<>();
        for (String actionId : BindingRegistry.getActionIds()) {
            // Switches, look actions and cursor_navi actions each have their own path and never
            // run as combos.
            if (ActionId.isLayerSwitch(actionId) || ActionId.isLookAction(actionId)
                    || ActionId.isCursorNaviAction(actionId)) {
                continue;
            }
            if (analogMove && ActionId.isMoveAction(actionId)) continue;
            if (ModCompatManager.getInstance().isStaleDynamicAction(actionId)) continue;
            ActionBinding binding = resolveGameBinding(actionId, layer);
            if (!binding.isBound()) continue;
            List<String> buttons = binding.getControllerButtons();
            // These are timed by processLayerTaps instead.
            if (binding.getTriggerMode() == TriggerMode.TAP && sharesAny(buttons, switchButtons)) continue;
            // delete_text itself is never swallowed by its own capture.
            if (!ActionId.DELETE_TEXT.equals(actionId) && DeleteTextCapture.swallows(buttons, deleteTextCapture)) {
                continue;
            }
            if (overlayModes != null && usesOccupiedStick(buttons, overlayModes.left(), overlayModes.right())) {
                continue;
            }
            candidates.add(binding);
        }
        // More buttons first, so a chord claims its buttons before a single button inside it.
        candidates.sort((a, b) -> Integer.compare(b.getControllerButtons().size(), a.getControllerButtons().size()));
        return candidates;
    }

    private static boolean phaseIsOverlay(String layer) {
        return BindingRegistry.LAYER_OVERLAY.equals(layer);
    }

    /** The radial dispatch frame's binding wins over the registry's for its own layer. */
    private ActionBinding resolveGameBinding(String actionId, String layer) {
        // Falls back to the registry whenever the radial overlay has no binding for this action
        // and layer.
        ActionBinding radial = RadialMenuManager.getInstance().getRadialSession().getOverlay()
                .getOverlayBinding(actionId, layer);
        return radial != null ? radial : registry.getResolvedGameBinding(actionId, layer);
    }

    /**
     * Turns one combo's events into game action edges by the binding's trigger mode. With
     * {@code releasesOnly}, trigger events are dropped and only releases are acted on.
     */
    private void dispatchGameEvents(String actionId, ActionBinding binding, String layer, List<Event> events,
                                    boolean releasesOnly) {
        // Registered plugin actions skip the trigger-mode logic below: the registered dispatcher
        // decides, and the tracker mirrors whether it reports an active mode.
        if (RegisteredActionRegistry.getInstance().isRegistered(actionId)) {
            if (releasesOnly) {
                // In releases-only mode only a RELEASE or DESTROY sends the up edge, and nothing
                // new fires.
                if (events.contains(Event.RELEASE) || events.contains(Event.DESTROY)) {
                    actionDispatcher.activateAction(actionId, false);
                }
            } else {
                // On the overlay layer the focused overlay class is passed along; elsewhere it is
                // null.
                boolean overlay = BindingRegistry.LAYER_OVERLAY.equals(layer);
                RegisteredActionDispatcher.getInstance().onEvents(actionId, binding, events,
                        RegisteredActionRegistry.layerOf(layer),
                        overlay ? RegisteredActionResolver.getInstance().focusedClass(true) : null);
            }
            if (RegisteredActionRegistry.getInstance().activeMode(actionId) != null) {
                actionStateTracker.addActiveGameAction(actionId);
            } else {
                actionStateTracker.removeActiveGameAction(actionId);
            }
            return;
        }

        TriggerMode mode = binding.getTriggerMode();
        boolean firedNow = false;
        for (Event event : events) {
            // Checked before the releases-only and unbound skips, so a hold taken under an earlier
            // binding is always let go.
            if ((event == Event.RELEASE || event == Event.DESTROY) && comboHeldGame.remove(actionId)) {
                releaseGameAction(actionId);
            }
            if (releasesOnly || !binding.isBound()) continue;
            if (event == Event.PRESS) {
                // Any combo press spoils every tap being timed, so a tap button pressed together
                // with another binding fires no tap.
                spoiledTaps.addAll(trackedTaps);
            }
            if (TriggerEventMatcher.matches(mode, event)) {
                firedNow = true;
                // Toggle sneak and sprint only raise a flag here; composeToggleLatches flips the
                // latch at the end of the tick.
                if (ActionId.TOGGLE_SNEAK.equals(actionId) || ActionId.TOGGLE_SPRINT.equals(actionId)) {
                    if (ActionId.TOGGLE_SNEAK.equals(actionId)) toggleSneakFired = true;
                    else toggleSprintFired = true;
                } else if (mode.isToggleLatch()) {
                    // A second fire turns the latch off, releasing the action it pressed.
                    if (toggledOnGame.remove(actionId)) {
                        releaseGameAction(actionId);
                    } else {
                        toggledOnGame.add(actionId);
                        pressGameAction(actionId);
                    }
                } else if (mode.isHoldSustain()) {
                    // Remembered so the combo's RELEASE or DESTROY lets the action go.
                    comboHeldGame.add(actionId);
                    pressGameAction(actionId);
                } else {
                    // One-shot: pressed now and released by processPendingReleases at the start of
                    // the next dispatched tick, so vanilla sees it for a whole tick.
                    pressGameAction(actionId);
                    actionStateTracker.addPendingRelease(actionId);
                }
                // Any fire of sneak or sprint counts as a hold for the latch compose, whatever its
                // mode.
                if (ActionId.SNEAK.equals(actionId)) sneakHoldPressed = true;
                if (ActionId.SPRINT.equals(actionId)) sprintHoldPressed = true;
            } else if (event == Event.HOLD && !firedNow && ActionId.DELETE_TEXT.equals(actionId)
                    && comboHeldGame.contains(actionId)) {
                // delete_text repeats only while it is fired every tick it is held.
                actionDispatcher.activateAction(actionId, true);
            }
            // The first press of a toggle gesture fixes the latch it will flip from.
            if (event == Event.PRESS && (mode == TriggerMode.TOGGLE || !events.contains(Event.DOUBLE_PRESS))) {
                // For modes other than TOGGLE, a press in the same list as DOUBLE_PRESS is the
                // second press of a gesture and must not overwrite the start latch.
                if (ActionId.TOGGLE_SNEAK.equals(actionId)) sneakGestureStartLatch = toggleSneakActive;
                if (ActionId.TOGGLE_SPRINT.equals(actionId)) sprintGestureStartLatch = toggleSprintActive;
            }
        }
    }

    /** Sink for combos destroyed by a context change: held actions are let go, nothing fires. */
    private void releaseOnlyGame(String actionId, List<Event> events) {
        // The null layer is never read: releases-only dispatch neither looks up the overlay nor
        // uses the layer on the non-registered path.
        dispatchGameEvents(actionId, ActionBinding.deserialize(actionId, ""), null, events, true);
    }

    private void composeToggleLatches() {
        // Each latch is computed from its previous value, this tick's hold and toggle fires, and
        // the latch saved when the gesture began.
        toggleSneakActive = MovementToggleCompose.nextLatch(toggleSneakActive, sneakHoldPressed,
                toggleSneakFired, sneakGestureStartLatch);
        toggleSprintActive = MovementToggleCompose.nextLatch(toggleSprintActive, sprintHoldPressed,
                toggleSprintFired, sprintGestureStartLatch);
        // Cleared so the next compose sees only the next tick's fires.
        sneakHoldPressed = sprintHoldPressed = toggleSneakFired = toggleSprintFired = false;
    }

    private void pressGameAction(String actionId) {
        // A fresh press cancels any leftover sustain, so onClientTickStart cannot release this new
        // press early.
        actionStateTracker.removeSustainHeld(actionId);
        if (FluidJumpSustain.isSustainAction(actionId)) {
            // Restarts the sustain clock on every press of a sustain action.
            jumpPressTick = tickCounter;
        }
        actionDispatcher.activateAction(actionId, true);
        actionStateTracker.addActiveGameAction(actionId);
    }

    /** Releases a game action; a jump while swimming up is kept held for a few more ticks. */
    private void releaseGameAction(String actionId) {
        // Example: released at age 2 while swimming up, the action stays down and
        // onClientTickStart lets it go once shouldKeepHeld turns false.
        if (FluidJumpSustain.isSustainAction(actionId)
                && FluidJumpSustain.shouldKeepHeld((int) (tickCounter - jumpPressTick), isSwimUpCase())) {
            actionStateTracker.addSustainHeld(actionId);
            return;
        }
        actionDispatcher.activateAction(actionId, false);
        actionStateTracker.removeActiveGameAction(actionId);
    }

    /** Releases at once, dropping every hold, toggle and sustain on the action. */
    private void forceReleaseGameAction(String actionId) {
        // Used for planned releases on a context change, where the action must go up now whatever
        // mode pressed it.
        comboHeldGame.remove(actionId);
        toggledOnGame.remove(actionId);
        actionStateTracker.removeSustainHeld(actionId);
        actionDispatcher.activateAction(actionId, false);
        actionStateTracker.removeActiveGameAction(actionId);
    }

    private boolean isSwimUpCase() {
        LocalPlayer player = mc == null ? null : mc.player;
        // No player means no fluid case, so a jump is released at once.
        if (player == null) return false;
        return new FluidJumpSustain.Snapshot(
                Services.FLUID.isInFluid(player),
                MCCompat.isAffectedByFluids(player),
                player.onGround(),
                Services.FLUID.getFluidHeightAboveFeet(player),
                FluidJumpSustain.PLAYER_JUMP_THRESHOLD).isSwimUpCase();
    }

    /**
     * The radial menu's dispatch starts with one synthetic press of the mapped action; a PRESS
     * frame lets go next tick, a HOLD frame stays down until the session ends it.
     */
    private void dispatchRadialSyntheticPress() {
        RadialTempBindingSession session = RadialMenuManager.getInstance().getRadialSession();
        // consumePendingSyntheticPress makes the synthetic press happen once per dispatch phase.
        if (!session.isDispatchPhase() || !session.consumePendingSyntheticPress()) return;
        String actionId = session.getMappedActionId();
        if (actionId == null || actionId.isEmpty()) return;
        var frame = session.getOverlay().getActiveFrame();
        // The active frame's mode wins; the overlay's default mode applies only when there is no
        // frame.
        TriggerMode mode = frame != null ? frame.triggerMode() : session.getOverlayTriggerMode();
        pressGameAction(actionId);
        // A HOLD press is remembered so onClientTick can forget it once the dispatch phase ends;
        // other modes are released next tick like any one-shot.
        if (mode == TriggerMode.HOLD) {
            radialHeldAction = actionId;
        } else {
            actionStateTracker.addPendingRelease(actionId);
        }
    }

    // ==================== GUI ====================

    private void tickGui(ControllerState state, Map<String, Boolean> current) {
        Screen screen = MCCompat.getScreen(mc);
        String screenFqn = screen == null ? null : screen.getClass().getName();
        String overlayFqn = ScreenHistory.getInstance().currentOverlayClass();
        long now = System.currentTimeMillis();
        // Identity comparison: reopening the same screen class as a new instance still
        // re-activates the cursor and records the screen.
        if (screen != lastScreen) {
            lastScreen = screen;
            cursorController.ensureActivated(mc);
            if (screen != null) ScreenHistory.getInstance().recordScreen(screen);
        }

        guiActionHandler.clearTickState();
        // Last tick's GUI one-shots are released before new GUI actions fire.
        actionStateTracker.processPendingGuiReleases(guiActionHandler::handleGUIActionRelease);
        stickModeController.updateModes(mc);
        ScreenMenuSession.tick(now, screenFqn);

        // Game combos held into the GUI finish here; they may release but never fire.
        if (gameCombos.hasActiveCombos()) {
            String gameLayer = registry.getActiveLayer();
            // An empty candidate list means no new game combo can start; the active layer read
            // here is the one carried in from the game.
            runCombos(gameCombos, List.of(), current, id -> resolveGameBinding(id, gameLayer),
                    (actionId, events) -> dispatchGameEvents(actionId, resolveGameBinding(actionId, gameLayer),
                            gameLayer, events, true));
        }

        deleteTextCapture = DeleteTextCapture.buttons(BindingRegistry.LAYER_GUI, current, previous, deleteTextCapture);
        // Read before runCombos, so it is true only when a wheel was already active before this
        // tick, which tells held scrolling apart from the press tick.
        boolean wheelHeld = actionStateTracker.isGuiActionActive(ActionId.MOUSE_WHEEL_UP)
                || actionStateTracker.isGuiActionActive(ActionId.MOUSE_WHEEL_DOWN);
        runCombos(guiCombos, buildGuiCandidates(), current, this::guiBinding, this::dispatchGuiEvents);

        guiActionHandler.handlePauseScreenInput(state, current, previous);
        guiActionHandler.releaseVirtualMouseDown(current);

        boolean wheelUp = actionStateTracker.isGuiActionActive(ActionId.MOUSE_WHEEL_UP);
        boolean wheelDown = actionStateTracker.isGuiActionActive(ActionId.MOUSE_WHEEL_DOWN);
        // A held wheel takes its interval from WheelScrollSpeed for this screen and overlay; with
        // no wheel active the global interval is used.
        int repeatMs = wheelUp || wheelDown
                ? wheelScrollSpeed.repeatMs(wheelUp ? ActionId.MOUSE_WHEEL_UP : ActionId.MOUSE_WHEEL_DOWN,
                        BindingRegistry.LAYER_GUI, state, screenFqn, overlayFqn)
                : ModCompatManager.globalVirtualWheelRepeatMs();
        // The press tick's step is the wheel's own; held scrolling starts on the next tick. The
        // preview repeats a held wheel itself.
        boolean preview = MCCompat.getScreen(mc) instanceof ScreenMenuPreviewScreen;
        // Runs while a wheel has been held since an earlier tick, or while no wheel is active; it
        // is skipped only on a wheel's press tick.
        if (!preview && (wheelHeld || !(wheelUp || wheelDown))) guiActionHandler.handleContinuousScroll(repeatMs);
        ScreenMenuSession.tickRepeat(wheelHeld && wheelUp, wheelHeld && wheelDown, repeatMs);
        ScreenMenuPreviewScreen.tickHeld(wheelHeld && wheelUp, wheelHeld && wheelDown, repeatMs);
        ScreenMenuSession.scrollByStick(state.leftStickY, now);
        String menuAction = ScreenMenuSession.takePendingAction();
        if (menuAction != null) {
            ScreenMenuDispatcher.dispatch(menuAction);
        }

        OnScreenKeyboardSession.tickNavigation(state, current, previous);
        // Any controller press, as opposed to a keyboard id, tells the on-screen keyboard gate
        // that the gamepad is driving the UI.
        if (anyControllerJustPressed(current)) {
            OnScreenKeyboardGate.get().markGamepadUi();
        }
        // Moved last, after every GUI action of the tick has been handled.
        moveCursor(state, current, InputPhase.GUI);
    }

    private ActionBinding guiBinding(String actionId) {
        return registry.getEffectiveBinding(actionId, BindingRegistry.LAYER_GUI);
    }

    private List<ActionBinding> buildGuiCandidates() {
        Map<String, ActionBinding> guiBindings = registry.getGuiActionBindings();
        ModCompatConfig.StickModeEntry left = stickModeController.getLeftStickMode();
        ModCompatConfig.StickModeEntry right = stickModeController.getRightStickMode();
        List<ActionBinding> candidates = new ArrayList<>();
        for (String actionId : BindingRegistry.getActionIds()) {
            // Cursor navigation and layer switches never run as GUI combos.
            if (ActionId.isCursorNaviAction(actionId) || ActionId.isLayerSwitch(actionId)) continue;
            // An action with no global GUI row is still a candidate where the screen in front binds it.
            if (!ActionCandidacy.isGuiCandidate(actionId, guiBindings)
                    && ForegroundBindingResolver.getInstance().resolve(actionId, BindingRegistry.LAYER_GUI) == null) continue;
            ActionBinding binding = guiBinding(actionId);
            if (!binding.isBound()) continue;
            List<String> buttons = binding.getControllerButtons();
            // Bindings on a stick that its stick mode has taken are left out.
            if (usesOccupiedStick(buttons, left, right)) continue;
            if (OnScreenKeyboardSession.blocksGuiAction(actionId, buttons)
                    || OnScreenKeyboardSession.blocksStickGuiBinding(buttons)) {
                continue;
            }
            if (!ActionId.DELETE_TEXT.equals(actionId) && DeleteTextCapture.swallows(buttons, deleteTextCapture)) {
                continue;
            }
            candidates.add(binding);
        }
        // Same chord-first order as the game side, so a chord claims its buttons before a single
        // button inside it.
        candidates.sort((a, b) -> Integer.compare(b.getControllerButtons().size(), a.getControllerButtons().size()));
        return candidates;
    }

    /**
     * GUI actions fire on their trigger event and are released when the combo releases; a held
     * mode marks the action active and repeats it every held tick (the handlers pace their own
     * repeats).
     */
    private void dispatchGuiEvents(String actionId, List<Event> events) {
        ActionBinding binding = guiBinding(actionId);
        // Registered plugin actions are handed to the registered dispatcher with the GUI layer and
        // the focused class, and the tracker mirrors their active mode.
        if (RegisteredActionRegistry.getInstance().isRegistered(actionId)) {
            RegisteredActionDispatcher.getInstance().onEvents(actionId, binding, events,
                    RegisteredActionRegistry.layerOf(BindingRegistry.LAYER_GUI),
                    RegisteredActionResolver.getInstance().focusedClass(false));
            if (RegisteredActionRegistry.getInstance().activeMode(actionId) != null) {
                actionStateTracker.addActiveGuiAction(actionId);
            } else {
                actionStateTracker.removeActiveGuiAction(actionId);
            }
            return;
        }
        TriggerMode mode = binding.getTriggerMode();
        boolean firedNow = false;
        for (Event event : events) {
            // Only actions this mapper fired are released on the combo's release, so a latched
            // toggle is unaffected.
            if ((event == Event.RELEASE || event == Event.DESTROY) && firedGui.remove(actionId)) {
                actionStateTracker.removeActiveGuiAction(actionId);
                guiActionHandler.handleGUIActionRelease(actionId);
            }
            if (!binding.isBound()) continue;
            if (TriggerEventMatcher.matches(mode, event)) {
                firedNow = true;
                // Latched by the tracker's active flag: the first fire presses, the next releases;
                // firedGui is not used, so releasing the combo does not end the latch.
                if (mode.isToggleLatch()) {
                    if (actionStateTracker.isGuiActionActive(actionId)) {
                        actionStateTracker.removeActiveGuiAction(actionId);
                        guiActionHandler.handleGUIActionRelease(actionId);
                    } else {
                        guiActionHandler.handleGUIAction(actionId);
                        actionStateTracker.addActiveGuiAction(actionId);
                    }
                    continue;
                }
                // The action is marked active only after the call, so a wheel steps once on its
                // press and held scrolling is left to handleContinuousScroll.
                guiActionHandler.handleGUIAction(actionId);
                firedGui.add(actionId);
                if (mode.isHoldSustain()) {
                    actionStateTracker.addActiveGuiAction(actionId);
                }
            } else if (event == Event.HOLD && !firedNow && mode.isHoldSustain()
                    && ActionId.allowsHoldInGui(actionId) && !ActionId.isMouseWheelAction(actionId) && !actionId.contains(":")
                    && !ActionId.isScreenMenuOpen(actionId) && actionStateTracker.isGuiActionActive(actionId)) {
                // Held repeats apply only to hold modes of hold-capable, non-wheel,
                // non-namespaced, non-screen-menu actions already marked active; wheels repeat
                // through handleContinuousScroll instead.
                guiActionHandler.handleGUIAction(actionId);
            }
        }
    }

    /** Lets go of every GUI action still down and clears the GUI side. */
    private void releaseGuiActions() {
        // A union, so an action found in only one of the two sets is still released.
        Set<String> down = new LinkedHashSet<>(firedGui);
        down.addAll(actionStateTracker.getActiveGuiActions());
        for (String actionId : down) {
            // Registered actions are released through the dispatcher rather than the GUI handler.
            if (RegisteredActionRegistry.getInstance().isRegistered(actionId)) {
                actionDispatcher.activateAction(actionId, false);
            } else {
                guiActionHandler.handleGUIActionRelease(actionId);
            }
        }
        // Pending one-shots are flushed before the tracker's GUI state is cleared, so none is lost
        // unreleased.
        actionStateTracker.processPendingGuiReleases(guiActionHandler::handleGUIActionRelease);
        firedGui.clear();
        actionStateTracker.clearAllGui();
        guiActionHandler.reset();
    }

    // ==================== Cursor ====================

    /**
     * One cursor step per tick, from the first source that moves: the cursor_navi bindings on
     * inputs no stick mode has taken, then a VIRTUAL_MOUSE left or right stick. RADIAL_PATH sticks
     * drive the radial cursor instead.
     */
    private void moveCursor(ControllerState state, Map<String, Boolean> current, InputPhase p) {
        // While the on-screen keyboard or the screen menu holds the cursor, no step runs at all,
        // not even the idle step.
        if (OnScreenKeyboardSession.blocksCursor() || ScreenMenuSession.blocksCursor()) return;
        ModCompatConfig.StickModeEntry left;
        ModCompatConfig.StickModeEntry right;
        String naviLayer;
        if (p == InputPhase.GUI) {
            left = stickModeController.getLeftStickMode();
            right = stickModeController.getRightStickMode();
            naviLayer = BindingRegistry.LAYER_GUI;
        } else {
            OverlayStickResolver.OverlayStickModes modes = new OverlayStickResolver().resolve();
            left = modes.left();
            right = modes.right();
            naviLayer = BindingRegistry.LAYER_OVERLAY;
        }

        // Example: navi right bound to a stick direction at 0.7 with navi left unpressed gives
        // naviX 0.7; two fully held digital chords give 1 - 1 = 0.
        float naviX = naviValue(ActionId.CURSOR_NAVI_RIGHT, naviLayer, state, current, left, right)
                - naviValue(ActionId.CURSOR_NAVI_LEFT, naviLayer, state, current, left, right);
        float naviY = naviValue(ActionId.CURSOR_NAVI_DOWN, naviLayer, state, current, left, right)
                - naviValue(ActionId.CURSOR_NAVI_UP, naviLayer, state, current, left, right);

        // The GUI keys radial memory by screen class, anything else by overlay class; the suffixes
        // below keep each stick's memory apart.
        String memoryKey = p == InputPhase.GUI && lastScreen != null
                ? lastScreen.getClass().getName() : ScreenHistory.getInstance().currentOverlayClass();
        if (left != null && "RADIAL_PATH".equals(left.behavior)) {
            leftRadialCursor.handle(mc, left, state.leftStickX, state.leftStickY, memoryKey + "#left");
        }
        if (right != null && "RADIAL_PATH".equals(right.behavior)) {
            rightRadialCursor.handle(mc, right, state.rightStickX, state.rightStickY, memoryKey + "#right");
        }

        // Navigation bindings beat the sticks, and the left stick beats the right.
        if (moves(naviX, naviY)) {
            stepCursor(naviX, naviY, 1.0f, CursorController.SLOT_AXIS);
        } else if (isVirtualMouse(left) && moves(state.leftStickX, state.leftStickY)) {
            stepCursor(state.leftStickX, state.leftStickY, left.cursorSpeed, CursorController.SLOT_LEFT);
        } else if (isVirtualMouse(right) && moves(state.rightStickX, state.rightStickY)) {
            stepCursor(state.rightStickX, state.rightStickY, right.cursorSpeed, CursorController.SLOT_RIGHT);
        } else {
            // An idle step ends the movement, which snaps the cursor onto a nearby slot.
            stepCursor(0f, 0f, 1.0f, lastCursorSlot);
        }
    }

    private void stepCursor(float x, float y, float speedScale, int slot) {
        // Remembered so a later idle step keeps the tier history of the slot that moved last.
        lastCursorSlot = slot;
        cursorController.handleCursorMovement(mc, x, y, speedScale, slot);
    }

    private static boolean moves(float x, float y) {
        // A dead zone on the combined length: (0.3, 0.4) has length 0.5 and moves, while (0.02,
        // 0.03) does not.
        return Math.hypot(x, y) > 0.05;
    }

    private static boolean isVirtualMouse(ModCompatConfig.StickModeEntry mode) {
        return mode != null && "VIRTUAL_MOUSE".equals(mode.behavior);
    }

    /**
     * A cursor_navi binding's value: the analog stick half for a single stick direction, 1 or 0
     * for any other chord. Bindings on a stick taken by its stick mode give 0.
     */
    private float naviValue(String actionId, String layer, ControllerState state, Map<String, Boolean> current,
                            ModCompatConfig.StickModeEntry left, ModCompatConfig.StickModeEntry right) {
        ActionBinding binding = registry.getEffectiveBinding(actionId, layer);
        if (!binding.isBound()) return 0f;
        List<String> buttons = binding.getControllerButtons();
        if (usesOccupiedStick(buttons, left, right)) return 0f;
        // A single stick direction gives its analog value, so cursor speed follows the stick's
        // deflection.
        if (buttons.size() == 1 && AxisValueResolver.isAxisButton(buttons.get(0))) {
            return AxisValueResolver.resolve(buttons.get(0), state);
        }
        return allPressed(buttons, current) ? 1f : 0f;
    }

    /** True when a button is a direction of a stick whose mode takes that stick over. */
    private static boolean usesOccupiedStick(List<String> buttons, ModCompatConfig.StickModeEntry left,
                                             ModCompatConfig.StickModeEntry right) {
        boolean leftTaken = left != null && StickOccupancy.occupies(left.behavior);
        boolean rightTaken = right != null && StickOccupancy.occupies(right.behavior);
        // With neither stick taken, no button can hit an occupied stick.
        if (!leftTaken && !rightTaken) return false;
        for (String button : buttons) {
            String axis = AxisValueResolver.axisOf(button);
            if (axis == null) continue;
            // Axis names starting with left belong to the left stick; every other axis counts as
            // the right stick.
            if (axis.startsWith("left") ? leftTaken : rightTaken) return true;
        }
        return false;
    }

    // ==================== Combos ====================

    private void runCombos(ActiveComboManager manager, List<ActionBinding> candidates, Map<String, Boolean> current,
                           java.util.function.Function<String, ActionBinding> resolve, EventSink sink) {
        // Cleared before the tick, so emissions from an earlier run are never replayed.
        recording.emissions().clear();
        manager.onTick(current, previous, candidates,
                registry.getTapThresholdTicks(), registry.getDelayPressTicks(),
                registry.getLongPressThresholdTicks(), recording);
        // Interrupts edit the recorded list before anything is dispatched.
        DoubleHoldInterrupt.apply(recording.emissions(), resolve);
        // Replayed from a copy, since a dispatched action may run another tick step.
        List<RecordingEventSink.Emission> emissions = new ArrayList<>(recording.emissions());
        recording.emissions().clear();
        for (RecordingEventSink.Emission em : emissions) {
            // Emissions emptied by the interrupt are skipped.
            if (!em.events.isEmpty()) sink.emit(em.actionId, em.events);
        }
    }

    // ==================== Release and cleanup ====================

    /** Lets go of everything the mapper holds down: combos, actions, virtual keys and modifiers. */
    private void releaseHeld() {
        // Combos are destroyed silently; the actions they held are released directly below.
        gameCombos.destroyAll(NO_EVENTS);
        guiCombos.destroyAll(NO_EVENTS);
        // Copied because the tracker's set is cleared right after the loop.
        for (String actionId : List.copyOf(actionStateTracker.getActiveGameActions())) {
            actionDispatcher.activateAction(actionId, false);
        }
        actionStateTracker.clearAllGame();
        comboHeldGame.clear();
        toggledOnGame.clear();
        releaseGuiActions();
        if (virtualKbmManager != null) {
            virtualKbmManager.releaseAll();
        }
        // Virtual modifiers and polled key states are cleared as well, so no modifier stays down
        // after a mute.
        ActionDispatcher.clearVirtualModifiers();
        GlfwPollKeyState.clearAll();
        layerTapTracker.clear();
        trackedTaps.clear();
        spoiledTaps.clear();
        deleteTextCapture = Set.of();
        radialHeldAction = null;
    }

    /**
     * Run when another gamepad is selected: held buttons are released and context-bound state is
     * dropped, so nothing from the old pad carries over.
     */
    public void cleanupAfterContextSwitch() {
        releaseHeld();
        // The latches are reset here and when disabling, but not when a capture lock is taken.
        toggleSneakActive = false;
        toggleSprintActive = false;
        // Instead of holding buttons out, the next tick takes whatever is held as its edge
        // reference through resyncEdges.
        heldOut.clear();
        cursorController.reset();
        leftRadialCursor.reset();
        rightRadialCursor.reset();
        stateRuntime.clearPending();
        resyncEdges = true;
        ControlFlexLogger.logInfo("[BindingMapper] cleanup after context switch");
    }

    public boolean isControllerEnabled() {
        return controllerEnabled;
    }

    public void setControllerEnabled(boolean enabled) {
        // Repeated calls with the same value do nothing, so the release and the log happen once
        // per change.
        if (controllerEnabled == enabled) return;
        controllerEnabled = enabled;
        if (!enabled) {
            releaseHeld();
            toggleSneakActive = false;
            toggleSprintActive = false;
            cursorController.reset();
        }
        ControlFlexLogger.logInfo("[BindingMapper] controller " + (enabled ? "enabled" : "disabled"));
    }

    // ==================== Capture lock ====================

    /** Mutes dispatch until every owner has released; the first owner lets go of held actions. */
    public void acquireCapturingBinding(String owner) {
        // add returns false for an owner already in the set, so acquiring again does not release
        // again; only the first owner triggers releaseHeld.
        if (captureOwners.add(owner) && captureOwners.size() == 1) {
            releaseHeld();
        }
    }

    public void releaseCapturingBinding(String owner) {
        // Removing an unknown owner does nothing; dispatch resumes only once the set is empty.
        captureOwners.remove(owner);
    }

    public boolean isCapturingBinding() {
        return !captureOwners.isEmpty();
    }

    // ==================== Overlay ====================

    public boolean isOverlayPhaseActive() {
        return phase == InputPhase.OVERLAY;
    }

    /** Pops the newest API overlay layer; returns how many were popped (0 or 1). */
    public int exitTopOverlay() {
        // At most one layer is popped per call, so callers loop to clear several.
        return InteractiveContextRegistry.getInstance().popForeground() != null ? 1 : 0;
    }

    // ==================== Toggle latches ====================

    public boolean isToggleSneakActive() {
        return toggleSneakActive;
    }

    public void setToggleSneakActive(boolean active) {
        // Set directly; the next compose starts from this value.
        toggleSneakActive = active;
    }

    public boolean isToggleSprintActive() {
        return toggleSprintActive;
    }

    public void setToggleSprintActive(boolean active) {
        toggleSprintActive = active;
    }

    // ==================== Virtual modifiers (read by mixins) ====================

    /**
     * The modifier family of a key code (SDL scancodes, as {@link VirtualKbmKeyDef} uses); with
     * Ctrl shown as Cmd the GUI keys stand for the control family.
     */
    public static ModifierKey virtualModifierFamily(int key, boolean replaceCtrlWithCmd) {
        if (key == InputConstants.KEY_LSHIFT || key == InputConstants.KEY_RSHIFT) return ModifierKey.SHIFT;
        // With replaceCtrlWithCmd the left and right control codes are not matched, and only the
        // two literal codes count as CONTROL.
        if (replaceCtrlWithCmd ? (key == 227 || key == 231) : (key == InputConstants.KEY_LCONTROL || key == InputConstants.KEY_RCONTROL)) {
            return ModifierKey.CONTROL;
        }
        if (key == InputConstants.KEY_LALT || key == InputConstants.KEY_RALT) return ModifierKey.ALT;
        return ModifierKey.NONE;
    }

    public static boolean isVirtualModifierDown(ModifierKey family) {
        return switch (family) {
            case SHIFT -> ActionDispatcher.isVirtualShiftDown();
            case CONTROL -> ActionDispatcher.isVirtualControlDown();
            case ALT -> ActionDispatcher.isVirtualAltDown();
            // NONE is never down, so a key with no modifier family reads as not held.
            case NONE -> false;
        };
    }

    public static boolean isVirtualShiftDown() {
        return ActionDispatcher.isVirtualShiftDown();
    }

    // ==================== Accessors ====================

    public ActionDispatcher getActionDispatcher() {
        return actionDispatcher;
    }

    public ActionStateTracker getActionStateTracker() {
        return actionStateTracker;
    }

    public AnalogBindingResolver getAnalogResolver() {
        return analogResolver;
    }

    public CursorController getCursorController() {
        return cursorController;
    }

    public GuiActionHandler getGuiActionHandler() {
        return guiActionHandler;
    }

    public StickModeController getStickModeController() {
        return stickModeController;
    }

    // ==================== Button helpers ====================

    private static boolean allPressed(List<String> buttons, Map<String, Boolean> states) {
        // An empty list counts as all pressed, and a button missing from the map counts as
        // released.
        for (String button : buttons) {
            if (!Boolean.TRUE.equals(states.get(button))) return false;
        }
        return true;
    }

    private static boolean anyJustPressed(List<String> buttons, Map<String, Boolean> current,
                                          Map<String, Boolean> prev) {
        for (String button : buttons) {
            // A button missing from prev counts as released, so a button appearing for the first
            // time is a press edge.
            if (Boolean.TRUE.equals(current.get(button)) && !Boolean.TRUE.equals(prev.get(button))) return true;
        }
        return false;
    }

    private static boolean anyJustReleased(List<String> buttons, Map<String, Boolean> current,
                                           Map<String, Boolean> prev) {
        for (String button : buttons) {
            // A button missing from current counts as released, so a button that disappears from
            // the map gives a release edge.
            if (!Boolean.TRUE.equals(current.get(button)) && Boolean.TRUE.equals(prev.get(button))) return true;
        }
        return false;
    }

    private static boolean sharesAny(List<String> buttons, Set<String> others) {
        for (String button : buttons) {
            if (others.contains(button)) return true;
        }
        return false;
    }

    /** A controller (not keyboard) button went down this tick. */
    private boolean anyControllerJustPressed(Map<String, Boolean> current) {
        for (Map.Entry<String, Boolean> e : current.entrySet()) {
            // The key_ prefix marks keyboard ids, which never count as controller presses here.
            if (e.getKey().startsWith("key_")) continue;
            if (Boolean.TRUE.equals(e.getValue()) && !Boolean.TRUE.equals(previous.get(e.getKey()))) return true;
        }
        return false;
    }
}
