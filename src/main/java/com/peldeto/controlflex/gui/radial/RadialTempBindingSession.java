/*
 * Runs the temporary action dispatch that follows triggering a binding or use-item radial entry,
 * as a phase machine held in one instance's fields. onTriggerPress starts a session only from IDLE
 * and sets the first phase; tickWhileScreenOpen then moves it forward while the menu screen is
 * still open. dismissAndEnterDispatch pushes an overlay frame, closes the screen and enters
 * DISPATCH. From then on, tickWhileDispatch polls the timeout, the controller connection and the
 * trigger buttons. forceEnd releases the mapped action, clears this session's frame, restores the
 * shared UseItemTask and resets every per-session field, leaving the instance ready for the next
 * press.
 */
package com.peldeto.controlflex.gui.radial;

import com.peldeto.controlflex.ControlFlex;
import com.peldeto.controlflex.binding.ActionBinding;
import com.peldeto.controlflex.binding.BindingMapper;
import com.peldeto.controlflex.binding.BindingRegistry;
import com.peldeto.controlflex.binding.TriggerMode;
import com.peldeto.controlflex.compat.MCCompat;
import com.peldeto.controlflex.input.ControllerState;
import com.peldeto.controlflex.util.ControlFlexLogger;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;

import org.jetbrains.annotations.Nullable;

/**
 * Temp-binding dispatch for binding and use-item radial entries.
 *
 * <p>After confirm / use-resolution completes, the menu screen closes and a dispatch
 * overlay is installed. The session ends when the trigger buttons are released, the
 * controller disconnects or the dispatch times out.
 */
public final class RadialTempBindingSession {

    /**
     * Counted in DISPATCH ticks. tickWhileDispatch increments the counter before comparing with >,
     * so the session ends on the 201st dispatch tick.
     */
    private static final int SESSION_TIMEOUT = 200;

    /**
     * Normal flow is IDLE, then USE_PREP, WAIT_TRIGGER_RELEASE or DISMISS_PENDING, then DISPATCH,
     * then back to IDLE. RESTORING is held only for the span of forceEnd's cleanup calls.
     */
    public enum Phase {
        IDLE,
        USE_PREP,
        WAIT_TRIGGER_RELEASE,
        DISMISS_PENDING,
        DISPATCH,
        RESTORING
    }

    public enum TriggerSource {
        CONFIRM,
        USE_KEY,
        DESTROY_KEY
    }

    /**
     * Result of onTriggerPress. Every value other than ACCEPTED leaves the session idle.
     */
    public enum TriggerResult {
        ACCEPTED,
        REJECTED_WRONG_KEY,
        REJECTED_BUSY,
        REJECTED_UNSUPPORTED
    }

    /**
     * Only TRIGGER_RELEASE keeps the open-key suppression when forceEnd runs; every other reason
     * clears it.
     */
    public enum SessionEndReason {
        TRIGGER_RELEASE,
        CANCEL,
        SCREEN_CLOSE,
        CONTROLLER_DISCONNECT,
        TASK_FAILED,
        TIMEOUT
    }

    private final RadialBindingOverlay overlay = new RadialBindingOverlay();
    private Phase phase = Phase.IDLE;
    /**
     * A fresh random UUID is made per session and keys the overlay frame, so forceEnd clears only
     * this session's frame. It is empty while idle.
     */
    private String sessionId = "";
    /**
     * Empty while idle, and forceEnd skips releasing the action when it is empty.
     */
    private String mappedActionId = "";
    private String sessionLayer = "main";
    /**
     * beginSession copies the caller's list, so later changes the caller makes to it do not alter
     * which buttons are polled.
     */
    private List<String> sessionTriggerButtons = List.of();
    private TriggerSource activeTriggerSource = TriggerSource.CONFIRM;
    private TriggerMode overlayTriggerMode = TriggerMode.PRESS;
    /**
     * Reset when a session begins, when DISPATCH is entered and when the session ends, so it
     * counts only dispatch ticks.
     */
    private int phaseTicks = 0;
    /**
     * Set when DISPATCH is entered and cleared either by consumePendingSyntheticPress or by
     * forceEnd.
     */
    private boolean pendingSyntheticPress = false;
    /**
     * Set when an open-key button is still held as the menu closes for dispatch. It is cleared
     * through clearSuppressOpenUntilOpenKeyReleased, either by the caller or by forceEnd for
     * reasons other than trigger release.
     */
    private boolean suppressOpenUntilOpenKeyReleased = false;
    private List<String> suppressOpenKeyButtons = List.of();

    /**
     * Non-null only for use-item sessions. It selects the USE_PREP handling and the press-or-hold
     * choice made at dispatch.
     */
    private @Nullable UseItemRadialItem activeUseItem;

    public RadialBindingOverlay getOverlay() {
        return overlay;
    }

    public Phase getPhase() {
        return phase;
    }

    /**
     * RESTORING counts as inactive, so the calls forceEnd makes during cleanup already see the
     * session as ended.
     */
    public boolean isActive() {
        return phase != Phase.IDLE && phase != Phase.RESTORING;
    }

    public boolean isDispatchPhase() {
        return phase == Phase.DISPATCH;
    }

    public boolean isHoldUseDispatch() {
        return isHoldRadialDispatch() && activeUseItem != null && activeUseItem.isHoldUseItem();
    }

    /**
     * Reads the mode of the active overlay frame, not overlayTriggerMode. dismissAndEnterDispatch
     * can turn a HOLD use item into a PRESS frame when the buttons are already up.
     */
    public boolean isHoldRadialDispatch() {
        if (phase != Phase.DISPATCH) return false;
        RadialBindingOverlay.Frame frame = overlay.getActiveFrame();
        return frame != null && frame.triggerMode() == TriggerMode.HOLD;
    }

    public String getMappedActionId() {
        return mappedActionId;
    }

    public String getSessionLayer() {
        return sessionLayer;
    }

    public TriggerSource getActiveTriggerSource() {
        return activeTriggerSource;
    }

    public List<String> getSessionTriggerButtons() {
        return sessionTriggerButtons;
    }

    public TriggerMode getOverlayTriggerMode() {
        return overlayTriggerMode;
    }

    /**
     * Returns and clears the one-shot synthetic press flag set when the overlay is installed.
     */
    public boolean consumePendingSyntheticPress() {
        if (!pendingSyntheticPress) return false;
        pendingSyntheticPress = false;
        return true;
    }

    public boolean isSuppressOpenUntilOpenKeyReleased() {
        return suppressOpenUntilOpenKeyReleased;
    }

    public void clearSuppressOpenUntilOpenKeyReleased() {
        suppressOpenUntilOpenKeyReleased = false;
        suppressOpenKeyButtons = List.of();
    }

    public List<String> getSuppressOpenKeyButtons() {
        return suppressOpenKeyButtons;
    }

    /**
     * The busy check comes first, so any press during a running session is rejected as busy, even
     * for an entry type this class does not handle.
     */
    public TriggerResult onTriggerPress(RadialItem item, TriggerSource source,
                                        List<String> triggerButtons, String layer) {
        if (isActive()) return TriggerResult.REJECTED_BUSY;

        if (item instanceof BindingRadialItem binding) {
            return startKeybindingSession(binding, source, triggerButtons, layer);
        }
        if (item instanceof UseItemRadialItem useItem) {
            return startUseItemSession(useItem, source, triggerButtons, layer);
        }
        return TriggerResult.REJECTED_UNSUPPORTED;
    }

    private TriggerResult startKeybindingSession(BindingRadialItem binding, TriggerSource source,
                                                    List<String> triggerButtons, String layer) {
        // Binding entries start only from the confirm input; the use and destroy keys are
        // rejected.
        if (source != TriggerSource.CONFIRM) return TriggerResult.REJECTED_WRONG_KEY;

        String targetActionId = binding.getTargetActionId();
        BindingRegistry registry = ControlFlex.getBindingRegistry();
        ActionBinding effective = registry.getEffectiveBinding(targetActionId, layer);
        // An unbound action falls back to PRESS, so the menu dismisses at once instead of waiting
        // for a release.
        TriggerMode mode = effective.isBound() ? effective.getTriggerMode() : TriggerMode.PRESS;

        beginSession(targetActionId, layer, triggerButtons, source, mode, null);

        // HOLD bindings wait in WAIT_TRIGGER_RELEASE until the trigger buttons are no longer all
        // held. PRESS bindings go straight to DISMISS_PENDING and dispatch on the next screen
        // tick.
        if (mode == TriggerMode.HOLD) {
            phase = Phase.WAIT_TRIGGER_RELEASE;
        } else {
            phase = Phase.DISMISS_PENDING;
        }
        ControlFlexLogger.logDebug("[RadialSession] keybinding " + phase + " action=" + targetActionId);
        return TriggerResult.ACCEPTED;
    }

    private TriggerResult startUseItemSession(UseItemRadialItem useItem, TriggerSource source,
                                                 List<String> triggerButtons, String layer) {
        if (!isValidUseItemTrigger(useItem, source)) return TriggerResult.REJECTED_WRONG_KEY;

        // The task's outcome maps onto trigger results. Only OK starts a session; ITEM_NOT_FOUND
        // and NO_PLAYER are both reported as unsupported.
        UseItemTask.StartResult start = UseItemTask.tryStart(useItem, layer);
        return switch (start) {
            case OK -> {
                // USE maps to the "use" action and any other interaction mode maps to "attack".
                String actionId = useItem.getInteractionMode() == ItemInteractionMode.USE
                    ? "use" : "attack";
                beginSession(actionId, layer, triggerButtons, source,
                    resolveUseItemOverlayMode(useItem, layer), useItem);
                phase = Phase.USE_PREP;
                ControlFlexLogger.logDebug("[RadialSession] USE_PREP action="
                    + actionId + " source=" + source);
                yield TriggerResult.ACCEPTED;
            }
            case BUSY -> TriggerResult.REJECTED_BUSY;
            case ITEM_NOT_FOUND, NO_PLAYER -> TriggerResult.REJECTED_UNSUPPORTED;
        };
    }

    /**
     * DESTROY items, and USE items whose stack has a positive use duration, get a HOLD overlay;
     * all others get PRESS.
     */
    private static TriggerMode resolveUseItemOverlayMode(UseItemRadialItem useItem, String layer) {
        if (useItem.getInteractionMode() == ItemInteractionMode.DESTROY) {
            return TriggerMode.HOLD;
        }
        if (useItem.isHoldUseItem()) {
            return TriggerMode.HOLD;
        }
        return TriggerMode.PRESS;
    }

    /**
     * Same condition as resolveUseItemOverlayMode. Dispatch uses it to choose HOLD or PRESS from
     * whether the trigger buttons are still down.
     */
    private static boolean supportsRadialPressAndHold(UseItemRadialItem item) {
        return item.getInteractionMode() == ItemInteractionMode.DESTROY
            || item.isHoldUseItem();
    }

    /**
     * Overwrites every per-session field and resets the tick count, but does not set the phase.
     * Each caller assigns the phase right after this call.
     */
    private void beginSession(String targetActionId, String layer, List<String> triggerButtons,
                              TriggerSource source, TriggerMode mode,
                              @Nullable UseItemRadialItem useItem) {
        sessionId = UUID.randomUUID().toString();
        mappedActionId = targetActionId;
        sessionLayer = layer;
        sessionTriggerButtons = List.copyOf(triggerButtons);
        activeTriggerSource = source;
        overlayTriggerMode = mode;
        activeUseItem = useItem;
        phaseTicks = 0;
    }

    /**
     * CONFIRM is accepted for any item, USE_KEY only for USE items and DESTROY_KEY only for
     * DESTROY items. For example, a DESTROY item triggered by USE_KEY returns false, which becomes
     * REJECTED_WRONG_KEY.
     */
    public static boolean isValidUseItemTrigger(UseItemRadialItem item, TriggerSource source) {
        ItemInteractionMode mode = item.getInteractionMode();
        if (source == TriggerSource.CONFIRM) return true;
        if (mode == ItemInteractionMode.USE && source == TriggerSource.USE_KEY) return true;
        return mode == ItemInteractionMode.DESTROY && source == TriggerSource.DESTROY_KEY;
    }

    /**
     * Release events from any source other than the one that started the session are ignored.
     */
    public void onTriggerRelease(TriggerSource source) {
        if (!isActive() || source != activeTriggerSource) return;

        if (phase == Phase.WAIT_TRIGGER_RELEASE) {
            phase = Phase.DISMISS_PENDING;
            return;
        }
        // A use item in preparation ignores the release; tickWhileScreenOpen advances it once
        // UseItemTask asks for dismissal.
        if (phase == Phase.USE_PREP && activeUseItem != null) {
            return;
        }
        // In DISPATCH the release is picked up by tickWhileDispatch polling the buttons, not by
        // this event; DISMISS_PENDING still moves on to dispatch at the next screen tick.
        if (phase != Phase.DISPATCH && phase != Phase.DISMISS_PENDING) {
            forceEnd(SessionEndReason.TRIGGER_RELEASE);
        }
    }

    /**
     * The phase checks fall through in order, so a USE_PREP session whose task requests dismissal
     * reaches dismissAndEnterDispatch in the same tick.
     */
    public void tickWhileScreenOpen(net.minecraft.client.Minecraft mc, RadialMenuScreen screen) {
        if (phase == Phase.USE_PREP) {
            UseItemTask task = RadialMenuManager.getInstance().getUseItemTask();
            if (task.consumePendingDismiss()) {
                phase = Phase.DISMISS_PENDING;
            } else if (!task.isActive()) {
                // A task that is no longer active and never requested dismissal ends the session
                // as failed.
                forceEnd(SessionEndReason.TASK_FAILED);
                return;
            }
        }

        if (phase == Phase.WAIT_TRIGGER_RELEASE) {
            ControllerState state = ControlFlex.getInputPoller().getControllerState();
            // Release is also detected by polling here, not only through the onTriggerRelease
            // event.
            if (!areAllButtonsPressed(sessionTriggerButtons, state)) {
                phase = Phase.DISMISS_PENDING;
            }
            // Returning here means dispatch starts on the tick after the release is seen, not on
            // the same tick.
            return;
        }

        if (phase == Phase.DISMISS_PENDING) {
            dismissAndEnterDispatch(mc, screen);
        }
    }

    /**
     * Timeout is checked before the controller state, so an expired session ends as TIMEOUT even
     * if the controller has also disconnected.
     */
    public void tickWhileDispatch(net.minecraft.client.Minecraft mc) {
        if (phase != Phase.DISPATCH) return;

        phaseTicks++;
        if (phaseTicks > SESSION_TIMEOUT) {
            forceEnd(SessionEndReason.TIMEOUT);
            return;
        }

        ControllerState state = ControlFlex.getInputPoller().getControllerState();
        if (!state.isConnected) {
            forceEnd(SessionEndReason.CONTROLLER_DISCONNECT);
            return;
        }

        // An empty trigger-button list counts as not held, so such a session ends on its first
        // dispatch tick.
        if (!areAllButtonsPressed(sessionTriggerButtons, state)) {
            forceEnd(SessionEndReason.TRIGGER_RELEASE);
        }
    }

    /**
     * Returns at once when already IDLE, so repeated calls are harmless.
     */
    public void forceEnd(SessionEndReason reason) {
        if (phase == Phase.IDLE) return;

        ControlFlexLogger.logDebug("[RadialSession] forceEnd " + reason + " action=" + mappedActionId);

        // The mapped action is deactivated only when dispatch was running and the state tracker
        // has no release pending for it. This keeps a release from being sent a second time.
        if (phase == Phase.DISPATCH && !mappedActionId.isEmpty()) {
            BindingMapper mapper = ControlFlex.getBindingMapper();
            if (mapper != null) {
                boolean pending = mapper.getActionStateTracker().isPendingRelease(mappedActionId);
                if (!pending) {
                    mapper.getActionDispatcher().activateAction(mappedActionId, false);
                }
            }
        }

        // Marks the session inactive before the overlay and task cleanup calls run.
        phase = Phase.RESTORING;
        overlay.clearFrame(sessionId);
        RadialMenuManager.getInstance().getUseItemTask().forceRestoreIfActive();

        sessionId = "";
        mappedActionId = "";
        sessionTriggerButtons = List.of();
        activeUseItem = null;
        pendingSyntheticPress = false;
        phase = Phase.IDLE;
        phaseTicks = 0;
        // After a trigger release the suppression is kept, so the menu does not reopen while the
        // open key is still held.
        if (reason != SessionEndReason.TRIGGER_RELEASE) {
            clearSuppressOpenUntilOpenKeyReleased();
        }
    }

    /**
     * The order of steps matters: the dispatch mode is chosen, the frame is pushed, the phase and
     * flags are set, the task is notified, and the screen is closed last.
     */
    private void dismissAndEnterDispatch(net.minecraft.client.Minecraft mc, RadialMenuScreen screen) {
        ControllerState state = ControlFlex.getInputPoller().getControllerState();
        boolean buttonsHeld = areAllButtonsPressed(sessionTriggerButtons, state);

        TriggerMode dispatchMode = overlayTriggerMode;
        // Example: a DESTROY item whose buttons are still down gets a HOLD frame; if they were
        // already released, it gets a PRESS frame.
        if (activeUseItem != null && supportsRadialPressAndHold(activeUseItem)) {
            dispatchMode = buttonsHeld ? TriggerMode.HOLD : TriggerMode.PRESS;
        }

        // The frame gets its own mutable copy of the trigger buttons.
        overlay.pushFrame(new RadialBindingOverlay.Frame(
            sessionId, mappedActionId, sessionLayer, new ArrayList<>(sessionTriggerButtons),
            dispatchMode));
        phase = Phase.DISPATCH;
        phaseTicks = 0;

        if (activeUseItem == null) {
            pendingSyntheticPress = true;
        } else {
            pendingSyntheticPress = true;
        }

        List<String> openKeyButtons = screen.getOpenKeyButtons();
        // Any single open-key button still pressed is enough to suppress reopening the menu.
        if (!openKeyButtons.isEmpty() && isAnyButtonPressed(openKeyButtons, state)) {
            suppressOpenUntilOpenKeyReleased = true;
            suppressOpenKeyButtons = List.copyOf(openKeyButtons);
        } else {
            clearSuppressOpenUntilOpenKeyReleased();
        }

        if (activeUseItem != null) {
            RadialMenuManager.getInstance().getUseItemTask().onDispatchStarted();
        }

        // The screen is closed only if the radial screen is still the one shown, so another screen
        // opened in between stays open.
        if (MCCompat.getScreen(mc) == screen) {
            MCCompat.setScreen(mc, null);
        }

        ControlFlexLogger.logDebug("[RadialSession] DISPATCH overlay installed for " + mappedActionId);
    }

    /**
     * An empty list returns false, so a session with no trigger buttons never counts as held.
     */
    private static boolean areAllButtonsPressed(List<String> buttons, ControllerState state) {
        if (buttons.isEmpty()) return false;
        for (String btn : buttons) {
            if (!state.isButtonPressed(btn)) return false;
        }
        return true;
    }

    /**
     * An empty list returns false, so no suppression is set when the screen reports no open-key
     * buttons.
     */
    private static boolean isAnyButtonPressed(List<String> buttons, ControllerState state) {
        if (buttons.isEmpty()) return false;
        for (String btn : buttons) {
            if (state.isButtonPressed(btn)) return true;
        }
        return false;
    }
}
