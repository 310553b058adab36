package com.peldeto.controlflex.compat;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.peldeto.controlflex.binding.ActionBinding;
import com.peldeto.controlflex.binding.ActionId;
import com.peldeto.controlflex.binding.BindingRegistry;
import com.peldeto.controlflex.util.ControlFlexLogger;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * Persists which binding layers have explicit membership overrides for each action,
 * independent of whether the BindingKey is currently assigned on those layers.
 *
 * <p>Storage: {@code layer_membership.json} in the config directory passed to {@link #load}.</p>
 *
 * <p>Layer switch actions ({@link ActionId#isLayerSwitch}) are always fixed to
 * their default layer set and bypass this store in both read and write paths.</p>
 */
public class LayerMembershipStore {

    private static boolean isValidLayer(String layer) {
        return BindingRegistry.LAYERS.contains(layer);
    }

    private static final String FILE_NAME = "layer_membership.json";
    private static final int VERSION = 1;

    /** actionId -> (layerName -> enabled). Only explicit overrides are stored. */
    private final Map<String, Map<String, Boolean>> memberships = new LinkedHashMap<>();

    private File configDir;
    private boolean dirty;

    public void load(File configDir) {
        this.configDir = configDir;
        memberships.clear();
        // Both state and path are reset before reading, so a missing or broken file leaves an
        // empty, clean store.
        this.dirty = false;

        File file = getFile();
        if (!file.exists()) return;

        try (FileReader reader = new FileReader(file, StandardCharsets.UTF_8)) {
            JsonObject root = JsonParser.parseReader(reader).getAsJsonObject();
            if (!root.has("memberships")) return;
            JsonObject obj = root.getAsJsonObject("memberships");
            for (Map.Entry<String, JsonElement> entry : obj.entrySet()) {
                Map<String, Boolean> layers = parseActionOverride(entry.getValue());
                // Actions whose overrides are all invalid are dropped, which keeps the invariant
                // that every stored inner map is non-empty.
                if (!layers.isEmpty()) memberships.put(entry.getKey(), layers);
            }
        } catch (Exception e) {
            ControlFlexLogger.logWarning(
                    "[Membership] Failed to load " + file.getAbsolutePath()
                            + ": " + e.getMessage() + " — using empty memberships");
            // Any parse error discards partial results, so a half-read file never mixes with
            // defaults.
            memberships.clear();
        }
    }

    /**
     * Parses one action's layer-membership JSON object, keeping only valid binding-layer
     * booleans. Non-object or malformed fields are skipped.
     */
    private static Map<String, Boolean> parseActionOverride(JsonElement element) {
        Map<String, Boolean> layers = new LinkedHashMap<>();
        if (element == null || !element.isJsonObject()) return layers;
        for (Map.Entry<String, JsonElement> layerEntry : element.getAsJsonObject().entrySet()) {
            if (!isValidLayer(layerEntry.getKey())) continue;
            JsonElement value = layerEntry.getValue();
            if (value != null && value.isJsonPrimitive() && value.getAsJsonPrimitive().isBoolean()) {
                layers.put(layerEntry.getKey(), value.getAsBoolean());
            }
        }
        return layers;
    }

    public void save() {
        // Saving before load is a no-op. dirty is cleared only after a successful write and is not
        // checked here, so every call rewrites the file.
        if (configDir == null) return;
        File file = getFile();
        file.getParentFile().mkdirs();

        JsonObject root = new JsonObject();
        root.addProperty("version", VERSION);
        JsonObject obj = new JsonObject();
        for (Map.Entry<String, Map<String, Boolean>> entry : memberships.entrySet()) {
            JsonObject layerObj = new JsonObject();
            for (Map.Entry<String, Boolean> le : entry.getValue().entrySet()) {
                layerObj.addProperty(le.getKey(), le.getValue());
            }
            obj.add(entry.getKey(), layerObj);
        }
        root.add("memberships", obj);

        try (FileWriter writer = new FileWriter(file, StandardCharsets.UTF_8)) {
            Gson gson = new GsonBuilder().setPrettyPrinting().create();
            gson.toJson(root, writer);
            this.dirty = false;
        } catch (Exception e) {
            ControlFlexLogger.logWarning(
                    "[Membership] Failed to save " + file.getAbsolutePath() + ": " + e.getMessage());
        }
    }

    // -- Query --

    public boolean hasExplicitOverride(String actionId, String layer) {
        Map<String, Boolean> override = memberships.get(actionId);
        return override != null && override.containsKey(layer);
    }

    /**
     * Returns whether the action is a member of the given layer.
     * If explicit override exists, returns its value; otherwise returns the default.
     */
    public boolean isEnabled(String actionId, String layer, BindingRegistry registry) {
        // Layer-switch actions ignore stored overrides entirely, which matches setEnabled refusing
        // to write them.
        if (ActionId.isLayerSwitch(actionId)) {
            return BindingRegistry.isActionRelevantForLayer(actionId, layer);
        }
        Map<String, Boolean> override = memberships.get(actionId);
        if (override != null && override.containsKey(layer)) {
            // The stored value wins, including an explicit false on a layer that would otherwise
            // be enabled by default.
            return override.get(layer);
        }
        return defaultEnabled(actionId, layer, registry);
    }

    /**
     * Returns the default membership state for an action on a layer.
     */
    public static boolean defaultEnabled(String actionId, String layer, BindingRegistry registry) {
        // For dynamic actions, overlay and gui each check their own default layer, and every other
        // layer checks "main". With no default, a bound binding on that layer counts as
        // membership.
        if (BindingRegistry.isDynamicAction(actionId)) {
            Set<String> defaultLayers = ModCompatManager.getInstance().getDynamicActionLayer(actionId);
            if ("overlay".equals(layer)) {
                if (defaultLayers != null && defaultLayers.contains("overlay")) return true;
                ActionBinding ab = registry.getActionBindingsForLayer(layer).get(actionId);
                return ab != null && ab.isBound();
            }
            if ("gui".equals(layer)) {
                if (defaultLayers != null && defaultLayers.contains("gui")) return true;
                ActionBinding ab = registry.getActionBindingsForLayer(layer).get(actionId);
                return ab != null && ab.isBound();
            }
            if (defaultLayers != null && defaultLayers.contains("main")) return true;
            ActionBinding ab = registry.getActionBindingsForLayer(layer).get(actionId);
            return ab != null && ab.isBound();
        }
        // Static relevance first; otherwise membership follows whether the action is currently
        // bound on that layer.
        if (BindingRegistry.isActionRelevantForLayer(actionId, layer)) return true;
        ActionBinding ab = registry.getActionBindingsForLayer(layer).get(actionId);
        return ab != null && ab.isBound();
    }

    // -- Mutation --

    public void setEnabled(String actionId, String layer, boolean enabled) {
        if (ActionId.isLayerSwitch(actionId)) return;
        if (!isValidLayer(layer)) return;
        Map<String, Boolean> override = memberships.computeIfAbsent(
                actionId, k -> new LinkedHashMap<>());
        Boolean prev = override.put(layer, enabled);
        // Marks dirty only on a real change, so setting the same value twice does not trigger a
        // save.
        if (prev == null || prev != enabled) dirty = true;
    }

    /**
     * Returns whether the given (actionId, layer) has an explicit override stored.
     * If no override exists, the action follows its default layer assignment.
     */
    public boolean isOverridden(String actionId, String layer) {
        Map<String, Boolean> override = memberships.get(actionId);
        return override != null && override.containsKey(layer);
    }

    public boolean hasAnyOverride(String actionId) {
        return memberships.containsKey(actionId);
    }

    /**
     * Removes explicit membership overrides for the given action across all layers.
     * After this call, {@link #isEnabled} falls back to {@link #defaultEnabled} for that action.
     */
    public void clearAction(String actionId) {
        if (memberships.remove(actionId) != null) {
            dirty = true;
        }
    }

    public void clearAll() {
        if (!memberships.isEmpty()) {
            memberships.clear();
            dirty = true;
        }
    }

    /**
     * Returns whether any action on this layer has an explicit membership override.
     */
    public boolean hasOverridesOnLayer(String layer) {
        if (!isValidLayer(layer)) return false;
        for (Map<String, Boolean> layers : memberships.values()) {
            if (layers.containsKey(layer)) return true;
        }
        return false;
    }

    /**
     * Removes membership overrides on the given layer from every action.
     * After this call {@link #isEnabled} falls back to {@link #defaultEnabled} for affected pairs.
     *
     * @return true when at least one override was removed
     */
    public boolean clearLayer(String layer) {
        if (!isValidLayer(layer)) return false;
        boolean changed = false;
        Iterator<Map.Entry<String, Map<String, Boolean>>> it = memberships.entrySet().iterator();
        while (it.hasNext()) {
            var entry = it.next();
            Map<String, Boolean> layers = entry.getValue();
            if (layers.remove(layer) != null) {
                changed = true;
                dirty = true;
                // Empty inner maps are removed so the non-empty invariant holds and hasAnyOverride
                // stays accurate.
                if (layers.isEmpty()) it.remove();
            }
        }
        return changed;
    }

    /**
     * Returns the layers where the action is explicitly enabled.
     */
    public Set<String> enabledLayers(String actionId) {
        Map<String, Boolean> m = memberships.get(actionId);
        if (m == null) return Collections.emptySet();
        Set<String> enabled = new LinkedHashSet<>();
        for (var e : m.entrySet()) {
            if (Boolean.TRUE.equals(e.getValue())) enabled.add(e.getKey());
        }
        return Collections.unmodifiableSet(enabled);
    }

    /** Returns every action id that currently carries at least one layer-membership override. */
    public Set<String> allOverriddenActionIds() {
        // Returns a copy, so callers can mutate the store while iterating the result.
        return new LinkedHashSet<>(memberships.keySet());
    }

    // -- Private --

    private File getFile() {
        return new File(configDir, FILE_NAME);
    }

    /** Returns the explicit value, or null if not stored. */
    public Boolean explicitValue(String actionId, String layer) {
        Map<String, Boolean> m = memberships.get(actionId);
        return m != null ? m.get(layer) : null;
    }
}
