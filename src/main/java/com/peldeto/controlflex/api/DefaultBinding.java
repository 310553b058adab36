package com.peldeto.controlflex.api;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/** The controller default a registered action ships with. */
public final class DefaultBinding {
    private final String button;
    private final TriggerMode mode;
    private final Set<String> layers;

    /**
     * The set is copied in insertion order, so the caller's set can change later without affecting
     * this binding.
     */
    private DefaultBinding(String button, TriggerMode mode, Set<String> layers) {
        this.button = button;
        this.mode = mode;
        this.layers = Collections.unmodifiableSet(new LinkedHashSet<>(layers));
    }

    /** Creates a default bound to {@code button} under {@code mode} (PRESS if null), with no layer restriction. */
    public static DefaultBinding of(String button, TriggerMode mode) {
        // A null mode becomes PRESS. The button is stored as given, even if null.
        return new DefaultBinding(button, mode == null ? TriggerMode.PRESS : mode, Collections.emptySet());
    }

    /** Returns a copy that also applies in the named layer. */
    public DefaultBinding inLayer(String layer) {
        // Returns the same instance when nothing would change; a binding is never mutated in
        // place.
        if (layer == null || layer.isEmpty() || this.layers.contains(layer)) {
            return this;
        }
        Set<String> next = new LinkedHashSet<>(this.layers);
        next.add(layer);
        return new DefaultBinding(this.button, this.mode, next);
    }

    public String button() {
        return this.button;
    }

    public TriggerMode mode() {
        return this.mode;
    }

    public Set<String> layers() {
        return this.layers;
    }

    /** Whether this default applies in the given layer; a default without layers applies everywhere. */
    public boolean appliesTo(String layer) {
        // With layers set, a null layer never matches; with none set, every layer, even null,
        // matches.
        return this.layers.isEmpty() || (layer != null && this.layers.contains(layer));
    }
}
