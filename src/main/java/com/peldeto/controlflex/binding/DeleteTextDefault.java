package com.peldeto.controlflex.binding;

import java.util.Collection;
import java.util.List;

/**
 * Default trigger for the {@code delete_text} action: the right trigger held, bound only when no
 * other binding occupies it.
 */
public final class DeleteTextDefault {

    /** The default trigger button. */
    public static final String BUTTON = "rightTrigger";

    /** Serialized default binding. */
    public static final String BINDING = BUTTON + "|HOLD";

    private DeleteTextDefault() {
    }

    /**
     * Whether {@code binding} is bound to the right trigger alone.
     */
    public static boolean isStandaloneRightTrigger(ActionBinding binding) {
        if (binding == null || !binding.isBound()) {
            return false;
        }
        List<String> buttons = binding.getControllerButtons();
        // Chords that include the right trigger do not count; only a single-button binding
        // matches.
        return buttons.size() == 1 && BUTTON.equals(buttons.get(0));
    }

    /**
     * @return {@code true} when no binding other than {@code excludeActionId} is bound to the right
     * trigger alone
     */
    public static boolean rightTriggerFree(Collection<ActionBinding> bindings, String excludeActionId) {
        if (bindings == null) {
            return true;
        }
        for (ActionBinding binding : bindings) {
            // With a null exclude id nothing is skipped, since equals(null) is false.
            if (binding == null || binding.getActionId().equals(excludeActionId)) {
                continue;
            }
            if (isStandaloneRightTrigger(binding)) {
                return false;
            }
        }
        return true;
    }

    public static boolean rightTriggerFree(Collection<ActionBinding> bindings) {
        return rightTriggerFree(bindings, null);
    }
}
