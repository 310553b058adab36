/*
 * Maps a saved entry ref onto the currently installed refs: it is kept if its runtime key is still
 * installed, otherwise replaced by an installed ref with the same mod id, type and non-blank name,
 * and otherwise returned unchanged.
 */
package com.peldeto.controlflex.compat;

import com.peldeto.controlflex.binding.StateEntryRef;

import java.util.List;
import java.util.Objects;

public final class StateEntryRefReconciler {
    private StateEntryRefReconciler() {}

    public static StateEntryRef reconcile(String modId, StateEntryRef current, List<StateEntryRef> installed) {
        if (current == null) {
            return null;
        }
        if (installed == null || installed.isEmpty()) {
            return current;
        }
        for (StateEntryRef ref : installed) {
            if (ref.runtimeKey().equals(current.runtimeKey())) {
                return current;
            }
        }
        String name = current.entry().name;
        // Unnamed entries cannot be matched by name, so they are returned as they are.
        if (name == null || name.isBlank()) {
            return current;
        }
        for (StateEntryRef ref : installed) {
            if (Objects.equals(modId, ref.modId())
                    && ref.entry().type == current.entry().type
                    && name.equals(ref.entry().name)) {
                return ref;
            }
        }
        return current;
    }
}
