/*
 * Migrates the compat key files under config/controlflex. Old-layout files ending in _keys.json in
 * the default, mods and user layers are converted and rewritten as per-mod files, and
 * user_layer_overrides.json becomes layer_membership.json. Each old file is backed up before it is
 * deleted. A failure is logged and skips only that file, so the others still run. The result
 * summarises what was migrated, or is null when nothing was.
 */
package com.peldeto.controlflex.migrate.compat;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.peldeto.controlflex.migrate.Backup;
import com.peldeto.controlflex.migrate.FileLevelStep;
import com.peldeto.controlflex.migrate.MigrationContext;
import com.peldeto.controlflex.util.ControlFlexLogger;

import java.io.File;
import java.io.FileWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

public class CompatFileStep implements FileLevelStep {

    private static final List<String> LAYERS = List.of("default", "mods", "user");
    private final CompatFormatStep formatStep = new CompatFormatStep();

    @Override
    public String apply(MigrationContext ctx) {
        Path cfx = ctx.gameDir().resolve("config/controlflex");

        int count = 0;
        for (String layer : LAYERS) {
            Path dir = cfx.resolve("compat").resolve(layer);
            if (!Files.isDirectory(dir)) continue;

            // Only names ending in _keys.json are candidates; the converted modId.json output does
            // not match this filter unless the mod id itself ends in _keys.
            File[] files = dir.toFile().listFiles((d, name) -> name.endsWith("_keys.json"));
            if (files == null) continue;

            for (File f : files) {
                if (migrateOne(f.toPath(), cfx, ctx)) count++;
            }
        }

        boolean overridesMigrated = migrateLayerOverrides(cfx, ctx);
        // Two converted files plus overrides give "compat files: 2 + overrides"; overrides alone
        // give "compat files: 0 + overrides".
        if (count > 0 || overridesMigrated) return "compat files: " + count + (overridesMigrated ? " + overrides" : "");
        return null;
    }

    private boolean migrateOne(Path src, Path cfx, MigrationContext ctx) {
        try {
            JsonObject json = JsonParser.parseString(Files.readString(src)).getAsJsonObject();
            // Files already in the new layout, or lacking mod_id, stay in place and are not
            // counted.
            if (!CompatDetector.isOldFormat(json)) return false;
            if (!json.has("mod_id")) return false;

      String modId = json.get("mod_id").getAsString();
            JsonObject converted = formatStep.apply(json, ctx);
            if (converted == null) return false;
            String newName = modId + ".json";

            // The backup is taken before any write or delete, so the old content survives on both
            // branches below.
            Backup.backup(src, ctx.gameDir(), "compat",
                    src.getFileName().toString(), "v1");

            Path target = src.resolveSibling(newName);
            // An existing modId.json is kept and the old file is just deleted; this case does not
            // count as converted.
            if (Files.exists(target)) {
                Files.deleteIfExists(src);
                return false;
            }

            try (FileWriter w = new FileWriter(target.toFile(), StandardCharsets.UTF_8)) {
                new GsonBuilder().setPrettyPrinting().create().toJson(converted, w);
            }
            Files.deleteIfExists(src);
            return true;
        } catch (Exception e) {
            ControlFlexLogger.logWarning("[Migration] compat file failed " + src + ": " + e.getMessage());
            return false;
        }
    }

    /**
     * Turns each action-to-layer entry into an explicit membership map. {"jump":"gui"} becomes
     * jump with gui true, main false and shift1 to shift4 false; any other layer name gives main
     * true and gui false instead. The output is written as version 1.
     */
    private boolean migrateLayerOverrides(Path cfx, MigrationContext ctx) {
        Path oldFile = cfx.resolve("user_layer_overrides.json");
        Path newFile = cfx.resolve("layer_membership.json");
        if (!Files.exists(oldFile)) return false;

        try {
            JsonObject root = JsonParser.parseString(Files.readString(oldFile)).getAsJsonObject();
            // A missing or non-object overrides still produces a file with empty memberships, and
            // the old file is removed.
            JsonObject overrides = root.has("overrides") && root.get("overrides").isJsonObject()
                    ? root.getAsJsonObject("overrides") : new JsonObject();

      JsonObject memberships = new JsonObject();
            for (Map.Entry<String, JsonElement> e : overrides.entrySet()) {
                String actionId = e.getKey();
                String layer = e.getValue().getAsString();

                JsonObject layers = new JsonObject();
                if ("gui".equals(layer)) {
                    layers.addProperty("gui", true);
                    layers.addProperty("main", false);
                    for (String sh : List.of("shift1", "shift2", "shift3", "shift4"))
                        layers.addProperty(sh, false);
                } else {
                    layers.addProperty("main", true);
                    layers.addProperty("gui", false);
                    for (String sh : List.of("shift1", "shift2", "shift3", "shift4"))
                        layers.addProperty(sh, false);
                }
                memberships.add(actionId, layers);
            }

            Backup.backup(oldFile, ctx.gameDir(), "compat",
                    "user_layer_overrides.json", "v1");

      JsonObject out = new JsonObject();
            out.addProperty("version", 1);
            out.add("memberships", memberships);

            try (FileWriter w = new FileWriter(newFile.toFile(), StandardCharsets.UTF_8)) {
                new GsonBuilder().setPrettyPrinting().create().toJson(out, w);
            }
            Files.deleteIfExists(oldFile);
            return true;
        } catch (Exception e) {
            ControlFlexLogger.logWarning(
                    "[Migration] layer overrides failed: " + e.getMessage());
            return false;
        }
    }
}
