/*
 * Shows native open and save dialogs for JSON files through LWJGL's TinyFileDialogs and suggests
 * starting paths for them. A starting directory is remembered separately for import and export in
 * the localConfig section of the client config. When nothing usable is remembered, it falls back
 * to a Documents folder found through XDG settings, then Documents or My Documents under the home
 * directory, then home itself. Callers pass the chosen file to rememberImportDirectory or
 * rememberExportDirectory so the next dialog starts in that folder. Dialog and config failures are
 * logged or turned into null.
 */
package com.peldeto.controlflex.gui.util;

import com.peldeto.controlflex.ControlFlex;
import com.peldeto.controlflex.config.TemplateManager;
import com.peldeto.controlflex.util.ControlFlexLogger;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.lwjgl.PointerBuffer;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.util.tinyfd.TinyFileDialogs;

/**
 * Local JSON file import/export via OS native dialogs (TinyFileDialogs through LWJGL).
 */
public final class NativeFileDialogs {
    private static final String CFG_SECTION = "localConfig";
    private static final String CFG_LAST_IMPORT_DIR = "lastImportDir";
    private static final String CFG_LAST_EXPORT_DIR = "lastExportDir";
    /**
     * Matches a user-dirs.dirs line such as XDG_DOCUMENTS_DIR="$HOME/Docs" and captures the value
     * without its optional quotes.
     */
    private static final Pattern XDG_DOCUMENTS = Pattern.compile("^XDG_DOCUMENTS_DIR\\s*=\\s*\"?([^\"]+)\"?\\s*$");

    private NativeFileDialogs() {}

    /** Opens the OS file picker; returns the selected path or {@code null} if cancelled. */
    public static String openJson(String title, String defaultPath) {
        return openOrSave(true, title, defaultPath);
    }

    /** Opens the OS save dialog; returns the chosen path (with ".json" ensured) or {@code null} if cancelled. */
    public static String saveJson(String title, String defaultPath) {
        return openOrSave(false, title, defaultPath);
    }

    private static String openOrSave(boolean open, String title, String defaultPath) {
        String safeTitle = title != null && !title.isBlank() ? title : "JSON";
        String pathHint = defaultPath != null && !defaultPath.isBlank() ? defaultPath : "config.json";
        try (MemoryStack stack = MemoryStack.stackPush()) {
            // The open dialog gets a null filter list and description, so only the save dialog is
            // limited to JSON.
            PointerBuffer filters = null;
            String filterDesc = null;
            if (!open) {
                // macOS gets a bare extension and other systems get a glob; this buffer lives on
                // the MemoryStack and is valid only inside this try block.
                filters = stack.pointers(stack.UTF8(isMacOs() ? "json" : "*.json"));
                filterDesc = "JSON files";
            }
            String result = open
                ? TinyFileDialogs.tinyfd_openFileDialog(safeTitle, pathHint, filters, filterDesc, false)
                : TinyFileDialogs.tinyfd_saveFileDialog(safeTitle, pathHint, filters, filterDesc);
            // A null or blank result is treated as the user cancelling.
            if (result == null || result.isBlank()) return null;
            // The check ignores case, so "preset" becomes "preset.json" while "Preset.JSON" is
            // kept as is.
            if (!open && !result.toLowerCase(Locale.ROOT).endsWith(".json")) {
                result = result + ".json";
            }
            return result;
        } catch (Throwable t) {
            ControlFlexLogger.logWarning("[NativeFileDialogs] dialog failed: " + t.getMessage());
            return null;
        }
    }

    private static boolean isMacOs() {
        return System.getProperty("os.name", "").toLowerCase(Locale.ROOT).contains("mac");
    }

    public static String defaultImportJsonPath(String fileName) {
        // Example: a null or blank name resolves to config.json inside the remembered or fallback
        // directory, returned as an absolute, normalized path.
        return preferredDirectory(CFG_LAST_IMPORT_DIR).resolve(safeFileName(fileName)).toAbsolutePath().normalize().toString();
    }

    public static String defaultExportJsonPath(String fileName) {
        return preferredDirectory(CFG_LAST_EXPORT_DIR).resolve(safeFileName(fileName)).toAbsolutePath().normalize().toString();
    }

    public static void rememberImportDirectory(Path selectedFile) {
        rememberDirectory(CFG_LAST_IMPORT_DIR, selectedFile, "import");
    }

    public static void rememberExportDirectory(Path savedFile) {
        rememberDirectory(CFG_LAST_EXPORT_DIR, savedFile, "export");
    }

    public static Path preferredImportDirectory() {
        return preferredDirectory(CFG_LAST_IMPORT_DIR);
    }

    public static Path preferredExportDirectory() {
        return preferredDirectory(CFG_LAST_EXPORT_DIR);
    }

    private static Path preferredDirectory(String configKey) {
        Path last = readRememberedDirectory(configKey);
        // A remembered directory is used only while it still exists on disk.
        if (last != null && Files.isDirectory(last)) return last;
        return documentsDirectory();
    }

    private static void rememberDirectory(String configKey, Path fileOrDir, String kind) {
        if (fileOrDir == null) return;
        // For a file, its parent directory is stored; nothing is saved when there is no parent,
        // the directory is missing, or no template manager exists yet.
        Path dir = Files.isDirectory(fileOrDir) ? fileOrDir : fileOrDir.getParent();
        if (dir == null) return;
        try {
            if (!Files.isDirectory(dir)) return;
            TemplateManager tm = ControlFlex.getTemplateManager();
            if (tm == null) return;
            tm.saveClientConfigField(CFG_SECTION, configKey, dir.toAbsolutePath().normalize().toString());
            // The flush runs right after the write, so the value is written out at once instead of
            // waiting for a later flush.
            tm.flushClientConfigIfDirty();
        } catch (Exception e) {
            ControlFlexLogger.logWarning("[NativeFileDialogs] remember " + kind + " dir failed: " + e.getMessage());
        }
    }

    /**
     * Returns null for an unset or blank value, a missing manager or an unparsable path; the
     * caller checks whether the directory exists.
     */
    private static Path readRememberedDirectory(String configKey) {
        try {
            TemplateManager tm = ControlFlex.getTemplateManager();
            if (tm == null) return null;
            String last = tm.getClientConfigString(CFG_SECTION, configKey, "");
            if (last == null || last.isBlank()) return null;
            return Path.of(last).toAbsolutePath().normalize();
        } catch (Exception e) {
            return null;
        }
    }

    private static String safeFileName(String fileName) {
        return fileName != null && !fileName.isBlank() ? fileName : "config.json";
    }

    /** Best-effort Documents folder; falls back to user home when missing. */
    public static Path documentsDirectory() {
        Path home = userHome();
        Path xdg = xdgDocumentsDir(home);
        // Each candidate counts only if it is an existing directory.
        if (xdg != null && Files.isDirectory(xdg)) return xdg;
        Path docs = home.resolve("Documents");
        if (Files.isDirectory(docs)) return docs;
        Path myDocs = home.resolve("My Documents");
        if (Files.isDirectory(myDocs)) return myDocs;
        return home;
    }

    private static Path userHome() {
        String home = System.getProperty("user.home");
        if (home != null && !home.isBlank()) return Path.of(home).toAbsolutePath().normalize();
        // Falls back to the current working directory when user.home is unset or blank.
        return Path.of(".").toAbsolutePath().normalize();
    }

    private static Path xdgDocumentsDir(Path home) {
        // The environment variable takes precedence over the file; in the file, the first matching
        // uncommented line wins, and read errors give null.
        String env = System.getenv("XDG_DOCUMENTS_DIR");
        Path fromEnv = expandUserPath(env, home);
        if (fromEnv != null) return fromEnv;
        Path userDirs = home.resolve(".config").resolve("user-dirs.dirs");
        if (!Files.isRegularFile(userDirs)) return null;
        try {
            for (String line : Files.readAllLines(userDirs, StandardCharsets.UTF_8)) {
                String trimmed = line.trim();
                if (trimmed.isEmpty() || trimmed.startsWith("#")) continue;
                Matcher m = XDG_DOCUMENTS.matcher(trimmed);
                if (m.matches()) {
                    return expandUserPath(m.group(1), home);
                }
            }
        } catch (Exception ignored) {
        }
        return null;
    }

    private static Path expandUserPath(String raw, Path home) {
        if (raw == null || raw.isBlank()) return null;
        String path = raw.trim();
        // With home /home/u, "$HOME/Docs" becomes /home/u/Docs and "~" becomes /home/u; other
        // forms such as "~user" are left alone and resolve against the working directory.
        if (path.startsWith("$HOME")) {
            path = home.toString() + path.substring("$HOME".length());
        } else if (path.startsWith("~/") || path.equals("~")) {
            path = home.toString() + path.substring(1);
        }
        try {
            // Strings that are not valid paths give null instead of throwing.
            return Path.of(path).toAbsolutePath().normalize();
        } catch (Exception e) {
            return null;
        }
    }
}
