package com.peldeto.controlflex.gui.tip;

import com.peldeto.controlflex.binding.ActionBinding;
import com.peldeto.controlflex.binding.ActionId;
import com.peldeto.controlflex.binding.BindingRegistry;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Decides how long the layer-switch tip waits before showing: when a layer-switch
 * binding shares a controller button with another binding, the tip waits out the tap
 * threshold. The answer depends only on the bindings and is cached for {@link #CACHE_MS}.
 */
public final class LayerSwitchDelay {
    /** Slack added on top of the tap threshold. */
    public static final int TAP_MARGIN_MS = 10;

    private static final long CACHE_MS = 1000L;
    /**
     * MIN_VALUE marks an empty cache; it is also checked explicitly because nowMs - MIN_VALUE
     * overflows.
     */
    private static volatile long cachedAtMs = Long.MIN_VALUE;
    private static volatile boolean cachedShared = false;

    private LayerSwitchDelay() {}

    /**
     * True when a controller button bound to a layer switch is also bound to a
     * non-switch action in {@code bindings}.
     */
    public static boolean layerButtonsSharedIn(Map<String, ActionBinding> bindings) {
        if (bindings == null || bindings.isEmpty()) return false;
        Set<String> switchButtons = new HashSet<>();
        for (ActionBinding ab : bindings.values()) {
            // Unbound and null entries are ignored in both passes so stale switch buttons do not
            // count.
            if (ab == null || !ab.isBound() || !ActionId.isLayerSwitch(ab.getActionId())) continue;
            switchButtons.addAll(ab.getControllerButtons());
        }
        if (switchButtons.isEmpty()) return false;
        for (ActionBinding ab : bindings.values()) {
            // A switch that shares a button only with another switch does not count as shared.
            if (ab == null || !ab.isBound() || ActionId.isLayerSwitch(ab.getActionId())) continue;
            for (String b : ab.getControllerButtons()) {
                if (switchButtons.contains(b)) return true;
            }
        }
        return false;
    }

    public static boolean layerButtonsShared(BindingRegistry registry, long nowMs) {
        if (registry == null) return false;
        // Within a second the cached answer is reused, so binding edits take up to CACHE_MS to
        // show.
        if (nowMs - cachedAtMs < CACHE_MS && cachedAtMs != Long.MIN_VALUE) return cachedShared;
        boolean shared = false;
        for (String layer : BindingRegistry.LAYERS) {
            if (layerButtonsSharedIn(registry.getActionBindingsForLayer(layer))) {
                shared = true;
                break;
            }
        }
        cachedShared = shared;
        cachedAtMs = nowMs;
        return shared;
    }

    /**
     * Recommended delay before the layer tip shows: the tap threshold plus
     * {@link #TAP_MARGIN_MS} when layer buttons are shared, {@code 0} otherwise.
     */
    public static int recommendedMs(BindingRegistry registry, int tapThresholdMs, long nowMs) {
        if (!layerButtonsShared(registry, nowMs)) return 0;
        // A negative threshold is treated as 0, so the shared delay is never below TAP_MARGIN_MS.
        return Math.max(0, tapThresholdMs) + TAP_MARGIN_MS;
    }

    /** Resets the cache for tests. */
    public static void resetForTest() {
        cachedAtMs = Long.MIN_VALUE;
        cachedShared = false;
    }
}
