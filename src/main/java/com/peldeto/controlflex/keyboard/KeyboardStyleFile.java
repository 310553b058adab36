package com.peldeto.controlflex.keyboard;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.peldeto.controlflex.util.ControlFlexLogger;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Reads/writes the tiny {@code style.json} that holds just the chosen visual style id.
 */
public final class KeyboardStyleFile {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    private KeyboardStyleFile() {}

    /** Loads the saved style, or {@link KeyboardStyle#DEFAULT} when the file is missing/invalid. */
    public static KeyboardStyle load(Path file) {
        // A null path or a missing file, or a path that is a directory, is treated like a fresh
        // install rather than an error, so no warning is logged.
        if (file == null || !Files.isRegularFile(file)) return KeyboardStyle.DEFAULT;
        try {
            // Malformed JSON, a top-level array or a non-string value throws here and falls
            // through to the catch, so any unreadable content yields the default.
            JsonObject obj = JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8)).getAsJsonObject();
            if (!obj.has("style")) return KeyboardStyle.DEFAULT;
            return KeyboardStyle.fromName(obj.get("style").getAsString());
        } catch (Exception e) {
            ControlFlexLogger.logWarning("[OnScreenKeyboard] style.json unreadable: " + e.getMessage());
            return KeyboardStyle.DEFAULT;
        }
    }

    /** Persists {@code style} to {@code file}, creating the parent directory if needed. */
    public static void save(Path file, KeyboardStyle style) {
        if (file == null) return;
        try {
            Path parent = file.getParent();
            if (parent != null) Files.createDirectories(parent);
            JsonObject obj = new JsonObject();
            obj.addProperty("style", style.id());
            // The whole file is rewritten in one call; any I/O failure is only logged, so the
            // caller never learns the style was not persisted.
            Files.writeString(file, GSON.toJson(obj), StandardCharsets.UTF_8);
        } catch (Exception e) {
            ControlFlexLogger.logWarning("[OnScreenKeyboard] failed to save style.json: " + e.getMessage());
        }
    }
}
