package com.peldeto.controlflex.migrate;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.peldeto.controlflex.util.ControlFlexLogger;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Optional;

/**
 * Template for a JSON-file migration step:
 * skips a missing file, parses it into a {@link JsonObject}, runs {@link #apply} to transform it,
 * and writes the result back atomically (write to {@code .tmp} &rarr; atomic-move). Subclasses
 * supply only the version and the {@code apply} transform; the read/parse/guard/write-back
 * skeleton lives here.
 *
 * @param <T> type parameter left to subclasses; not used by this skeleton
 */
public abstract class JsonStep<T> implements MigrationStep {

    protected final Version version;

    protected JsonStep(Version version) {
        this.version = version;
    }

    @Override
    public Version version() {
        return version;
    }

    @Override
    public String apply(Path file, MigrationContext ctx) {
        return run(file, ctx, false);
    }

    /**
     * Like {@link #apply(Path, MigrationContext)}, but when the file is absent the transform runs on
     * an empty object and the result is written as a new file.
     */
    public String create(Path file, MigrationContext ctx) {
        return run(file, ctx, true);
    }

    private String run(Path file, MigrationContext ctx, boolean createIfMissing) {
        try {
            // applicable is checked first, before existence, so a step can refuse a path
            // regardless of its state.
            if (!applicable(file)) return null;
            boolean exists = Files.exists(file);
            if (!exists && !createIfMissing) return null;

            Optional<JsonObject> parsed = exists ? readJson(file)
                    : Optional.of(new JsonObject());
            // An unreadable or non-object file is skipped silently, leaving it unchanged on disk.
            if (parsed.isEmpty()) return null;

            JsonObject migrated = apply(parsed.get(), ctx);
            if (migrated == null) return null;

            Path parent = file.getParent();
            if (parent != null) {
                Files.createDirectories(parent);
            }
            writeBack(file, migrated);
            // A non-null result is the "from→to" label that callers count as a success.
            return version.from() + "→" + version.to();
        } catch (Exception e) {
            // Every failure, including in apply, ends as null after logging, so one bad file never
            // throws to the chain.
            ControlFlexLogger.logWarning("[Migration] " + file + ": " + e.getMessage());
            return null;
        }
    }

    /**
     * The tree transform. {@code json} is the parsed tree. Return the migrated tree to write back,
     * or {@code null} to touch nothing. A returned tree is always written back, even if unchanged.
     */
    protected abstract JsonObject apply(JsonObject json, MigrationContext ctx);

    /**
     * Reads and parses {@code file} as a {@link JsonObject}, or empty when the file is blank,
     * unreadable or not a parseable JSON object.
     */
    protected Optional<JsonObject> readJson(Path file) {
        try {
            String s = Files.readString(file, StandardCharsets.UTF_8);
            if (s == null || s.isBlank()) return Optional.empty();
            // getAsJsonObject throws for arrays or primitives, which the catch turns into empty.
            return Optional.of(JsonParser.parseString(s).getAsJsonObject());
        } catch (Exception e) {
            return Optional.empty();
        }
    }

    /** Writes the migrated tree back atomically via a {@code .tmp} sibling, falling back to a plain replace. */
    protected void writeBack(Path file, JsonObject json) throws IOException {
        // The temp sibling sits in the same directory so the move can be atomic on the same
        // filesystem.
        Path tmp = file.resolveSibling(file.getFileName() + ".tmp");
        Files.writeString(tmp, serialize(json), StandardCharsets.UTF_8);
        try {
            Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (AtomicMoveNotSupportedException e) {
            // Without atomic move the replace still happens, but a crash mid-move can leave the
            // target partial.
            Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /** Pretty-printed serialisation used for the write-back; override only for a special format. */
    protected String serialize(JsonObject json) {
        return new GsonBuilder().setPrettyPrinting().create().toJson(json);
    }
}
