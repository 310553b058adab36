/*
 * Answers API queries for a state adaptation by type and target id. The API type is mapped to the
 * internal StateType, and the id is trimmed, stripped of its entity: or item: prefix where that
 * applies, and normalized. The normalized target is then resolved through a StateConflictResolver
 * built from the runtime states and the conflict store. A null result means there is no entry, the
 * target is conflicting or the input is invalid. The resolver is cached and rebuilt whenever the
 * store instance, its revision or the compat epoch changes.
 */
package com.peldeto.controlflex.compat;

import com.peldeto.controlflex.ControlFlex;
import com.peldeto.controlflex.api.IStateAdaptationInfo;
import com.peldeto.controlflex.api.IStateAdaptationProvider;
import com.peldeto.controlflex.api.StateAdaptationType;
import com.peldeto.controlflex.binding.StateEntryRef;

import java.util.List;
import java.util.function.IntSupplier;
import java.util.function.Supplier;

/** 对外提供状态适配信息；按冲突存储、其修订号和兼容纪元缓存冲突解析器。 */
public final class StateAdaptationProviderImpl implements IStateAdaptationProvider {
    private final Supplier<List<StateEntryRef>> runtimeStates;
    private final Supplier<StateConflictStore> conflictStore;
    private final IntSupplier compatEpoch;

    private StateConflictResolver resolver;
    private StateConflictStore cachedStore;
    /**
     * The sentinel values only matter together with the null resolver check; the first call always
     * builds a resolver.
     */
    private int cachedEpoch = Integer.MIN_VALUE;
    private long cachedStoreRevision = Long.MIN_VALUE;

    public StateAdaptationProviderImpl() {
        // When ModCompatManager has no instance yet, the provider sees an empty state list and
        // epoch 0, and it rebuilds once the manager appears and reports a different epoch.
        this(() -> {
            ModCompatManager manager = ModCompatManager.getInstance();
            return manager == null ? List.of() : manager.getRuntimeStates();
        }, ControlFlex::getStateConflictStore, () -> {
            ModCompatManager manager = ModCompatManager.getInstance();
            return manager == null ? 0 : manager.compatEpoch();
        });
    }

    StateAdaptationProviderImpl(Supplier<List<StateEntryRef>> runtimeStates,
                                Supplier<StateConflictStore> conflictStore,
                                IntSupplier compatEpoch) {
        this.runtimeStates = runtimeStates;
        this.conflictStore = conflictStore;
        this.compatEpoch = compatEpoch;
    }

    @Override
    public IStateAdaptationInfo getStateAdaptation(StateAdaptationType type, String targetId) {
        if (type == null || targetId == null || targetId.isBlank()) return null;
        StateType internal = toInternal(type);
        String target = normalizeTarget(internal, targetId);
        if (target == null) return null;
        StateConflictResolver.TargetResolution resolution = resolver().resolve(internal, target);
        // A conflicting target is hidden from the API even when the resolver found an entry.
        if (resolution.entry() == null || resolution.conflict()) return null;
        return new StateAdaptationInfoImpl(resolution.entry(), type);
    }

    private StateConflictResolver resolver() {
        StateConflictStore store = conflictStore.get();
        int epoch = compatEpoch.getAsInt();
        // A missing store is cached with revision -1, so the resolver is rebuilt once a store
        // appears, because the store reference changes.
        long revision = store == null ? -1L : store.revision();
        if (resolver == null || store != cachedStore || epoch != cachedEpoch || revision != cachedStoreRevision) {
            resolver = new StateConflictResolver(runtimeStates.get(), store);
            cachedStore = store;
            cachedEpoch = epoch;
            cachedStoreRevision = revision;
        }
        return resolver;
    }

    private static StateType toInternal(StateAdaptationType type) {
        return switch (type) {
            case DRIVING -> StateType.DRIVING;
            case HOLDING -> StateType.HOLDING;
            // The public CROSSHAIR type is served by internal AIMING states.
            case CROSSHAIR -> StateType.AIMING;
        };
    }

    private static String normalizeTarget(StateType type, String targetId) {
        String target = targetId.trim();
        // For example, DRIVING with "  entity:minecraft:boat " becomes "minecraft:boat" before
        // normalization. The item: prefix is stripped only for HOLDING, and AIMING targets are
        // passed through trimmed. A null from StateTarget.normalize makes the lookup return null.
        if (type == StateType.DRIVING && target.startsWith("entity:")) {
            target = target.substring("entity:".length());
        } else if (type == StateType.HOLDING && target.startsWith("item:")) {
            target = target.substring("item:".length());
        }
        return StateTarget.normalize(type, target);
    }
}
