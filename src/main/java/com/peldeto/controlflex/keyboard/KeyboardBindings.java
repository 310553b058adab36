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
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

/**
 * Configurable action bindings for the on-screen keyboard, persisted to
 * bindings.json. Each action maps to a chord of controller buttons and a
 * trigger ({@code PRESS} or {@code HOLD}); an empty chord leaves the action
 * unbound.
 *
 * <p><b>Keycap cursor movement</b> is chosen by <em>device</em> ({@link #KEYCAP_MOVE_DEVICES}).
 * At least one device is always enabled; the default is both sticks.
 */
public final class KeyboardBindings {

    // -- per-button settings ----------------------------------------------------

    /**
     * A binding slot: the controller buttons of a chord and how it triggers.
     * Empty = not bound.
     */
    public record Slot(List<String> buttons, TriggerMode trigger) {
        /**
         * Null buttons become an empty, unbound chord, and the list is copied so later changes to
         * the caller's list cannot alter a stored slot.
         */
        public Slot {
            buttons = buttons == null ? List.of() : List.copyOf(buttons);
            trigger = trigger == null ? TriggerMode.PRESS : trigger;   // PRESS is the keyboard default
        }

        public boolean bound() {
            return !buttons.isEmpty();
        }

        /** True for hold-to-repeat triggers. */
        public boolean repeatsWhileHeld() {
            return trigger == TriggerMode.HOLD;
        }
    }

    /** JSON key holding the enabled keycap-move devices. */
    public static final String KEYCAP_MOVE_KEY = "keycapMove";

    /** Logical device id for the left/right analog sticks. */
    public static final String KEYCAP_LEFT_STICK = "leftStick";
    /**
     * Logical device id for the right analog stick.
     */
    public static final String KEYCAP_RIGHT_STICK = "rightStick";
    /** Logical device id for the whole D-pad. */
    public static final String KEYCAP_DPAD = "dpad";

    /** Sticks + D-pad in canonical save/cycle order. */
    public static final List<String> KEYCAP_MOVE_DEVICES =
            List.of(KEYCAP_LEFT_STICK, KEYCAP_RIGHT_STICK, KEYCAP_DPAD);

    /** Legacy focus actions; used to infer keycap-move devices when {@code keycapMove} is absent. */
    private static final List<String> LEGACY_FOCUS =
            List.of("focusUp", "focusDown", "focusLeft", "focusRight", "focusUp2", "focusDown2", "focusLeft2", "focusRight2");

    /** Ordered, editable action ids. */
    public static final List<String> ACTIONS = List.of(
            "cursorLeft", "cursorRight", "clear", "slash", "space", "tab",
            "home", "end", "delete", "done", "newline");

    /**
     * Pretty printing keeps bindings.json readable when edited by hand.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    private final Path file;
    /**
     * Insertion order follows ACTIONS, because the constructor fills every action in that order.
     */
    private final Map<String, Slot> slots = new LinkedHashMap<>();
    /** Devices that move the keycap cursor. */
    private final LinkedHashSet<String> keycapMove = new LinkedHashSet<>(DEFAULT_KEYCAP_MOVE);

    /** Both sticks move the keycap cursor by default. */
    public static final List<String> DEFAULT_KEYCAP_MOVE =
            List.of(KEYCAP_LEFT_STICK, KEYCAP_RIGHT_STICK);

    public KeyboardBindings(Path file) {
        this.file = file;
        // Every action gets a slot up front, so get() finds an entry even before load() runs or
        // when the file has none.
        for (String action : ACTIONS) slots.put(action, defaultSlot(action));
    }

    /**
     * Built-in binding for an action: D-pad left/right move the cursor, LT = space,
     * X = clear, RT = delete (hold-to-repeat), Y = done. Other actions start unbound.
     */
    public static Slot defaultSlot(String action) {
        return switch (action) {
            case "cursorLeft" -> new Slot(List.of("dpadLeft"), TriggerMode.PRESS);
            case "cursorRight" -> new Slot(List.of("dpadRight"), TriggerMode.PRESS);
            case "space" -> new Slot(List.of("leftTrigger"), TriggerMode.PRESS);
            case "clear" -> new Slot(List.of("buttonX"), TriggerMode.PRESS);
            case "delete" -> new Slot(List.of("rightTrigger"), TriggerMode.HOLD);
            case "done" -> new Slot(List.of("buttonY"), TriggerMode.PRESS);
            default -> new Slot(List.of(), TriggerMode.PRESS);
        };
    }

    // -- persistence -------------------------------------------------------------

    public void load() {
        // Keycap movement is reset to the defaults first, so a missing, non-object or unreadable
        // file still leaves both sticks enabled.
        keycapMove.clear();
        keycapMove.addAll(DEFAULT_KEYCAP_MOVE);
        if (file == null || !Files.isRegularFile(file)) return;
        try {
            JsonElement root = JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8));
            if (!root.isJsonObject()) {
                ControlFlexLogger.logWarning("[OnScreenKeyboard] bindings.json is not an object \u2014 using defaults");
                return;
            }
            JsonObject obj = root.getAsJsonObject();
            // Legacy focus* keys only feed keycap-move inference; slots are read for current actions only.
            List<String> devices = readKeycapMove(obj);
            keycapMove.clear();
            keycapMove.addAll(devices);
            for (String action : ACTIONS) {
                // A missing or malformed action entry keeps its current slot, which is the
                // built-in default after construction.
                if (!obj.has(action) || !obj.get(action).isJsonObject()) continue;
                JsonObject slot = obj.getAsJsonObject(action);
                List<String> buttons = new ArrayList<>();
                if (slot.has("buttons") && slot.get("buttons").isJsonArray()) {
                    for (JsonElement el : slot.getAsJsonArray("buttons")) {
                        // Non-primitive array elements are skipped rather than failing the whole
                        // file.
                        if (el.isJsonPrimitive()) buttons.add(el.getAsString());
                    }
                }
                // A trigger name is passed to TriggerMode.fromName; a missing trigger means PRESS.
                // A non-string value can throw, and the catch below then logs it, leaving earlier
                // actions already loaded.
                TriggerMode trigger = slot.has("trigger")
                        ? TriggerMode.fromName(slot.get("trigger").getAsString()) : TriggerMode.PRESS;
                slots.put(action, new Slot(buttons, trigger));
            }
        } catch (Exception e) {
            ControlFlexLogger.logWarning("[OnScreenKeyboard] bindings.json unreadable: " + e.getMessage());
        }
    }

    public Slot get(String action) {
        // Unknown actions get their built-in default, which is an unbound PRESS slot for any id
        // outside the switch.
        return slots.getOrDefault(action, defaultSlot(action));
    }

    // -- keycap cursor-movement devices ---------------------------------------------

    /** Enabled keycap-move devices in stable {@link #KEYCAP_MOVE_DEVICES} order. */
    public List<String> keycapMoveDevices() {
        // keycapMove is always filled in canonical order by normalizeKeycapMove or the defaults,
        // so this copy is already ordered.
        return List.copyOf(keycapMove);
    }

    /** True when {@code device} moves the keycap cursor. */
    public boolean usesKeycapMove(String device) {
        return device != null && keycapMove.contains(device);
    }

    /** True when {@code button} belongs to an enabled keycap-move device. */
    public boolean usesKeycapMoveButton(String button) {
        String device = deviceOfButton(button);
        return device != null && keycapMove.contains(device);
    }

    /** Glyph ids of the enabled devices, in canonical order. */
    public List<String> keycapMoveGlyphs() {
        List<String> out = new ArrayList<>();
        for (String device : KEYCAP_MOVE_DEVICES) {
            if (keycapMove.contains(device)) out.add(glyphOfDevice(device));
        }
        return out;
    }

    /** Label glyph for a keycap-move device; the device id itself. */
    public static String glyphOfDevice(String device) {
        return device;
    }

    /** Up/down glyph for a device; other ids fall back to {@link #glyphOfDevice}. */
    public static String glyphOfVerticalDevice(String device) {
        return switch (device) {
            case KEYCAP_LEFT_STICK -> "leftStickUpDown";
            case KEYCAP_RIGHT_STICK -> "rightStickUpDown";
            case KEYCAP_DPAD -> "dpadUpDown";
            default -> glyphOfDevice(device);
        };
    }

    /** Owning keycap-move device for a logical button id, or {@code null}. */
    public static String deviceOfButton(String button) {
        if (button == null || button.isEmpty()) return null;
        if (button.startsWith("dpad")) return KEYCAP_DPAD;
        // Stick clicks are buttons rather than directions, so they belong to no movement device;
        // dpad has no such exception.
        if (button.startsWith("leftStick") && !"leftStickClick".equals(button)) return KEYCAP_LEFT_STICK;
        if (button.startsWith("rightStick") && !"rightStickClick".equals(button)) return KEYCAP_RIGHT_STICK;
        return null;
    }

    /** Cardinal direction from a logical button id's suffix, or {@code null} if it has none. */
    public static StickDirection directionOfButton(String button) {
        if (button == null) return null;
        // Only the suffix counts: "leftStickUp" and "dpadUp" both give UP.
        if (button.endsWith("Up")) return StickDirection.UP;
        if (button.endsWith("Down")) return StickDirection.DOWN;
        if (button.endsWith("Left")) return StickDirection.LEFT;
        if (button.endsWith("Right")) return StickDirection.RIGHT;
        return null;
    }

    /**
     * Replaces the enabled keycap-move devices (ordered canonically).
     * Unknown ids are dropped; at least one known device is required, otherwise
     * returns {@code false}.
     */
    public boolean setKeycapMoveDevices(Collection<String> devices) {
        LinkedHashSet<String> next = normalizeKeycapMove(devices);
        // An empty set is refused so that at least one device always moves the cursor.
        if (next.isEmpty()) return false;
        // An unchanged set still reports success but skips the file write.
        if (next.equals(keycapMove)) return true;
        keycapMove.clear();
        keycapMove.addAll(next);
        save();
        return true;
    }

    /** Toggle one device; refuses unknown devices and disabling the last remaining one. */
    public boolean setKeycapMoveDevice(String device, boolean enabled) {
        if (!KEYCAP_MOVE_DEVICES.contains(device)) return false;
        LinkedHashSet<String> next = new LinkedHashSet<>(keycapMove);
        if (enabled) {
            next.add(device);
        } else {
            next.remove(device);
        }
        // Disabling the last enabled device yields an empty set, which setKeycapMoveDevices
        // refuses and reports as false.
        return setKeycapMoveDevices(next);
    }

    /**
     * Removes {@code device} from keycap movement; if nothing would remain,
     * falls back to another default device, then to any other known device.
     */
    public boolean pruneKeycapMoveDevice(String device) {
        // A device that is not enabled needs no change, so this counts as success without saving.
        if (!keycapMove.contains(device)) return true;
        LinkedHashSet<String> next = new LinkedHashSet<>(keycapMove);
        next.remove(device);
        if (next.isEmpty()) {
            // If the removed device was the only one, the other default stick takes over, for
            // example removing leftStick alone leaves rightStick.
            for (String fallback : DEFAULT_KEYCAP_MOVE) {
                if (!fallback.equals(device)) {
                    next.add(fallback);
                    break;
                }
            }
        }
        if (next.isEmpty()) {
            // This second pass only runs if no default differs from the removed device, and then
            // takes the first other known device.
            for (String fallback : KEYCAP_MOVE_DEVICES) {
                if (!fallback.equals(device)) {
                    next.add(fallback);
                    break;
                }
            }
        }
        return setKeycapMoveDevices(next);
    }

    /** True when the button's direction is up or down. */
    public static boolean isVerticalAnalog(String button) {
        StickDirection dir = directionOfButton(button);
        return dir == StickDirection.UP || dir == StickDirection.DOWN;
    }
    
    /** True when this action is bound to a single button that {@link ChatBinds#holdAnalog} accepts. */
    public boolean analogCovered(String action) {
        Slot slot = get(action);
        // Only a single-button chord counts; a chord that includes an analog button does not.
        return slot.buttons().size() == 1 && ChatBinds.holdAnalog(slot.buttons().get(0));
    }

    // -- assignment + conflict checking -------------------------------------------

    /** Assigns a binding, refusing unknown actions or a chord already used elsewhere. Returns success. */
    public boolean assign(String action, List<String> buttons, TriggerMode trigger) {
        if (!ACTIONS.contains(action)) return false;
        Slot next = new Slot(buttons, trigger);
        // Unbound slots never conflict, so any number of actions can be cleared.
        if (next.bound() && conflicts(action, next)) return false;
        slots.put(action, next);
        save();
        return true;
    }

    /** True if {@code next} would duplicate another action's chord (buttons + trigger). */
    public boolean conflicts(String exceptAction, Slot next) {
        if (next == null || !next.bound()) return false;
        for (String action : ACTIONS) {
            if (action.equals(exceptAction)) continue;
            Slot other = get(action);
            // Conflict means the same trigger and the same buttons in the same order; [A, B] and
            // [B, A] count as different chords.
            if (other.trigger() == next.trigger() && other.buttons().equals(next.buttons())) return true;
        }
        return false;
    }

    public void save() {
        if (file == null) return;
        try {
            Path parent = file.getParent();
            if (parent != null) Files.createDirectories(parent);
            JsonObject root = new JsonObject();
            JsonArray move = new JsonArray();
            for (String device : KEYCAP_MOVE_DEVICES) {
                if (keycapMove.contains(device)) move.add(device);
            }
            // Devices are written in canonical order, whatever order they were enabled in.
            root.add("keycapMove", move);
            for (String action : ACTIONS) {
                Slot slot = get(action);
                JsonObject obj = new JsonObject();
                JsonArray buttons = new JsonArray();
                for (String button : slot.buttons()) buttons.add(button);
                obj.add("buttons", buttons);
                obj.addProperty("trigger", slot.trigger().name());
                root.add(action, obj);
            }
            // An IOException only logs a warning; the in-memory bindings stay changed even when
            // the file write fails.
            Files.writeString(file, GSON.toJson(root), StandardCharsets.UTF_8);
        } catch (IOException e) {
            ControlFlexLogger.logWarning("[OnScreenKeyboard] failed to save bindings.json: " + e.getMessage());
        }
    }

    private static LinkedHashSet<String> normalizeKeycapMove(Collection<String> devices) {
        LinkedHashSet<String> next = new LinkedHashSet<>();
        if (devices == null) return next;
        // The result follows KEYCAP_MOVE_DEVICES, not the input order; unknown ids and duplicates
        // are dropped.
        for (String device : KEYCAP_MOVE_DEVICES) {
            if (devices.contains(device)) next.add(device);
        }
        return next;
    }

    private static List<String> readKeycapMove(JsonObject obj) {
        if (obj.has("keycapMove") && obj.get("keycapMove").isJsonArray()) {
            List<String> parsed = new ArrayList<>();
            for (JsonElement el : obj.getAsJsonArray("keycapMove")) {
                if (el.isJsonPrimitive()) parsed.add(el.getAsString());
            }
            LinkedHashSet<String> normalized = normalizeKeycapMove(parsed);
            // An explicit list with no known device falls through to legacy inference instead of
            // leaving movement empty.
            if (!normalized.isEmpty()) return List.copyOf(normalized);
        }
        // Legacy: any bound focus* button on a device implies that device for keycap move.
        LinkedHashSet<String> inferred = new LinkedHashSet<>();
        boolean sawLegacy = false;
        for (String action : LEGACY_FOCUS) {
            if (!obj.has(action) || !obj.get(action).isJsonObject()) continue;
            sawLegacy = true;
            JsonObject slot = obj.getAsJsonObject(action);
            if (!slot.has("buttons") || !slot.get("buttons").isJsonArray()) continue;
            for (JsonElement el : slot.getAsJsonArray("buttons")) {
                if (!el.isJsonPrimitive()) continue;
                String device = deviceOfButton(el.getAsString());
                if (device != null) inferred.add(device);
            }
        }
        // Legacy entries that name no movement device, like an empty set, fall back to the
        // defaults.
        if (sawLegacy) {
            LinkedHashSet<String> normalized = normalizeKeycapMove(inferred);
            if (!normalized.isEmpty()) return List.copyOf(normalized);
        }
        return DEFAULT_KEYCAP_MOVE;
    }
}
