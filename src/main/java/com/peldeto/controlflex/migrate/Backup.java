/*
 * Copies a config file into a per-category backup folder under the game directory and names the
 * copy after the version it came from. It returns the copy's path, or null when nothing was
 * copied.
 */
package com.peldeto.controlflex.migrate;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

public final class Backup {
    private Backup() {}

    public static Path backupFile(Path gameDir, String category, String originalName, String from) {
        Path src = gameDir.resolve("config/controlflex").resolve(originalName);
        return backup(src, gameDir, category, originalName, from);
    }

    public static Path backup(Path src, Path gameDir, String category, String originalName, String from) {
        if (!Files.exists(src)) return null;
        Path dir = gameDir.resolve("config/controlflex/backup").resolve(category);
        try {
            Files.createDirectories(dir);
            // With originalName cfx-client.json and from v3, the target is
            // backup/<category>/cfx-client.v3.json; a later backup with the same pair overwrites
            // it.
            String bare = originalName.endsWith(".json") ? originalName.substring(0, originalName.length() - 5) : originalName;
            String ver = from.startsWith("v") ? from.substring(1) : from;
            Path target = dir.resolve(bare + ".v" + ver + ".json");
            Files.copy(src, target, StandardCopyOption.REPLACE_EXISTING);
            return target;
        } catch (Exception e) {
            return null;
        }
    }
}
