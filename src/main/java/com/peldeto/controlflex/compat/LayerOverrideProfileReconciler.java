package com.peldeto.controlflex.compat;

import com.google.gson.JsonObject;
import com.peldeto.controlflex.ControlFlex;
import com.peldeto.controlflex.binding.ActionId;
import com.peldeto.controlflex.binding.BindingRegistry;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Layer membership (m_a,l) and per-layer binding keys (k_a,l) use separate keyspaces:
 * a key on one layer does not imply membership on another; live state can hold
 * binding strings for off-layer actions even when the UI does not expose them.
 */
public final class LayerOverrideProfileReconciler {

    /**
     * Section order matters for iteration; the names must stay in step with layerToSectionKey.
     */
    public static final List<String> BINDING_SECTION_KEYS = List.of(
            "mainActionBindings",
            "shift1ActionBindings",
            "shift2ActionBindings",
            "shift3ActionBindings",
            "shift4ActionBindings",
            "guiActionBindings");

    public enum CanonicalizeMode {
        TEMPLATE_BASELINE,
        USER_ACTUAL
    }

    @FunctionalInterface
    public interface MembershipProvider {
        Set<String> getEnabledLayers(String actionId);

        static MembershipProvider fromModCompatManager() {
            return actionId -> {
                ModCompatManager mcm = ModCompatManager.getInstance();
                BindingRegistry registry = ControlFlex.getBindingRegistry();
                // Without a registry, every action reports no enabled layers, so reconcile skips
                // it and canonicalize drops it.
                if (registry == null) {
                    return Set.of();
                }
                Set<String> enabled = new LinkedHashSet<>();
                for (String layer : BindingRegistry.LAYERS) {
                    if (mcm.getLayerMembershipStore().isEnabled(actionId, layer, registry)) {
                        enabled.add(layer);
                    }
                }
                return enabled;
            };
        }
    }

    private LayerOverrideProfileReconciler() {
    }

    /**
     * Template ∪ user sparsity:
     * For each action touched by either document, for each effective layer l with m_a,l=1,
     * copy the binding from the template on that exact layer, or remove it when the template has none.
     *
     * <p>Vanilla-only keys ({@code key.*}) and other non-mod entries in {@code userConfig} are
     * <strong>never</strong> removed. Only the action IDs reconciled here are touched.
     * Actions without any enabled layer are skipped.</p>
     */
    public static void applyTemplateBindingsWithEffectiveLayer(
            JsonObject templateConfig, JsonObject userConfig, MembershipProvider membershipProvider) {
        Set<String> actionIds = collectReconcileActionIds(templateConfig, userConfig);
        for (String actionId : actionIds) {
            Set<String> enabledLayers = membershipProvider.getEnabledLayers(actionId);
            // Actions with no membership keep whatever user entries they have; nothing is removed
            // for them.
            if (enabledLayers.isEmpty()) continue;
            for (String layer : enabledLayers) {
                String sectionKey = layerToSectionKey(layer);
                if (sectionKey == null) continue;

                String templateValue = pickLayerBindingString(actionId, templateConfig, layer);
                if (templateValue != null && !templateValue.isEmpty()) {
                    ensureSection(userConfig, sectionKey).addProperty(actionId, templateValue);
                } else {
                    // An enabled layer with no, or an empty, template binding is cleared in the
                    // user config, making the template authoritative on member layers only.
                    removeActionIdFromSection(userConfig, sectionKey, actionId);
                }
            }
        }
    }

    /**
     * Builds a canonical compare view. For each action id in reconcile scope, the entry is
     * placed only on effective layers (m_a,l=1) from the source snapshot.
     *
     * <p>Unlike {@link #applyTemplateBindingsWithEffectiveLayer}, entries on layers without
     * membership are <strong>cleared</strong> here.</p>
     */
    public static JsonObject canonicalizeForCompare(
            JsonObject source,
            CanonicalizeMode mode,
            MembershipProvider membershipProvider) {
        // Only binding sections are copied, so other top-level fields never take part in the
        // comparison.
        JsonObject canonical = deepCopyBindingSections(source);
        Set<String> actionIds = collectReconcileActionIds(source, source);
        for (String actionId : actionIds) {
            Set<String> enabledLayers = membershipProvider.getEnabledLayers(actionId);
            for (String section : BINDING_SECTION_KEYS) {
                // The action is removed from every section first, then written back only on member
                // layers, so off-layer strings never affect equality.
                removeActionIdFromSection(canonical, section, actionId);
            }
            for (String layer : enabledLayers) {
                String sectionKey = layerToSectionKey(layer);
                if (sectionKey == null) continue;
                String value = switch (mode) {
                    case TEMPLATE_BASELINE -> pickLayerBindingString(actionId, source, layer);
                    // TEMPLATE_BASELINE and USER_ACTUAL both read the same layer's section; the
                    // two branches currently produce the same value.
                    case USER_ACTUAL -> readBindingAtSection(actionId, source, sectionKey);
                };
                if (value != null && !value.isEmpty()) {
                    ensureSection(canonical, sectionKey).addProperty(actionId, value);
                }
            }
        }
        return canonical;
    }

    public static boolean bindingSectionsEqual(JsonObject a, JsonObject b) {
        for (String section : BINDING_SECTION_KEYS) {
            if (!sectionEqual(a, b, section)) {
                return false;
            }
        }
        return true;
    }

    public static boolean sectionEqual(JsonObject a, JsonObject b, String sectionKey) {
        JsonObject secA = a.has(sectionKey) ? a.getAsJsonObject(sectionKey) : new JsonObject();
        JsonObject secB = b.has(sectionKey) ? b.getAsJsonObject(sectionKey) : new JsonObject();
        // Key sets must match exactly, so a missing entry and an empty-string entry are not equal.
        // Values are compared as strings, so non-primitive values would throw.
        if (!secA.keySet().equals(secB.keySet())) {
            return false;
        }
        for (String key : secA.keySet()) {
            String valA = secA.get(key).getAsString();
            String valB = secB.get(key).getAsString();
            if (!valA.equals(valB)) {
                return false;
            }
        }
        return true;
    }

    /**
     * k_a,l read at the binding key for a layer ({@code mainActionBindings}, {@code guiActionBindings}, etc.).
     *
     * @return binding string, or null when the layer, its section or the entry is absent
     */
    public static String pickLayerBindingString(String actionId, JsonObject config, String layer) {
        String sectionKey = layerToSectionKey(layer);
        if (sectionKey == null) return null;
        return readBindingAtSection(actionId, config, sectionKey);
    }

    public static String readBindingAtSection(String actionId, JsonObject config, String sectionKey) {
        if (!config.has(sectionKey)) return null;
        JsonObject obj = config.getAsJsonObject(sectionKey);
        if (!obj.has(actionId)) return null;
        return obj.get(actionId).getAsString();
    }

    static Set<String> collectReconcileActionIds(JsonObject templateConfig, JsonObject userConfig) {
        Set<String> ids = new LinkedHashSet<>();
        ids.addAll(idsWithColonInBindingSections(templateConfig));
        ids.addAll(idsWithColonInBindingSections(userConfig));
        // Any failure from ModCompatManager is ignored, narrowing the scope to ids found in the
        // two documents.
        try {
            ids.addAll(ModCompatManager.getInstance().getRegisteredModCompatDynamicActionIds());
        } catch (Exception ignored) {
            // Fall back to document-only scope.
        }
        // Exclude radial menu open actions and ControlFlex's own non-radial actions from reconcile scope.
        ids.removeIf(ActionId::isRadialMenuOpen);
        ids.removeIf(ActionId::isControlFlexOwnNonRadialAction);
        return ids;
    }

    static Set<String> idsWithColonInBindingSections(JsonObject config) {
        Set<String> ids = new LinkedHashSet<>();
        for (String section : BINDING_SECTION_KEYS) {
            if (!config.has(section)) continue;
            JsonObject obj = config.getAsJsonObject(section);
            for (String key : obj.keySet()) {
                // Prefixed ids are "namespace:action"; colon at index>0 distinguishes from
                // "key.*" and unprefixed CFM ids.
                if (key.indexOf(':') > 0) {
                    ids.add(key);
                }
            }
        }
        return ids;
    }

    static String layerToSectionKey(String layer) {
        return switch (layer) {
            case "main" -> "mainActionBindings";
            case "shift1" -> "shift1ActionBindings";
            case "shift2" -> "shift2ActionBindings";
            case "shift3" -> "shift3ActionBindings";
            case "shift4" -> "shift4ActionBindings";
            case "gui" -> "guiActionBindings";
            // Unknown layers map to null, and callers skip them instead of writing a section.
            default -> null;
        };
    }

    private static JsonObject deepCopyBindingSections(JsonObject source) {
        JsonObject copy = new JsonObject();
        for (String section : BINDING_SECTION_KEYS) {
            if (source.has(section)) {
                copy.add(section, source.getAsJsonObject(section).deepCopy());
            }
        }
        return copy;
    }

    private static JsonObject ensureSection(JsonObject config, String sectionKey) {
        if (!config.has(sectionKey)) {
            config.add(sectionKey, new JsonObject());
        }
        return config.getAsJsonObject(sectionKey);
    }

    private static void removeActionIdFromSection(JsonObject config, String sectionKey, String actionId) {
        if (!config.has(sectionKey)) return;
        JsonObject section = config.getAsJsonObject(sectionKey);
        section.remove(actionId);
    }
}
