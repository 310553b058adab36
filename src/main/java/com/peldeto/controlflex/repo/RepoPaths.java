/*
 * Defines where repository data lives on disk under gameDir/config/controlflex/compat and checks
 * values taken from manifests before they are used as path parts. Per-source manifest copies and
 * state go under repo/manifest/<sourceId>, and content goes under
 * repo/content/<modId>/<sha256>.json.
 */
package com.peldeto.controlflex.repo;

import java.nio.file.Path;
import java.util.Locale;
import java.util.regex.Pattern;

public final class RepoPaths {

    /**
     * Only lowercase letters, digits, underscore and hyphen, at least one; with no dot or slash,
     * an id cannot climb out of its content directory.
     */
    private static final Pattern MOD_ID = Pattern.compile("[a-z0-9_-]+");
    /**
     * Exactly 64 lowercase hex digits, the text form of a SHA-256 digest.
     */
    private static final Pattern SHA256 = Pattern.compile("[0-9a-f]{64}");

    private RepoPaths() {}

    public static Path compatBaseDir(Path gameDir) {
        return gameDir.resolve("config").resolve("controlflex").resolve("compat");
    }

    public static Path repoDir(Path gameDir) {
        return compatBaseDir(gameDir).resolve("repo");
    }

    public static Path userDir(Path gameDir) {
        return compatBaseDir(gameDir).resolve("user");
    }

    public static Path defaultDir(Path gameDir) {
        return compatBaseDir(gameDir).resolve("default");
    }

    public static Path modsDir(Path gameDir) {
        return compatBaseDir(gameDir).resolve("mods");
    }

    public static Path packDir(Path gameDir) {
        return compatBaseDir(gameDir).resolve("pack");
    }

    public static Path backupDir(Path gameDir) {
        return compatBaseDir(gameDir).resolve("backup");
    }

    public static Path sourcesFile(Path repoDir) {
        return repoDir.resolve("sources.json");
    }

    public static Path manifestDir(Path repoDir, String sourceId) {
        return repoDir.resolve("manifest").resolve(sourceId);
    }

    public static Path manifestCopy(Path repoDir, String sourceId) {
        return manifestDir(repoDir, sourceId).resolve("manifest.json");
    }

    public static Path stateFile(Path repoDir, String sourceId) {
        return manifestDir(repoDir, sourceId).resolve(".state.json");
    }

    public static Path contentDir(Path repoDir, String modId) {
        return repoDir.resolve("content").resolve(modId);
    }

    /**
     * Named by hash, so several versions of one mod's content can sit side by side, for example
     * content/foo/<hash>.json.
     */
    public static Path contentFile(Path repoDir, String modId, String sha256) {
        return contentDir(repoDir, modId).resolve(sha256 + ".json");
    }

    public static Path appliedFile(Path gameDir) {
        return userDir(gameDir).resolve(".applied.json");
    }

    public static boolean isValidModId(String modId) {
        return modId != null && MOD_ID.matcher(modId).matches();
    }

    public static boolean isValidSha256(String sha256) {
        // Input is lowercased before matching, so uppercase hex digits are accepted.
        return sha256 != null && SHA256.matcher(sha256.toLowerCase(Locale.ROOT)).matches();
    }

    /**
     * Accepts relative paths that use only forward slashes. It rejects a leading slash, any
     * backslash, and "." or ".." segments: "mods/foo.json" passes, "a/../b" and "a//b" fail. Since
     * split drops trailing empty strings, a trailing slash as in "a/" still passes.
     */
    public static boolean isSafeManifestPath(String path) {
        if (path == null || path.isEmpty()) return false;
        if (path.startsWith("/") || path.startsWith("\\") || path.contains("\\")) return false;
        for (String seg : path.split("/")) {
            if (seg.isEmpty() || "..".equals(seg) || ".".equals(seg)) return false;
        }
        return true;
    }
}
