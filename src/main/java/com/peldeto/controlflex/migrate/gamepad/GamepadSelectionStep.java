/*
 * Raises the version field of gamepad-selection.json to 3 when it is older, backing the file up
 * first, and returns null to leave newer files unchanged. Only that exact file name is matched,
 * the version is read as the config itself reads it, and no other field is touched.
 */
package com.peldeto.controlflex.migrate.gamepad;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.peldeto.controlflex.migrate.Backup;
import com.peldeto.controlflex.migrate.JsonStep;
import com.peldeto.controlflex.migrate.MigrationContext;
import com.peldeto.controlflex.migrate.MigrationStep;

import java.nio.file.Path;

/**
 * gamepad-selection.json 内部版本低于 3（缺 {@code version} 视为 1）时升到 3：
 * GamepadSelectionConfig 在此之前拒绝保存。字段原样保留，先备份原文件到 gamepad 分类下。
 * 版本已是 3 或更高时不动。
 */
public class GamepadSelectionStep extends JsonStep<Void> {

    private static final String FILE_NAME = "gamepad-selection.json";
    private static final int CONFIG_VERSION = 3;

    public GamepadSelectionStep() {
        super(new MigrationStep.Version(3, 4));
    }

    @Override
    public boolean applicable(Path file) {
        // The file name alone decides, wherever the file sits; a name such as
        // old-gamepad-selection.json does not match.
        return FILE_NAME.equals(file.getFileName().toString());
    }

    @Override
    protected JsonObject apply(JsonObject json, MigrationContext ctx) {
        // Read as the config reads it: no version key means version 1.
        JsonElement v = json.get("version");
        // Example: a file without a version key counts as 1, is backed up with the label "v1" and
        // rewritten with version 3; a file at 3 or 5 returns null.
        int from = v != null ? v.getAsInt() : 1;
        if (from >= CONFIG_VERSION) return null;

        // The backup is taken before the new version goes in, labelled with the version read
        // above.
        Backup.backupFile(ctx.gameDir(), "gamepad", FILE_NAME, "v" + from);
        json.addProperty("version", CONFIG_VERSION);
        return json;
    }
}
