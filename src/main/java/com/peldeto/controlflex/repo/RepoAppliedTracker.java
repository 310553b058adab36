/*
 * Keeps a per-user record in the user layer's .applied.json of which content hash was last applied
 * for each mod id, plus the set of mods whose one-time auto-apply has finished. Every public
 * instance method is synchronized and calls load, which re-reads the file each time; nothing is
 * cached between calls. Mutators load the whole state, change it in memory and then rebuild and
 * rewrite the entire file through write. A missing or unreadable file loads as empty state. The
 * static compareState turns a recorded hash and the current user-file hash into one of three
 * states.
 */
package com.peldeto.controlflex.repo;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.peldeto.controlflex.util.ControlFlexLogger;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public final class RepoAppliedTracker {

    /**
     * Derived only by compareState: equal hashes give APPLIED, differing hashes give MODIFIED, and
     * a missing hash on either side gives UNTRACKED.
     */
    public enum AppliedState { APPLIED, MODIFIED, UNTRACKED }

    private static final Gson PRETTY = new GsonBuilder().setPrettyPrinting().create();

    private final Path userDir;

    public RepoAppliedTracker(Path userDir) { this.userDir = userDir; }

    /**
     * The state file sits inside the user layer directory passed to the constructor, next to the
     * per-mod config files.
     */
    private Path file() { return userDir.resolve(".applied.json"); }

    /** 已应用记录快照：modId → appliedSha256（副本）。 */
    public synchronized Map<String, String> snapshot() {
        // load builds fresh maps from disk on every call, so this copy reflects the file at call
        // time and caller edits never reach the file.
        return new LinkedHashMap<>(load().applied);
    }

    public synchronized boolean isAutoApplyDone(String modId) {
        // Null or blank ids are never reported as done, even though recordApplied does not reject
        // them.
        if (modId == null || modId.isBlank()) {
            return false;
        }
        return load().autoApplyDone.contains(modId);
    }

    public synchronized void recordApplied(String modId, String sha256) throws IOException {
        recordApplied(modId, sha256, false);
    }

    /**
     * A second call for the same modId replaces its hash. The done flag is only ever added here;
     * clearApplied removes just the hash, so once latched a mod stays latched.
     */
    public synchronized void recordApplied(String modId, String sha256, boolean markAutoApplyDone) throws IOException {
        DiskState state = load();
        state.applied.put(modId, sha256);
        if (markAutoApplyDone) {
            state.autoApplyDone.add(modId);
        }
        write(state);
    }

    public synchronized void clearApplied(String modId) throws IOException {
        if (modId == null || modId.isBlank()) {
            return;
        }
        DiskState state = load();
        // Returns without writing when no hash was recorded, so unknown ids never create or
        // rewrite the file.
        if (state.applied.remove(modId) == null) {
            return;
        }
        write(state);
    }

    private DiskState load() {
        Path f = file();
        // A missing file is normal on first use and yields empty state without a warning.
        if (!Files.exists(f)) return DiskState.empty();
        try {
            JsonObject root = JsonParser.parseString(Files.readString(f)).getAsJsonObject();
            Map<String, String> applied = new LinkedHashMap<>();
            // A missing or non-object "applied" yields an empty map, and entries whose value is
            // not a primitive are dropped.
            if (root.has("applied") && root.get("applied").isJsonObject()) {
                for (Map.Entry<String, JsonElement> e :
                        root.getAsJsonObject("applied").entrySet()) {
                    if (e.getValue().isJsonPrimitive()) {
                        applied.put(e.getKey(), e.getValue().getAsString());
                    }
                }
            }
            // LinkedHashSet keeps file order and collapses duplicate ids; blank ids are discarded.
            LinkedHashSet<String> done = new LinkedHashSet<>();
            if (root.has("autoApplyDone") && root.get("autoApplyDone").isJsonArray()) {
                JsonArray arr = root.getAsJsonArray("autoApplyDone");
                for (JsonElement el : arr) {
                    if (el.isJsonPrimitive()) {
                        String id = el.getAsString();
                        if (id != null && !id.isBlank()) {
                            done.add(id);
                        }
                    }
                }
            }
            return new DiskState(applied, done);
        } catch (Exception e) {
            // 损坏不阻挡；视为空并告警
            ControlFlexLogger.logWarning("[Repo] .applied.json corrupt, treating as empty: " + e);
            // Because mutators write back whatever load returns, the next recordApplied after a
            // corrupt read rewrites the file holding only that one entry.
            return DiskState.empty();
        }
    }

    private void write(DiskState state) throws IOException {
        JsonObject root = new JsonObject();
        // The schema number is written but load never reads it; keys are read by name only.
        root.addProperty("schemaVersion", 2);
        JsonObject applied = new JsonObject();
        for (Map.Entry<String, String> e : state.applied.entrySet()) {
            applied.addProperty(e.getKey(), e.getValue());
        }
        root.add("applied", applied);
        JsonArray done = new JsonArray();
        for (String id : state.autoApplyDone) {
            done.add(id);
        }
        root.add("autoApplyDone", done);
        RepoFileOps.writeAtomic(file(), PRETTY.toJson(root)
                .getBytes(java.nio.charset.StandardCharsets.UTF_8));
    }

    /**
     * Example: recorded "ab" and user "ab" give APPLIED, "ab" and "cd" give MODIFIED, and a null
     * on either side gives UNTRACKED.
     */
    public static AppliedState compareState(String recordedSha, String userFileSha) {
        if (recordedSha == null || userFileSha == null) return AppliedState.UNTRACKED;
        return recordedSha.equals(userFileSha) ? AppliedState.APPLIED : AppliedState.MODIFIED;
    }

    /**
     * In-memory form of the file, created fresh by load and used only within a single synchronized
     * call.
     */
    private static final class DiskState {
        final Map<String, String> applied;
        final Set<String> autoApplyDone;

        /**
         * Takes a LinkedHashSet so the done ids keep insertion order when written back.
         */
        DiskState(Map<String, String> applied, LinkedHashSet<String> autoApplyDone) {
            this.applied = applied;
            this.autoApplyDone = autoApplyDone;
        }

        static DiskState empty() {
            return new DiskState(new LinkedHashMap<>(), new LinkedHashSet<>());
        }
    }
}
