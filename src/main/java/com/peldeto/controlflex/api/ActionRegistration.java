/*
 * Holds an immutable description of a controller action, assembled through a mutable nested
 * builder. The builder turns null name keys and group ids into empty strings, and it ignores null
 * layers and null or empty target class names. Build copies the collected layers and target
 * classes, so later builder calls leave a built registration unchanged. An empty layer set
 * resolves to every ActionLayer value, so an action built without layers applies in IN_GAME,
 * SCREEN and OVERLAY.
 */
package com.peldeto.controlflex.api;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

/**
 * Immutable description of an action, built via {@link #builder(String)}.
 */
public final class ActionRegistration {
    private final String actionId;
    private final String nameKey;
    private final String groupModId;
    private final Set<ActionLayer> layers;
    /**
     * Screen class names the action is restricted to; the list is empty when no target class was
     * added.
     */
    private final List<String> targetClasses;
    private final DefaultBinding defaultBinding;

    private ActionRegistration(
        String actionId,
        String nameKey,
        String groupModId,
        Set<ActionLayer> layers,
        List<String> targetClasses,
        DefaultBinding defaultBinding
    ) {
        this.actionId = actionId;
        this.nameKey = nameKey;
        this.groupModId = groupModId;
        // Wrapped as unmodifiable so callers of layers() and targetClasses() cannot change the
        // registration; the only caller, build, passes fresh copies, so no builder still holds the
        // backing collections.
        this.layers = Collections.unmodifiableSet(layers);
        this.targetClasses = Collections.unmodifiableList(targetClasses);
        this.defaultBinding = defaultBinding;
    }

    public static Builder builder(String actionId) {
        return new Builder(actionId);
    }

    public String actionId() {
        return this.actionId;
    }

    public String nameKey() {
        return this.nameKey;
    }

    public String groupModId() {
        return this.groupModId;
    }

    public Set<ActionLayer> layers() {
        return this.layers;
    }

    public List<String> targetClasses() {
        return this.targetClasses;
    }

    public DefaultBinding defaultBinding() {
        return this.defaultBinding;
    }

    public static final class Builder {
        private final String actionId;
        private String nameKey = "";
        private String groupModId = "";
        private final EnumSet<ActionLayer> layers = EnumSet.noneOf(ActionLayer.class);
        private final List<String> targetClasses = new ArrayList<>();
        /**
         * Stays null unless defaultBinding is called; build passes it through unchecked, so
         * defaultBinding() may return null.
         */
        private DefaultBinding defaultBinding;

        private Builder(String actionId) {
            this.actionId = actionId;
        }

        public Builder nameKey(String nameKey) {
            this.nameKey = nameKey == null ? "" : nameKey;
            return this;
        }

        public Builder groupModId(String modId) {
            this.groupModId = modId == null ? "" : modId;
            return this;
        }

        /** Adds a layer the action applies to (defaults to all layers if none given). */
        public Builder layer(ActionLayer layer) {
            if (layer != null) {
                this.layers.add(layer);
            }
            return this;
        }

        /** Restricts the action to a screen class name. */
        public Builder targetClass(String className) {
            if (className != null && !className.isEmpty()) {
                this.targetClasses.add(className);
            }
            return this;
        }

        public Builder defaultBinding(DefaultBinding binding) {
            this.defaultBinding = binding;
            return this;
        }

        public ActionRegistration build() {
            // For example, a builder given no layers yields all three layers, while one given only
            // SCREEN yields just SCREEN; copying the EnumSet keeps later layer calls on this
            // builder out of the built registration.
            EnumSet<ActionLayer> resolved = this.layers.isEmpty()
                ? EnumSet.allOf(ActionLayer.class)
                : EnumSet.copyOf(this.layers);
            return new ActionRegistration(
                this.actionId,
                this.nameKey,
                this.groupModId,
                resolved,
                new ArrayList<>(this.targetClasses),
                this.defaultBinding
            );
        }
    }
}
