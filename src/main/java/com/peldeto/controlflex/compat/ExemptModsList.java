/*
 * Holds a set of mod ids and mod id prefixes read from a JSON file, and answers whether a given
 * mod id is exempt. ensureExtracted copies a bundled default file into the game's config directory
 * once. getInstance lazily parses that copy the first time it is needed and keeps the result for
 * the rest of the process. Any failure in load gives an empty list, under which no mod is exempt.
 */
package com.peldeto.controlflex.compat;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.peldeto.controlflex.util.ControlFlexLogger;

import java.io.File;
import java.io.InputStream;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.HashSet;
import java.util.Set;

import net.minecraft.client.Minecraft;

public class ExemptModsList {

    public static final String FILE_NAME = "exempt_mods.json";
    public static final String RESOURCE_PATH = "controlflex/compat/" + FILE_NAME;
    public static final String CONFIG_SUB_PATH = "config/controlflex/compat";

    /**
     * Filled from families[].mod_id_prefixes and matched with startsWith.
     */
    private final Set<String> prefixes = new HashSet<>();
    /**
     * Filled from mods[].mod_id and matched exactly.
     */
    private final Set<String> modIds = new HashSet<>();

    private ExemptModsList() {}

    /**
     * A null object yields an empty list. Non-object entries in either array are skipped, and
     * duplicates collapse in the sets.
     */
    public static ExemptModsList parse(JsonObject json) {
        ExemptModsList list = new ExemptModsList();
        if (json == null) return list;

        JsonElement fam = json.get("families");
        if (fam != null && fam.isJsonArray()) {
            for (JsonElement e : fam.getAsJsonArray()) {
                if (!e.isJsonObject()) continue;
                JsonElement pre = e.getAsJsonObject().get("mod_id_prefixes");
                if (pre != null && pre.isJsonArray()) {
                    for (JsonElement p : pre.getAsJsonArray()) {
                        // getAsString throws on nested arrays or objects. parse does not catch
                        // this, so load falls back to an empty list.
                        String s = p.getAsString();
                        if (s != null && !s.isEmpty()) list.prefixes.add(s);
                    }
                }
            }
        }

        JsonElement mods = json.get("mods");
        if (mods != null && mods.isJsonArray()) {
            for (JsonElement e : mods.getAsJsonArray()) {
                if (!e.isJsonObject()) continue;
                JsonElement id = e.getAsJsonObject().get("mod_id");
                // Entries with an empty mod_id are dropped.
                if (id != null && !id.getAsString().isEmpty()) {
                    list.modIds.add(id.getAsString());
                }
            }
        }
        return list;
    }

    /**
     * Exact ids are checked first, then each prefix. For example, with prefix create, create_extra
     * is exempt but mycreate is not. Null or empty ids are never exempt.
     */
    public boolean isExempt(String modId) {
        if (modId == null || modId.isEmpty()) return false;
        if (modIds.contains(modId)) return true;
        for (String prefix : prefixes) {
            if (modId.startsWith(prefix)) return true;
        }
        return false;
    }

    public static void ensureExtracted(File gameDir) {
        try {
            File configDir = new File(gameDir, CONFIG_SUB_PATH);
            File target = new File(configDir, FILE_NAME);
            // An existing file is left alone, so edits made to the config copy survive restarts.
            if (target.isFile()) return;
            try (InputStream in = ExemptModsList.class.getClassLoader().getResourceAsStream(RESOURCE_PATH)) {
                // When the bundled resource is missing, nothing is created and only a warning is
                // logged.
                if (in == null) {
                    ControlFlexLogger.logWarning("[ExemptMods] bundled resource not found: " + RESOURCE_PATH);
                    return;
                }
                // The directory is created only after the bundled resource is known to be present.
                configDir.mkdirs();
                Files.copy(in, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
                ControlFlexLogger.logInfo("[ExemptMods] extracted default exempt mods list to" + target);
            }
        } catch (Exception e) {
            // Any failure, including I/O errors during the copy, is logged and not rethrown.
            ControlFlexLogger.logWarning("[ExemptMods] extract failed: " + e.getMessage());
        }
    }

    /**
     * Cached result of load, guarded by the synchronized getInstance.
     */
    private static ExemptModsList instance;

    public static synchronized ExemptModsList getInstance() {
        // Loaded once per process; later changes to the file are not picked up.
        if (instance == null) instance = load();
        return instance;
    }

    private static ExemptModsList load() {
        File file = new File(Minecraft.getInstance().gameDirectory,
            CONFIG_SUB_PATH + File.separator + FILE_NAME);
        // A missing file, or a top level that is not a JSON object, throws into the catch below
        // and gives an empty list.
        try (Reader r = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
            return parse(JsonParser.parseReader(r).getAsJsonObject());
        } catch (Exception e) {
            ControlFlexLogger.logWarning("[ExemptMods] load failed, using empty exempt mods list:" + e.getMessage());
            return new ExemptModsList();
        }
    }
}
