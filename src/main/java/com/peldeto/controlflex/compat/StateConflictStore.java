/*
 * Holds user decisions for contested targets: for each key made of a state type and a concrete
 * target, an optional winning runtime key and an ordered set of excluded runtime keys. Every
 * mutator that actually changes something increments a revision counter, which readers such as the
 * conflict resolver compare to detect changes. load reads a JSON file with a targets object into
 * memory, and save writes the same shape back through a temporary file and a move. Nothing is
 * persisted until save is called.
 */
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
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * Persistent conflict decisions keyed by {@code concrete target + state type}.
 */
public class StateConflictStore {
    /**
     * Shared pretty-printing Gson, used only when writing the file.
     */
    private static final Gson PRETTY = new GsonBuilder().setPrettyPrinting().create();

    /**
     * Decision for one key; setWinner and setExcluded keep the winner out of the excluded set.
     */
    private static final class Choice {
        String winner;
        final LinkedHashSet<String> excluded = new LinkedHashSet<>();
    }

    private final Path file;
    private final Map<String, Choice> targets = new LinkedHashMap<>();
    /**
     * Counts changes since construction; it only grows, and callers only compare it for equality.
     */
    private long revision;

    public StateConflictStore(Path file) {
        this.file = file;
    }

    public static String targetKey(StateType type, String target) {
        // Same type|target format the resolver uses for its cache keys; load keeps file keys as
        // they are, so they must already have this form to be found.
        return type.name() + "|" + target;
    }

    public String winner(StateType type, String target) {
        Choice c = targets.get(targetKey(type, target));
        return c == null ? null : c.winner;
    }

    public Set<String> excluded(StateType type, String target) {
        Choice c = targets.get(targetKey(type, target));
        // Returns a snapshot copy, so later changes to the store do not show through it.
        return c == null ? Set.of() : Set.copyOf(c.excluded);
    }

    public boolean hasChoice(StateType type, String target) {
        Choice c = targets.get(targetKey(type, target));
        // A Choice left with a null winner and no exclusions, as setWinner(null) can leave behind,
        // counts as no choice.
        return c != null && (c.winner != null || !c.excluded.isEmpty());
    }

    public void setWinner(StateType type, String target, String ref) {
        Choice c = targets.computeIfAbsent(targetKey(type, target), k -> new Choice());
        c.winner = ref;
        if (ref != null) {
            // Choosing a winner lifts any exclusion of that same ref.
            c.excluded.remove(ref);
        }
        revision++;
    }

    public void setExcluded(StateType type, String target, String ref) {
        // Null or blank refs are ignored without creating a Choice or bumping the revision.
        if (ref == null || ref.isBlank()) {
            return;
        }
        Choice c = targets.computeIfAbsent(targetKey(type, target), k -> new Choice());
        c.excluded.add(ref);
        // Excluding the current winner also drops it as winner.
        if (ref.equals(c.winner)) {
            c.winner = null;
        }
        revision++;
    }

    public void clearTarget(StateType type, String target) {
        if (type == null || target == null) {
            return;
        }
        // The revision only moves when a decision actually existed.
        if (targets.remove(targetKey(type, target)) != null) {
            revision++;
        }
    }

    public void clearExcluded(StateType type, String target, String ref) {
        Choice c = targets.get(targetKey(type, target));
        if (c != null && c.excluded.remove(ref)) {
            revision++;
        }
    }

    public Set<String> targetKeys() {
        return Set.copyOf(targets.keySet());
    }

    public long revision() {
        return revision;
    }

    /**
     * Keys read from the file are written over the current entries with put, so in-memory entries
     * absent from the file are kept.
     */
    public void load() {
        if (file == null || !Files.isRegularFile(file)) {
            return;
        }
        try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            JsonElement parsed = JsonParser.parseReader(reader);
            // A file that does not hold a JSON object is logged and ignored, leaving the current
            // entries as they are.
            if (parsed == null || !parsed.isJsonObject()) {
                ControlFlexLogger.logWarning("[StateConflictStore] not a JSON object: " + file);
                return;
            }
            JsonElement targetsEl = parsed.getAsJsonObject().get("targets");
            if (targetsEl == null || !targetsEl.isJsonObject()) {
                return;
            }
            for (Map.Entry<String, JsonElement> e : targetsEl.getAsJsonObject().entrySet()) {
                if (e.getValue() == null || !e.getValue().isJsonObject()) {
                    continue;
                }
                JsonObject o = e.getValue().getAsJsonObject();
                Choice c = new Choice();
                // Non-primitive winner or excluded elements are skipped; primitive numbers or
                // booleans are kept in their string form.
                if (o.has("winner") && o.get("winner").isJsonPrimitive()) {
                    c.winner = o.get("winner").getAsString();
                }
                if (o.has("excluded") && o.get("excluded").isJsonArray()) {
                    for (JsonElement x : o.getAsJsonArray("excluded")) {
                        if (x != null && x.isJsonPrimitive()) {
                            c.excluded.add(x.getAsString());
                        }
                    }
                }
                targets.put(e.getKey(), c);
            }
            // One bump per successful load, even when the file listed no targets.
            revision++;
        } catch (Exception e) {
            ControlFlexLogger.logWarning("[StateConflictStore] load failed, starting empty: " + e.getMessage());
            // Any read or parse error discards every in-memory decision, including ones present
            // before load.
            targets.clear();
        }
    }

    public boolean save() {
        if (file == null) {
            return false;
        }
        try {
            Path parent = file.getParent();
            if (parent != null) {
                Files.createDirectories(parent);
            }
            JsonObject root = new JsonObject();
            // Written for readers of the file; load does not check it.
            root.addProperty("version", 1);
            JsonObject out = new JsonObject();
            for (Map.Entry<String, Choice> e : targets.entrySet()) {
                JsonObject o = new JsonObject();
                if (e.getValue().winner != null) {
                    o.addProperty("winner", e.getValue().winner);
                }
                JsonArray excluded = new JsonArray();
                for (String ref : e.getValue().excluded) {
                    excluded.add(ref);
                }
                // The excluded array is written even when empty, while a null winner is omitted;
                // load accepts both forms.
                o.add("excluded", excluded);
                out.add(e.getKey(), o);
            }
            root.add("targets", out);
            // Writing to a sibling temporary file and then moving it over the target leaves the
            // real file holding either the old content or the complete new content. If the
            // filesystem cannot move atomically, Files.move throws and save returns false.
            Path tmp = file.resolveSibling(file.getFileName() + ".tmp");
            try (Writer w = Files.newBufferedWriter(tmp, StandardCharsets.UTF_8)) {
                PRETTY.toJson(root, w);
            }
            Files.move(tmp, file, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
            return true;
        } catch (Exception e) {
            ControlFlexLogger.logWarning("[StateConflictStore] save failed: " + e.getMessage());
            return false;
        }
    }
}
