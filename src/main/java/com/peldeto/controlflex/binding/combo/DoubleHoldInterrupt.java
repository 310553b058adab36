/*
 * Rewrites one tick's recorded emissions. It first collects the combo keys of bound DOUBLE_HOLD
 * bindings that emitted DOUBLE_PRESS. It then removes PRESS and HOLD from the events of bound HOLD
 * bindings on the same buttons, so on that tick the double-hold action suppresses the plain hold.
 * The lists are edited in place, so a later replay sends the reduced events, and
 * RecordingEventSink.replay skips any emission left empty.
 */
package com.peldeto.controlflex.binding.combo;

import com.peldeto.controlflex.binding.ActionBinding;
import com.peldeto.controlflex.binding.BindingRegistry;
import com.peldeto.controlflex.binding.TriggerMode;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Function;

public final class DoubleHoldInterrupt {

    private DoubleHoldInterrupt() {}

    public static void apply(List<RecordingEventSink.Emission> emissions,
                             Function<String, ActionBinding> resolve) {
        Set<String> interruptKeys = new HashSet<>();
        for (RecordingEventSink.Emission em : emissions) {
            ActionBinding binding = resolve.apply(em.actionId);
            if (binding == null || !binding.isBound()) continue;
            if (binding.getTriggerMode() == TriggerMode.DOUBLE_HOLD
                    && em.events.contains(Event.DOUBLE_PRESS)) {
                interruptKeys.add(BindingRegistry.comboKey(binding.getControllerButtons()));
            }
        }
        // With no double press among the double-hold bindings, the emissions stay unchanged.
        if (interruptKeys.isEmpty()) return;

        for (RecordingEventSink.Emission em : emissions) {
            ActionBinding binding = resolve.apply(em.actionId);
            if (binding == null || !binding.isBound()) continue;
            if (binding.getTriggerMode() != TriggerMode.HOLD) continue;
            if (interruptKeys.contains(BindingRegistry.comboKey(binding.getControllerButtons()))) {
                em.events.removeIf(e -> e == Event.PRESS || e == Event.HOLD);
            }
        }
    }
}
