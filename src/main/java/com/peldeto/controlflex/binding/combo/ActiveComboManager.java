/*
 * Runs all active combos once per tick and decides which bindings become new combos. onTick steps
 * every combo and forwards its events, with double-press and double-tap marks added, to the sink.
 * It then destroys combos whose buttons are all up, and finally activates each candidate binding
 * whose buttons all went down this tick, destroying the smaller combos it strictly contains. A
 * per-button reference count records how many active combos own each button and changes on every
 * create and destroy. Recent taps are remembered per action and button set for up to
 * tapThresholdTicks ticks to detect double presses.
 */
package com.peldeto.controlflex.binding.combo;

import com.peldeto.controlflex.binding.ActionBinding;
import com.peldeto.controlflex.binding.BindingRegistry;
import com.peldeto.controlflex.util.ControlFlexLogger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

public final class ActiveComboManager {

    /**
     * Keyed by action id and iterated in activation order, so combos are stepped and destroyed in
     * that order each tick.
     */
    private final Map<String, ActiveCombo> active = new LinkedHashMap<>();

    /**
     * Number of active combos that own each button; a missing entry means zero, since
     * releaseButtons removes entries instead of storing zero.
     */
    private final Map<String, Integer> buttonRefCounts = new HashMap<>();

    private int tick;

    /**
     * Tick of the latest TAP for each window key; entries older than tapThresholdTicks are pruned
     * at the start of each tick.
     */
    private final Map<String, Integer> lastQualifiedTapTick = new HashMap<>();

    public void onTick(Map<String, Boolean> currentButtons,
                       Map<String, Boolean> previousButtons,
                       List<ActionBinding> candidateBindings,
                       int tapThresholdTicks,
                       int delayPressTicks,
                       int longPressThresholdTicks,
                       EventSink sink) {
        tick++;
        // Pruning runs before stepping: with threshold 5, a tap at tick 10 survives through tick
        // 15 and is removed at tick 16, which matches the dt <= threshold test in inDoubleWindow.
        pruneWindows(tapThresholdTicks);

        // Combos created later in this tick are not stepped here, so a new combo gets its first
        // step (HOLD, holdTicks 1) on the next tick.
        for (ActiveCombo combo : active.values()) {
            List<Event> events = combo.step(currentButtons,
                    tapThresholdTicks, delayPressTicks, longPressThresholdTicks);
            annotateDoubleEvents(combo, events, tapThresholdTicks);
            if (!events.isEmpty()) {
                sink.emit(combo.actionId, events);
            }
        }

        Iterator<Map.Entry<String, ActiveCombo>> it = active.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, ActiveCombo> entry = it.next();
            ActiveCombo combo = entry.getValue();
            // A combo that emitted RELEASE above is destroyed in the same tick if none of its
            // buttons is still down; if one is still held, it stays RELEASED and can press again.
            if (combo.isFullyReleased(currentButtons)) {
                sink.emit(combo.actionId, List.of(Event.DESTROY));
                releaseButtons(combo.ownedButtons);
                it.remove();
            }
        }

        for (ActionBinding binding : candidateBindings) {
            // Activation needs a rising edge: all buttons down now but not all down in
            // previousButtons, so a combo that stays held is not recreated every tick.
            if (active.containsKey(binding.getActionId())) continue;
            if (!allDownEdge(binding, currentButtons, previousButtons)) continue;
            // Blocked when an active combo shares a button but is neither the same set nor a
            // proper subset; for example, active {A,B} blocks {B,C} but not {A,B,C}.
            if (hasConflictOverlap(binding, active)) continue;

            // Proper subsets are upgraded: with {A} active and {A,B} activating, A's combo gets
            // RELEASE and DESTROY and loses its tap window before the new combo takes the buttons.
            List<ActiveCombo> toDestroy = new ArrayList<>();
            for (ActiveCombo existing : active.values()) {
                if (isProperSubset(existing.ownedButtons, binding.getControllerButtons())) {
                    toDestroy.add(existing);
                }
            }
            for (ActiveCombo victim : toDestroy) {
                dropWindow(victim.actionId, victim.ownedButtons);
                sink.emit(victim.actionId, List.of(Event.RELEASE, Event.DESTROY));
                active.remove(victim.actionId);
                releaseButtons(victim.ownedButtons);
                ControlFlexLogger.logInfo("[ComboManager] UPGRADE: " + victim.actionId
                        + " destroyed by " + binding.getActionId()
                        + " (" + victim.ownedButtons + " ⊊ " + binding.getControllerButtons() + ")");
            }

            ActiveCombo newCombo = createCombo(binding);
            active.put(binding.getActionId(), newCombo);
            acquireButtons(binding.getControllerButtons());

            List<Event> initial = new ArrayList<>();
            initial.add(Event.PRESS);
            initial.add(Event.HOLD);
            // Annotation can add DOUBLE_PRESS here if the same action on the same buttons tapped
            // within tapThresholdTicks.
            annotateDoubleEvents(newCombo, initial, tapThresholdTicks);
            sink.emit(binding.getActionId(), initial);
            ControlFlexLogger.logInfo("[ComboManager] ACTIVATE: " + binding.getActionId()
                    + " buttons=" + binding.getControllerButtons()
                    + " total active=" + active.size()
                    + " refCounts=" + buttonRefCounts);
        }
    }

    private ActiveCombo createCombo(ActionBinding binding) {
        return new ActiveCombo(binding);
    }

    public void destroyAll(EventSink sink) {
        for (ActiveCombo combo : active.values()) {
            emitDestroyEvents(combo, sink);
        }
        active.clear();
        buttonRefCounts.clear();
        lastQualifiedTapTick.clear();
    }

    /**
     * Unlike destroyAll, clears tap windows only for the removed combos and keeps the reference
     * counts correct for the combos that stay.
     */
    public void destroyAllExcept(Predicate<ActiveCombo> keep, EventSink sink) {
        Iterator<Map.Entry<String, ActiveCombo>> it = active.entrySet().iterator();
        while (it.hasNext()) {
            ActiveCombo c = it.next().getValue();
            if (keep.test(c)) continue;
            dropWindow(c.actionId, c.ownedButtons);
            emitDestroyEvents(c, sink);
            releaseButtons(c.ownedButtons);
            it.remove();
        }
    }

    public void destroyOne(ActiveCombo c, EventSink sink) {
        // Tears down only a combo that is still registered, so a second call emits no duplicate
        // events and releases no buttons twice.
        if (active.remove(c.actionId) != null) {
            dropWindow(c.actionId, c.ownedButtons);
            emitDestroyEvents(c, sink);
            releaseButtons(c.ownedButtons);
        }
    }

    /**
     * Same teardown as destroyOne, but no events are sent.
     */
    public void destroyOneSilently(String actionId) {
        ActiveCombo c = active.remove(actionId);
        if (c != null) {
            dropWindow(c.actionId, c.ownedButtons);
            releaseButtons(c.ownedButtons);
        }
    }

    /**
     * Registers a combo with no edge check, conflict test or events; its buttons are still
     * counted, so isOwned reflects it. An already-active id returns the existing combo without
     * counting its buttons again.
     */
    public ActiveCombo activateOneSilently(ActionBinding binding) {
        String id = binding.getActionId();
        ActiveCombo existing = active.get(id);
        if (existing != null) {

            ControlFlexLogger.logWarning("[ComboManager] activateOneSilently called on already-active action "
                            + id + " ; skip duplicate creation");
            return existing;
        }
        ActiveCombo c = createCombo(binding);
        active.put(id, c);
        acquireButtons(binding.getControllerButtons());
        return c;
    }

    private void emitDestroyEvents(ActiveCombo c, EventSink sink) {
        // A pressed combo gets RELEASE before DESTROY, so listeners see every press matched by a
        // release; a combo that is already released gets only DESTROY.
        if (c.phase == ActiveCombo.Phase.PRESSED) {
            sink.emit(c.actionId, List.of(Event.RELEASE, Event.DESTROY));
        } else {
            sink.emit(c.actionId, List.of(Event.DESTROY));
        }
    }

    /**
     * Live read-only view of the map rather than a copy, so it follows later activations and
     * removals.
     */
    public Collection<ActiveCombo> snapshot() {
        return Collections.unmodifiableCollection(active.values());
    }

    public boolean isOwned(String button) {
        return buttonRefCounts.getOrDefault(button, 0) > 0;
    }

    public boolean hasActiveCombos() {
        return !active.isEmpty();
    }

    public int activeCount() {
        return active.size();
    }

    private void acquireButtons(Collection<String> buttons) {
        for (String btn : buttons) {
            buttonRefCounts.merge(btn, 1, Integer::sum);
        }
    }

    private void releaseButtons(Collection<String> buttons) {
        for (String btn : buttons) {
            // A count of 1 or a missing entry removes the button, so stored counts never reach
            // zero or below.
            int count = buttonRefCounts.getOrDefault(btn, 0);
            if (count <= 1) buttonRefCounts.remove(btn);
            else buttonRefCounts.put(btn, count - 1);
        }
    }

    private boolean allDownEdge(ActionBinding binding,
                                Map<String, Boolean> current,
                                Map<String, Boolean> previous) {
        for (String btn : binding.getControllerButtons()) {
            Boolean cur = current.get(btn);
            if (cur == null || !cur) return false;
        }
        // Any button that is missing or up in previous breaks the all-down state, which makes this
        // tick an edge.
        boolean allPreviouslyDown = true;
        for (String btn : binding.getControllerButtons()) {
            Boolean prev = previous.get(btn);
            if (prev == null || !prev) {
                allPreviouslyDown = false;
                break;
            }
        }
        return !allPreviouslyDown;
    }

    private boolean hasConflictOverlap(ActionBinding binding,
                                       Map<String, ActiveCombo> activeCombos) {
        List<String> newButtons = binding.getControllerButtons();
        Set<String> newButtonSet=new HashSet<>(newButtons);

        for (ActiveCombo existing : activeCombos.values()) {
            boolean hasOverlap=false;
            for (String btn : existing.ownedButtons) {
                if (newButtonSet.contains(btn)) {
                    hasOverlap = true;
                    break;
                }
            }
            if (!hasOverlap) continue;

            if (existing.ownedButtons.equals(newButtonSet)) continue;

            if (isProperSubset(existing.ownedButtons, newButtons)) continue;

            return true;
        }
        return false;
    }

    private boolean isProperSubset(Set<String> subset, List<String> superset) {
        // Compares sizes first, so an equal or larger subset returns false at once; for example,
        // {A} against [A,B] is true, and {A,B} against [A,B] is false.
        if (subset.size() >= superset.size()) return false;
        Set<String> supersetSet=new HashSet<>(superset);
        return supersetSet.containsAll(subset);
    }

    private void pruneWindows(int tapThresholdTicks) {
        lastQualifiedTapTick.entrySet().removeIf(
                e -> tick - e.getValue() > tapThresholdTicks);
    }

    private void annotateDoubleEvents(ActiveCombo combo, List<Event> events, int tapThresholdTicks) {
        String key = windowKey(combo.actionId, combo.ownedButtons);
        // A long press ends the double sequence: the tap window is dropped and any pending second
        // beat is cleared, so a held press never yields DOUBLE_TAP.
        if (events.contains(Event.LONG_PRESS)) {
            lastQualifiedTapTick.remove(key);
            combo.secondBeat = false;
        }
        // A PRESS inside the window after a tap becomes a double press; using up the window stops
        // a third press from counting as well, and secondBeat marks the next TAP as a double tap.
        if (events.contains(Event.PRESS) && inDoubleWindow(key, tapThresholdTicks)) {
            events.add(Event.DOUBLE_PRESS);
            lastQualifiedTapTick.remove(key);
            combo.secondBeat = true;
        }
        if (events.contains(Event.TAP)) {
            if (combo.secondBeat) {
                events.add(Event.DOUBLE_TAP);
                combo.secondBeat = false;
            }
            // Every TAP, including the one that completes a double tap, opens a new window
            // starting at this tick.
            lastQualifiedTapTick.put(key, tick);
        }
    }

    private boolean inDoubleWindow(String comboKey, int tapThresholdTicks) {
        Integer last = lastQualifiedTapTick.get(comboKey);
        if (last == null) return false;
        int dt = tick - last;
        // The press must come on a later tick than the tap; with a tap at tick 20 and threshold 5,
        // a press at ticks 21 to 25 counts, and by tick 26 the entry is already pruned.
        return dt > 0 && dt <= tapThresholdTicks;
    }

    private void dropWindow(String actionId, Set<String> buttons) {
        lastQualifiedTapTick.remove(windowKey(actionId, buttons));
    }

    private static String windowKey(String actionId, Set<String> buttons) {
        // Joins the action id and the button set's combo key with a NUL separator, so the same
        // action on a different button set keeps its own window.
        return actionId + "\0" + BindingRegistry.comboKey(new ArrayList<>(buttons));
    }

    @Override
    public String toString() {
        return "ActiveComboManager{active=" + active.keySet()
                + ", refs=" + buttonRefCounts + "}";
    }
}
