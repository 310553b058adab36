/*
 * Moves a legacy single bindings file into the profiles folder as the current profile's file. It
 * checks that the legacy file exists and parses as a JSON object, takes the target name from
 * cfx-client.json, refuses to overwrite an existing profile, then backs up, copies and deletes the
 * legacy file in that order. Any failure is logged as a warning and returns null; otherwise the
 * returned text describes the move.
 */
package com.peldeto.controlflex.migrate.profile;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.peldeto.controlflex.migrate.Backup;
import com.peldeto.controlflex.migrate.FileLevelStep;
import com.peldeto.controlflex.migrate.MigrationContext;
import com.peldeto.controlflex.util.ControlFlexLogger;

import java.nio.file.Files;
import java.nio.file.Path;

/**
 * 旧版单文件绑定 {@code config/controlflex-bindings.json} 迁入档案：当前档案
 * （cfx-client.json 的 {@code profile}，缺省 recommend）尚无文件时，把旧文件原样搬到
 * {@code profiles/<profile>.json}，先备份再删除旧文件。搬入的档案在同一次启动中随后走逐档案迁移。
 * 没有旧文件时什么都不做。
 */
public class ProfileFileStep implements FileLevelStep {

    private static final String LEGACY_FILE = "controlflex-bindings.json";

    @Override
    public String apply(MigrationContext ctx) {
        Path legacy = ctx.gameDir().resolve("config").resolve(LEGACY_FILE);
        // A missing legacy file, or a directory of that name, means nothing to migrate; a parse
        // that yields an array or primitive throws in getAsJsonObject and ends in the catch.
        if (!Files.isRegularFile(legacy)) return null;

        Path cfx = ctx.gameDir().resolve("config/controlflex");
        try {
            // An unreadable or non-object legacy file is left where it is.
            JsonParser.parseString(Files.readString(legacy)).getAsJsonObject();

            String profile = currentProfileName(cfx.resolve("cfx-client.json"));
            // Example: cfx-client.json holding {"profile": "pvp"} targets
            // config/controlflex/profiles/pvp.json; with no cfx-client.json the target is
            // recommend.json.
            Path target = cfx.resolve("profiles").resolve(profile + ".json");
            // A profile that already exists wins; the legacy file stays untouched.
            if (Files.exists(target)) return null;

            Backup.backup(legacy, ctx.gameDir(), "profile", LEGACY_FILE, "v1");
            Files.createDirectories(target.getParent());
            // Files.copy without REPLACE_EXISTING throws if the target appeared after the
            // existence check, and the catch then leaves the legacy file in place.
            Files.copy(legacy, target);
            // The legacy file is removed only after the profile has been written.
            Files.deleteIfExists(legacy);
            return "profile files: " + LEGACY_FILE + " → " + profile + ".json";
        } catch (Exception e) {
            ControlFlexLogger.logWarning("[Migration] legacy bindings file failed " + legacy + ": " + e.getMessage());
            return null;
        }
    }

    /** The {@code profile} value of cfx-client.json, or {@code recommend} as TemplateManager defaults it. */
    private static String currentProfileName(Path cfxClient) {
        try {
            JsonElement el = JsonParser.parseString(Files.readString(cfxClient)).getAsJsonObject().get("profile");
            // A number is read through getAsString, so {"profile": 2} targets 2.json; null, an
            // array, an object or an empty string falls back to recommend.
            if (el != null && el.isJsonPrimitive() && !el.getAsString().isEmpty()) return el.getAsString();
        } catch (Exception e) {
            // A missing or unreadable cfx-client.json means no profile was chosen yet.
        }
        return "recommend";
    }
}
