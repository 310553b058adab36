/*
 * Holds the chat overlay's rebindable controls in memory and mirrors them to a JSON file. A new
 * instance starts with default slots for every id in ACTIONS; load() resets everything to
 * defaults, then overlays whatever valid slots and family device lists the file holds, and each
 * setter that changes state calls save() to rewrite the whole file. Device families are ordered
 * sets rebuilt by walking KeyboardBindings.KEYCAP_MOVE_DEVICES, so their order follows that list
 * rather than the input. The steal device is removed from every selection family after a load or
 * steal change, and the select setters refuse to add it back. A file lacking all family keys is
 * read in an older per-direction format from which the families are inferred.
 */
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
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

/**
 * Persistent chat-overlay rebinds, stored in {@code chat-binds.json}.
 *
 * <p>Two kinds of state live here:
 * <ul>
 *   <li><b>Per-action slots</b> — the buttons bound to the discrete chat
 *       actions (focus moves, complete, settings, list edit/overflow).</li>
 *   <li><b>Thumbstick families</b> — the device used for the suggestion
 *       steal, and the devices used for history, quick-phrase and
 *       suggestion selection. Defaults: the d-pad steals, both sticks
 *       select history and quick phrases, the right stick selects
 *       suggestions.</li>
 * </ul>
 *
 * <p>Family conflicts are prevented in the setters: the selected steal
 * device is never kept in the selection families.
 */
public final class ChatBinds {

    /**
     * Pretty printing keeps the saved file readable and diffable by hand.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    /**
     * These strings are both the JSON property names in the file and the family ids accepted by
     * langKey and gatedSelectRegion.
     */
    public static final String SUGGEST_STEAL_KEY = "suggestSteal";
    public static final String HIST_SELECT_KEY = "histSelect";
    public static final String QUICK_SELECT_KEY = "quickSelect";
    public static final String SUGGEST_SELECT_KEY = "suggestSelect";

    public static final String DEFAULT_STEAL = "dpad";
    /**
     * Applied through replaceDevices, so any entry here that is not in KEYCAP_MOVE_DEVICES would
     * be dropped when defaults are applied.
     */
    public static final List<String> DEFAULT_HIST_SELECT = List.of("leftStick", "rightStick");
    public static final List<String> DEFAULT_QUICK_SELECT = List.of("leftStick", "rightStick");
    public static final List<String> DEFAULT_SUGGEST_SELECT = List.of("rightStick");

    public static final String OPEN_SETTINGS = "openSettings";
    public static final String LIST_EDIT = "listEdit";
    public static final String LIST_OVERFLOW = "listOverflow";
    public static final String COMPLETE = "complete";

    /**
     * This order is the order slots are created, written to JSON and compared in matchesDefaults;
     * assign and load accept only these ids. focusHistory and focusQuick have no case in
     * defaultSlot, so they start as empty PRESS slots.
     */
    public static final List<String> ACTIONS = List.of(
            "focusPrev",
            "focusNext",
            "focusKeyboard",
            "focusHistory",
            "focusQuick",
            COMPLETE,
            OPEN_SETTINGS,
            LIST_EDIT,
            LIST_OVERFLOW
    );

    /** Ids of the thumbstick family settings. */
    public static final List<String> FAMILY_IDS = List.of(
            SUGGEST_STEAL_KEY, HIST_SELECT_KEY, QUICK_SELECT_KEY, SUGGEST_SELECT_KEY
    );

    /**
     * May be null, in which case load only applies defaults and save does nothing.
     */
    private final Path file;
    /**
     * Insertion order follows ACTIONS because the constructor and applyDefaults fill every action
     * in that order.
     */
    private final Map<String, KeyboardBindings.Slot> slots = new LinkedHashMap<>();
    /**
     * setSuggestSteal and the family branch of load pass values through normalizeSteal, mapping
     * anything outside KEYCAP_MOVE_DEVICES to DEFAULT_STEAL.
     */
    private String suggestSteal = DEFAULT_STEAL;
    /**
     * The sets are final and changed only in place, so the accessors hand out List.copyOf
     * snapshots instead of the live sets.
     */
    private final LinkedHashSet<String> histSelect = new LinkedHashSet<>(DEFAULT_HIST_SELECT);
    private final LinkedHashSet<String> quickSelect = new LinkedHashSet<>(DEFAULT_QUICK_SELECT);
    private final LinkedHashSet<String> suggestSelect = new LinkedHashSet<>(DEFAULT_SUGGEST_SELECT);

    public ChatBinds(Path file) {
        this.file = file;
        // Only the slots are seeded here; the families are already defaulted by the field
        // initializers, and nothing is read from disk until load is called.
        for (String action : ACTIONS) {
            slots.put(action, defaultSlot(action));
        }
    }

    /** Built-in default buttons for {@code action}. Empty for unknown ids. */
    public static KeyboardBindings.Slot defaultSlot(String action) {
        // Constructs a new Slot on each call. Example: LIST_EDIT gives buttonA with LONG_PRESS,
        // while focusHistory, focusQuick and unknown ids fall to the empty PRESS slot.
        return switch (action) {
            case "focusPrev" -> new KeyboardBindings.Slot(
                    List.of("leftBumper"), TriggerMode.PRESS);
            case "focusNext" -> new KeyboardBindings.Slot(
                    List.of("rightBumper"), TriggerMode.PRESS);
            case "focusKeyboard" -> new KeyboardBindings.Slot(
                    List.of("leftStickClick"), TriggerMode.PRESS);
            case COMPLETE -> new KeyboardBindings.Slot(
                    List.of("dpadRight"), TriggerMode.PRESS);
            case OPEN_SETTINGS -> new KeyboardBindings.Slot(
                    List.of("buttonStart"), TriggerMode.PRESS);
            case LIST_EDIT -> new KeyboardBindings.Slot(
                    List.of("buttonA"), TriggerMode.LONG_PRESS);
            case LIST_OVERFLOW -> new KeyboardBindings.Slot(
                    List.of("rightStickRight"), TriggerMode.PRESS);
            default -> new KeyboardBindings.Slot(List.of(), TriggerMode.PRESS);
        };
    }

    /** Translation key for an action or family id; unknown ids are returned as is. */
    public static String langKey(String action) {
        return switch (action) {
            case "focusPrev" -> "controlflex.chat_settings.focus_prev";
            case "focusNext" -> "controlflex.chat_settings.focus_next";
            case "focusKeyboard" -> "controlflex.chat_settings.focus_keyboard";
            case "focusHistory" -> "controlflex.chat_settings.focus_history";
            case "focusQuick" -> "controlflex.chat_settings.focus_quick";
            case COMPLETE -> "controlflex.chat_settings.complete";
            case OPEN_SETTINGS -> "controlflex.chat_settings.open_settings";
            case LIST_EDIT -> "controlflex.chat_settings.list_edit";
            case LIST_OVERFLOW -> "controlflex.chat_settings.list_overflow";
            case SUGGEST_STEAL_KEY -> "controlflex.chat_settings.steal";
            case HIST_SELECT_KEY -> "controlflex.chat_settings.hist_select";
            case QUICK_SELECT_KEY -> "controlflex.chat_settings.quick_select";
            case SUGGEST_SELECT_KEY -> "controlflex.chat_settings.suggest_select";
            default -> action;
        };
    }

    public void load() {
        // Resetting first means that keys absent from the file, or a file that is missing or not
        // an object, leave default values rather than leftovers from an earlier load.
        applyDefaults();
        // A null path or a missing file keeps the defaults just applied; load never writes the
        // file.
        if (file == null || !Files.isRegularFile(file)) return;
        try {
            JsonElement root = JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8));
            if (!root.isJsonObject()) {
                ControlFlexLogger.logWarning("[OnScreenKeyboard] chat-binds.json is not an object — using defaults");
                return;
            }
            JsonObject obj = root.getAsJsonObject();
            // Only ids in ACTIONS are read, so legacy per-direction entries are left to
            // inferLegacyFamilies; an absent or non-object entry keeps its default.
            for (String action : ACTIONS) {
                KeyboardBindings.Slot loaded = readSlot(obj, action);
                if (loaded != null) slots.put(action, loaded);
            }
            // The presence of any one family key selects the newer format; a list key missing from
            // such a file reads as empty, leaving that family empty rather than defaulted.
            if (hasFamilyKeys(obj)) {
                suggestSteal = normalizeSteal(readString(obj, SUGGEST_STEAL_KEY));
                replaceDevices(histSelect, readDevices(obj, HIST_SELECT_KEY));
                replaceDevices(quickSelect, readDevices(obj, QUICK_SELECT_KEY));
                replaceDevices(suggestSelect, readDevices(obj, SUGGEST_SELECT_KEY));
            } else {
                inferLegacyFamilies(obj);
            }
            // Runs after both branches so the steal device cannot remain in a select list. For
            // example, steal leftStick with histSelect [leftStick, rightStick] leaves histSelect
            // as [rightStick].
            pruneStealFromLists();
        } catch (Exception e) {
            ControlFlexLogger.logWarning("[OnScreenKeyboard] chat-binds.json unreadable: " + e.getMessage());
        }
    }

    public KeyboardBindings.Slot get(String action) {
        // Unknown ids get the empty default slot instead of null.
        return slots.getOrDefault(action, defaultSlot(action));
    }

    public String suggestSteal() { return suggestSteal; }

    public boolean usesSuggestSteal(String device) {
        // Null-safe, so a button whose device lookup returns null never matches.
        return device != null && device.equals(suggestSteal);
    }

    public boolean usesSuggestStealButton(String button) {
        // Requires both that the button's device is the steal device and that
        // KeyboardBindings.isVerticalAnalog accepts the button.
        return usesSuggestSteal(KeyboardBindings.deviceOfButton(button))
                && KeyboardBindings.isVerticalAnalog(button);
    }

    public boolean setSuggestSteal(String device) {
        // An unknown device becomes DEFAULT_STEAL instead of being rejected, so true is returned
        // even when the requested device was not the one applied.
        String next = normalizeSteal(device);
        if (next.equals(suggestSteal)) return true;
        suggestSteal = next;
        // The new steal device is dropped from all three select lists; the previous steal device
        // is not put back into any of them.
        pruneStealFromLists();
        save();
        return true;
    }

    /**
     * The copies keep the KEYCAP_MOVE_DEVICES order that every write path into the sets enforces.
     */
    public List<String> histSelectDevices() { return List.copyOf(histSelect); }
    public List<String> quickSelectDevices() { return List.copyOf(quickSelect); }
    public List<String> suggestSelectDevices() { return List.copyOf(suggestSelect); }

    public boolean usesHistSelectButton(String button) { return usesSelectButton(histSelect, button); }
    public boolean usesQuickSelectButton(String button) { return usesSelectButton(quickSelect, button); }
    public boolean usesSuggestSelectButton(String button) { return usesSelectButton(suggestSelect, button); }

    public boolean setHistSelectDevices(Collection<String> devices) { return setSelectDevices(histSelect, devices); }
    public boolean setQuickSelectDevices(Collection<String> devices) { return setSelectDevices(quickSelect, devices); }
    public boolean setSuggestSelectDevices(Collection<String> devices) { return setSelectDevices(suggestSelect, devices); }

    public boolean setHistSelectDevice(String device, boolean enabled) { return setSelectDevice(histSelect, device, enabled); }
    public boolean setQuickSelectDevice(String device, boolean enabled) { return setSelectDevice(quickSelect, device, enabled); }
    public boolean setSuggestSelectDevice(String device, boolean enabled) { return setSelectDevice(suggestSelect, device, enabled); }

    /** True when the action is bound to a single button that belongs to a move device. */
    public boolean analogCovered(String action) {
        KeyboardBindings.Slot slot = get(action);
        // An empty slot, or a chord of two or more buttons, never counts as covered, even when one
        // of its buttons is on a move device.
        return slot.buttons().size() == 1 && holdAnalog(slot.buttons().get(0));
    }

    /** True for buttons that belong to a keycap move device. */
    public static boolean holdAnalog(String button) {
        return KeyboardBindings.deviceOfButton(button) != null;
    }

    /** Focus region a selection family applies to, or null for other ids. */
    public static ChatFocusController.Region gatedSelectRegion(String action) {
        return switch (action) {
            case HIST_SELECT_KEY -> ChatFocusController.Region.HISTORY;
            case QUICK_SELECT_KEY -> ChatFocusController.Region.QUICK;
            case SUGGEST_SELECT_KEY -> ChatFocusController.Region.SUGGESTIONS;
            default -> null;
        };
    }

    /** True for actions whose slot is limited to press or hold triggers. */
    public static boolean pressOrHoldOnly(String action) {
        return COMPLETE.equals(action);
    }

    public void resetToDefaults() {
        // Unlike load, this writes the reset state to the file at once.
        applyDefaults();
        save();
    }

    public boolean matchesDefaults() {
        // Families are compared as sets filtered by KEYCAP_MOVE_DEVICES, so order does not matter:
        // hist {rightStick, leftStick} still matches the default.
        if (!DEFAULT_STEAL.equals(suggestSteal)
                || !devicesMatch(histSelect, DEFAULT_HIST_SELECT)
                || !devicesMatch(quickSelect, DEFAULT_QUICK_SELECT)
                || !devicesMatch(suggestSelect, DEFAULT_SUGGEST_SELECT)) {
            return false;
        }
        for (String action : ACTIONS) {
            KeyboardBindings.Slot slot = get(action);
            KeyboardBindings.Slot defaults = defaultSlot(action);
            // Buttons are compared as ordered lists here, unlike sameChord, so the default buttons
            // listed in a different order count as changed.
            if (slot.trigger() != defaults.trigger() || !slot.buttons().equals(defaults.buttons())) {
                return false;
            }
        }
        return true;
    }

    /** Writes one action's slot. Returns false for unknown actions. */
    public boolean assign(String action, List<String> buttons, TriggerMode trigger) {
        // Buttons and trigger are stored as given, with no validation, and saved immediately.
        if (!ACTIONS.contains(action)) return false;
        slots.put(action, new KeyboardBindings.Slot(buttons, trigger));
        save();
        return true;
    }

    /** True when two bound slots have the same trigger and the same buttons in any order. */
    public static boolean sameChord(KeyboardBindings.Slot a, KeyboardBindings.Slot b) {
        // Slots whose bound() is false never match, so two empty slots are not reported as sharing
        // a chord.
        if (a == null || b == null || !a.bound() || !b.bound()) return false;
        if (a.trigger() != b.trigger() || a.buttons().size() != b.buttons().size()) return false;
        // Only the copies are sorted, leaving the slots' own lists untouched. For example,
        // [buttonB, buttonA] and [buttonA, buttonB] with the same trigger match.
        List<String> left = new ArrayList<>(a.buttons());
        List<String> right = new ArrayList<>(b.buttons());
        Collections.sort(left);
        Collections.sort(right);
        return left.equals(right);
    }

    public void save() {
        if (file == null) return;
        try {
            Path parent = file.getParent();
            // Creates the config directory on the first save.
            if (parent != null) Files.createDirectories(parent);
            // The whole file is rebuilt from memory on each save, so keys that this class does not
            // write, such as legacy per-direction slots, disappear from the file after the first
            // save.
            JsonObject root = new JsonObject();
            root.addProperty(SUGGEST_STEAL_KEY, suggestSteal);
            root.add(HIST_SELECT_KEY, devicesArray(histSelect));
            root.add(QUICK_SELECT_KEY, devicesArray(quickSelect));
            root.add(SUGGEST_SELECT_KEY, devicesArray(suggestSelect));
            for (String action : ACTIONS) {
                KeyboardBindings.Slot slot = get(action);
                JsonObject obj = new JsonObject();
                JsonArray buttons = new JsonArray();
                for (String button : slot.buttons()) buttons.add(button);
                obj.add("buttons", buttons);
                obj.addProperty("trigger", slot.trigger().name());
                root.add(action, obj);
            }
            Files.writeString(file, GSON.toJson(root), StandardCharsets.UTF_8);
        } catch (IOException e) {
            ControlFlexLogger.logWarning("[OnScreenKeyboard] failed to save chat-binds.json: " + e.getMessage());
        }
    }

    private boolean setSelectDevices(LinkedHashSet<String> target, Collection<String> devices) {
        LinkedHashSet<String> next = normalizeSelect(devices);
        // LinkedHashSet equality ignores order, so an unchanged set of devices skips the save.
        if (next.equals(target)) return true;
        target.clear();
        target.addAll(next);
        save();
        return true;
    }

    private boolean setSelectDevice(LinkedHashSet<String> target, String device, boolean enabled) {
        // Returns false for devices outside KEYCAP_MOVE_DEVICES and for the current steal device;
        // anything else goes through setSelectDevices, which normalizes the set again.
        if (!KeyboardBindings.KEYCAP_MOVE_DEVICES.contains(device) || usesSuggestSteal(device)) return false;
        LinkedHashSet<String> next = new LinkedHashSet<>(target);
        if (enabled) next.add(device);
        else next.remove(device);
        return setSelectDevices(target, next);
    }

    private LinkedHashSet<String> normalizeSelect(Collection<String> devices) {
        LinkedHashSet<String> next = new LinkedHashSet<>();
        if (devices == null) return next;
        // Walking KEYCAP_MOVE_DEVICES instead of the input drops unknown ids and duplicates,
        // filters out the steal device and fixes the order; a null input gives an empty set.
        for (String device : KeyboardBindings.KEYCAP_MOVE_DEVICES) {
            if (devices.contains(device) && !usesSuggestSteal(device)) next.add(device);
        }
        return next;
    }

    private void pruneStealFromLists() {
        histSelect.remove(suggestSteal);
        quickSelect.remove(suggestSteal);
        suggestSelect.remove(suggestSteal);
    }

    private static boolean usesSelectButton(LinkedHashSet<String> devices, String button) {
        String device = KeyboardBindings.deviceOfButton(button);
        return device != null && devices.contains(device) && KeyboardBindings.isVerticalAnalog(button);
    }

    private void applyDefaults() {
        // The sets are changed in place, so the final fields and any callers' references keep
        // pointing at the live state.
        suggestSteal = DEFAULT_STEAL;
        replaceDevices(histSelect, DEFAULT_HIST_SELECT);
        replaceDevices(quickSelect, DEFAULT_QUICK_SELECT);
        replaceDevices(suggestSelect, DEFAULT_SUGGEST_SELECT);
        for (String action : ACTIONS) slots.put(action, defaultSlot(action));
    }

    private static boolean devicesMatch(Collection<String> actual, Collection<String> expected) {
        // Both sides are normalized the same way, so unknown ids and order differences do not
        // affect the result.
        LinkedHashSet<String> left = new LinkedHashSet<>();
        LinkedHashSet<String> right = new LinkedHashSet<>();
        replaceDevices(left, actual);
        replaceDevices(right, expected);
        return left.equals(right);
    }

    private static String normalizeSteal(String device) {
        return KeyboardBindings.KEYCAP_MOVE_DEVICES.contains(device) ? device : DEFAULT_STEAL;
    }

    private static void replaceDevices(LinkedHashSet<String> target, Collection<String> devices) {
        // Clearing first means a null input leaves the target empty; the result follows the
        // KEYCAP_MOVE_DEVICES order, not the input order.
        target.clear();
        if (devices == null) return;
        for (String device : KeyboardBindings.KEYCAP_MOVE_DEVICES) {
            if (devices.contains(device)) target.add(device);
        }
    }

    /** True when any of the device-list or steal keys are present. */
    private static boolean hasFamilyKeys(JsonObject obj) {
        return obj.has(SUGGEST_STEAL_KEY) || obj.has(HIST_SELECT_KEY)
                || obj.has(QUICK_SELECT_KEY) || obj.has(SUGGEST_SELECT_KEY);
    }

    /**
     * Derives the family settings from the legacy per-direction slots, using
     * the device of each slot bound to a single button. Slots without such a
     * device are ignored; an empty result falls back to the defaults.
     */
    private void inferLegacyFamilies(JsonObject obj) {
        // The legacy steal comes from suggestPrev1 alone and does not go through normalizeSteal; a
        // missing slot or an unusable one gives DEFAULT_STEAL.
        String steal = deviceOfSlot(readSlot(obj, "suggestPrev1"));
        suggestSteal = steal != null ? steal : DEFAULT_STEAL;
        LinkedHashSet<String> hist = inferDevices(obj, "histPrev1", "histNext1", "histPrev2", "histNext2");
        LinkedHashSet<String> quick = inferDevices(obj, "quickPrev1", "quickNext1", "quickPrev2", "quickNext2");
        // Only suggestPrev2 and suggestNext2 feed the suggestion select family.
        LinkedHashSet<String> suggest = inferDevices(obj, "suggestPrev2", "suggestNext2");
        // Each empty result falls back to its default, and replaceDevices drops inferred devices
        // outside KEYCAP_MOVE_DEVICES. For example, if no quick slot has a single device button,
        // quickSelect becomes DEFAULT_QUICK_SELECT.
        replaceDevices(histSelect, hist.isEmpty() ? DEFAULT_HIST_SELECT : hist);
        replaceDevices(quickSelect, quick.isEmpty() ? DEFAULT_QUICK_SELECT : quick);
        replaceDevices(suggestSelect, suggest.isEmpty() ? DEFAULT_SUGGEST_SELECT : suggest);
    }

    private static LinkedHashSet<String> inferDevices(JsonObject obj, String... actions) {
        // The set collapses a device used by several slots, such as histPrev1 and histNext1 on one
        // stick, into a single entry.
        LinkedHashSet<String> out = new LinkedHashSet<>();
        for (String action : actions) {
            String device = deviceOfSlot(readSlot(obj, action));
            if (device != null) out.add(device);
        }
        return out;
    }

    private static String deviceOfSlot(KeyboardBindings.Slot slot) {
        // An empty slot or a multi-button slot says nothing about a single device and yields null.
        if (slot == null || slot.buttons().size() != 1) return null;
        return KeyboardBindings.deviceOfButton(slot.buttons().get(0));
    }

    /** Parses one action's slot object, or null when absent/invalid. */
    private static KeyboardBindings.Slot readSlot(JsonObject obj, String action) {
        if (!obj.has(action) || !obj.get(action).isJsonObject()) return null;
        JsonObject slot = obj.getAsJsonObject(action);
        List<String> buttons = new ArrayList<>();
        // A non-array buttons value gives an empty list, and non-primitive elements are skipped
        // instead of failing the whole file.
        if (slot.has("buttons") && slot.get("buttons").isJsonArray()) {
            for (JsonElement el : slot.getAsJsonArray("buttons")) {
                if (el.isJsonPrimitive()) buttons.add(el.getAsString());
            }
        }
        // A missing trigger defaults to PRESS; any present value is left to TriggerMode.fromName
        // to interpret.
        TriggerMode trigger = slot.has("trigger")
                ? TriggerMode.fromName(slot.get("trigger").getAsString())
                : TriggerMode.PRESS;
        return new KeyboardBindings.Slot(buttons, trigger);
    }

    /** Reads a string family key, or null when absent/invalid. */
    private static String readString(JsonObject obj, String key) {
        if (!obj.has(key) || !obj.get(key).isJsonPrimitive()) return null;
        // A numeric or boolean primitive comes back as its string form, which normalizeSteal turns
        // into DEFAULT_STEAL unless it names a move device.
        return obj.get(key).getAsString();
    }

    private static List<String> readDevices(JsonObject obj, String key) {
        // A missing or non-array key gives an empty list, which leaves that family empty after
        // replaceDevices.
        if (!obj.has(key) || !obj.get(key).isJsonArray()) return List.of();
        List<String> parsed = new ArrayList<>();
        for (JsonElement el : obj.getAsJsonArray(key)) {
            if (el.isJsonPrimitive()) parsed.add(el.getAsString());
        }
        return parsed;
    }

    private static JsonArray devicesArray(LinkedHashSet<String> devices) {
        JsonArray array = new JsonArray();
        // Writing in KEYCAP_MOVE_DEVICES order keeps the file layout stable across saves.
        for (String device : KeyboardBindings.KEYCAP_MOVE_DEVICES) {
            if (devices.contains(device)) array.add(device);
        }
        return array;
    }
}
