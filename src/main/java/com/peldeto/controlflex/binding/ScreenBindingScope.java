package com.peldeto.controlflex.binding;

import java.util.List;
import java.util.Map;

/**
 * Classifies actions that belong to the <b>current screen</b> for the binding-screen
 * "act all" batch.
 *
 * <p>Auto-included in an act-all batch: <b>built-in</b> actions and this screen's
 * <b>current mod</b>'s own actions. <b>Other mods'</b> dynamic actions are not
 * auto-included.</p>
 *
 * <p>Pure / Minecraft-free: the caller supplies the dynamic-action map; this class only
 * buckets and filters.</p>
 */
public final class ScreenBindingScope {

    private ScreenBindingScope() {
    }

    /** id-shape heuristic: a registered dynamic action, or an id of the form {@code modid:thing}. */
    public static boolean isDynamicId(String actionId) {
        // Any id containing a colon counts as dynamic, even if it was never registered.
        return actionId != null
                && (BindingRegistry.isDynamicAction(actionId) || actionId.contains(":"));
    }

    /**
     * Whether an action in {@code bucket} is auto-included in an act-all batch.
     * Built-in and the current mod's own actions only.
     */
    public static boolean inScope(Bucket bucket) {
        return bucket == Bucket.BUILTIN || bucket == Bucket.CURRENT_MOD;
    }

    /** Which bucket an action id resolves to. */
    public enum Bucket {
        BUILTIN,
        CURRENT_MOD,
        OTHER_MOD
    }

    /**
     * Resolve an action id to its {@link Bucket}, given the dynamic-action map
     * ({@code registeredModId -> owned action ids}) and the screen's {@code currentModId}.
     *
     * <p>A dynamic id resolves by its owning registered mod (map first, id-namespace prefix
     * fallback), otherwise {@link Bucket#OTHER_MOD}. A non-dynamic id is {@link Bucket#BUILTIN}
     * when relevant for {@code layer}. Returns {@code null} for a {@code null} id or layer, and
     * for a non-dynamic id not relevant for the layer.</p>
     */
    public static Bucket classify(String actionId, String layer, String currentModId,
                                  Map<String, List<String>> dynamicByMod) {
        if (actionId == null || layer == null) return null;
        if (isDynamicId(actionId)) {
            if (dynamicByMod != null) {
                for (Map.Entry<String, List<String>> e : dynamicByMod.entrySet()) {
                    // The map wins over the id prefix: an id listed under another mod is OTHER_MOD
                    // even if it starts with currentModId followed by a colon. Null lists are
                    // skipped.
                    if (e.getValue() != null && e.getValue().contains(actionId)) {
                        return currentModId != null && currentModId.equals(e.getKey())
                                ? Bucket.CURRENT_MOD : Bucket.OTHER_MOD;
                    }
                }
            }
            // Fallback by namespace: with currentModId "foo", id "foo:jump" is CURRENT_MOD, while
            // "foobar:jump" is not, because of the appended colon.
            if (currentModId != null && actionId.startsWith(currentModId + ":")) {
                return Bucket.CURRENT_MOD;
            }
            return Bucket.OTHER_MOD;
        }
        if (BindingRegistry.isActionRelevantForLayer(actionId, layer)) {
            return Bucket.BUILTIN;
        }
        // Null here means the action is not shown for this layer, as distinct from OTHER_MOD.
        return null;
    }
}
