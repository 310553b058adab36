package com.peldeto.controlflex.keyboard;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParser;
import com.peldeto.controlflex.util.ControlFlexLogger;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * 输入历史 — a JSON array on disk lists previously sent messages,
 * newest first, capped at {@link #limit()}.
 *
 * <p>Each entry is stored as an object with its text and the instant it was
 * sent, held as {@link Entry} records, so the panel can show when. Files
 * holding bare strings are still read.</p>
 */
public final class ChatHistoryStore {

    /**
     * Limits are in entries. clampLimit holds any requested value within 1 to 50.
     */
    public static final int DEFAULT_LIMIT = 10;
    public static final int MIN_LIMIT = 1;
    public static final int MAX_LIMIT = 50;

    /** One sent message. {@code sentAt} is an ISO-8601 instant, "" for one read from a bare string. */
    public record Entry(String text, String sentAt) {
        public Entry {
            text = text == null ? "" : text;
            sentAt = sentAt == null ? "" : sentAt;
        }
    }

    /**
     * Pretty printing keeps the saved file readable by hand.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final java.time.format.DateTimeFormatter DISPLAY_TIME =
            java.time.format.DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    /**
     * Starts as a store with no file, which keeps history in memory only because load and save
     * both return early on a null file.
     */
    private static ChatHistoryStore active = new ChatHistoryStore(null, DEFAULT_LIMIT);

    private final java.nio.file.Path file;
    private final java.util.List<Entry> entries = new java.util.ArrayList<>();
    private int limit;

    public ChatHistoryStore(java.nio.file.Path file, int limit) {
        this.file = file;
        // Limit check.
        this.limit = clampLimit(limit);
        // Loading in the constructor needs the limit clamped first, since load truncates to it.
        load();
    }

    public static ChatHistoryStore get() {
        return active;
    }


    public static void setActive(ChatHistoryStore store) {
        // Null is replaced by a new in-memory store, so get never returns null.
        active = store == null ? new ChatHistoryStore(null, DEFAULT_LIMIT) : store;
    }


    /** Newest first, as texts. An unmodifiable view so callers cannot bypass {@link #push} / {@link #remove}. */
    public java.util.List<String> entries() {
        java.util.List<String> texts = new java.util.ArrayList<>(entries.size());
        for (Entry entry : entries) {
            texts.add(entry.text());
        }
        // A new list is built on each call, so it is a copy and does not follow later pushes.
        return java.util.Collections.unmodifiableList(texts);
    }

    /** Newest first, with the time each was sent — for the panel to label. */
    public java.util.List<Entry> records() {
        // A live read-only view; unlike entries it reflects later changes to the store.
        return java.util.Collections.unmodifiableList(entries);
    }

    public int limit() {
        return limit;
    }

    public void setLimit(int limit) {
        this.limit = clampLimit(limit);
        // Lowering the limit drops the oldest entries at once and writes the shortened list to
        // disk.
        truncate();
        save();
    }

    /** Records a sent message at the head (trimmed; blank ignored; a repeat is bumped to the top). */
    public void push(String raw) {
        if (raw == null) {
            return;
        }
        String text = raw.trim();
        if (text.isEmpty()) {
            return;
        }
        // Removing an earlier identical text before adding keeps the texts unique, and the repeat
        // gets a new timestamp.
        entries.removeIf(entry -> text.equals(entry.text()));
        // Instant.toString gives the ISO-8601 form that formatSentAt parses back.
        entries.add(0, new Entry(text, java.time.Instant.now().toString()));
        truncate();
        save();
    }

    /** Drops the entry at {@code index} (newest first). Out-of-range is a no-op. */
    public void remove(int index) {
        if (index >= 0 && index < entries.size()) {
            entries.remove(index);
            save();
        }
    }

    public static int clampLimit(int limit) {
        return Math.max(MIN_LIMIT, Math.min(MAX_LIMIT, limit));
    }

    /**
     * Renders a stored instant for the panel as {@code yyyy-MM-dd HH:mm:ss}
     * in the system time zone; "" for none.
     */
    public static String formatSentAt(String sentAt) {
        if (sentAt == null || sentAt.isEmpty()) {
            return "";
        }
        try {
            // Instant.parse throws DateTimeException on text it cannot read, which the catch turns
            // into the raw string.
            return DISPLAY_TIME.withZone(java.time.ZoneId.systemDefault())
                    .format(java.time.Instant.parse(sentAt));
        } catch (java.time.DateTimeException ignored) {
            // A time we cannot read is shown as it was found.
            return sentAt;
        }
    }

    private void truncate() {
        // Removes from the tail, which holds the oldest entries.
        while (entries.size() > limit) {
            entries.remove(entries.size() - 1);
        }
    }

    private void load() {
        entries.clear();
        if (file == null || !java.nio.file.Files.isRegularFile(file)) {
            return;
        }
        try {
            String json = java.nio.file.Files.readString(file, StandardCharsets.UTF_8);
            com.google.gson.JsonElement root = JsonParser.parseString(json);
            if (!root.isJsonArray()) {
                // A file that is valid JSON but not an array is left on disk untouched until the
                // next save overwrites it.
                ControlFlexLogger.logWarning("[OnScreenKeyboard] chat_history.json is not an array — starting empty");
                return;
            }
            com.google.gson.JsonArray arr = root.getAsJsonArray();
            for (com.google.gson.JsonElement el : arr) {
                Entry entry = readEntry(el);
                // Blank entries are dropped on load, matching push, which never stores blank text.
                if (entry != null && !entry.text().isBlank()) {
                    entries.add(entry);
                }
            }
            // A file longer than the current limit is cut down in memory; the file itself is
            // rewritten only on the next save.
            truncate();
        } catch (Exception e) {
            // Any failure, including a malformed element partway through, leaves the history empty
            // rather than partly loaded.
            entries.clear();
            ControlFlexLogger.logWarning("[OnScreenKeyboard] chat_history.json unreadable: " + e.getMessage());
        }
    }

    /**
     * Reads either shape the file holds: a bare string, or an object carrying
     * the text and the time it was sent. A missing field reads as "".
     */
    private static Entry readEntry(com.google.gson.JsonElement el) {
        if (el == null || el.isJsonNull()) {
            return null;
        }
        if (el.isJsonPrimitive()) {
            // Bare strings from older files get an empty sentAt, which formatSentAt shows as "".
            return new Entry(el.getAsString(), "");
        }
        if (!el.isJsonObject()) {
            return null;
        }
        com.google.gson.JsonObject obj = el.getAsJsonObject();
        // getAsString throws on a nested object or array, which aborts the whole load through the
        // catch in load.
        String text = obj.has("text") ? obj.get("text").getAsString() : "";
        String sentAt = obj.has("sentAt") ? obj.get("sentAt").getAsString() : "";
        return new Entry(text, sentAt);
    }

    private void save() {
        if (file == null) {
            return;
        }
        try {
            java.nio.file.Path parent = file.getParent();
            if (parent != null) {
                java.nio.file.Files.createDirectories(parent);
            }
            com.google.gson.JsonArray arr = new com.google.gson.JsonArray();
            for (Entry entry : entries) {
                com.google.gson.JsonObject obj = new com.google.gson.JsonObject();
                obj.addProperty("text", entry.text());
                obj.addProperty("sentAt", entry.sentAt());
                arr.add(obj);
            }
            // The whole file is rewritten on every change. On an IO failure only a warning is
            // logged and memory stays ahead of the disk.
            java.nio.file.Files.writeString(file, GSON.toJson(arr), StandardCharsets.UTF_8);
        } catch (IOException e) {
            ControlFlexLogger.logWarning("[OnScreenKeyboard] failed to save chat_history.json: " + e.getMessage());
        }
    }
}
