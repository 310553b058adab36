/*
 * Keeps an insertion-ordered map from action ID to a boolean layer-switch suppression override,
 * and mirrors it to a JSON file in the config directory as {"version":1,"overrides":{...}}. load
 * must run first: it records the directory that save and getFile use, and save does nothing until
 * then. Setters, clears and queries only touch the in-memory map, so a caller must call save to
 * persist changes.
 */
package com.peldeto.controlflex.compat;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.peldeto.controlflex.binding.ActionId;
import com.peldeto.controlflex.util.ControlFlexLogger;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * File-level layer-switch suppression overrides, one boolean per action.
 * Layer-switch actions themselves cannot be given an override.
 *
 * Stored in suppress_layer_switch.json inside the config directory.
 */
public class SuppressLayerSwitchStore {

    private static final String FILE_NAME = "suppress_layer_switch.json";
    private static final int VERSION = 1;

    /**
     * Insertion order carries into the saved file. A null passed to setOverride is stored as a
     * key, yet overrideOf returns null for it just as for an unlisted action.
     */
    private final Map<String, Boolean> overrides = new LinkedHashMap<>();
    private File configDir;

    public void load(File configDir) {
        this.configDir = configDir;
        // Clearing first means a reload replaces earlier state rather than merging with it.
        overrides.clear();

        File file = getFile();
        // A missing file simply means no overrides and is not logged.
        if (!file.exists()) return;

        try (FileReader reader = new FileReader(file, StandardCharsets.UTF_8)) {
            // A root that is not a JSON object throws here and falls into the catch below.
            JsonObject root = JsonParser.parseReader(reader).getAsJsonObject();
            if (!root.has("overrides")) return;
            JsonObject obj = root.getAsJsonObject("overrides");
            for (Map.Entry<String, JsonElement> entry : obj.entrySet()) {
                JsonElement v = entry.getValue();
                // Values are filtered one at a time, so {"a":true,"b":"yes"} loads only "a".
                if (v != null && v.isJsonPrimitive() && v.getAsJsonPrimitive().isBoolean()) {
                    overrides.put(entry.getKey(), v.getAsBoolean());
                }
            }
        } catch (Exception e) {
            ControlFlexLogger.logWarning("[SuppressLayerSwitch] Failed to load " + file.getAbsolutePath()
                    + ": " + e.getMessage() + " — using empty overrides");
            // Cleared again because the failure may come after some entries were already put, so
            // the store holds either the whole file or nothing.
            overrides.clear();
        }
    }

    public void save() {
        // With no directory recorded by load there is no target file.
        if (configDir == null) return;
        File file = getFile();
        file.getParentFile().mkdirs();

        JsonObject root = new JsonObject();
        root.addProperty("version", VERSION);
        JsonObject obj = new JsonObject();
        for (Map.Entry<String, Boolean> entry : overrides.entrySet()) {
            obj.addProperty(entry.getKey(), entry.getValue());
        }
        root.add("overrides", obj);

        try (FileWriter writer = new FileWriter(file, StandardCharsets.UTF_8)) {
            Gson gson = new GsonBuilder().setPrettyPrinting().create();
            gson.toJson(root, writer);
        } catch (Exception e) {
            ControlFlexLogger.logWarning("[SuppressLayerSwitch] Failed to save " + file.getAbsolutePath()
                    + ": " + e.getMessage());
        }
    }

    /**
     * @return the stored override for this action, or null if the action is unlisted.
     */
    public Boolean overrideOf(String actionId) {
        return overrides.get(actionId);
    }

    /** Writes are no-ops for layer-switch ActionIds. */
    public void setOverride(String actionId, Boolean enabled) {
        // Layer-switch IDs are dropped silently, so they never reach the map or the saved file.
        if (ActionId.isLayerSwitch(actionId)) return;
        overrides.put(actionId, enabled);
    }

    public void clearAction(String actionId) {
        overrides.remove(actionId);
    }

    public void clearAll() {
        overrides.clear();
    }

    /** @return all action IDs that have a file-level override. */
    public Set<String> allOverriddenActionIds() {
        // A copy, so callers can iterate it while the store keeps changing.
        return new LinkedHashSet<>(overrides.keySet());
    }

    private File getFile() {
        return new File(configDir, FILE_NAME);
    }
}
