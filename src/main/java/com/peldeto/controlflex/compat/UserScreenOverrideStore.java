/*
 * Keeps two independent two-level maps, one for screens and one for overlays, each from a screen
 * or overlay FQN to an ordered map of action ID to serialized override string, and persists both
 * to a JSON file in the config directory. Every public accessor picks one of the two through the
 * boolean passed to mapMut. load must run first to record the directory; until then save does
 * nothing. Mutations stay in memory until save, which writes the file and then invalidates the
 * ForegroundBindingResolver cache. Parsing, removeAction, removePrefix and replaceFqn all drop an
 * FQN whose action map becomes empty.
 */
package com.peldeto.controlflex.compat;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.peldeto.controlflex.binding.ForegroundBindingResolver;
import com.peldeto.controlflex.util.ControlFlexLogger;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Screen / overlay override store.
 *
 * Keeps, per screen or overlay FQN, a map of actionId -> serialized override value,
 * persisted to user_screen_overrides.json inside the config directory.
 */
public class UserScreenOverrideStore {

    public static final String FILE_NAME = "user_screen_overrides.json";
    private static final int VERSION = 1;

    // fqn -> (actionId -> serialized value). Stored only when an override exists.
    private final Map<String, Map<String, String>> screens = new LinkedHashMap<>();
    /**
     * Same shape as screens; an override stored with overlay=true is never seen by a screen query
     * for the same FQN.
     */
    private final Map<String, Map<String, String>> overlays = new LinkedHashMap<>();

    private File configDir;

    /**
     * Load overrides from disk. Failure is non-fatal: logs a warning and leaves
     * the store empty.
     */
    public void load(File configDir) {
        this.configDir = configDir;
        screens.clear();
        overlays.clear();

        File file = getOverrideFile();
        // The file is null when no directory is set; a missing file just leaves both maps empty.
        if (file == null || !file.exists()) return;

        try (FileReader reader = new FileReader(file, StandardCharsets.UTF_8)) {
            // A root that is not a JSON object throws here and is handled by the catch below.
            JsonObject root = JsonParser.parseReader(reader).getAsJsonObject();
            // Each section is optional; an absent or non-object section is ignored by parseKind.
            parseKind(root.get("screens"), screens);
            parseKind(root.get("overlays"), overlays);
        } catch (Exception e) {
            ControlFlexLogger.logWarning("[ScreenOverride] Failed to load " + file.getAbsolutePath()
                    + ": " + e.getMessage() + " — using empty overrides");
            // Both maps are cleared because the failure can come after screens were already
            // filled, so the store holds the whole file or nothing.
            screens.clear();
            overlays.clear();
        }
    }

    private static void parseKind(JsonElement el, Map<String, Map<String, String>> dest) {
        if (el == null || !el.isJsonObject()) return;
        for (Map.Entry<String, JsonElement> fqnEntry : el.getAsJsonObject().entrySet()) {
            // An FQN whose value is not an object is skipped without failing the rest of the file.
            if (fqnEntry.getValue() == null || !fqnEntry.getValue().isJsonObject()) continue;
            Map<String, String> actions = new LinkedHashMap<>();
            for (Map.Entry<String, JsonElement> actionEntry : fqnEntry.getValue().getAsJsonObject().entrySet()) {
                JsonElement v = actionEntry.getValue();
                // Only string values are kept, so {"a":"x","b":3} keeps only "a".
                if (v != null && v.isJsonPrimitive() && v.getAsJsonPrimitive().isString()) {
                    actions.put(actionEntry.getKey(), v.getAsString());
                }
            }
            // An FQN with no usable action is left out rather than stored as an empty map.
            if (!actions.isEmpty()) dest.put(fqnEntry.getKey(), actions);
        }
    }

    public void save() {
        // Without a directory recorded by load there is nowhere to write.
        if (configDir == null) return;
        File file = getOverrideFile();
        //noinspection ResultOfMethodCallIgnored
        file.getParentFile().mkdirs();

        JsonObject root = new JsonObject();
        root.addProperty("version", VERSION);
        JsonObject screensJson = kindToJson(screens);
        JsonObject overlaysJson = kindToJson(overlays);
        // Empty sections are left out of the file; load treats an absent section the same as an
        // empty one.
        if (screensJson.size() > 0) root.add("screens", screensJson);
        if (overlaysJson.size() > 0) root.add("overlays", overlaysJson);

        try (FileWriter writer = new FileWriter(file, StandardCharsets.UTF_8)) {
            Gson gson = new GsonBuilder().setPrettyPrinting().create();
            gson.toJson(root, writer);
        } catch (Exception e) {
            ControlFlexLogger.logWarning("[ScreenOverride] Failed to save " + file.getAbsolutePath()
                    + ": " + e.getMessage());
        }

        // Invalidate the resolver so the next query sees the saved overrides.
        // Any failure here is ignored.
        try {
            // Runs after the write attempt whether or not it succeeded, so a later query rebuilds
            // from the in-memory state.
            ForegroundBindingResolver.getInstance().invalidate();
        } catch (Throwable ignored) {
        }
    }

    private static JsonObject kindToJson(Map<String, Map<String, String>> kind) {
        JsonObject o = new JsonObject();
        for (Map.Entry<String, Map<String, String>> fqnEntry : kind.entrySet()) {
            // Null or empty action maps produce no JSON entry.
            if (fqnEntry.getValue() == null || fqnEntry.getValue().isEmpty()) continue;
            JsonObject actions = new JsonObject();
            for (Map.Entry<String, String> actionEntry : fqnEntry.getValue().entrySet()) {
                // Null keys or values are not written; load would discard a non-string value
                // anyway.
                if (actionEntry.getKey() == null || actionEntry.getValue() == null) continue;
                actions.addProperty(actionEntry.getKey(), actionEntry.getValue());
            }
            if (actions.size() > 0) o.add(fqnEntry.getKey(), actions);
        }
        return o;
    }

    public void put(boolean overlay, String fqn, String actionId, String serialized) {
        // Any null argument makes the call a no-op, so put never stores null.
        if (fqn == null || actionId == null || serialized == null) return;
        // The inner map is created the first time an FQN gets an override.
        mapMut(overlay)
                .computeIfAbsent(fqn, k -> new LinkedHashMap<>())
                .put(actionId, serialized);
    }

    public String get(boolean overlay, String fqn, String actionId) {
        Map<String, String> m = mapMut(overlay).get(fqn);
        return m == null ? null : m.get(actionId);
    }

    public boolean contains(boolean overlay, String fqn, String actionId) {
        Map<String, String> m = mapMut(overlay).get(fqn);
        return m != null && m.containsKey(actionId);
    }

    public void removeAction(boolean overlay, String fqn, String actionId) {
        Map<String, String> m = mapMut(overlay).get(fqn);
        if (m == null) return;
        m.remove(actionId);
        // Dropping the emptied inner map keeps an FQN listed only while it still has an override.
        if (m.isEmpty()) mapMut(overlay).remove(fqn);
    }

    /**
     * Drop the whole override block for a screen or overlay FQN.
     */
    public void removeFqn(boolean overlay, String fqn) {
        mapMut(overlay).remove(fqn);
    }

    /**
     * Remove every override (screens and overlays) whose actionId starts with
     * {@code modId + ":"}. Returns the number of actionId overrides removed.
     */
    public int removeActionsForMod(String modId) {
        if (modId == null || modId.isEmpty()) return 0;
        // The trailing colon stops a partial match: for "foo" the prefix "foo:" removes "foo:jump"
        // but not "foobar:jump".
        String prefix = modId + ":";
        return removePrefix(screens, prefix) + removePrefix(overlays, prefix);
    }

    private static int removePrefix(Map<String, Map<String, String>> kind, String prefix) {
        int removed = 0;
        Iterator<Map.Entry<String, Map<String, String>>> fit = kind.entrySet().iterator();
        while (fit.hasNext()) {
            Map<String, String> actions = fit.next().getValue();
            int before = actions.size();
            // removeIf on the key-set view deletes the matching entries from the inner map itself.
            actions.keySet().removeIf(id -> id != null && id.startsWith(prefix));
            // The size difference counts this FQN's removals; 3 actions before and 1 after adds 2.
            removed += before - actions.size();
            // Removing through the iterator lets the outer map shrink while it is being walked.
            if (actions.isEmpty()) fit.remove();
        }
        return removed;
    }

    /**
     * Replace the entire override map for one (fqn, kind) with {@code working}.
     * An empty or null working map purges every override for the fqn.
     */
    public void replaceFqn(boolean overlay, String fqn, Map<String, String> working) {
        if (fqn == null) return;
        if (working == null || working.isEmpty()) {
            mapMut(overlay).remove(fqn);
            return;
        }
        // Copied so later changes to the caller's map do not reach the store.
        mapMut(overlay).put(fqn, new LinkedHashMap<>(working));
    }

    /** Snapshot of every (actionId -> serialized value) for one (fqn, kind). */
    public Map<String, String> mapFor(boolean overlay, String fqn) {
        Map<String, String> m = mapMut(overlay).get(fqn);
        // Returns a copy or an immutable empty map, so edits made by callers never reach the
        // store; replaceFqn writes them back.
        return (m == null || m.isEmpty()) ? Collections.emptyMap() : new LinkedHashMap<>(m);
    }

    private Map<String, Map<String, String>> mapMut(boolean overlay) {
        // true selects overlays, false selects screens.
        return overlay ? overlays : screens;
    }

    private File getOverrideFile() {
        // Null when load has not set a directory; load checks for this before touching the file.
        return configDir == null ? null : new File(configDir, FILE_NAME);
    }
}
