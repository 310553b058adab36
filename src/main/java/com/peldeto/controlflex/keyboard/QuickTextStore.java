package com.peldeto.controlflex.keyboard;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.peldeto.controlflex.binding.TriggerMode;
import com.peldeto.controlflex.util.ControlFlexLogger;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/**
 * The on-screen keyboard's quick-text list, stored as a JSON array in one file. Each entry is a
 * text snippet, an optional gamepad button chord and a trigger mode. Every change is written
 * through to the file. Nothing here touches rendering or input classes.
 */
public final class QuickTextStore {

    /**
     * One quick-text entry: {@code text} the snippet that is pasted (and shown), {@code buttons} the
     * gamepad chord (empty when unbound) and {@code trigger} how the binding fires.
     */
    public record Entry(String text, List<String> buttons, TriggerMode trigger) {
        /**
         * Null fields are normalised here so every Entry has non-null text, an immutable button
         * list and a trigger; callers never need null checks.
         */
        public Entry {
            text = text == null ? "" : text;
            // List.copyOf detaches the chord from the caller's list, so later edits to that list
            // do not change a stored entry.
            buttons = buttons == null ? List.of() : List.copyOf(buttons);
            trigger = trigger == null ? TriggerMode.PRESS : trigger;
        }
    }

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    private final Path file;
    private final List<Entry> entries = new ArrayList<>();

    public QuickTextStore(Path file) {
        this.file = file;
    }

    /** A copy of the entries in display order. */
    public List<Entry> entries() {
        return List.copyOf(entries);
    }

    /** Loads the file; a missing or unreadable file yields an empty list. */
    public void load() {
        entries.clear();
        // A missing path or a non-file leaves the list empty without logging; only a present but
        // bad file is warned about.
        if (file == null || !Files.isRegularFile(file)) {
            return;
        }
        try {
            JsonElement root = JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8));
            if (!root.isJsonArray()) {
                ControlFlexLogger.logWarning("[OnScreenKeyboard] quick-text.json is not an array — starting empty");
                return;
            }
            for (JsonElement el : root.getAsJsonArray()) {
                if (!el.isJsonObject()) continue;
                JsonObject obj = el.getAsJsonObject();
                String text = obj.has("text") ? obj.get("text").getAsString() : "";
                // Blank snippets are dropped on load, matching add and addFirst, which refuse
                // blank text.
                if (text.isBlank()) continue;
                List<String> buttons = new ArrayList<>();
                if (obj.has("buttons") && obj.get("buttons").isJsonArray()) {
                    for (JsonElement b : obj.getAsJsonArray("buttons")) {
                        if (b.isJsonPrimitive()) buttons.add(b.getAsString());
                    }
                }
                // Without a trigger key the entry defaults to PRESS, the same default the record
                // applies to null.
                TriggerMode trigger = obj.has("trigger")
                        ? TriggerMode.fromName(obj.get("trigger").getAsString())
                        : TriggerMode.PRESS;
                entries.add(new Entry(text, buttons, trigger));
            }
        } catch (Exception e) {
            // Any parse failure discards entries already read, so a half-bad file loads as empty
            // rather than partially.
            entries.clear();
            ControlFlexLogger.logWarning("[OnScreenKeyboard] quick-text.json unreadable: " + e.getMessage());
        }
    }

    /**
     * Appends a new entry with the trimmed text and persists. {@code bindings} is not consulted here.
     *
     * @return {@code false} if the text is blank (nothing stored)
     */
    public boolean add(String text, List<String> buttons, TriggerMode trigger, KeyboardBindings bindings) {
        if (text == null || text.isBlank()) return false;
        // Unlike addFirst, add does not look for duplicate text, so the same snippet can appear
        // twice.
        entries.add(new Entry(text.trim(), buttons, trigger));
        save();
        return true;
    }

    /** If the same text already exists it's moved to the top, else a new unbound entry is added at the top. */
    public boolean addFirst(String text) {
        if (text == null || text.isBlank()) return false;
        String trimmed = text.trim();
        for (int i = 0; i < entries.size(); i++) {
            Entry existing = entries.get(i);
            // Matching is on the trimmed text and is case-sensitive; "Hi" and "hi" are separate
            // entries.
            if (trimmed.equals(existing.text())) {
                entries.remove(i);
                // The existing entry keeps its binding when moved up; only its position changes.
                entries.add(0, existing);
                save();
                return true;
            }
        }
        entries.add(0, new Entry(trimmed, List.of(), TriggerMode.PRESS));
        save();
        return true;
    }

    /** Sets (or replaces) one entry's gamepad button chord and trigger. */
    public void setBinding(int index, List<String> buttons, TriggerMode trigger) {
        if (index < 0 || index >= entries.size()) return;
        Entry old = entries.get(index);
        entries.set(index, new Entry(old.text(), buttons, trigger));
        save();
    }

    /** Clears one entry's gamepad button chord, keeping its trigger. */
    public void clearBinding(int index) {
        if (index < 0 || index >= entries.size()) return;
        Entry old = entries.get(index);
        entries.set(index, new Entry(old.text(), List.of(), old.trigger()));
        save();
    }

    /** Removes one entry and persists. */
    public void remove(int index) {
        if (index < 0 || index >= entries.size()) return;
        entries.remove(index);
        save();
    }

    /** Moves one entry up or down (delta = -1 up, +1 down) and persists. */
    public boolean move(int index, int delta) {
        if (index < 0 || index >= entries.size()) return false;
        // Either bound failing leaves the list untouched and returns false, so nothing is saved.
        int dest = index + delta;
        if (dest < 0 || dest >= entries.size()) return false;
        Entry e = entries.remove(index);
        entries.add(dest, e);
        save();
        return true;
    }

    /** Moves one entry to the top and persists. */
    public boolean moveToTop(int index) {
        // Index 0 returns false because it is already at the top; move(3, -3) sends entry 3 to
        // index 0.
        if (index <= 0 || index >= entries.size()) return false;
        return move(index, -index);
    }

    /** Persists the current list (write-through after every change). */
    public void save() {
        if (file == null) return;
        try {
            Path parent = file.getParent();
            if (parent != null) Files.createDirectories(parent);
            JsonArray root = new JsonArray();
            for (Entry e : entries) {
                JsonObject obj = new JsonObject();
                obj.addProperty("text", e.text());
                JsonArray b = new JsonArray();
                for (String name : e.buttons()) b.add(name);
                obj.add("buttons", b);
                obj.addProperty("trigger", e.trigger().name());
                root.add(obj);
            }
            // The file is overwritten in place, not via a temp file; an IOException is only logged
            // and the in-memory list stays changed.
            Files.writeString(file, GSON.toJson(root), StandardCharsets.UTF_8);
        } catch (IOException e) {
            ControlFlexLogger.logWarning("[OnScreenKeyboard] failed to save quick-text.json: " + e.getMessage());
        }
    }
}
