package com.peldeto.controlflex.compat;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.peldeto.controlflex.util.ControlFlexLogger;

import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

/**
 * JSON persistence for {@link StateTargetHistory}.
 *
 * - Load failure never throws: a bad or absent file leaves the history empty and is logged.
 * - Atomic save: write to .tmp then move, so a mid-write crash can never leave a torn file.
 * - Debounced: {@link #markDirty()} only sets a flag; {@link #tick()} flushes at most
 *   once per {@link #FLUSH_INTERVAL_MS}, and {@link #flushOnShutdown()} flushes regardless
 *   of the interval.
 */
public class StateTargetHistoryStore {

    /**
     * Shared and reused for every save; the builder produces the same configuration each time.
     */
    private static final Gson PRETTY = new GsonBuilder().setPrettyPrinting().create();

    /** Minimum interval between debounced disk flushes. */
    private static final long FLUSH_INTERVAL_MS = 30_000L;

    private final Path file;
    private final StateTargetHistory history;

    private boolean dirty = false;
    /**
     * Starts at construction time, so the first debounced flush waits a full interval after the
     * store is built.
     */
    private long lastFlushMs;

    public StateTargetHistoryStore(Path file, StateTargetHistory history) {
        this.file = file;
        this.history = history;
        this.lastFlushMs = System.currentTimeMillis();
    }

    /** Load the history from disk. Any failure yields an empty history and never throws. */
    public void load() {
        // An absent file is a normal first run, not an error, so it returns silently without
        // logging.
        if (file == null || !Files.isRegularFile(file)) return;

        try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            JsonElement parsed = JsonParser.parseReader(reader);
            if (parsed == null || !parsed.isJsonObject()) {
                ControlFlexLogger.logWarning("[StateTargetHistoryStore] not a JSON object: " + file);
                return;
            }
            JsonElement entriesEl = parsed.getAsJsonObject().get("entries");
            // A missing or non-array "entries" leaves the history untouched rather than clearing
            // it.
            if (entriesEl == null || !entriesEl.isJsonArray()) return;

            List<StateTargetHistory.HistoryEntry> loaded = new ArrayList<>();
            for (JsonElement e : entriesEl.getAsJsonArray()) {
                if (e == null || !e.isJsonObject()) continue;
                JsonObject o = e.getAsJsonObject();
                try {
                    // A missing "type" or "target", or an unknown enum name, throws here and only
                    // this entry is skipped.
                    StateType type = StateType.valueOf(o.get("type").getAsString());
                    String target = o.get("target").getAsString();
                    String modId = (o.has("modId") && o.get("modId").isJsonPrimitive())
                            ? o.get("modId").getAsString() : null;
                    String classHint = (o.has("classHint") && o.get("classHint").isJsonPrimitive())
                            ? o.get("classHint").getAsString() : null;
                    // Absent flags and timestamps default to false and 0, so older or partial
                    // entries still load.
                    boolean scanned = o.has("jarScanned") && o.get("jarScanned").getAsBoolean();
                    long first = o.has("firstSeen") ? o.get("firstSeen").getAsLong() : 0L;
                    long last = o.has("lastSeen") ? o.get("lastSeen").getAsLong() : 0L;
                    loaded.add(new StateTargetHistory.HistoryEntry(type, target, modId, classHint, scanned, first, last));
                } catch (Exception bad) {
                    // Skip unreadable entries rather than discarding the whole file.
                    ControlFlexLogger.logWarning("[StateTargetHistoryStore] skipping bad entry: " + bad.getMessage());
                }
            }
            // Entries reach the history only after the whole file parsed; a failure earlier leaves
            // the history unchanged.
            history.loadEntries(loaded);
        } catch (Exception e) {
            ControlFlexLogger.logWarning("[StateTargetHistoryStore] load failed, starting empty: " + e.getMessage());
        }
    }

    /** Mark the history changed; the next tick() (or flushOnShutdown()) will flush it. */
    public void markDirty() {
        dirty = true;
    }

    /** Flushes at most once per {@link #FLUSH_INTERVAL_MS}. */
    public void tick() {
        if (!dirty) return;
        long now = System.currentTimeMillis();
        // Example: last flush at 10_000 ms and now 35_000 ms gives 25_000 < 30_000, so the flush
        // waits.
        if (now - lastFlushMs < FLUSH_INTERVAL_MS) return;
        // A failed save keeps dirty set and lastFlushMs unchanged, so the next tick retries
        // immediately.
        if (save()) {
            dirty = false;
            lastFlushMs = now;
        }
    }

    /** Flush pending changes on shutdown, ignoring the debounce interval. */
    public void flushOnShutdown() {
        // No timestamp update here; this runs at shutdown and only the dirty flag matters.
        if (dirty && save()) {
            dirty = false;
        }
    }

    private boolean save() {
        if (file == null) return false;
        try {
            Path parent = file.getParent();
            if (parent != null) Files.createDirectories(parent);

            JsonObject root = new JsonObject();
            root.addProperty("version", 1);
            JsonArray entries = new JsonArray();
            // Entries are written grouped by StateType declaration order, each group oldest first,
            // the order loadEntries reads as recency.
            for (StateType type : StateType.values()) {
                for (StateTargetHistory.HistoryEntry e : history.entries(type).reversed()) {
                    JsonObject o = new JsonObject();
                    o.addProperty("type", e.type().name());
                    o.addProperty("target", e.target());
                    if (e.modId() != null) o.addProperty("modId", e.modId());
                    if (e.classHint() != null) o.addProperty("classHint", e.classHint());
                    o.addProperty("jarScanned", e.jarScanned());
                    o.addProperty("firstSeen", e.firstSeen());
                    o.addProperty("lastSeen", e.lastSeen());
                    entries.add(o);
                }
            }
            root.add("entries", entries);

            // The temp file sits beside the target so the move stays on one file system, which
            // ATOMIC_MOVE needs.
            Path tmp = file.resolveSibling(file.getFileName() + ".tmp");
            try (Writer w = Files.newBufferedWriter(tmp, StandardCharsets.UTF_8)) {
                PRETTY.toJson(root, w);
            }
            // If the platform cannot move atomically this throws and the save counts as failed,
            // leaving the old file intact.
            Files.move(tmp, file, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
            return true;
        } catch (Exception e) {
            ControlFlexLogger.logWarning("[StateTargetHistoryStore] save failed: " + e.getMessage());
            return false;
        }
    }
}
