package com.peldeto.controlflex.binding;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * One virtual keyboard/mouse entry: a key with, per layer, at most one controller combo
 * binding and an independent enabled flag.
 *
 * <p>A fresh entry has no enabled layers and no bindings. {@link #setLayer} binds a layer
 * and enables it; {@link #clearLayer} drops the binding AND disables the layer;
 * {@link #clearLayerBinding} drops only the binding.
 */
public final class VkbmKeyEntry {

    /** All layer names, in serialization order. */
    public static final String[] LAYERS = {"main", "shift1", "shift2", "shift3", "shift4", "overlay", "gui"};

    /**
     * Also used as the actionId of the per-layer bindings, without ACTION_PREFIX; the manager adds
     * the prefix when it builds candidates.
     */
    private final String keyDef;
    /** Built-in entries cannot be removed. */
    private final boolean builtin;
    /** Layers that cannot be disabled. Empty for ordinary entries. */
    private final Set<String> lockedLayers;

    /** One ActionBinding per layer (absent = unbound). */
    private final Map<String, ActionBinding> slots = new LinkedHashMap<>();
    /** Layers whose enabled flag is set. */
    private final Set<String> enabledLayers = new LinkedHashSet<>();

    public VkbmKeyEntry(String keyDef) {
        this(keyDef, false, Set.of());
    }

    public VkbmKeyEntry(String keyDef, boolean builtin, Set<String> lockedLayers) {
        this.keyDef = keyDef;
        this.builtin = builtin;
        // The set is copied, so later changes to the caller's set do not change which layers are
        // locked. Set.copyOf rejects null elements.
        this.lockedLayers = Set.copyOf(lockedLayers);
    }

    public String keyDef() {
        return keyDef;
    }

    public boolean isBuiltin() {
        return builtin;
    }

    /** True when {@code layer} is locked for this entry. */
    public boolean isLayerLocked(String layer) {
        return lockedLayers.contains(layer);
    }

    /** The binding for {@code layer}, or null if that layer has none. */
    public ActionBinding layerBinding(String layer) {
        return slots.get(layer);
    }

    /** The layer's binding as a "+"-joined combo string ("up_dpad+left_dpad"), or null. */
    public String layerCombo(String layer) {
        ActionBinding b = slots.get(layer);
        // The buttons are joined in stored order, so parseCombo of this string gives the same list
        // back.
        return (b == null || !b.isBound()) ? null : String.join("+", b.getControllerButtons());
    }

    /** Whether {@code layer} is enabled. */
    public boolean isLayerEnabled(String layer) {
        return enabledLayers.contains(layer);
    }

    /** Set {@code layer}'s enabled flag. */
    public void setLayerEnabled(String layer, boolean enabled) {
        // No lock check happens here; the manager enforces locks.
        if (enabled) enabledLayers.add(layer);
        else enabledLayers.remove(layer);
    }

    /**
     * Bind {@code buttons} to {@code layer} as a HOLD action and enable the layer, replacing
     * any prior combo. A null or empty list clears the binding and disables the layer.
     */
    public void setLayer(String layer, List<String> buttons) {
        if (buttons == null || buttons.isEmpty()) {
            slots.remove(layer);
            enabledLayers.remove(layer);
        } else {
            // Any prior binding on the layer is replaced, so each layer holds at most one.
            slots.put(layer, new ActionBinding(keyDef, buttons, TriggerMode.HOLD));
            enabledLayers.add(layer);
        }
    }

    /** Clear the layer binding AND disable the layer. */
    public void clearLayer(String layer) {
        slots.remove(layer);
        enabledLayers.remove(layer);
    }

    /**
     * Clear JUST the layer binding; the enabled flag is left untouched. Returns {@code true}
     * if a binding was cleared, {@code false} when the layer had none.
     */
    public boolean clearLayerBinding(String layer) {
        // The enabled flag is kept, so a locked layer stays enabled while unbound.
        return slots.remove(layer) != null;
    }

    /** True if ANY layer currently holds a bound combo. */
    public boolean isAnyBound() {
        for (ActionBinding b : slots.values()) {
            if (b != null && b.isBound()) return true;
        }
        return false;
    }

    /** Layer → binding snapshot. */
    public Map<String, ActionBinding> layerBindings() {
        // The map is copied, but the ActionBinding objects are shared.
        return new LinkedHashMap<>(slots);
    }
}
