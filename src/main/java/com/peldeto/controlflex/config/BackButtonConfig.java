/*
 * Holds an on/off flag for each back-button category and persists the flags as JSON, with a
 * version number and an enableRanges object keyed by each category's config key. The constructor
 * and load both start from factory defaults, so any key that is missing or not a boolean keeps its
 * default. Setters only change memory and mark the config dirty. save writes the file only while
 * that mark is set, and clears the mark once the write succeeds.
 */
package com.peldeto.controlflex.config;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.peldeto.controlflex.binding.BackButtonCategory;
import com.peldeto.controlflex.util.ControlFlexLogger;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.nio.charset.StandardCharsets;
import java.util.EnumMap;

/**
 * 返回键开关的独立配置读写(v1)。
 *
 * <p>文件结构: {@code version} 与 {@code enableRanges}(按分类 configKey 存布尔值)。
 *
 * <p>fail-open: 文件缺失或解析失败时一律回退到 factory defaults(NAV on,其余 off)。
 */
public final class BackButtonConfig {
    public static final int CURRENT_VERSION = 1;

    /**
     * Output is written with line breaks and indentation rather than on one line.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    private final File file;
    /**
     * Every category holds a value after construction or load.
     */
    private final EnumMap<BackButtonCategory, Boolean> enableRanges = new EnumMap<>(BackButtonCategory.class);
    /**
     * True when memory may differ from the file; save writes nothing while it is false.
     */
    private boolean dirty;

    public BackButtonConfig(File file) {
        this.file = file;
        applyFactoryDefaults();
    }

    /**
     * NAV is the only category on by default.
     */
    public static boolean defaultEnabled(BackButtonCategory category) {
        return category == BackButtonCategory.NAV;
    }

    private void applyFactoryDefaults() {
        for (BackButtonCategory c : BackButtonCategory.values()) {
            enableRanges.put(c, defaultEnabled(c));
        }
    }

    public File file() {
        return file;
    }

    public boolean isEnabled(BackButtonCategory category) {
        if (category == null) return false;
        // A null category, or one without a stored value, reads as off.
        return Boolean.TRUE.equals(enableRanges.get(category));
    }

    public void setEnabled(BackButtonCategory category, boolean enabled) {
        if (category == null) return;
        Boolean prev = enableRanges.put(category, enabled);
        // Marks dirty only on a real change, so setting a flag to its current value keeps a clean
        // config clean.
        if (prev == null || prev != enabled) dirty = true;
    }

    public void setAllEnabled(boolean enabled) {
        for (BackButtonCategory c : BackButtonCategory.values()) {
            setEnabled(c, enabled);
        }
        // Forces dirty even when every flag already had this value, so the next save always
        // writes.
        dirty = true;
    }

    public void resetToDefaults() {
        applyFactoryDefaults();
        // Always dirty, so the next save writes the defaults even if they already matched.
        dirty = true;
    }

    public void markDirty() {
        dirty = true;
    }

    public void load() {
        // A freshly loaded config counts as clean even when defaults were used, so save does not
        // create a missing file until something changes.
        dirty = false;
        applyFactoryDefaults();
        if (file == null || !file.exists()) return;
        try (FileReader reader = new FileReader(file, StandardCharsets.UTF_8)) {
            JsonElement element = JsonParser.parseReader(reader);
            if (!element.isJsonObject()) {
                ControlFlexLogger.logWarning("[BackButton] config root is not an object; using defaults");
                return;
            }
            JsonObject json = element.getAsJsonObject();
            if (json.has("enableRanges") && json.get("enableRanges").isJsonObject()) {
                JsonObject ranges = json.getAsJsonObject("enableRanges");
                for (BackButtonCategory c : BackButtonCategory.values()) {
                    // Keys not matching any category are ignored and the version field is not
                    // read. A value such as the string "true" is also ignored, leaving that
                    // category's default.
                    if (ranges.has(c.configKey())) {
                        JsonElement v = ranges.get(c.configKey());
                        if (v != null && v.isJsonPrimitive() && v.getAsJsonPrimitive().isBoolean()) {
                            enableRanges.put(c, v.getAsBoolean());
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Values read before the error are kept, and the rest stay at their defaults.
            ControlFlexLogger.logWarning("[BackButton] failed to read config, using defaults: " + e.getMessage());
        }
    }

    public boolean save() {
        // Reports success without writing when nothing changed since the last load or successful
        // save.
        if (!dirty) return true;
        try {
            File parent = file.getParentFile();
            if (parent != null && !parent.exists() && !parent.mkdirs()) {
                ControlFlexLogger.logWarning("[BackButton] could not create " + parent);
                return false;
            }
            JsonObject json = new JsonObject();
            json.addProperty("version", CURRENT_VERSION);
            JsonObject ranges = new JsonObject();
            for (BackButtonCategory c : BackButtonCategory.values()) {
                // Every category is written, including those still at their defaults.
                ranges.addProperty(c.configKey(), isEnabled(c));
            }
            json.add("enableRanges", ranges);
            try (FileWriter writer = new FileWriter(file, StandardCharsets.UTF_8)) {
                GSON.toJson(json, writer);
            }
            // Cleared only after the write succeeds, so a failed save is tried again on the next
            // call.
            dirty = false;
            return true;
        } catch (Exception e) {
            ControlFlexLogger.logWarning("[BackButton] save failed: " + e.getMessage());
            return false;
        }
    }
}
