/*
 * Immutable value describing one state declaration: its type, an optional name, target patterns,
 * override actions, nested defaults and layers, and a vehicle input mode that exists only for
 * driving. Every constructor funnels into the seven-argument one, which copies each collection and
 * fixes the input mode; of builds an entry from raw target strings via StateTarget.normalize.
 * Equality and hashing use only the type and the sorted targets.
 */
package com.peldeto.controlflex.compat;

import com.peldeto.controlflex.input.VehicleInputMode;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * One {@code states} entry inside an addon descriptor.
 */
public final class StateEntry {
    public final StateType type;
    /** Optional addon-local id. {@code null} when omitted or blank. */
    public final String name;
    /**
     * Immutable; for entries built by of, normalized and free of duplicates, in first-seen order.
     */
    public final List<String> targets;
    public final List<String> overrideActions;
    public final Map<String, Map<String, String>> defaults;
    public final Map<String, Map<String, String>> layers;
    /** Driving-only input mode; {@code null} for other types. */
    public final VehicleInputMode inputMode;

    public StateEntry(
            StateType type,
            List<String> targets,
            List<String> overrideActions,
            Map<String, Map<String, String>> defaults,
            Map<String, Map<String, String>> layers) {
        this(type, null, targets, overrideActions, defaults, layers, defaultInputMode(type));
    }

    public StateEntry(
            StateType type,
            String name,
            List<String> targets,
            List<String> overrideActions,
            Map<String, Map<String, String>> defaults,
            Map<String, Map<String, String>> layers) {
        this(type, name, targets, overrideActions, defaults, layers, defaultInputMode(type));
    }

    public StateEntry(
            StateType type,
            String name,
            List<String> targets,
            List<String> overrideActions,
            Map<String, Map<String, String>> defaults,
            Map<String, Map<String, String>> layers,
            VehicleInputMode inputMode) {
        // List.copyOf and Map.copyOf reject null collections and null elements, so all four
        // collection arguments must be non-null.
        this.type = Objects.requireNonNull(type);
        this.name = name == null || name.isBlank() ? null : name;
        this.targets = List.copyOf(targets);
        this.overrideActions = List.copyOf(overrideActions);
        this.defaults = Map.copyOf(defaults);
        this.layers = Map.copyOf(layers);
        // Non-driving types always get null here, even if a mode is passed; driving falls back to
        // EIGHT_WAY.
        this.inputMode = type == StateType.DRIVING
                ? (inputMode == null ? VehicleInputMode.EIGHT_WAY : inputMode)
                : null;
    }

    private static VehicleInputMode defaultInputMode(StateType type) {
        return type == StateType.DRIVING ? VehicleInputMode.EIGHT_WAY : null;
    }

    public static StateEntry of(StateType type, List<String> rawTargets, List<String> actions) {
        return of(type, rawTargets, actions, null);
    }

    public static StateEntry of(StateType type, List<String> rawTargets, List<String> actions,
            VehicleInputMode inputMode) {
        LinkedHashSet<String> normalized = new LinkedHashSet<>();
        for (String raw : rawTargets) {
            // Unsupported targets come back null and are dropped; the LinkedHashSet collapses
            // duplicates after normalization while keeping first order.
            String target = StateTarget.normalize(type, raw);
            if (target != null) {
                normalized.add(target);
            }
        }
        // Entries built here carry no name and have empty defaults and layers.
        return new StateEntry(type, null, new ArrayList<>(normalized), actions, Map.of(), Map.of(), inputMode);
    }

    /**
     * Returns a copy with a different addon-local name (same type/targets).
     */
    public StateEntry withName(String newName) {
        return new StateEntry(type, newName, targets, overrideActions, defaults, layers, inputMode);
    }

    public String key() {
        // Targets are sorted so declaration order does not matter, and name, actions, defaults,
        // layers and input mode are left out; the key is rebuilt on every call. Example: DRIVING
        // with [b:x, a:y] and DRIVING with [a:y, b:x] produce the same key and are equal.
        return type.name() + "\0" + String.join("\0", targets.stream().sorted().toList());
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof StateEntry other && key().equals(other.key());
    }

    @Override
    public int hashCode() {
        return key().hashCode();
    }
}
