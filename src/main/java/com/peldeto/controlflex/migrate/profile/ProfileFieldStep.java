/*
 * Renames the long-press threshold key inside a profile's thresholds object for profiles detected
 * below version 2, leaving every other value as it is. The rename runs on a deep copy, so the
 * original still carries its old version for the backup label; the copy is then stamped version 2
 * and returned.
 */
package com.peldeto.controlflex.migrate.profile;

import com.google.gson.JsonObject;
import com.peldeto.controlflex.compat.ProfileBindingMaterializer;
import com.peldeto.controlflex.migrate.MigrationContext;
import com.peldeto.controlflex.migrate.MigrationStep;

import java.nio.file.Path;

/**
 * v1 → v2：字段改名。{@code thresholds.superHoldThresholdMs} 改为 {@code longPressThresholdMs}
 * （新键已存在时以新键为准，旧键删除）。绑定串原样保留：旧模式名 SUPER_HOLD / HOLD_RELEASE
 * 仍由 {@code TriggerMode.fromName} 读作 LONG_PRESS。改写前备份原文件，最后把版本号写为 2。
 */
public class ProfileFieldStep extends ProfileBackupStep {

    private static final String THRESHOLDS = "thresholds";
    private static final String OLD_LONG_PRESS = "superHoldThresholdMs";
    private static final String LONG_PRESS = "longPressThresholdMs";

    public ProfileFieldStep() {
        super(new MigrationStep.Version(1, 2));
    }

    @Override
    public boolean applicable(Path file) {
        // Both must hold: a .json path, and ProfileVersionDetector reporting below 2, so a profile
        // already at 2 or later is skipped.
        return file.toString().endsWith(".json") && ProfileVersionDetector.detect(file) < 2;
    }

    @Override
    protected JsonObject apply(JsonObject json, MigrationContext ctx) {
        JsonObject out = json.deepCopy();
        // A thresholds value that is absent or not an object is left alone; the file is still
        // backed up and set to version 2.
        if (out.has(THRESHOLDS) && out.get(THRESHOLDS).isJsonObject()) {
            JsonObject thresholds = out.getAsJsonObject(THRESHOLDS);
            if (thresholds.has(OLD_LONG_PRESS)) {
                // Example: {superHoldThresholdMs: 400} becomes {longPressThresholdMs: 400}, while
                // {superHoldThresholdMs: 400, longPressThresholdMs: 500} keeps 500 and drops the
                // 400.
                if (!thresholds.has(LONG_PRESS)) {
                    thresholds.add(LONG_PRESS, thresholds.get(OLD_LONG_PRESS));
                }
                thresholds.remove(OLD_LONG_PRESS);
            }
        }
        // The unchanged original is passed so the backup carries the pre-migration version, such
        // as "v1".
        backupCurrent(json, ctx);
        ProfileBindingMaterializer.setVersion(out, 2);
        return out;
    }
}
