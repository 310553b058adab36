package com.peldeto.controlflex.compat;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.peldeto.controlflex.util.ControlFlexLogger;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.nio.charset.StandardCharsets;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * User key-dispatch channel override store.
 *
 * <p>Lets the user force an action onto or off of each {@link DispatchChannel},
 * overriding the curated default. Each channel has three states:
 * <ul>
 *   <li><b>absent</b> (null) — follow the curated default.</li>
 *   <li><b>allow</b> (TRUE) — force the channel on.</li>
 *   <li><b>deny</b> (FALSE) — force the channel off.</li>
 * </ul>
 *
 * <p>Written to {@code user_key_dispatch_overrides.json} inside the config directory.
 */
public class UserKeyDispatchOverrideStore {

    public static final String FILE_NAME = "user_key_dispatch_overrides.json";
    /**
     * Loading does not check this number; parsing depends only on the field names.
     */
    private static final int VERSION = 3;

    /**
     * Per-action override entry. Each field is an independent three-state
     * switch: {@code null} follows the curated default, {@code TRUE} forces the
     * channel on, {@code FALSE} forces it off. Immutable; copy via {@link #with}.
     */
    public record ChannelOverrides(Boolean keyMapping, Boolean eventBus, Boolean glfwPoll, Boolean screenInput) {

        public boolean isEmpty() {
            return keyMapping == null && eventBus == null && glfwPoll == null && screenInput == null;
        }

        public Boolean value(DispatchChannel ch) {
            return switch (ch) {
                case KEY_MAPPING -> keyMapping;
                case EVENT_BUS -> eventBus;
                case GLFW_POLL -> glfwPoll;
                case SCREEN_INPUT -> screenInput;
                // VIRTUAL_KBM has no user override.
                case VIRTUAL_KBM -> null;
            };
        }

        /** Copy with one axis replaced. */
        ChannelOverrides with(DispatchChannel ch, Boolean value) {
            return switch (ch) {
                case KEY_MAPPING -> new ChannelOverrides(value, eventBus, glfwPoll, screenInput);
                case EVENT_BUS -> new ChannelOverrides(keyMapping, value, glfwPoll, screenInput);
                case GLFW_POLL -> new ChannelOverrides(keyMapping, eventBus, value, screenInput);
                case SCREEN_INPUT -> new ChannelOverrides(keyMapping, eventBus, glfwPoll, value);
                // Returns the same instance, so setChannel on this channel changes nothing and
                // marks nothing dirty.
                case VIRTUAL_KBM -> this;
            };
        }

        /**
         * Explicit entry from a channel set: every channel becomes TRUE if it is in
         * {@code channels} and FALSE otherwise.
         */
        public static ChannelOverrides fromChannels(EnumSet<DispatchChannel> channels) {
            // Channels outside the set become explicit FALSE, not absent, so the result is never
            // empty.
            return new ChannelOverrides(
                    channels.contains(DispatchChannel.KEY_MAPPING),
                    channels.contains(DispatchChannel.EVENT_BUS),
                    channels.contains(DispatchChannel.GLFW_POLL),
                    channels.contains(DispatchChannel.SCREEN_INPUT));
        }
    }

    /**
     * Shared all-null instance returned for unlisted actions; records are immutable so sharing it
     * is fine.
     */
    private static final ChannelOverrides EMPTY = new ChannelOverrides(null, null, null, null);

    /** action_id → explicit per-channel settings. Only non-empty entries are loaded. */
    private final Map<String, ChannelOverrides> overrides = new LinkedHashMap<>();

    private File configDir;

    /** True iff the in-memory map diverges from the on-disk file; cleared by {@link #save()}. */
    private boolean dirty;

    public void load(File configDir) {
        this.configDir = configDir;
        overrides.clear();
        // Freshly loaded state matches the disk, including when the file is missing or unreadable.
        dirty = false;

        File file = getOverrideFile();
        if (!file.exists()) return;

        try (FileReader reader = new FileReader(file, StandardCharsets.UTF_8)) {
            JsonObject root = JsonParser.parseReader(reader).getAsJsonObject();
            if (!root.has("overrides")) return;
            JsonObject obj = root.getAsJsonObject("overrides");
            for (Map.Entry<String, JsonElement> entry : obj.entrySet()) {
                ChannelOverrides settings = parseSettings(entry.getValue());
                // Entries with every field absent are dropped, keeping the invariant that stored
                // entries are non-empty.
                if (settings != null && !settings.isEmpty()) {
                    overrides.put(entry.getKey(), settings);
                }
            }
        } catch (Exception e) {
            ControlFlexLogger.logWarning("[KeyDispatchOverride] Failed to load " + file.getAbsolutePath()
                    + ": " + e.getMessage() + " — using empty overrides");
            // On a load failure dirty stays false, so the broken file is not overwritten until
            // something changes.
            overrides.clear();
        }
    }

    /**
     * Reads a per-channel object of three-state fields, with {@code null} = absent.
     * Returns {@code null} for a non-object value.
     */
    private static ChannelOverrides parseSettings(JsonElement el) {
        if (el == null || !el.isJsonObject()) return null;
        JsonObject o = el.getAsJsonObject();
        return new ChannelOverrides(
                nullableBool(o, "keyMapping"),
                nullableBool(o, "eventBus"),
                nullableBool(o, "glfwPoll"),
                nullableBool(o, "screenInput"));
    }

    /** Reads {@code field} as a three-state boolean; absent/null/non-bool → {@code null}. */
    private static Boolean nullableBool(JsonObject o, String field) {
        JsonElement el = o.get(field);
        // A string "true" is treated as absent, not as allow.
        return (el != null && el.isJsonPrimitive() && el.getAsJsonPrimitive().isBoolean())
                ? el.getAsBoolean() : null;
    }

    /**
     * dirty is not checked here; every call rewrites the file.
     */
    public void save() {
        if (configDir == null) return;
        File file = getOverrideFile();
        //noinspection ResultOfMethodCallIgnored
        file.getParentFile().mkdirs();

        JsonObject root = new JsonObject();
        root.addProperty("version", VERSION);
        JsonObject obj = new JsonObject();
        for (Map.Entry<String, ChannelOverrides> entry : overrides.entrySet()) {
            ChannelOverrides s = entry.getValue();
            JsonObject so = new JsonObject();
            // Only present (non-null) fields are written — absent means follow curated.
            if (s.keyMapping() != null) so.addProperty("keyMapping", s.keyMapping());
            if (s.eventBus() != null) so.addProperty("eventBus", s.eventBus());
            if (s.glfwPoll() != null) so.addProperty("glfwPoll", s.glfwPoll());
            if (s.screenInput() != null) so.addProperty("screenInput", s.screenInput());
            // Stored entries are never empty, so each written object has at least one field.
            obj.add(entry.getKey(), so);
        }
        root.add("overrides", obj);

        try (FileWriter writer = new FileWriter(file, StandardCharsets.UTF_8)) {
            Gson gson = new GsonBuilder().setPrettyPrinting().create();
            gson.toJson(root, writer);
            // Clear only AFTER a successful write: a failed flush leaves the map
            // divergent, so the next caller retries the flush instead of losing it.
            dirty = false;
        } catch (Exception e) {
            ControlFlexLogger.logWarning("[KeyDispatchOverride] Failed to save " + file.getAbsolutePath()
                    + ": " + e.getMessage());
        }
    }

    /**
     * The action's per-channel settings, or an all-null entry if it has no override.
     */
    public ChannelOverrides getSettings(String actionId) {
        ChannelOverrides s = overrides.get(actionId);
        // Never null, so callers can call value() directly.
        return s != null ? s : EMPTY;
    }

    /**
     * Set or clear one channel's override for {@code actionId}. {@code value}
     * is the three-state result: {@code TRUE} = allow, {@code FALSE} = deny,
     * {@code null} = follow the curated default. The whole entry is removed once
     * every channel follows the curated default.
     */
    public void setChannel(String actionId, DispatchChannel ch, Boolean value) {
        ChannelOverrides next = getSettings(actionId).with(ch, value);
        if (next.isEmpty()) {
            // Clearing the last channel removes the entry instead of storing an all-null one.
            if (overrides.remove(actionId) != null) dirty = true;
            return;
        }
        // Only mark dirty when the stored settings actually changed.
        ChannelOverrides prev = overrides.put(actionId, next);
        // Records compare by field values, so setting the same value twice leaves dirty unchanged.
        if (prev == null || !prev.equals(next)) dirty = true;
    }

    /**
     * Store an explicit entry for the action from a channel set: channels in the set
     * become allow, all others deny. Marks dirty when the stored entry changed.
     */
    public void putChannels(String actionId, EnumSet<DispatchChannel> channels) {
        // A null set is ignored, while an empty set stores an explicit all-deny entry.
        if (channels == null) return;
        ChannelOverrides next = ChannelOverrides.fromChannels(channels);
        ChannelOverrides prev = overrides.put(actionId, next);
        if (prev == null || !prev.equals(next)) dirty = true;
    }

    /** Copy of all explicit settings. */
    public Map<String, ChannelOverrides> getSettings() {
        // A shallow copy; the records inside are immutable, so sharing them is fine.
        return new LinkedHashMap<>(overrides);
    }

    /**
     * Return the action to "follow curated": drop its channel settings.
     */
    public void clearAction(String actionId) {
        if (overrides.remove(actionId) != null) dirty = true;
    }

    /**
     * Whether changes are pending that have not been written yet.
     */
    public boolean isDirty() {
        return dirty;
    }

    private File getOverrideFile() {
        return new File(configDir, FILE_NAME);
    }

    /**
     * Resolve one channel's effective enable state: the user override if explicit,
     * else the curated default.
     */
    public static boolean effectiveChannel(Boolean user, boolean curatedOn) {
        // Example: user FALSE with curated on gives false; user null with curated on gives true.
        return user != null ? user : curatedOn;
    }

}
