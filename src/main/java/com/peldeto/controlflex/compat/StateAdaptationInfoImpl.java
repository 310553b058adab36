/*
 * Adapts a resolved StateEntryRef into the public IStateAdaptationInfo view. The constructor
 * copies everything it needs from the entry, so later changes to the entry's action list do not
 * show through. Only DRIVING states carry a move mode; every other type reports null.
 */
package com.peldeto.controlflex.compat;

import com.peldeto.controlflex.api.IStateAdaptationInfo;
import com.peldeto.controlflex.api.StateAdaptationType;
import com.peldeto.controlflex.api.StateMoveMode;
import com.peldeto.controlflex.binding.StateEntryRef;
import com.peldeto.controlflex.input.VehicleInputMode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

final class StateAdaptationInfoImpl implements IStateAdaptationInfo {
    private final String modId;
    private final String name;
    private final StateAdaptationType type;
    private final List<String> overrideActions;
    private final StateMoveMode moveMode;

    StateAdaptationInfoImpl(StateEntryRef ref, StateAdaptationType type) {
        this.modId = ref.modId();
        this.name = ref.entry().name;
        this.type = type;
        // The copy is wrapped as unmodifiable, so API callers cannot change it.
        this.overrideActions = Collections.unmodifiableList(new ArrayList<>(ref.entry().overrideActions));
        this.moveMode = type == StateAdaptationType.DRIVING ? toApi(ref.entry().inputMode) : null;
    }

    private static StateMoveMode toApi(VehicleInputMode mode) {
        // An entry with no input mode is reported as EIGHT_WAY. The switch covers each
        // VehicleInputMode constant without a default branch.
        if (mode == null) return StateMoveMode.EIGHT_WAY;
        return switch (mode) {
            case ANALOG -> StateMoveMode.ANALOG;
            case EIGHT_WAY -> StateMoveMode.EIGHT_WAY;
            case WASD -> StateMoveMode.WASD;
        };
    }

    @Override public String getModId() { return modId; }
    @Override public String getName() { return name; }
    @Override public StateAdaptationType getType() { return type; }
    @Override public List<String> getOverrideActions() { return overrideActions; }
    @Override public StateMoveMode getMoveMode() { return moveMode; }
}
