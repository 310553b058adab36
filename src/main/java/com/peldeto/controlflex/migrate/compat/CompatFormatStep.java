/*
 * Rewrites an old-layout compat key object into the new layout on a copy. The loader string
 * becomes an array, and each entry of versions is converted and stored under mod_versions. For
 * each version, gui key names become screenKeys entries, special actions and the skip lists become
 * channel tags on inGameKeys or screenKeys entries, and stick definitions are regrouped by screen
 * class under screen. The order matters: special actions check screenKeys, which the gui key step
 * fills first.
 */
package com.peldeto.controlflex.migrate.compat;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.peldeto.controlflex.migrate.JsonStep;
import com.peldeto.controlflex.migrate.MigrationContext;
import com.peldeto.controlflex.migrate.MigrationStep;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;

public class CompatFormatStep extends JsonStep<Void> {

    public CompatFormatStep() {
        super(new MigrationStep.Version(1, 2));
    }

    @Override
    public boolean applicable(Path file) {
        // Reads and parses the file to decide; unreadable or non-object content counts as not
        // applicable instead of failing.
        if (!file.toString().endsWith(".json")) return false;
        try {
            JsonObject json = JsonParser.parseString(Files.readString(file)).getAsJsonObject();
            return CompatDetector.isOldFormat(json);
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    public JsonObject apply(JsonObject json, MigrationContext ctx) {
        // Works on a deep copy, so the caller's object stays unchanged; apply never returns null,
        // even when nothing changed.
        JsonObject out = json.deepCopy();

        if (out.has("loader") && out.get("loader").isJsonPrimitive()) {
      // Matching ignores case and surrounding spaces: " Both " gives [forge, fabric], and an
      // unrecognised value removes loader entirely.
      String l = out.get("loader").getAsString().trim().toLowerCase();
            JsonArray arr = new JsonArray();
            switch (l) {
                case "both" -> { arr.add("forge"); arr.add("fabric"); }
                case "forge" -> arr.add("forge");
                case "fabric" -> arr.add("fabric");
                case "neoforge" -> arr.add("neoforge");
            }
            if (!arr.isEmpty()) out.add("loader", arr);
            else out.remove("loader");
        }

        if (out.has("versions") && out.get("versions").isJsonArray()) {
            JsonArray newVersions = new JsonArray();
            for (JsonElement el : out.getAsJsonArray("versions")) {
                // Non-object entries are dropped from mod_versions.
                if (!el.isJsonObject()) continue;
                newVersions.add(convertVersion(el.getAsJsonObject()));
            }
            out.add("mod_versions", newVersions);
            out.remove("versions");
        }

        return out;
    }

    private JsonObject convertVersion(JsonObject v) {
        JsonObject out = v.deepCopy();

        if (out.has("guiKeys") && out.get("guiKeys").isJsonArray()) {
            JsonObject screen = new JsonObject();
            // Each gui key name becomes an empty screen entry, so ["a"] becomes {"a": {}}.
            for (JsonElement k : out.getAsJsonArray("guiKeys"))
                screen.add(k.getAsString(), new JsonObject());
            out.add("screenKeys", screen);
            out.remove("guiKeys");
        }

        // When present, inGame and screen are the objects already inside out, so later edits land
        // there directly; otherwise they are fresh objects that are attached below only if
        // non-empty.
        JsonObject inGame = out.has("inGameKeys") && out.get("inGameKeys").isJsonObject()
                ? out.getAsJsonObject("inGameKeys") : new JsonObject();
        JsonObject screen = out.has("screenKeys") && out.get("screenKeys").isJsonObject()
                ? out.getAsJsonObject("screenKeys") : new JsonObject();

        if (out.has("specialActionKeys") && out.get("specialActionKeys").isJsonArray()) {
            for (JsonElement el : out.getAsJsonArray("specialActionKeys")) {
                if (!el.isJsonObject()) continue;
                JsonObject sa = el.getAsJsonObject();
                String keyName = sa.has("keyName") ? sa.get("keyName").getAsString() : null;
                if (keyName == null) continue;

                // Only GLFW_COMPAT yields a channel, glfwPoll; PHASE_PERSISTENT instead records
                // the key under phasePersistentKeys with both phases, inGame and screen.
                boolean glfw = false, phase = false;
                if (sa.has("flags")) {
          for (JsonElement f : sa.getAsJsonArray("flags")) {
                        if (f.getAsString().equals("GLFW_COMPAT")) glfw = true;
                        else if (f.getAsString().equals("PHASE_PERSISTENT")) phase = true;
                    }
                }

                JsonArray ch = new JsonArray();
                if (glfw) ch.add("glfwPoll");

                JsonObject entry = new JsonObject();
                if (ch.size() > 0) entry.add("channels", ch);

                // A key that is already a screen key keeps its screen entry and gains the new
                // channels; otherwise its in-game entry is replaced, not merged.
                boolean isGuiKey = screen.has(keyName);
                if (isGuiKey) {
          JsonObject screenEntry = screen.getAsJsonObject(keyName);
                    if (screenEntry.has("channels")) {
                        JsonArray merged = screenEntry.getAsJsonArray("channels");
                        for (JsonElement c : ch) {
                            // Duplicates are detected by searching the array's JSON text for the
                            // channel name.
                            if (!merged.toString().contains(c.getAsString()))
                                merged.add(c.getAsString());
                        }
                    } else if (ch.size() > 0) {
                        screenEntry.add("channels", ch);
                    }
                } else {
                    inGame.add(keyName, entry);
                }
                if (phase) {
                    // phasePersistentKeys is created on first use and reused for later keys of the
                    // same version.
                    JsonObject pp = out.has("phasePersistentKeys") && out.get("phasePersistentKeys").isJsonObject()
                            ? out.getAsJsonObject("phasePersistentKeys") : new JsonObject();
                    JsonArray pair = new JsonArray();
                    pair.add("inGame");
                    pair.add("screen");
                    pp.add(keyName, pair);
                    out.add("phasePersistentKeys", pp);
                }
            }
            out.remove("specialActionKeys");
        }

        // skipForgeKeys add the keyMapping channel and skipVanillaKeys add the eventBus channel,
        // each merged into any in-game entry the key already has; a key in both lists ends with
        // [keyMapping, eventBus].
        if (out.has("skipForgeKeys") && out.get("skipForgeKeys").isJsonArray()) {
            for (JsonElement k : out.getAsJsonArray("skipForgeKeys")) {
                JsonArray ch = new JsonArray();
                ch.add("keyMapping");
                JsonObject entry = new JsonObject();
                entry.add("channels", ch);
                mergeChannelEntry(inGame, k.getAsString(), entry);
            }
            out.remove("skipForgeKeys");
        }
        if (out.has("skipVanillaKeys") && out.get("skipVanillaKeys").isJsonArray()) {
            for (JsonElement k : out.getAsJsonArray("skipVanillaKeys")) {
                JsonArray ch = new JsonArray();
                ch.add("eventBus");
                JsonObject entry = new JsonObject();
                entry.add("channels", ch);
                mergeChannelEntry(inGame, k.getAsString(), entry);
            }
            out.remove("skipVanillaKeys");
        }

        // Attached here because either object may have been created fresh above; an empty one is
        // not written.
        if (inGame.size() > 0) out.add("inGameKeys", inGame);
        if (screen.size() > 0) out.add("screenKeys", screen);

        // Each screen class gets one entry holding its leftStick and/or rightStick settings, in
        // first-seen order with left-stick classes first.
        JsonObject screenMap = new JsonObject();
        Map<String, JsonObject> leftMap = new LinkedHashMap<>();
        Map<String, JsonObject> rightMap = new LinkedHashMap<>();

        collectStick(out, "leftStick", leftMap);
        collectStick(out, "rightStick", rightMap);

        if (!leftMap.isEmpty() || !rightMap.isEmpty()) {
            LinkedHashSet<String> classes = new LinkedHashSet<>(leftMap.keySet());
            classes.addAll(rightMap.keySet());
            for (String cls : classes) {
                JsonObject entry = new JsonObject();
                if (leftMap.containsKey(cls)) entry.add("leftStick", leftMap.get(cls));
                if (rightMap.containsKey(cls)) entry.add("rightStick", rightMap.get(cls));
                screenMap.add(cls, entry);
            }
            out.add("screen", screenMap);
        }

        // The old stick arrays are removed even when no entry listed screens, so such entries are
        // dropped.
        out.remove("leftStick");
        out.remove("rightStick");
        return out;
    }

    /**
     * Adds entry under key, or, when key exists, appends each incoming channel name not yet found
     * in its channels array.
     */
    private void mergeChannelEntry(JsonObject section, String key, JsonObject entry) {
        if (!section.has(key)) {
            section.add(key, entry);
            return;
        }
        JsonObject existing = section.getAsJsonObject(key);
        JsonArray incoming = entry.has("channels") ? entry.getAsJsonArray("channels") : new JsonArray();
        JsonArray current = existing.has("channels") ? existing.getAsJsonArray("channels") : new JsonArray();
        for (JsonElement c : incoming) {
            if (!current.toString().contains(c.getAsString()))
                current.add(c.getAsString());
        }
        if (current.size() > 0) existing.add("channels", current);
    }

    /**
     * Converts each stick definition with a non-empty screens array into a settings object. It
     * merges that object into the map under every listed screen class, so a later definition for
     * the same class overwrites the fields they share.
     */
    private void collectStick(JsonObject v, String field, Map<String, JsonObject> map) {
        if (!v.has(field) || !v.get(field).isJsonArray()) return;
        for (JsonElement el : v.getAsJsonArray(field)) {
            if (!el.isJsonObject()) continue;
            JsonObject entry = el.getAsJsonObject();
            JsonArray screens = entry.has("screens") && entry.get("screens").isJsonArray()
                    ? entry.getAsJsonArray("screens") : new JsonArray();
            if (screens.isEmpty()) continue;

            JsonObject stick = new JsonObject();
            // A missing mode defaults to DEFAULT and RADIAL_CURSOR is renamed RADIAL_PATH; any
            // other mode passes through.
            String behavior = entry.has("mode") ? entry.get("mode").getAsString() : "DEFAULT";
            if ("RADIAL_CURSOR".equals(behavior)) behavior = "RADIAL_PATH";
            stick.addProperty("behavior", behavior);
            copyProp(entry, stick, "threshold");
            copyProp(entry, stick, "cursorRadius");
            copyProp(entry, stick, "angleBias");
            // The flag is inverted: returnToCenter true becomes keepLastPosition false.
            if (entry.has("returnToCenter")) {
                boolean keep = !entry.get("returnToCenter").getAsBoolean();
                stick.addProperty("keepLastPosition", keep);
            }

            for (JsonElement s : screens) {
                String cls = s.getAsString();
                JsonObject existing = map.computeIfAbsent(cls, k -> new JsonObject());
                for (Map.Entry<String, JsonElement> e : stick.entrySet())
                    existing.add(e.getKey(), e.getValue());
            }
        }
    }

    /**
     * Copies the element only when present, so absent keys stay absent in the output.
     */
    private void copyProp(JsonObject from, JsonObject to, String key) {
        if (from.has(key)) to.add(key, from.get(key));
    }
}
