/*
 * Turns each of the four shift sections of a profile below version 3 into explicit keys, then
 * stamps version 3. For each shift key it materializes a section, lays the original section's
 * entries back over it and stores it in the copy; last, the file is backed up under its old
 * version.
 */
package com.peldeto.controlflex.migrate.profile;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.peldeto.controlflex.compat.ProfileBindingMaterializer;
import com.peldeto.controlflex.migrate.MigrationContext;
import com.peldeto.controlflex.migrate.MigrationStep;

import java.nio.file.Path;
import java.util.Map;

/**
 * v2 → v3：把四个 shift section 物化为显式键（{@link ProfileBindingMaterializer#materializeSection}，
 * 以档案自身为模板）。旧 section 里已有的键原样保留；缺的继承白名单键取 main 的原值，
 * 其余 shift 相关动作补 {@code ""}。改写前备份原文件，最后把版本号写为 3。
 */
public class ProfileV3Step extends ProfileBackupStep {

    public ProfileV3Step() {
        super(new MigrationStep.Version(2, 3));
    }

    @Override
    public boolean applicable(Path file) {
        return file.toString().endsWith(".json") && ProfileVersionDetector.detect(file) < 3;
    }

    @Override
    protected JsonObject apply(JsonObject json, MigrationContext ctx) {
        // The deep copy is built up while json keeps the old sections and old version for the
        // overlay loop and the backup label.
        JsonObject out = json.deepCopy();
        for (String shiftKey : ProfileBindingMaterializer.SHIFT_SECTION_KEYS) {
            JsonObject section = ProfileBindingMaterializer.materializeSection(out, json, shiftKey);
            // materializeSection writes main's value over the inherit-whitelist keys; a value the
            // old section already held is the player's own and is put back as it was.
            if (json.has(shiftKey)) {
                // Example: an old section holding {jump: "a|PRESS"} keeps that string even when
                // jump is on the inherit whitelist and main holds something else.
                for (Map.Entry<String, JsonElement> e : json.getAsJsonObject(shiftKey).entrySet()) {
                    section.add(e.getKey(), e.getValue());
                }
            }
            out.add(shiftKey, section);
        }
        // Backed up from the untouched original, so the label reads the pre-step version.
        backupCurrent(json, ctx);
        ProfileBindingMaterializer.setVersion(out, ProfileBindingMaterializer.PROFILE_VERSION_V3);
        return out;
    }
}
