/*
 * Pairs a guide entry's action binding with an optional shift-modifier binding and derives the
 * controller button ids to draw for that entry.
 */
package com.peldeto.controlflex.guide;

import com.peldeto.controlflex.binding.ActionBinding;
import com.peldeto.controlflex.binding.TriggerMode;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.Nullable;

public record ResolvedGuideBinding(
    GuideBindingSource source,
    @Nullable String shiftLayer,
    ActionBinding actionBinding,
    @Nullable ActionBinding shiftModifierBinding
) {

    public List<String> glyphButtonIds() {
        List<String> ids = new ArrayList<>();
        // Modifier buttons come first, then the action's: modifier [LB] and action [A] give [LB,
        // A]. Unbound bindings contribute nothing.
        if (source == GuideBindingSource.SHIFT && shiftModifierBinding != null && shiftModifierBinding.isBound()) {
            ids.addAll(shiftModifierBinding.getControllerButtons());
        }
        if (actionBinding != null && actionBinding.isBound()) {
            ids.addAll(actionBinding.getControllerButtons());
        }
        return ids;
    }

    public boolean isActionCombo() {
        // True when the action binding has more than one controller button.
        return actionBinding != null && actionBinding.getControllerButtons().size() > 1;
    }

    public TriggerMode actionTriggerMode() {
        return actionBinding.getTriggerMode();
    }

    /**
     * Returns the same value as the generated accessor, with Nullable on the method.
     */
    @Nullable
    public String shiftLayer() {
        return shiftLayer;
    }

    @Nullable
    public ActionBinding shiftModifierBinding() {
        return shiftModifierBinding;
    }
}
