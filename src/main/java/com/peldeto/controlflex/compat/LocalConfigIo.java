/*
 * Checks user-supplied compat JSON before import, and passes export and import through to a
 * CompatWriter. validateFile reads the file as UTF-8 text and hands it to validateText, which
 * parses it and hands the object to validateObject. Each stage returns an Err with a message key
 * and optional arguments at its first failed check, so only an object that passes every check
 * reaches Ok. On success the object has been rewritten in place, and that Ok root is what
 * importValidated expects.
 */
package com.peldeto.controlflex.compat;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;
import java.util.Objects;

public final class LocalConfigIo {

    private LocalConfigIo() {}

    /**
     * Ok carries the accepted, already-rewritten root; Err carries a translation key plus the
     * arguments for its placeholders.
     */
    public sealed interface ValidationResult
            permits ValidationResult.Ok, ValidationResult.Err {

        record Ok(JsonObject root) implements ValidationResult {}

        record Err(String messageKey, String[] args) implements ValidationResult {
            /**
             * For keys with no placeholders; args is then an empty array, not null.
             */
            public Err(String messageKey) {
                this(messageKey, new String[0]);
            }
        }
    }

    public static ValidationResult validateText(String text, String expectedModId) {
        Objects.requireNonNull(expectedModId, "expectedModId");
        // Null and blank input get the same key as unparsable text, so callers need no separate
        // empty-input check.
        if (text == null || text.isBlank()) {
            return new ValidationResult.Err("controlflex.mod_detail.import.err_not_json");
        }
        JsonElement parsed;
        try {
            parsed = JsonParser.parseString(text);
        } catch (JsonSyntaxException e) {
            return new ValidationResult.Err("controlflex.mod_detail.import.err_not_json");
        }
        // Valid JSON that is not an object, such as an array or a bare number, fails here with its
        // own key.
        if (parsed == null || !parsed.isJsonObject()) {
            return new ValidationResult.Err("controlflex.mod_detail.import.err_not_object");
        }
        return validateObject(parsed.getAsJsonObject(), expectedModId);
    }

    public static ValidationResult validateFile(Path file, String expectedModId) {
        Objects.requireNonNull(file, "file");
        Objects.requireNonNull(expectedModId, "expectedModId");
        String text;
        try {
            text = Files.readString(file, StandardCharsets.UTF_8);
        } catch (Exception e) {
            // Some I/O exceptions carry no message; the simple class name, such as
            // NoSuchFileException, is used instead so the argument is never null.
            String msg = e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage();
            return new ValidationResult.Err("controlflex.mod_detail.import.err_read", new String[]{msg});
        }
        return validateText(text, expectedModId);
    }

    public static ValidationResult validateObject(JsonObject root, String expectedModId) {
        Objects.requireNonNull(root, "root");
        Objects.requireNonNull(expectedModId, "expectedModId");
        if (!root.has("mod_id") || root.get("mod_id").isJsonNull()) {
            return new ValidationResult.Err("controlflex.mod_detail.import.err_mod_id_missing");
        }
        String actual;
        try {
            // getAsString throws for a non-primitive value such as a nested object; that case is
            // reported as a missing id rather than a format error.
            actual = root.get("mod_id").getAsString();
        } catch (Exception e) {
            return new ValidationResult.Err("controlflex.mod_detail.import.err_mod_id_missing");
        }
        if (actual == null || actual.isBlank()) {
            return new ValidationResult.Err("controlflex.mod_detail.import.err_mod_id_missing");
        }
        // Ids match case-insensitively, so "TACZ" is accepted when "tacz" is expected; a mismatch
        // error passes the found id first, then the expected one.
        if (!actual.equalsIgnoreCase(expectedModId)) {
            return new ValidationResult.Err(
                    "controlflex.mod_detail.import.err_mod_id_mismatch",
                    new String[]{actual, expectedModId});
        }
        // An absent mod_versions is allowed; only a present value that is not an array is
        // rejected, before the full parse.
        if (root.has("mod_versions")) {
            JsonElement v = root.get("mod_versions");
            if (!v.isJsonArray()) {
                return new ValidationResult.Err(
                        "controlflex.mod_detail.import.err_format",
                        new String[]{"mod_versions must be an array"});
            }
        }
        try {
            // Run only as a check; the parsed config is discarded, and any exception message
            // becomes the format error argument.
            ModCompatConfig.fromJson(root);
        } catch (Exception e) {
            String msg = e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage();
            return new ValidationResult.Err("controlflex.mod_detail.import.err_format", new String[]{msg});
        }
        // These edits run only after every check has passed, so a rejected object is left
        // untouched; mod_id takes the expected casing, and required_mod and loader never reach the
        // writer.
        root.addProperty("mod_id", expectedModId);
        root.remove("required_mod");
        root.remove("loader");
        return new ValidationResult.Ok(root);
    }

    public static String exportJson(CompatWriter writer, String expectedModId) {
        return writer.exportUserJson(expectedModId);
    }

    public static boolean importValidated(CompatWriter writer, String expectedModId, JsonObject root) {
        return writer.writeUserRoot(expectedModId, root);
    }

    public static String fileDisplayName(Path file) {
        // Null gives an empty string; a path with no file-name element, such as a root, falls back
        // to the whole path.
        if (file == null) return "";
        Path fn = file.getFileName();
        return fn == null ? file.toString() : fn.toString();
    }

    public static boolean looksLikeJson(Path file) {
        if (file == null) return false;
        Path fn = file.getFileName();
        if (fn == null) return false;
        // Only the name suffix is tested, lower-cased under Locale.ROOT so "CONFIG.JSON" counts;
        // the file is not opened.
        return fn.toString().toLowerCase(Locale.ROOT).endsWith(".json");
    }
}
