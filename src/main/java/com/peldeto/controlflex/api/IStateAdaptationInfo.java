package com.peldeto.controlflex.api;

import java.util.List;

/** Read-only snapshot of a state adaptation. */
public interface IStateAdaptationInfo {
    String getModId();

    String getName();

    StateAdaptationType getType();

    /**
     * Lists the action ids this adaptation overrides.
     */
    List<String> getOverrideActions();

    StateMoveMode getMoveMode();
}
