package com.peldeto.controlflex.keyboard;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.peldeto.controlflex.util.ControlFlexLogger;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Chat-dock preferences stored in {@code config/controlflex/keyboard/chat.json}.
 * <p>
 * {@link #matchesDefaults()} tells callers whether every value is still at its default.
 */
public final class KeyboardSettings {

    /**
     * Settings filename inside directory(gameDir); the legacy and history files sit beside it in
     * the same folder.
     */
    public static final String FILE_NAME = "chat.json";
    /** Previous filename kept for one-time migration. */
    public static final String LEGACY_FILE_NAME = "keyboard.json";
    /** History snapshot file, separate from {@link #FILE_NAME}. */
    public static final String HISTORY_FILE_NAME = "chat_history.json";
    /**
     * These key strings are the on-disk JSON format; renaming one orphans values already saved
     * under the old name.
     */
    public static final String LIMIT_KEY = "chatHistoryLimit";
    public static final String LAYOUT_KEY = "layout";
    public static final String HISTORY_ENABLED_KEY = "historyEnabled";
    public static final String QUICK_ENABLED_KEY = "quickTextEnabled";
    public static final String HISTORY_TITLE_KEY = "historyTitle";
    public static final String QUICK_TITLE_KEY = "quickTitle";
    public static final String HISTORY_AUTO_OVERFLOW_KEY = "historyAutoOverflow";
    public static final String QUICK_AUTO_OVERFLOW_KEY = "quickAutoOverflow";
    public static final String HISTORY_INPUT_MODE_KEY = "historyInputMode";
    public static final String QUICK_INPUT_MODE_KEY = "quickInputMode";
    /** Present only in files written after fontScale became an absolute glyph ratio. */
    public static final String FONT_ABSOLUTE_KEY = "fontScaleAbsolute";
    /** Absent ⇒ slider unused this save (default-clean); present ⇒ slider engaged. */
    public static final String KEYBOARD_SCALE_KEY = "keyboardScale";
    /** Legacy key — never written, stripped on save. */
    private static final String KEYBOARD_SCALE_OVERRIDE_KEY = "keyboardScaleOverride";
    public static final String STYLE_OVERRIDE_KEY = "styleOverride";
    public static final String SIDE_MIN_RATIO_KEY = "sideMinRatio";

    /** Minimum per-widget font ratio. */
    public static final float FONT_SCALE_MIN = 0.5f;
    public static final float FONT_SCALE_MAX = 2.0f;
    public static final float FONT_SCALE_DEFAULT = 1.0f;

    /** Minimum chat-keyboard size ratio. */
    public static final float KEYBOARD_SCALE_MIN = 0.3f;
    /** Largest of the plain (non-fill) sizes. */
    public static final float KEYBOARD_SCALE_MAX = 2.0f;
    /**
     * Sentinel above {@link #KEYBOARD_SCALE_MAX}: the slider's end position, past 2.0, meaning
     * "stretch the keyboard to the full available dock width" rather than a fixed ratio. The
     * keyboard's content renders at 2.0 (see {@link #keyboardLayoutScale}).
     * {@link #clampKeyboardScale} snaps anything above MAX to this value.
     */
    public static final float KEYBOARD_SCALE_FILL = 2.1f;
    /**
     * The slider's upper bound while dragging: {@link #KEYBOARD_SCALE_MAX} plus one notch, so a
     * drag can overshoot onto {@link #KEYBOARD_SCALE_FILL} to engage full-width.
     */
    public static final float KEYBOARD_SCALE_SLIDER_MAX = 2.1f;
    public static final float KEYBOARD_SCALE_DEFAULT = 1.0f;

    /**
     * Minimum width of the left column, as a fraction of the window width, when the chat dock
     * is split.
     */
    public static final float SIDE_MIN_RATIO_MIN = 0.10f;
    public static final float SIDE_MIN_RATIO_MAX = 1.0f;
    public static final float SIDE_MIN_RATIO_DEFAULT = 0.20f;

    /**
     * Pretty printing only affects layout of the written file; load() parses either form.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    private final Path file;
    /**
     * Field initialisers mirror applyDefaults(); keep both, and the catch block in load(), in step
     * when a default changes.
     */
    private int historyLimit = 10;
    private ChatDockLayout layout = ChatDockLayout.DEFAULT;
    private boolean historyTitle;
    private boolean quickTitle;
    private boolean historyAutoOverflow = true;
    private boolean quickAutoOverflow = true;
    private ChatInputMode historyInputMode = ChatInputMode.REPLACE;
    private ChatInputMode quickInputMode = ChatInputMode.REPLACE;
    /**
     * Indexed by ChatFontSlot.ordinal(), so reordering or adding slots changes which stored value
     * each index holds in memory, though the file is keyed by slot.jsonKey().
     */
    private final float[] fontScales = defaultFontScales();
    /** Null = keyboard slider unused (nothing persisted). */
    private Float keyboardScale;
    /** Null = no QWERTY/A-Z change for this save. */
    private KeyboardStyle styleOverride;
    /** Horizontal split divider floor (left-column min width ratio of the window). */
    private float sideMinRatio = SIDE_MIN_RATIO_DEFAULT;
    /** True when the settings file exists on disk (see {@link #present()}). */
    private boolean present;

    public KeyboardSettings(Path file) {
        this.file = file;
    }

    public static Path directory(Path gameDir) {
        return gameDir.resolve("config").resolve("controlflex").resolve("keyboard");
    }

    public static Path settingsFile(Path gameDir) {
        return directory(gameDir).resolve(FILE_NAME);
    }

    public static Path historyFile(Path gameDir) {
        return directory(gameDir).resolve(HISTORY_FILE_NAME);
    }

    public static Path legacySettingsFile(Path gameDir) {
        return directory(gameDir).resolve(LEGACY_FILE_NAME);
    }

    /** One-shot move keyboard.json → chat.json. */
    public static void migrateLegacySettings(Path gameDir) {
        Path dest = settingsFile(gameDir);
        Path legacy = legacySettingsFile(gameDir);
        // Skips when chat.json already exists so a newer file is never overwritten, and when there
        // is nothing to move.
        if (Files.isRegularFile(dest) || !Files.isRegularFile(legacy)) {
            return;
        }
        try {
            // No createDirectories here, unlike migrateLegacyHistory: the legacy file lives in the
            // same directory, so it already exists.
            Files.move(legacy, dest);
            ControlFlexLogger.logInfo("[OnScreenKeyboard] moved keyboard settings to " + dest);
        } catch (IOException e) {
            ControlFlexLogger.logWarning("[OnScreenKeyboard] failed to move keyboard.json: "
                    + e.getMessage());
        }
    }

    /** Previous location of the history snapshot, kept for one-time migration. */
    public static Path legacyHistoryFile(Path gameDir) {
        return gameDir.resolve("config").resolve("controlflex").resolve(HISTORY_FILE_NAME);
    }

    /** One-shot move of chat_history.json into the keyboard folder. */
    public static void migrateLegacyHistory(Path gameDir) {
        Path dest = historyFile(gameDir);
        Path legacy = legacyHistoryFile(gameDir);
        // Same guard as the settings migration: an existing destination wins and the legacy copy
        // is left in place.
        if (Files.isRegularFile(dest) || !Files.isRegularFile(legacy)) {
            return;
        }
        try {
            // The history file moves up one folder level, so the keyboard folder may not exist
            // yet.
            Path parent = dest.getParent();
            if (parent != null) {
                Files.createDirectories(parent);
            }
            Files.move(legacy, dest);
            ControlFlexLogger.logInfo("[OnScreenKeyboard] moved chat history to " + dest);
        } catch (IOException e) {
            ControlFlexLogger.logWarning("[OnScreenKeyboard] failed to move chat_history.json: "
                    + e.getMessage());
        }
    }

    public void load() {
        // Defaults go first so any key missing from the file, or an early return, leaves that
        // field at its default.
        applyDefaults();
        // present reflects only file existence; an unparsable or non-object file still counts as
        // present, which blocks adoptLimit.
        present = file != null && Files.isRegularFile(file);
        if (!present) {
            return;
        }
        try {
            JsonElement el = JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8));
            if (!el.isJsonObject()) {
                ControlFlexLogger.logWarning("[OnScreenKeyboard] chat.json is not an object — using defaults");
                return;
            }
            JsonObject obj = el.getAsJsonObject();
            // A non-numeric primitive such as a string makes getAsInt throw, which lands in the
            // catch and resets every field.
            if (obj.has(LIMIT_KEY) && obj.get(LIMIT_KEY).isJsonPrimitive()) {
                historyLimit = ChatHistoryStore.clampLimit(obj.get(LIMIT_KEY).getAsInt());
            }
            layout = readLayout(obj);
            historyTitle = readBool(obj, HISTORY_TITLE_KEY, false);
            quickTitle = readBool(obj, QUICK_TITLE_KEY, false);
            historyAutoOverflow = readBool(obj, HISTORY_AUTO_OVERFLOW_KEY, true);
            quickAutoOverflow = readBool(obj, QUICK_AUTO_OVERFLOW_KEY, true);
            historyInputMode = readInputMode(obj, HISTORY_INPUT_MODE_KEY);
            quickInputMode = readInputMode(obj, QUICK_INPUT_MODE_KEY);
            // Files without fontScaleAbsolute are read as the older relative format; save() always
            // writes true, so a file is converted on its first save.
            boolean absolute = readBool(obj, FONT_ABSOLUTE_KEY, false);
            for (ChatFontSlot slot : ChatFontSlot.values()) {
                fontScales[slot.ordinal()] = readFontScale(obj, slot, absolute);
            }
            keyboardScale = readKeyboardScale(obj);
            styleOverride = readStyleOverride(obj);
            sideMinRatio = readClampedFloat(obj, SIDE_MIN_RATIO_KEY,
                    SIDE_MIN_RATIO_DEFAULT, SIDE_MIN_RATIO_MIN, SIDE_MIN_RATIO_MAX);
        } catch (Exception e) {
            historyLimit = 10;
            historyTitle = false;
            quickTitle = false;
            historyAutoOverflow = true;
            quickAutoOverflow = true;
            historyInputMode = ChatInputMode.REPLACE;
            quickInputMode = ChatInputMode.REPLACE;
            resetFontScales();
            keyboardScale = null;
            styleOverride = null;
            sideMinRatio = SIDE_MIN_RATIO_DEFAULT;
            ControlFlexLogger.logWarning("[OnScreenKeyboard] chat.json unreadable: " + e.getMessage());
        }
    }

    /** True when chat.json exists on disk. */
    public boolean present() {
        return present;
    }

    /** "Reset to defaults": restore the defaults and save them. */
    public void resetToDefaults() {
        // Unlike clearing fields one by one, this rewrites the file, so present becomes true and
        // keyboardScale and styleOverride keys are removed.
        applyDefaults();
        save();
    }

    /**
     * True when every value is at its default.
     */
    public boolean matchesDefaults() {
        // 10 must match applyDefaults and the field initialiser.
        if (historyLimit != 10
                || layout != ChatDockLayout.DEFAULT
                || historyTitle || quickTitle
                || !historyAutoOverflow || !quickAutoOverflow
                || historyInputMode != ChatInputMode.REPLACE
                || quickInputMode != ChatInputMode.REPLACE) {
            return false;
        }
        // Any non-null keyboardScale counts as changed, even 1.0, since a set slider is a choice
        // to stop following the global size.
        if (keyboardScale != null || !approx(sideMinRatio, SIDE_MIN_RATIO_DEFAULT)) {
            return false;
        }
        if (styleOverride != null) {
            return false;
        }
        for (ChatFontSlot slot : ChatFontSlot.values()) {
            if (!approx(fontScales[slot.ordinal()], defaultFontScale(slot))) {
                return false;
            }
        }
        return true;
    }

    private void applyDefaults() {
        historyLimit = 10;
        layout = ChatDockLayout.DEFAULT;
        historyTitle = false;
        quickTitle = false;
        historyAutoOverflow = true;
        quickAutoOverflow = true;
        historyInputMode = ChatInputMode.REPLACE;
        quickInputMode = ChatInputMode.REPLACE;
        resetFontScales();
        keyboardScale = null;
        styleOverride = null;
        sideMinRatio = SIDE_MIN_RATIO_DEFAULT;
    }

    public int historyLimit() {
        return historyLimit;
    }

    /** Applies the limit only while no settings file exists yet. */
    public void adoptLimit(int limit) {
        // Once a file exists the stored limit wins; this only seeds the value for a first save,
        // and that save sets present.
        if (present) {
            return;
        }
        setHistoryLimit(limit);
    }

    public ChatDockLayout layout() {
        return layout;
    }

    public void setLayout(ChatDockLayout layout) {
        this.layout = layout == null ? ChatDockLayout.DEFAULT : layout;
        save();
    }

    public boolean historyEnabled() {
        // Both lists are tied to the layout; there is no separate per-list toggle despite the two
        // keys written in save().
        return layout.showsLists();
    }

    public boolean quickTextEnabled() {
        return layout.showsLists();
    }

    public boolean historyTitle() {
        return historyTitle;
    }

    public boolean quickTitle() {
        return quickTitle;
    }

    public void setHistoryTitle(boolean on) {
        this.historyTitle = on;
        save();
    }

    public void setQuickTitle(boolean on) {
        this.quickTitle = on;
        save();
    }

    public boolean historyAutoOverflow() {
        return historyAutoOverflow;
    }

    public boolean quickAutoOverflow() {
        return quickAutoOverflow;
    }

    public void setHistoryAutoOverflow(boolean on) {
        this.historyAutoOverflow = on;
        save();
    }

    public void setQuickAutoOverflow(boolean on) {
        this.quickAutoOverflow = on;
        save();
    }

    public ChatInputMode historyInputMode() {
        return historyInputMode;
    }

    public ChatInputMode quickInputMode() {
        return quickInputMode;
    }

    public void setHistoryInputMode(ChatInputMode mode) {
        this.historyInputMode = mode == null ? ChatInputMode.REPLACE : mode;
        save();
    }

    public void setQuickInputMode(ChatInputMode mode) {
        this.quickInputMode = mode == null ? ChatInputMode.REPLACE : mode;
        save();
    }

    public float fontScale(ChatFontSlot slot) {
        // Returns the stored absolute ratio, already clamped to 0.5..2.0 and rounded to two
        // decimals.
        return fontScales[slot.ordinal()];
    }

    public void setFontScale(ChatFontSlot slot, float value) {
        fontScales[slot.ordinal()] = clampFontScale(value);
        save();
    }

    /**
     * Chat-keyboard size ratio, or null when unused (default-clean).
     */
    public Float keyboardScaleOrNull() {
        return keyboardScale;
    }

    /** Sets and persists the independent chat-keyboard ratio. */
    public void setKeyboardScale(float value) {
        // Values above 2.0 become the 2.1 fill sentinel rather than being capped, e.g. 2.05 stores
        // 2.1.
        this.keyboardScale = clampKeyboardScale(value);
        save();
    }

    /** Drops the setting so the column follows the global size again. */
    public void clearKeyboardScale() {
        this.keyboardScale = null;
        save();
    }

    /** True while the chat column tracks the global keyboard size (setting unused). */
    public boolean followsGlobalSize() {
        return keyboardScale == null;
    }

    public KeyboardStyle styleOverride() {
        return styleOverride;
    }

    public void setStyleOverride(KeyboardStyle style) {
        // Null is accepted and means follow the global style; save() then removes the key.
        this.styleOverride = style;
        save();
    }

    /** The ratio the chat dock keyboard should render at (explicit setting, else the global). */
    public float effectiveKeyboardScale(float globalScale) {
        return keyboardScale != null ? keyboardScale : globalScale;
    }

    /** The layout the chat dock keyboard should render in (explicit setting, else the global). */
    public KeyboardStyle effectiveKeyboardStyle(KeyboardStyle globalStyle) {
        return styleOverride != null ? styleOverride : globalStyle;
    }

    public float sideMinRatio() {
        return sideMinRatio;
    }

    /** Horizontal-split left-column minimum width ratio. */
    public void setSideMinRatio(float value) {
        this.sideMinRatio = clampSideMinRatio(value);
        save();
    }

    /**
     * Each slot's native ratio.
     */
    public static float defaultFontScale(ChatFontSlot slot) {
        return slot.nativeScale();
    }

    public static float clampFontScale(float value) {
        float clamped = Math.max(FONT_SCALE_MIN, Math.min(FONT_SCALE_MAX, value));
        // Rounds to two decimals, e.g. 0.756 becomes 0.76, so the approx checks against defaults
        // stay stable after a save/load.
        return Math.round(clamped * 100f) / 100f;
    }

    /** User-facing ratio label: "1.0x" while 0.1-aligned, "0.75x" for off-step values. */
    public static String formatFontScale(float value) {
        // 0.001 tolerance absorbs float error; e.g. 0.7 gives "0.7x", 0.75 gives "0.75x", and the
        // 2.1 fill sentinel shows as "2.1x".
        if (Math.abs(value * 10f - Math.round(value * 10f)) < 0.001f) {
            return String.format("%.1fx", value);
        }
        return String.format("%.2fx", value);
    }

    /** True only for the explicit fill sentinel (post-2.0 slider position). */
    public static boolean isKeyboardFillWidth(float value) {
        // Any value strictly above 2.0 counts as fill, so 2.0 itself is the largest fixed ratio.
        return value > KEYBOARD_SCALE_MAX;
    }

    /** The keyboard's CONTENT scale a stored ratio renders at: fill content is the 2.0 frame. */
    public static float keyboardLayoutScale(float value) {
        float clamped = clampKeyboardScale(value);
        // Fill keeps content at 2.0 and only stretches width; e.g. 2.1 renders content at 2.0,
        // 1.37 renders at 1.37.
        return isKeyboardFillWidth(clamped) ? KEYBOARD_SCALE_MAX : clamped;
    }

    public static float clampKeyboardScale(float value) {
        // past-max snaps to the FILL sentinel (full-width stretch), not back to the cap
        if (isKeyboardFillWidth(value)) {
            return KEYBOARD_SCALE_FILL;
        }
        float clamped = Math.max(KEYBOARD_SCALE_MIN, Math.min(KEYBOARD_SCALE_MAX, value));
        // Applies to 0.3..2.0 only; the fill branch above returns before rounding.
        return Math.round(clamped * 100f) / 100f; // 2-decimal snap
    }

    public static float clampSideMinRatio(float value) {
        float clamped = Math.max(SIDE_MIN_RATIO_MIN, Math.min(SIDE_MIN_RATIO_MAX, value));
        // E.g. 0.05 becomes 0.10 and 0.234 becomes 0.23.
        return Math.round(clamped * 100f) / 100f;
    }

    public static String formatKeyboardScale(float value) {
        return formatFontScale(value);
    }

    public static String formatSideMinRatio(float value) {
        return formatFontScale(value);
    }

    public void setHistoryLimit(int limit) {
        this.historyLimit = ChatHistoryStore.clampLimit(limit);
        // The file is written before the history store is told, so the stored limit is the clamped
        // one the store receives.
        save();
        ChatHistoryStore.get().setLimit(this.historyLimit);
    }

    private void save() {
        // A null path makes this an in-memory instance: setters change fields but nothing is
        // written.
        if (file == null) {
            return;
        }
        try {
            Path parent = file.getParent();
            if (parent != null) {
                Files.createDirectories(parent);
            }
            // Merge into the existing file so keys not managed here are kept.
            JsonObject obj = new JsonObject();
            // Rereads the file on every save so keys written by other code survive; a corrupt or
            // non-object file is replaced by a fresh object.
            if (Files.isRegularFile(file)) {
                try {
                    JsonElement existing = JsonParser.parseString(
                            Files.readString(file, StandardCharsets.UTF_8));
                    if (existing.isJsonObject()) {
                        obj = existing.getAsJsonObject();
                    }
                } catch (Exception ignored) {
                    obj = new JsonObject();
                }
            }
            obj.addProperty(LIMIT_KEY, historyLimit);
            obj.addProperty(LAYOUT_KEY, layout.id());
            // Legacy boolean keys are still written, derived from layout, so a reader without the
            // layout key sees matching flags.
            obj.addProperty(HISTORY_ENABLED_KEY, layout.showsLists());
            obj.addProperty(QUICK_ENABLED_KEY, layout.showsLists());
            obj.addProperty(HISTORY_TITLE_KEY, historyTitle);
            obj.addProperty(QUICK_TITLE_KEY, quickTitle);
            obj.addProperty(HISTORY_AUTO_OVERFLOW_KEY, historyAutoOverflow);
            obj.addProperty(QUICK_AUTO_OVERFLOW_KEY, quickAutoOverflow);
            obj.addProperty(HISTORY_INPUT_MODE_KEY, historyInputMode.id());
            obj.addProperty(QUICK_INPUT_MODE_KEY, quickInputMode.id());
            // Always written true because fontScales already hold absolute ratios.
            obj.addProperty(FONT_ABSOLUTE_KEY, true);
            for (ChatFontSlot slot : ChatFontSlot.values()) {
                obj.addProperty(slot.jsonKey(), fontScales[slot.ordinal()]);
            }
            // condition-based defaults: unused slider ⇒ key absent; strip legacy leftovers too
            if (keyboardScale != null) {
                obj.addProperty(KEYBOARD_SCALE_KEY, keyboardScale);
            } else {
                obj.remove(KEYBOARD_SCALE_KEY);
            }
            // Removed unconditionally so an old file drops the superseded key on its first save.
            obj.remove(KEYBOARD_SCALE_OVERRIDE_KEY);
            // condition-based defaults: only changed values are persisted
            if (styleOverride != null) {
                obj.addProperty(STYLE_OVERRIDE_KEY, styleId(styleOverride));
            } else {
                obj.remove(STYLE_OVERRIDE_KEY);
            }
            // sideMinRatio is always written, unlike keyboardScale and styleOverride which are
            // omitted at default.
            obj.addProperty(SIDE_MIN_RATIO_KEY, sideMinRatio);

            Files.writeString(file,
                    GSON.toJson(obj),
                    StandardCharsets.UTF_8);
            // Set only after a successful write, so a failed first save leaves adoptLimit still
            // active.
            present = true;
        } catch (IOException e) {
            ControlFlexLogger.logWarning("[OnScreenKeyboard] failed to save chat.json: " + e.getMessage());
        }
    }

    /**
     * Reads the stored layout, migrating the two legacy boolean flags when the {@code layout}
     * key is absent. A present-but-unrecognised id falls back to {@link ChatDockLayout#DEFAULT}
     * via {@link ChatDockLayout#fromId} rather than being re-inferred from the flags.
     */
    private static ChatDockLayout readLayout(JsonObject obj) {
        if (obj.has(LAYOUT_KEY) && obj.get(LAYOUT_KEY).isJsonPrimitive()) {
            return ChatDockLayout.fromId(obj.get(LAYOUT_KEY).getAsString());
        }
        // A missing or non-primitive legacy flag counts as on, so a file with neither flag infers
        // both lists shown.
        boolean historyOn = !obj.has(HISTORY_ENABLED_KEY)
                || !obj.get(HISTORY_ENABLED_KEY).isJsonPrimitive()
                || obj.get(HISTORY_ENABLED_KEY).getAsBoolean();
        boolean quickOn = !obj.has(QUICK_ENABLED_KEY)
                || !obj.get(QUICK_ENABLED_KEY).isJsonPrimitive()
                || obj.get(QUICK_ENABLED_KEY).getAsBoolean();
        return ChatDockLayout.infer(historyOn, quickOn);
    }

    private static ChatInputMode readInputMode(JsonObject obj, String key) {
        if (obj.has(key) && obj.get(key).isJsonPrimitive()) {
            return ChatInputMode.fromId(obj.get(key).getAsString());
        }
        return ChatInputMode.REPLACE;
    }

    private static boolean readBool(JsonObject obj, String key, boolean fallback) {
        if (obj.has(key) && obj.get(key).isJsonPrimitive()) {
            return obj.get(key).getAsBoolean();
        }
        return fallback;
    }

    private static Float readKeyboardScale(JsonObject obj) {
        if (obj.has(KEYBOARD_SCALE_KEY) && obj.get(KEYBOARD_SCALE_KEY).isJsonPrimitive()) {
            try {
                return clampKeyboardScale(obj.get(KEYBOARD_SCALE_KEY).getAsFloat());
            } catch (Exception ignored) {
                return null;
            }
        }
        return null;
    }

    private static KeyboardStyle readStyleOverride(JsonObject obj) {
        if (obj.has(STYLE_OVERRIDE_KEY) && obj.get(STYLE_OVERRIDE_KEY).isJsonPrimitive()) {
            // Accepts the same ids as KeyboardStyle.fromName, but an unknown id yields null
            // (follow global) instead of the default style.
            return switch (obj.get(STYLE_OVERRIDE_KEY).getAsString().toLowerCase()) {
                case "qwerty" -> KeyboardStyle.QWERTY;
                case "az" -> KeyboardStyle.AZ;
                case "qwerty4", "qwerty_4" -> KeyboardStyle.QWERTY_4;
                case "az4", "az_4" -> KeyboardStyle.AZ_4;
                default -> null;
            };
        }
        return null;
    }

    /** Stable persisted id for a style. */
    private static String styleId(KeyboardStyle style) {
        // Must stay round-trippable with readStyleOverride; changing an id makes saved overrides
        // read back as null.
        return switch (style) {
            case QWERTY -> "qwerty";
            case AZ -> "az";
            case QWERTY_4 -> "qwerty4";
            case AZ_4 -> "az4";
        };
    }

    private static float readClampedFloat(JsonObject obj, String key, float fallback,
                                          float min, float max) {
        if (obj.has(key) && obj.get(key).isJsonPrimitive()) {
            try {
                float clamped = Math.max(min, Math.min(max, obj.get(key).getAsFloat()));
                // Same two-decimal snap as the clamp helpers, so a value read then saved is
                // unchanged.
                return Math.round(clamped * 100f) / 100f;
            } catch (Exception ignored) {
                return fallback;
            }
        }
        return fallback;
    }

    private static float readFontScale(JsonObject obj, ChatFontSlot slot, boolean absolute) {
        if (obj.has(slot.jsonKey()) && obj.get(slot.jsonKey()).isJsonPrimitive()) {
            try {
                float raw = obj.get(slot.jsonKey()).getAsFloat();
                if (!absolute) {
                    // legacy values were relative to the slot's native scale
                    raw *= slot.nativeScale();
                }
                return clampFontScale(migrateOldNativeScale(slot, raw, absolute));
            } catch (Exception ignored) {
                return defaultFontScale(slot);
            }
        }
        return defaultFontScale(slot);
    }

    /**
     * Absolute values equal to the old native defaults (0.62, or 0.72 for hints) are treated as
     * the current native defaults.
     */
    private static float migrateOldNativeScale(ChatFontSlot slot, float raw, boolean absolute) {
        // Relative legacy values were already multiplied by the current native scale, so they need
        // no remap.
        if (!absolute) {
            return raw;
        }
        return switch (slot) {
            // A stored 0.62 is taken as the old untouched default and moved to the current native
            // value instead of staying pinned.
            case HISTORY, QUICK -> approx(raw, 0.62f) ? defaultFontScale(slot) : raw;
            case HINT -> approx(raw, 0.72f) ? defaultFontScale(slot) : raw;
            default -> raw;
        };
    }

    private static boolean approx(float a, float b) {
        return Math.abs(a - b) < 0.001f;
    }

    private void resetFontScales() {
        // Copies into the existing array because fontScales is final and shared by index with the
        // slot enum.
        System.arraycopy(defaultFontScales(), 0, fontScales, 0, fontScales.length);
    }

    private static float[] defaultFontScales() {
        ChatFontSlot[] slots = ChatFontSlot.values();
        float[] values = new float[slots.length];
        for (int i = 0; i < slots.length; i++) {
            values[i] = defaultFontScale(slots[i]);
        }
        return values;
    }
}
