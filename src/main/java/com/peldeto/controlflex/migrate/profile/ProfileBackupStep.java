/*
 * Shared base for per-profile JSON steps: it remembers which file is being migrated so a
 * subclass's JSON transform can back that file up before it is rewritten. backupCurrent needs
 * apply(Path, ...) to have stored the same file first, and the backup label comes from the JSON
 * passed in.
 */
package com.peldeto.controlflex.migrate.profile;

import com.google.gson.JsonObject;
import com.peldeto.controlflex.compat.ProfileBindingMaterializer;
import com.peldeto.controlflex.migrate.Backup;
import com.peldeto.controlflex.migrate.JsonStep;
import com.peldeto.controlflex.migrate.MigrationContext;
import com.peldeto.controlflex.migrate.MigrationStep;

import java.nio.file.Path;

/**
 * 逐档案迁移步骤的共同部分：记下正在迁移的档案文件，改写前按其原版本号备份到 profile 分类下。
 */
abstract class ProfileBackupStep extends JsonStep<Void> {

    /** The file being migrated, so the transform can back it up before it is rewritten. */
    private Path current;

    ProfileBackupStep(MigrationStep.Version version) {
        super(version);
    }

    @Override
    public String apply(Path file, MigrationContext ctx) {
        // Stored before delegating because the subclass transform calls backupCurrent and needs
        // this path; one field per instance means one instance migrates one file at a time.
        current = file;
        return super.apply(file, ctx);
    }

    /** Backs up the file being migrated under its version as read from {@code json}. */
    protected void backupCurrent(JsonObject json, MigrationContext ctx) {
        // The label comes from the JSON, not the path: if readVersion gives 2, the copy is filed
        // as "v2" in the profile category.
        Backup.backup(current, ctx.gameDir(), "profile", current.getFileName().toString(),
                "v" + ProfileBindingMaterializer.readVersion(json));
    }
}
