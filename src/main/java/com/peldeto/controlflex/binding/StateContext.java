package com.peldeto.controlflex.binding;

/**
 * Immutable snapshot of the sampled state surfaces the state matcher reads each tick.
 * Each surface is captured as a pair: the runtime class of the relevant live object and a
 * resolved identifier (an item id, a {@code block:}/{@code entity:} id, or an entity type id
 * for the driven vehicle). A pair is {@code null} when that surface is absent (e.g. not
 * driving → both driving fields null).
 */
public record StateContext(
        String drivingClass, String drivingEntityTypeId,
        String mainItemClass, String mainItemId,
        String offItemClass, String offItemId,
        String aimedBlockClass, String aimedBlockId,
        String aimedEntityClass, String aimedEntityId) {

    /** The empty context: nothing sampled (title screen, no player). */
    public static StateContext empty() {
        // All ten fields are null, so every surface reads as absent.
        return new StateContext(null, null, null, null, null, null, null, null, null, null);
    }

    /**
     * Build a context carrying one driving surface only (test/sampler convenience). Both the
     * runtime class and the entity type id are set together; everything else is null.
     */
    public static StateContext driving(String runtimeClass, String entityTypeId) {
        return new StateContext(runtimeClass, entityTypeId, null, null, null, null, null, null, null, null);
    }

    /**
     * Build a context carrying one aimed surface only (test/sampler convenience). An {@code
     * entity:} id routes to the aimed-entity pair, anything else to the aimed-block pair;
     * everything else is null.
     */
    public static StateContext aiming(String runtimeClass, String id) {
        // Only the "entity:" prefix routes to the entity pair; a null id goes to the block pair.
        if (id != null && id.startsWith("entity:")) {
            return new StateContext(null, null, null, null, null, null, null, null, runtimeClass, id);
        }
        return new StateContext(null, null, null, null, null, null, runtimeClass, id, null, null);
    }
}
