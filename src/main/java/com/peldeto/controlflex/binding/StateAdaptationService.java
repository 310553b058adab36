package com.peldeto.controlflex.binding;

import com.peldeto.controlflex.compat.StateEntry;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Resolves the state-scoped binding overrides, in this order:
 *
 * <ol>
 *   <li>the state entry's own layer values;</li>
 *   <li>the state entry's defaults;</li>
 *   <li>the base binding (the caller's fall-through).</li>
 * </ol>
 */
public final class StateAdaptationService {

    /** The active entry, or {@code null} when none is active. */
    private StateEntryRef active;

    /** Immutable result of one active-state assignment. */
    public record ActivationChange(String fromKey, String toKey) {}

    /** Every installed entry, keyed by stable runtime identity. */
    private final Map<String, StateEntryRef> byKey = new HashMap<>();

    /** Bumped whenever the active entry changes. */
    private long revision;

    /**
     * The active entry is re-added after the clear, so a state key stays resolvable even when it
     * is missing from the new list.
     */
    public void setInstalled(List<StateEntryRef> refs) {
        byKey.clear();
        if (refs != null) {
            for (StateEntryRef ref : refs) {
                byKey.put(ref.runtimeKey(), ref);
            }
        }
        if (active != null) {
            byKey.put(active.runtimeKey(), active);
        }
    }

    /** Set the active state-scoped binding (or {@code null} for none). Idempotent by runtime key. */
    public void setActive(StateEntryRef ref) {
        // Compared by runtime key, so a new instance with the same key is ignored here and the old
        // instance stays active.
        if (Objects.equals(key(active), key(ref))) return;
        active = ref;
        if (ref != null) byKey.put(ref.runtimeKey(), ref);
        revision++;
    }

    /**
     * Set the active binding and report its identity transition. Unlike {@link #setActive}, this
     * also accepts the same logical identity with a new instance (without reporting a change).
     *
     * @return the key transition, or {@code null} when the runtime key did not change
     */
    public ActivationChange update(StateEntryRef next) {
        String oldKey = key(active);
        String nextKey = key(next);
        if (Objects.equals(oldKey, nextKey)) {
            // Same key but a different instance: the instance is swapped and the revision is
            // bumped, yet null is returned because the key did not change.
            if (next != null && active != next) {
                active = next;
                byKey.put(next.runtimeKey(), next);
                revision++;
            }
            return null;
        }
        active = next;
        if (next != null) byKey.put(next.runtimeKey(), next);
        revision++;
        return new ActivationChange(oldKey, nextKey);
    }

    public StateEntryRef active() {
        return active;
    }

    public long revision() {
        return revision;
    }

    /**
     * Override {@link ActionBinding} for {@code actionId} in {@code layerKey}. Resolution: the
     * active entry's own layer value, then that entry's default. {@code null} when neither
     * defines it (the caller falls back to the base binding).
     */
    public ActionBinding overrideFor(String actionId, String layerKey) {
        return overrideFor(active, actionId, layerKey);
    }

    public ActionBinding resolveForStateKey(String stateRuntimeKey, String actionId, String layerKey) {
        // Null or empty keys never resolve, even if some entry could produce an empty key.
        if (stateRuntimeKey == null || stateRuntimeKey.isEmpty()) return null;
        return overrideFor(byKey.get(stateRuntimeKey), actionId, layerKey);
    }

    private static ActionBinding overrideFor(StateEntryRef ref, String actionId, String layerKey) {
        if (ref == null) return null;
        StateEntry entry = ref.entry();
        String v = valueOf(entry.layers, layerKey, actionId);
        // Entry layers win over entry defaults for the same layer key; the defaults are still
        // looked up by layerKey.
        if (v == null) v = valueOf(entry.defaults, layerKey, actionId);
        return v == null ? null : ActionBinding.deserialize(actionId, v);
    }

    private static String valueOf(Map<String, Map<String, String>> layers, String layerKey,
                                  String actionId) {
        if (layers == null) return null;
        Map<String, String> sec = layers.get(layerKey);
        return sec == null ? null : sec.get(actionId);
    }

    private static String key(StateEntryRef ref) { return ref == null ? null : ref.runtimeKey(); }
}
