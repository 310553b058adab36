/*
 * Reads and writes a JSON file of gamepad selection state: the chosen UID and its fallback name,
 * an auto-select flag, timestamps, a glyph skin id, an ordinal map and per-UID known-gamepad
 * records that carry calibration and stick tuning. load() copies the file into the in-memory
 * fields one key at a time, clamping deadzones and using defaults for missing or malformed values;
 * an exception resets the selection fields. Setters and put methods change memory only, and
 * nothing reaches disk until save() runs. save() refuses to write while the loaded version is
 * below 3. The nested holder classes are returned and stored by reference, so callers edit the
 * same objects that save() serializes.
 */
package com.peldeto.controlflex.input.selection;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.peldeto.controlflex.input.StickResponseCurve;
import com.peldeto.controlflex.util.ControlFlexLogger;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import net.minecraft.client.Minecraft;

/**
 * Persists gamepad selection and calibration to {@code config/controlflex/gamepad-selection.json}.
 * <p>
 * Holds the selected gamepad (with stable UID), an ordinal map, the last resolved glyph skin and
 * per-device calibration and stick tuning.
 */
public class GamepadSelectionConfig {

    /**
     * Relative to the config directory: the default constructor joins it under the game directory
     * as config/controlflex/gamepad-selection.json.
     */
    private static final String CONFIG_FILE = "controlflex/gamepad-selection.json";
    /**
     * Every save writes this number, and it is also the starting loadedVersion, so an instance
     * that never finds a file can still save.
     */
    private static final int CURRENT_VERSION = 3;
    /**
     * Pretty printing changes only the file's layout, not which keys load() reads back.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    private final File configFile;
    /** Version from the last {@link #load()}; files below v3 are not overwritten by {@link #save()}. */
    private int loadedVersion = CURRENT_VERSION;
    /**
     * Lets a version-blocked save log its warning once per instance instead of on every call.
     */
    private boolean noSaveWarned = false;

    // In-memory state
    private String selectedUid;
    private String selectedUidFallbackName;
    /**
     * Defaults to true and is overwritten only when the key is present in the file.
     */
    private boolean autoSelectIfMissing = true;
    private String lastSeenAt;
    private String lastResolvedGlyphSkin;
    private Map<String, Integer> ordinalMap = new HashMap<>();
    /**
     * Keyed by UID; entries come from upsertKnownGamepad, putCalibration, putStickTuning or the
     * file.
     */
    private Map<String, KnownGamepad> knownGamepads = new HashMap<>();

    /**
     * Creates a config loader pointed at the default file path.
     */
    public GamepadSelectionConfig() {
        // Needs the Minecraft client instance to exist already, because the path hangs off its
        // game directory.
        this(new File(Minecraft.getInstance().gameDirectory, "config/" + CONFIG_FILE));
    }

    // Package-private constructor with an explicit file
    GamepadSelectionConfig(File configFile) {
        // Does no I/O; the fields stay at defaults until load() is called.
        this.configFile = configFile;
    }

    /**
     * Per-gamepad response curves for movement and camera sticks.
     */
    public static class StickTuning {
        /**
         * These defaults also apply when a stored tuning object lacks a key, since
         * parseStickTuning starts from a new instance.
         */
        public StickResponseCurve movementResponseCurve = StickResponseCurve.LINEAR;
        public StickResponseCurve cameraResponseCurve = StickResponseCurve.STANDARD;
    }

    /**
     * Per-gamepad stick and trigger deadzones.
     */
    public static class Calibration {
        /**
         * parseCalibration starts from these values, so any key missing from the file keeps its
         * default here.
         */
        public float leftStickInnerDeadzone = 0.2f;
        public float leftStickOuterDeadzone = 0.0f;
        public float rightStickInnerDeadzone = 0.2f;
        public float rightStickOuterDeadzone = 0.0f;
        public float leftTrigger = 0.1f;
        public float rightTrigger = 0.1f;
    }

    /**
     * Known gamepad metadata (for recovery and UI).
     */
    public static class KnownGamepad {
        /**
         * A null calibration or stickTuning means none is stored; toJson then omits that block and
         * the getters return null.
         */
        public String name;
        /**
         * Read through a cast to short, so a stored 40000 comes back as -25536; toJson writes the
         * signed value, which reloads unchanged.
         */
        public short vendorId;
        public short productId;
        public String serial;
        public String type;
        public String lastSeenAt;
        public Calibration calibration;
        public StickTuning stickTuning;
    }

    /**
     * Loads from disk. If the file doesn't exist, uses defaults.
     */
    public void load() {
        File file = this.configFile;
        // A missing file leaves every field, including loadedVersion, as it was.
        if (!file.exists()) {
            ControlFlexLogger.logInfo("Gamepad selection config not found, using defaults");
            return;
        }

        try (FileReader reader = new FileReader(file, StandardCharsets.UTF_8)) {
            // Throws when the top level is not an object (for example an array), which the catch
            // turns into a reset.
            JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();

            // A file without a version counts as version 1, which then blocks save().
            this.loadedVersion = json.has("version") ? json.get("version").getAsInt() : 1;

            // An explicit JSON null is skipped like an absent key, leaving the previous value in
            // place.
            if (json.has("selectedUid") && !json.get("selectedUid").isJsonNull()) {
                this.selectedUid = json.get("selectedUid").getAsString();
            }
            if (json.has("selectedUidFallbackName") && !json.get("selectedUidFallbackName").isJsonNull()) {
                this.selectedUidFallbackName = json.get("selectedUidFallbackName").getAsString();
            }
            if (json.has("autoSelectIfMissing")) {
                this.autoSelectIfMissing = json.get("autoSelectIfMissing").getAsBoolean();
            }
            if (json.has("lastSeenAt") && !json.get("lastSeenAt").isJsonNull()) {
                this.lastSeenAt = json.get("lastSeenAt").getAsString();
            }
            if (json.has("lastResolvedGlyphSkin") && !json.get("lastResolvedGlyphSkin").isJsonNull()) {
                this.lastResolvedGlyphSkin = json.get("lastResolvedGlyphSkin").getAsString();
            }

            if (json.has("ordinalMap") && json.get("ordinalMap").isJsonObject()) {
                JsonObject ordMap = json.getAsJsonObject("ordinalMap");
                // Cleared before copying so keys from earlier state do not survive next to the
                // file's keys.
                this.ordinalMap.clear();
                for (Map.Entry<String, JsonElement> entry : ordMap.entrySet()) {
                    this.ordinalMap.put(entry.getKey(), entry.getValue().getAsInt());
                }
            }

            if (json.has("knownGamepads") && json.get("knownGamepads").isJsonObject()) {
                // Replaced wholesale rather than merged with existing entries.
                this.knownGamepads = parseKnownGamepads(json.getAsJsonObject("knownGamepads"));
            }

            ControlFlexLogger.logInfo("Gamepad selection config loaded: selectedUid=" + this.selectedUid);
        } catch (Exception e) {
            ControlFlexLogger.logWarning("Failed to load gamepad selection config, using defaults: " + e.getMessage());
            // loadedVersion keeps whatever value was parsed before the failure, so a corrupt file
            // marked version 2 still blocks save().
            resetToDefaults();
        }
    }

    /**
     * Entries whose value is not an object are dropped; bad scalar fields inside an entry fall
     * back through the helpers rather than throwing.
     */
    private static Map<String, KnownGamepad> parseKnownGamepads(JsonObject kgMap) {
        Map<String, KnownGamepad> result = new HashMap<>();
        for (Map.Entry<String, JsonElement> e : kgMap.entrySet()) {
            JsonElement el = e.getValue();
            if (el == null || !el.isJsonObject()) {
                continue;
            }
            JsonObject o = el.getAsJsonObject();
            KnownGamepad kg = new KnownGamepad();
            kg.name = stringOrNull(o, "name");
            kg.vendorId = (short) intOr(o, "vendorId", 0);
            kg.productId = (short) intOr(o, "productId", 0);
            kg.serial = stringOrNull(o, "serial");
            kg.type = stringOrNull(o, "type");
            kg.lastSeenAt = stringOrNull(o, "lastSeenAt");
            // An absent block stays null rather than becoming a default Calibration, so
            // getCalibration can report that none was stored.
            if (o.has("calibration") && o.get("calibration").isJsonObject()) {
                kg.calibration = parseCalibration(o.getAsJsonObject("calibration"));
            }
            if (o.has("stickTuning") && o.get("stickTuning").isJsonObject()) {
                kg.stickTuning = parseStickTuning(o.getAsJsonObject("stickTuning"));
            }
            result.put(e.getKey(), kg);
        }
        return result;
    }

    /**
     * Inner deadzones and triggers are clamped to 0..0.5, outer deadzones to 0..0.25; for example
     * inner 0.8 loads as 0.5 and outer -0.1 as 0.
     */
    private static Calibration parseCalibration(JsonObject o) {
        Calibration c = new Calibration();
        c.leftStickInnerDeadzone = clampedFloatOr(o, "leftStickInnerDeadzone", c.leftStickInnerDeadzone);
        c.leftStickOuterDeadzone = clampedOuterOr(o, "leftStickOuterDeadzone", c.leftStickOuterDeadzone);
        c.rightStickInnerDeadzone = clampedFloatOr(o, "rightStickInnerDeadzone", c.rightStickInnerDeadzone);
        c.rightStickOuterDeadzone = clampedOuterOr(o, "rightStickOuterDeadzone", c.rightStickOuterDeadzone);
        c.leftTrigger = clampedFloatOr(o, "leftTrigger", c.leftTrigger);
        c.rightTrigger = clampedFloatOr(o, "rightTrigger", c.rightTrigger);
        return c;
    }

    /**
     * For example 0.3 becomes 0.25; non-numeric values return the fallback.
     */
    private static float clampedOuterOr(JsonObject o, String key, float fallback) {
        JsonElement el = o.get(key);
        if (el == null || !el.isJsonPrimitive() || !el.getAsJsonPrimitive().isNumber()) {
            return fallback;
        }
        float v = el.getAsFloat();
        // NaN is checked first because both range comparisons are false for NaN and would let it
        // through unclamped.
        if (Float.isNaN(v)) {
            return fallback;
        }
        if (v < 0.0f) {
            return 0.0f;
        }
        if (v > 0.25f) {
            return 0.25f;
        }
        return v;
    }

    /**
     * Non-primitive values are ignored; fromName receives the same default as its fallback.
     */
    private static StickTuning parseStickTuning(JsonObject o) {
        StickTuning t = new StickTuning();
        if (o.has("movementResponseCurve") && o.get("movementResponseCurve").isJsonPrimitive()) {
            t.movementResponseCurve =
                    StickResponseCurve.fromName(o.get("movementResponseCurve").getAsString(), StickResponseCurve.LINEAR);
        }
        if (o.has("cameraResponseCurve") && o.get("cameraResponseCurve").isJsonPrimitive()) {
            t.cameraResponseCurve =
                    StickResponseCurve.fromName(o.get("cameraResponseCurve").getAsString(), StickResponseCurve.STANDARD);
        }
        return t;
    }

    /**
     * Objects and arrays give null; numbers and booleans come back in their string form.
     */
    private static String stringOrNull(JsonObject o, String key) {
        JsonElement el = o.get(key);
        if (el == null || el.isJsonNull() || !el.isJsonPrimitive()) {
            return null;
        }
        return el.getAsString();
    }

    /**
     * getAsInt truncates fractional numbers, so 3.9 reads as 3.
     */
    private static int intOr(JsonObject o, String key, int fallback) {
        JsonElement el = o.get(key);
        if (el == null || !el.isJsonPrimitive() || !el.getAsJsonPrimitive().isNumber()) {
            return fallback;
        }
        return el.getAsInt();
    }

    /**
     * Used for inner deadzones and triggers; for example 0.7 becomes 0.5 and -0.2 becomes 0.
     */
    private static float clampedFloatOr(JsonObject o, String key, float fallback) {
        JsonElement el = o.get(key);
        if (el == null || !el.isJsonPrimitive() || !el.getAsJsonPrimitive().isNumber()) {
            return fallback;
        }
        float v = el.getAsFloat();
        if (Float.isNaN(v)) return fallback;
        if (v < 0.0f) return 0.0f;
        if (v > 0.5f) return 0.5f;
        return v;
    }

    /**
     * Writes current state to disk.
     */
    public void save() {
        File file = this.configFile;
        // Files loaded below version 3 are left as they are on disk.
        if (this.loadedVersion < 3) {
            if (!this.noSaveWarned) {
                ControlFlexLogger.logWarning("gamepad-selection.json loaded from internal version "
                        + this.loadedVersion
                        + "; not saving until migration runs (see docs/migration/migrate-v3-to-v4.md)");
                this.noSaveWarned = true;
            }
            return;
        }
        try {
            File parentDir = file.getParentFile();
            // The result of mkdirs is ignored; if the directory is still missing, the FileWriter
            // throws and the catch below logs it.
            if (parentDir != null && !parentDir.exists()) {
                parentDir.mkdirs();
            }

            JsonObject json = new JsonObject();
            json.addProperty("version", CURRENT_VERSION);
            // Null fields are omitted, and a later load then leaves those fields at their
            // in-memory values.
            if (this.selectedUid != null) {
                json.addProperty("selectedUid", this.selectedUid);
            }
            if (this.selectedUidFallbackName != null) {
                json.addProperty("selectedUidFallbackName", this.selectedUidFallbackName);
            }
            json.addProperty("autoSelectIfMissing", this.autoSelectIfMissing);
            if (this.lastSeenAt != null) {
                json.addProperty("lastSeenAt", this.lastSeenAt);
            }
            if (this.lastResolvedGlyphSkin != null) {
                json.addProperty("lastResolvedGlyphSkin", this.lastResolvedGlyphSkin);
            }

            JsonObject ordMap = new JsonObject();
            for (Map.Entry<String, Integer> entry : this.ordinalMap.entrySet()) {
                ordMap.addProperty(entry.getKey(), entry.getValue());
            }
            // Always written, even when empty, whereas knownGamepads is omitted when it has no
            // entries.
            json.add("ordinalMap", ordMap);

            if (!this.knownGamepads.isEmpty()) {
                JsonObject kgMap = new JsonObject();
                for (Map.Entry<String, KnownGamepad> e : this.knownGamepads.entrySet()) {
                    kgMap.add(e.getKey(), toJson(e.getValue()));
                }
                json.add("knownGamepads", kgMap);
            }

            // Opening the writer truncates the existing file before the new JSON is written.
            try (FileWriter writer = new FileWriter(file, StandardCharsets.UTF_8)) {
                GSON.toJson(json, writer);
            }
        } catch (Exception e) {
            ControlFlexLogger.logWarning("Failed to save gamepad selection config: " + e.getMessage());
        }
    }

    private static JsonObject toJson(KnownGamepad kg) {
        JsonObject o = new JsonObject();
        if (kg.name != null) o.addProperty("name", kg.name);
        // The ids are always written, as 0 when never set, matching intOr's fallback on load.
        o.addProperty("vendorId", kg.vendorId);
        o.addProperty("productId", kg.productId);
        if (kg.serial != null) o.addProperty("serial", kg.serial);
        if (kg.type != null) o.addProperty("type", kg.type);
        if (kg.lastSeenAt != null) o.addProperty("lastSeenAt", kg.lastSeenAt);
        if (kg.calibration != null) {
            JsonObject cal = new JsonObject();
            cal.addProperty("leftStickInnerDeadzone", kg.calibration.leftStickInnerDeadzone);
            cal.addProperty("leftStickOuterDeadzone", kg.calibration.leftStickOuterDeadzone);
            cal.addProperty("rightStickInnerDeadzone", kg.calibration.rightStickInnerDeadzone);
            cal.addProperty("rightStickOuterDeadzone", kg.calibration.rightStickOuterDeadzone);
            cal.addProperty("leftTrigger", kg.calibration.leftTrigger);
            cal.addProperty("rightTrigger", kg.calibration.rightTrigger);
            o.add("calibration", cal);
        }
        if (kg.stickTuning != null) {
            JsonObject st = new JsonObject();
            // Writes the enum constant name, which parseStickTuning reads back through fromName.
            st.addProperty("movementResponseCurve", kg.stickTuning.movementResponseCurve.name());
            st.addProperty("cameraResponseCurve", kg.stickTuning.cameraResponseCurve.name());
            o.add("stickTuning", st);
        }
        return o;
    }

    /**
     * loadedVersion and noSaveWarned are left alone, so the save guard still reflects the file
     * that was read.
     */
    private void resetToDefaults() {
        this.selectedUid = null;
        this.selectedUidFallbackName = null;
        this.autoSelectIfMissing = true;
        this.lastSeenAt = null;
        this.lastResolvedGlyphSkin = null;
        this.ordinalMap.clear();
        this.knownGamepads.clear();
    }

    // --- Accessors ---

    public String getSelectedUid() {
        return this.selectedUid;
    }

    public void setSelectedUid(String uid) {
        this.selectedUid = uid;
    }

    public String getSelectedUidFallbackName() {
        return this.selectedUidFallbackName;
    }

    public void setSelectedUidFallbackName(String name) {
        this.selectedUidFallbackName = name;
    }

    public boolean isAutoSelectIfMissing() {
        return this.autoSelectIfMissing;
    }

    public void setAutoSelectIfMissing(boolean value) {
        this.autoSelectIfMissing = value;
    }

    public String getLastSeenAt() {
        return this.lastSeenAt;
    }

    public void setLastSeenAt(String timestamp) {
        this.lastSeenAt = timestamp;
    }

    public String getLastResolvedGlyphSkin() {
        return this.lastResolvedGlyphSkin;
    }

    public void setLastResolvedGlyphSkin(String skinId) {
        this.lastResolvedGlyphSkin = skinId;
    }

    public Map<String, Integer> getOrdinalMap() {
        // A read-only view that still reflects later changes to the underlying map.
        return Collections.unmodifiableMap(this.ordinalMap);
    }

    public void setOrdinalMap(Map<String, Integer> map) {
        // Keeps the caller's map by reference, so later changes the caller makes show through here
        // and in save().
        this.ordinalMap = map;
    }

    /**
     * Null when the UID is unknown or has no calibration; the returned object is the stored one,
     * so editing it changes what save() writes.
     */
    public Calibration getCalibration(String uid) {
        KnownGamepad kg = this.knownGamepads.get(uid);
        return kg != null ? kg.calibration : null;
    }

    public StickTuning getStickTuning(String uid) {
        KnownGamepad kg = this.knownGamepads.get(uid);
        return kg != null ? kg.stickTuning : null;
    }

    /**
     * For an unseen UID this adds a bare entry with a null name and zero ids, which
     * upsertKnownGamepad can fill in later.
     */
    public void putStickTuning(String uid, StickTuning tuning) {
        KnownGamepad kg = this.knownGamepads.get(uid);
        if (kg == null) {
            kg = new KnownGamepad();
            this.knownGamepads.put(uid, kg);
        }
        kg.stickTuning = tuning;
    }

    /**
     * Version read by the last {@link #load()}, or {@value #CURRENT_VERSION} when no version was read.
     */
    public int getLoadedVersion() {
        return this.loadedVersion;
    }

    /**
     * Same create-if-missing pattern as putStickTuning; replaces the calibration reference and
     * keeps the entry's other fields.
     */
    public void putCalibration(String uid, Calibration cal) {
        KnownGamepad kg = this.knownGamepads.get(uid);
        if (kg == null) {
            kg = new KnownGamepad();
            this.knownGamepads.put(uid, kg);
        }
        kg.calibration = cal;
    }

    public String getKnownGamepadName(String uid) {
        KnownGamepad kg = this.knownGamepads.get(uid);
        return kg != null ? kg.name : null;
    }

    /**
     * Updates or inserts a {@link KnownGamepad} entry for the given identity, refreshing related
     * metadata and {@code lastSeenAt}. Preserves any {@link StickTuning} previously stored
     * under the same UID. Returns {@code true} when any field was actually changed.
     */
    public boolean upsertKnownGamepad(GamepadIdentity id) {
        // Each identity field is compared and copied separately, so changed is true only if an
        // entry was created or a value differed.
        KnownGamepad kg = this.knownGamepads.get(id.uid());
        boolean changed = false;
        if (kg == null) {
            kg = new KnownGamepad();
            this.knownGamepads.put(id.uid(), kg);
            changed = true;
        }

        if (!java.util.Objects.equals(kg.name, id.name())) {
            kg.name = id.name();
            changed = true;
        }
        if (kg.vendorId != id.vendorId()) {
            kg.vendorId = id.vendorId();
            changed = true;
        }
        if (kg.productId != id.productId()) {
            kg.productId = id.productId();
            changed = true;
        }
        if (!java.util.Objects.equals(kg.serial, id.serial())) {
            kg.serial = id.serial();
            changed = true;
        }
        // The type is stored as its enum name, or null when the identity has no type.
        String typeName = id.type() != null ? id.type().name() : null;
        if (!java.util.Objects.equals(kg.type, typeName)) {
            kg.type = typeName;
            changed = true;
        }
        // lastSeenAt is always refreshed as an ISO-8601 instant but never counts as a change.
        kg.lastSeenAt = Instant.now().toString();
        return changed;
    }
}
