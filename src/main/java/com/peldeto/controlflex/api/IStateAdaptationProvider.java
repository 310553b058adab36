package com.peldeto.controlflex.api;

/** Read-only window into state adaptations. */
public interface IStateAdaptationProvider {
    /**
     * An adaptation is looked up by both its type and its mod id.
     */
    IStateAdaptationInfo getStateAdaptation(StateAdaptationType type, String modId);
}
