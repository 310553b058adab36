package com.peldeto.controlflex.binding;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * Decides what the per-frame tick must do when the input context changes (phase, layer or state
 * key): which pressed buttons become <b>held-out</b> (preserved for the actions that still fire the
 * same way) vs. <b>suppressed</b> (held-out, read by nothing), and which running game actions must be
 * force-released.
 *
 * <p>Callers snapshot the pre-change {@code from} context and the current physical button states
 * before applying the change, then act on the returned {@link Plan}.
 *
 * <p><b>Preserve policy.</b> Preservation is decided <b>per button</b>: for each physical button held at
 * the moment of a context change, the actions whose controller buttons contain it in the <b>from</b>
 * layer are looked up, and the button is preserved when at least one of them is bound, has all its
 * buttons held, and keeps the <b>same binding</b> in the <b>to</b> context. A held button owning no
 * from-layer action is not preserved.
 */
public final class PhaseTransition {

    /**
     * A context snapshot: the phase plus the layer and state key used to resolve bindings.
     *
     * @param layer    action-id namespace used to look up effective bindings —
     *                 {@code overlay} / {@code gui}, or the active game layer
     * @param stateKey runtime key of the active state-scoped binding, or {@code null}
     */
    public record BindingContext(InputPhase phase, String layer, String stateKey) {

        /**
         * OVERLAY and GUI ignore activeLayer and use the fixed "overlay" or "gui" namespace; only
         * GAME carries the caller's layer. No state key is set here, so state-scoped overrides
         * need ofGame.
         */
        public static BindingContext of(InputPhase phase, String activeLayer) {
            return switch (phase) {
                case GAME -> new BindingContext(phase, activeLayer, null);
                case OVERLAY -> new BindingContext(phase, "overlay", null);
                case GUI -> new BindingContext(phase, "gui", null);
            };
        }

        public static BindingContext ofGame(String activeLayer, String stateKey) {
            return new BindingContext(InputPhase.GAME, activeLayer, stateKey);
        }
    }

    /**
     * Result of {@link #plan}.
     *
     * @param preservedButtons  buttons to hold out (re-read later by their surviving actions)
     * @param suppressedButtons pressed buttons to hold out when entering the GUI phase (read by nothing)
     * @param releaseActions    active game actions to force-release to {@code false}
     * @param fullCleanup       true when leaving the GUI phase for a non-GUI phase
     */
    public record Plan(Set<String> preservedButtons, Set<String> suppressedButtons,
                       Set<String> releaseActions, boolean fullCleanup) {
    }

    /**
     * Convenience overload without state overrides: lookups fall straight through to the
     * registry's effective binding.
     */
    public Plan plan(BindingContext from, BindingContext to,
                     Map<String, Boolean> pressedSnapshot,
                     Set<String> activeGameActions,
                     BindingRegistry registry) {
        return plan(from, to, pressedSnapshot, activeGameActions, registry, null);
    }

    /**
     * Compute the transition plan.
     *
     * @param pressedSnapshot physical button states at the moment of the context change, keyed by button id
     * @param activeGameActions game actions currently reported {@code true}
     */
    public Plan plan(BindingContext from, BindingContext to,
                     Map<String, Boolean> pressedSnapshot,
                     Set<String> activeGameActions,
                     BindingRegistry registry,
                     StateAdaptationService stateService) {
        // PRESERVE: only when the effective binding context changes (layer, state key, or phase).
        // Otherwise the preserved set stays empty.
        Set<String> preserved = new LinkedHashSet<>();
        // Any one of the three differing counts as a change; layer is compared with equals, so
        // from.layer() must not be null, while stateKey may be.
        boolean contextChanged = !from.layer().equals(to.layer())
                || !Objects.equals(from.stateKey(), to.stateKey())
                || from.phase() != to.phase();
        if (contextChanged) {
            // Preserve a pressed button once at least one of its from-layer actions survives
            // unchanged in the to-context.
            for (Map.Entry<String, Boolean> e : pressedSnapshot.entrySet()) {
                // Null or false entries in the snapshot are treated as not pressed.
                if (!Boolean.TRUE.equals(e.getValue())) continue;
                // Preservation is decided per button, so one surviving action is enough even if
                // other actions on the same button change.
                if (!preservedActionsFor(e.getKey(), from, to, pressedSnapshot, registry, stateService).isEmpty()) {
                    preserved.add(e.getKey());
                }
            }
        }

        // SUPPRESS: only when entering the GUI phase. Every pressed button that is not preserved
        // is suppressed.
        Set<String> suppressed = new LinkedHashSet<>();
        // Suppression depends only on the target phase, so it also happens when going from GUI to
        // GUI with a changed layer or key.
        if (to.phase() == InputPhase.GUI) {
            for (Map.Entry<String, Boolean> e : pressedSnapshot.entrySet()) {
                // A button is either preserved or suppressed, never both, because PRESERVE runs
                // first.
                if (Boolean.TRUE.equals(e.getValue()) && !preserved.contains(e.getKey())) {
                    suppressed.add(e.getKey());
                }
            }
        }

        // RELEASE: an active game action is released when it has no bound binding in the to-context.
        Set<String> releases = new LinkedHashSet<>();
        // Release ignores the from-context entirely: an action is released whenever the to-context
        // has no bound binding, even if its buttons are still held.
        for (String actionId : activeGameActions) {
            ActionBinding newB = lookup(actionId, to, registry, stateService);
            if (newB == null || !newB.isBound()) {
                releases.add(actionId);
            }
        }

        // fullCleanup is true only for GUI to OVERLAY or GUI to GAME; entering or staying in GUI
        // leaves it false.
        return new Plan(preserved, suppressed, releases,
                from.phase() == InputPhase.GUI && to.phase() != InputPhase.GUI);
    }

    /**
     * Two bindings are the same when their bound state, trigger mode and controller buttons are equal.
     * Two {@code null} bindings compare equal; a {@code null} and a non-null binding do not.
     */
    public static boolean sameBinding(ActionBinding a, ActionBinding b) {
        // Null-safe: both null is equal, exactly one null is not.
        if (a == null || b == null) return a == b;
        return a.isBound() == b.isBound()
                && a.getTriggerMode() == b.getTriggerMode()
                && Objects.equals(a.getControllerButtons(), b.getControllerButtons());
    }

    /**
     * The actions of the {@code from} layer that keep firing for {@code button} after a change to
     * {@code to} — i.e. the bound from-layer actions owning {@code button}, with all their buttons held,
     * whose binding is the same in the {@code to} context. Empty means the button is not preserved.
     */
    public static List<String> preservedActionsFor(String button, BindingContext from, BindingContext to,
                                                   Map<String, Boolean> pressedSnapshot,
                                                   BindingRegistry registry) {
        return preservedActionsFor(button, from, to, pressedSnapshot, registry, null);
    }

    /**
     * The candidate actions are always drawn from the from-layer's button index, so an action that
     * only exists in the to-context never preserves a button.
     */
    public static List<String> preservedActionsFor(String button, BindingContext from, BindingContext to,
                                                   Map<String, Boolean> pressedSnapshot,
                                                   BindingRegistry registry,
                                                   StateAdaptationService stateService) {
        List<String> actions = registry.findActionsForButton(button, from.layer());
        if (actions.isEmpty()) {
            return List.of();
        }
        List<String> surviving = new ArrayList<>();
        for (String actionId : actions) {
            ActionBinding fromBinding = lookup(actionId, from, registry, stateService);
            // A from-binding needs every one of its buttons held in the snapshot; a chord with one
            // button released does not count, even if this button is pressed.
            if (fromBinding == null
                    || !fromBinding.isBound()
                    || !allButtonsHeld(fromBinding.getControllerButtons(), pressedSnapshot)) {
                continue;
            }
            // The to-lookup uses the to-context's layer and state key, so a state override can
            // break sameness even when the layer is unchanged.
            if (!sameBinding(fromBinding, lookup(actionId, to, registry, stateService))) {
                continue; // binding differs in the target context
            }
            surviving.add(actionId);
        }
        return surviving;
    }

    private static ActionBinding lookup(String actionId, BindingContext ctx,
                                        BindingRegistry registry, StateAdaptationService stateService) {
        // An override is tried only when both a service and a state key exist; a null override
        // falls back to the registry.
        if (stateService != null && ctx.stateKey() != null) {
            ActionBinding override = stateService.resolveForStateKey(ctx.stateKey(), actionId, ctx.layer());
            if (override != null) return override;
        }
        return registry.getEffectiveBinding(actionId, ctx.layer());
    }

    /**
     * An empty button list counts as all held.
     */
    private static boolean allButtonsHeld(List<String> buttons, Map<String, Boolean> pressedSnapshot) {
        for (String button : buttons) {
            if (!Boolean.TRUE.equals(pressedSnapshot.get(button))) return false;
        }
        return true;
    }
}
