package com.peldeto.controlflex.gui.screen;

import com.peldeto.controlflex.binding.ActionBinding;
import com.peldeto.controlflex.binding.BindingRegistry;
import com.peldeto.controlflex.binding.ScreenBindingScope;
import com.peldeto.controlflex.binding.StickBindingStripper;
import com.peldeto.controlflex.compat.ModCompatConfig;
import com.peldeto.controlflex.compat.ModCompatManager;
import com.peldeto.controlflex.input.StickOccupancy;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;

/**
 * Snapshot, parking and stick-strip helpers for per-screen binding editing, kept free of GUI code.
 *
 * <p>Whether an action is in scope is decided by {@link ScreenBindingScope}.
 */
public final class ScreenEntryBindingSession {

    private ScreenEntryBindingSession() {}

    /**
     * Maps the effective stick mode to the editor form: null, empty and DEFAULT become INDEPENDENT,
     * anything else is kept.
     */
    public static String mapBehaviorForEditor(String effectiveOrNull) {
        // Null, empty and DEFAULT all edit as INDEPENDENT.
        if (effectiveOrNull == null || effectiveOrNull.isEmpty()) return "INDEPENDENT";
        if ("DEFAULT".equals(effectiveOrNull)) return "INDEPENDENT";
        return effectiveOrNull;
    }

    /** Copies the effective entry into a new editor entry; DISABLED and missing entries become INDEPENDENT. */
    public static ModCompatConfig.StickModeEntry materializeStick(ModCompatConfig.StickModeEntry effective) {
        ModCompatConfig.StickModeEntry e = new ModCompatConfig.StickModeEntry();
        if (effective != null) {
            e.behavior = mapBehaviorForEditor(effective.behavior);
            e.threshold = effective.threshold;
            e.cursorRadius = effective.cursorRadius;
            e.cursorSpeed = effective.cursorSpeed;
            e.showCursor = effective.showCursor;
            e.keepLastPosition = effective.keepLastPosition;
            e.angleBias = effective.angleBias;
            // Checked against the raw value because mapBehaviorForEditor keeps DISABLED as it is.
            if ("DISABLED".equals(effective.behavior)) e.behavior = "INDEPENDENT";
        } else {
            e.behavior = "INDEPENDENT";
        }
        return e;
    }

    // ---- Scope snapshot (action id -> serialized binding) ----

    /**
     * Snapshots the in-scope actions of the given layer. Registered actions (except stale dynamic ones)
     * and the dynamic actions of the mod map are classified by {@link ScreenBindingScope}; missing
     * bindings are stored as "".
     */
    public static Map<String, String> snapshotInScope(
            String layer,
            String modId,
            Map<String, List<String>> dynamicByMod,
            BiFunction<String, String, ActionBinding> globalLayerBinding) {
        Map<String, String> out = new LinkedHashMap<>();
        for (String actionId : BindingRegistry.getActionIds()) {
            // Stale dynamic actions are left out entirely, even when in scope.
            if (ModCompatManager.getInstance().isStaleDynamicAction(actionId)) continue;
            ScreenBindingScope.Bucket bucket = ScreenBindingScope.classify(actionId, layer, modId, dynamicByMod);
            if (!ScreenBindingScope.inScope(bucket)) continue;
            ActionBinding ab = globalLayerBinding.apply(actionId, layer);
            // A missing binding is stored as "", so the key still exists and later compares equal
            // to an empty binding.
            out.put(actionId, ab == null ? "" : ab.serialize());
        }
        // Dynamic actions not yet covered by the registry; duplicates are skipped via the out-map.
        if (dynamicByMod != null) {
            for (List<String> ids : dynamicByMod.values()) {
                for (String actionId : ids) {
                    ScreenBindingScope.Bucket bucket = ScreenBindingScope.classify(actionId, layer, modId, dynamicByMod);
                    if (ScreenBindingScope.inScope(bucket) && !out.containsKey(actionId)) {
                        ActionBinding ab = globalLayerBinding.apply(actionId, layer);
                        out.put(actionId, ab == null ? "" : ab.serialize());
                    }
                }
            }
        }
        return out;
    }

    /** Keep only this screen's in-scope actions; null values normalized to "". */
    public static Map<String, String> filterInScope(Map<String, String> src,
                                                     String layer,
                                                     String modId,
                                                     Map<String, List<String>> dynamicByMod) {
        Map<String, String> out = new LinkedHashMap<>();
        if (src == null) return out;
        for (Map.Entry<String, String> e : src.entrySet()) {
            ScreenBindingScope.Bucket bucket = ScreenBindingScope.classify(e.getKey(), layer, modId, dynamicByMod);
            if (!ScreenBindingScope.inScope(bucket)) continue;
            out.put(e.getKey(), e.getValue() == null ? "" : e.getValue());
        }
        return out;
    }

    // ---- Parking ----

    /** Take out in-scope actions whose bindings carry the given side (keeping the stored representation as-is). */
    public static Map<String, String> parkSide(Map<String, String> inScope, boolean left) {
        Map<String, String> out = new LinkedHashMap<>();
        if (inScope == null) return out;
        for (Map.Entry<String, String> e : inScope.entrySet()) {
            // Values are stored as-is and not stripped, so restoring them brings back the exact
            // original binding.
            if (StickBindingStripper.containsSide(e.getValue(), left)) {
                out.put(e.getKey(), e.getValue());
            }
        }
        return out;
    }

    /** Put parked entries back into the in-scope snapshot (parked values override same keys). */
    public static void restoreParked(Map<String, String> inScope, Map<String, String> parked) {
        if (inScope == null || parked == null) return;
        // Parked values overwrite the current ones; keys only in inScope are kept.
        inScope.putAll(parked);
    }

    /**
     * Stick mode change for one side: when the stick starts occupying the side, that side is stripped
     * from every binding; when it stops occupying it, the parked bindings are put back.
     */
    public static void applyStickModeChange(Map<String, String> inScope, Map<String, String> parked,
                                             boolean left, String oldBehavior, String newBehavior) {
        if (inScope == null) return;
        boolean oldOcc = StickOccupancy.occupies(oldBehavior);
        boolean newOcc = StickOccupancy.occupies(newBehavior);
        // Only a transition counts: staying occupied or staying free changes nothing, so stripping
        // is never repeated.
        if (newOcc && !oldOcc) {
            for (Map.Entry<String, String> e : inScope.entrySet()) {
                // Every in-scope value is stripped on this side, not only the parked ones.
                e.setValue(StickBindingStripper.stripSide(e.getValue(), left));
            }
        } else if (!newOcc && oldOcc) {
            restoreParked(inScope, parked);
        }
    }

    // ---- On-load strip ----

    /** Strips every occupied stick side from all in-scope bindings. */
    public static void stripOccupiedSides(Map<String, String> inScope, String leftBehavior, String rightBehavior) {
        if (inScope == null) return;
        stripOccupiedSides(inScope, leftBehavior, rightBehavior, inScope.keySet());
    }

    /** No occupied side: skip the traversal. Otherwise strip each occupied side from the given actions present in the map. */
    public static void stripOccupiedSides(Map<String, String> inScope, String leftBehavior, String rightBehavior,
                                          Collection<String> onlyActionIds) {
        if (inScope == null || onlyActionIds == null || onlyActionIds.isEmpty()) return;
        boolean stripLeft = StickOccupancy.occupies(leftBehavior);
        boolean stripRight = StickOccupancy.occupies(rightBehavior);
        // When neither side is occupied, the map is left untouched.
        if (!stripLeft && !stripRight) return;
        for (String id : onlyActionIds) {
            // Ids absent from the map are skipped so stripping never adds keys.
            if (id == null || !inScope.containsKey(id)) continue;
            String v = inScope.get(id);
            if (stripLeft) v = StickBindingStripper.stripSide(v, true);
            if (stripRight) v = StickBindingStripper.stripSide(v, false);
            inScope.put(id, v);
        }
    }

    // ---- Snapshot dirty comparison ----

    /** Map inequality counts as dirty; null and empty maps count as equal, as does the same reference. */
    public static boolean bindingsDirty(Map<String, String> a, Map<String, String> b) {
        if (a == b) return false;
        if (a == null || b == null) {
            // A null map and an empty map count as equal, so a missing snapshot is not dirty.
            return !(isEmpty(a) && isEmpty(b));
        }
        return !a.equals(b);
    }

    private static boolean isEmpty(Map<String, String> m) {
        return m == null || m.isEmpty();
    }

    /**
     * Inverse of {@link #bindingsDirty}.
     */
    public static boolean mapsEqual(Map<String, String> a, Map<String, String> b) {
        return !bindingsDirty(a, b);
    }

    /** null entry or null behavior maps to INDEPENDENT. */
    public static String behaviorOrIndependent(ModCompatConfig.StickModeEntry e) {
        return e == null || e.behavior == null ? "INDEPENDENT" : e.behavior;
    }
}
