/*
 * Decides whether an action may fire on a gamepad layer. Only the "gui" layer is filtered. Actions
 * known to RegisteredActionRegistry follow its relevance answer for "gui", and all others must
 * have a GUI binding entry and pass the GUI-action tests.
 */
package com.peldeto.controlflex.binding;

import com.peldeto.controlflex.compat.RegisteredActionRegistry;

import java.util.Map;

/**
 * Gamepad-dispatch eligibility and unified GUI candidates.
 */
public final class ActionCandidacy {

    private ActionCandidacy() {}

    public static boolean isGuiCandidate(String actionId, Map<String, ActionBinding> guiBindings) {
        RegisteredActionRegistry registered = RegisteredActionRegistry.getInstance();
        // Registered actions skip the binding-map and category checks entirely.
        if (registered.isRegistered(actionId)) {
            return registered.isRelevant(actionId, "gui");
        }
        return actionId != null && !actionId.isEmpty()
               && guiBindings != null && guiBindings.containsKey(actionId)
               && isGuiAction(actionId);
    }

    /**
     * Whether {@code actionId} may be dispatched for the given gamepad layer.
     * GUI layer requires a ControlFlex unified GUI candidate; gameplay does not use category checks.
     */
    public static boolean canDispatch(String actionId, String layer, BindingRegistry registry) {
        if ("gui".equals(layer)) {
            return registry != null && isGuiCandidate(actionId, registry.getGuiActionBindings());
        }
        return true;
    }

    /**
     * Cross-phase UI actions always count. ControlFlex's own non-radial actions are judged by
     * category even if the id has a colon. Any other colon-containing id counts as GUI.
     */
    public static boolean isGuiAction(String actionId) {
        if (actionId == null || actionId.isEmpty()) return false;
        if (ActionId.isCrossPhaseUiAction(actionId)) return true;
        if (ActionId.isControlFlexOwnNonRadialAction(actionId)) {
            return ActionCategory.isGuiCategory(BindingRegistry.getActionCategory(actionId));
        }
        if (actionId.contains(":")) return true;
        return ActionCategory.isGuiCategory(BindingRegistry.getActionCategory(actionId));
    }
}
