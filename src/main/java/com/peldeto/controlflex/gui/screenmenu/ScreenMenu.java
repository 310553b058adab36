package com.peldeto.controlflex.gui.screenmenu;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.peldeto.controlflex.util.ControlFlexLogger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * One radial menu of a GUI: up to {@value #MAX_SLOTS} slots plus an optional name,
 * translations and placement.
 *
 * <p>Slot count is derived from {@link #slots()}; there is no separate field to fall out
 * of sync.
 */
public record ScreenMenu(int id, String name, Map<String, String> translations,
                         String pos, String height, double scale, List<ScreenMenuSlot> slots) {

    /** Max menu id per GUI (ids 1..5). */
    public static final int MAX_ID = 5;

    /** Max slots per menu. */
    public static final int MAX_SLOTS = 12;

    public ScreenMenu {
        // Slots are deduplicated before anything else, so slots() never holds nulls or repeated
        // actions, whichever constructor or parser made the menu.
        slots = dedupeSlots(slots);
        // The translations are copied into an unmodifiable map, so later changes to the caller's
        // map cannot reach this record. A null map becomes empty.
        translations = translations == null ? Map.of() : Collections.unmodifiableMap(new LinkedHashMap<>(translations));
        // A blank name is stored as null, so display code and toJson only need to check for null.
        if (name != null && name.isBlank()) {
            name = null;
        }
        pos = ScreenMenuPlacement.normalize(pos);
        height = ScreenMenuPlacement.normalizeHeight(height);
        scale = ScreenMenuPlacement.normalizeScale(scale);
    }

    /** Convenience constructor with default placement. */
    public ScreenMenu(int id, String name, Map<String, String> translations, List<ScreenMenuSlot> slots) {
        this(id, name, translations, "cc", "auto", 1.0, slots);
    }

    /** Drops null slots and duplicate actions (keeps first). */
    private static List<ScreenMenuSlot> dedupeSlots(List<ScreenMenuSlot> slots) {
        // A null slots list throws here, so callers must pass a list, even an empty one.
        List<ScreenMenuSlot> unique = new ArrayList<>(slots.size());
        Set<String> seen = new LinkedHashSet<>();
        for (ScreenMenuSlot slot : slots) {
            if (slot != null && seen.add(slot.actionId())) {
                unique.add(slot);
            }
        }
        // The result is immutable, so the record's slot list cannot be changed after it is built.
        return List.copyOf(unique);
    }

    /** Convenience: a menu with no translations and default placement. */
    public static ScreenMenu of(int id, String name, List<ScreenMenuSlot> slots) {
        return new ScreenMenu(id, name, Map.of(), slots);
    }

    /** Parses a JSON menu array; invalid entries are skipped, the valid rest kept. */
    public static List<ScreenMenu> parseArray(JsonElement el, String where) {
        if (el == null || !el.isJsonArray()) return List.of();
        // The map is keyed by id, so at most one menu per id comes out of a single array.
        Map<Integer, ScreenMenu> byId = new LinkedHashMap<>();
        for (JsonElement item : el.getAsJsonArray()) {
            ScreenMenu menu = parseOne(item, where);
            // A duplicate id: last one wins, surfaced in the log instead of silently dropped.
            if (menu != null && byId.put(menu.id(), menu) != null) {
                ControlFlexLogger.logWarning("[ScreenMenu] duplicate menu id " + menu.id()
                        + " in " + where + ", the last one wins");
            }
        }
        List<ScreenMenu> out = new ArrayList<>(byId.values());
        out.sort(Comparator.comparingInt(ScreenMenu::id)); // stable sort order
        return out;
    }

    private static ScreenMenu parseOne(JsonElement el, String where) {
        if (el == null || !el.isJsonObject()) {
            ControlFlexLogger.logWarning("[ScreenMenu] menu entry is not an object in " + where);
            return null;
        }
        JsonObject o = el.getAsJsonObject();
        int id;
        try {
            // A non-numeric id throws inside Gson and is mapped to -1, so it takes the same
            // out-of-range drop path as a missing id.
            id = o.has("id") ? o.get("id").getAsInt() : -1;
        } catch (RuntimeException e) {
            id = -1;
        }
        if (id < 1 || id > MAX_ID) {
            ControlFlexLogger.logWarning("[ScreenMenu] menu id out of range (" + id + ") in " + where + ", entry dropped");
            return null;
        }
        String name = o.has("name") && o.get("name").isJsonPrimitive()
                && o.getAsJsonPrimitive("name").isString() ? o.get("name").getAsString() : null;
        return new ScreenMenu(id, name, parseTranslations(o), parsePos(o), parseHeight(o),
                parseScale(o), parseSlots(o, where, id));
    }

    /** Reads the manual anchor, falling back to the center default on a bad value. */
    private static String parsePos(JsonObject o) {
        if (!o.has("pos") || !o.get("pos").isJsonPrimitive() || !o.getAsJsonPrimitive("pos").isString()) {
            return "cc";
        }
        String raw = o.get("pos").getAsString();
        String normalized = ScreenMenuPlacement.normalize(raw);
        // A normalized value that differs from the raw one means the input was not accepted as
        // written, and only that case is logged.
        if (!normalized.equals(raw)) {
            ControlFlexLogger.logWarning("[ScreenMenu] unknown pos '" + raw + "', falling back to center");
        }
        return normalized;
    }

    /** Reads the picker height, clamping a stray numeric value instead of rejecting it. */
    private static String parseHeight(JsonObject o) {
        if (!o.has("height") || !o.get("height").isJsonPrimitive()) return "auto";
        JsonPrimitive p = o.getAsJsonPrimitive("height");
        if (!p.isNumber() && !p.isString()) return "auto";
        // A fractional number is truncated by getAsInt, so 7.9 becomes "7".
        String raw = p.isNumber() ? Integer.toString(p.getAsInt()) : p.getAsString().trim();
        if (ScreenMenuPlacement.HEIGHT_KEYS.contains(raw)) return raw;
        try {
            // Numbers outside the keys are clamped to 3..12, so 20 gives "12" and 1 gives "3".
            // Only unparsable text falls back to auto.
            int clamped = Math.max(3, Math.min(12, Integer.parseInt(raw)));
            ControlFlexLogger.logWarning("[ScreenMenu] height " + raw + " out of range, using " + clamped);
            return Integer.toString(clamped);
        } catch (NumberFormatException ignored) {
            ControlFlexLogger.logWarning("[ScreenMenu] unknown height '" + raw + "', falling back to auto");
            return "auto";
        }
    }

    private static double parseScale(JsonObject o) {
        if (!o.has("scale") || !o.get("scale").isJsonPrimitive() || !o.getAsJsonPrimitive("scale").isNumber()) {
            return 1.0;
        }
        // Only JSON numbers are accepted here. A string scale gets the default 1.0 rather than
        // being parsed.
        return ScreenMenuPlacement.normalizeScale(o.get("scale").getAsDouble());
    }

    private static Map<String, String> parseTranslations(JsonObject o) {
        if (!o.has("translations") || !o.get("translations").isJsonObject()) return Map.of();
        Map<String, String> out = new LinkedHashMap<>();
        for (Map.Entry<String, JsonElement> e : o.getAsJsonObject("translations").entrySet()) {
            // Non-string translation values are skipped without a warning.
            if (e.getValue() != null && e.getValue().isJsonPrimitive()
                    && e.getValue().getAsJsonPrimitive().isString()) {
                out.put(e.getKey(), e.getValue().getAsString());
            }
        }
        return out;
    }

    private static List<ScreenMenuSlot> parseSlots(JsonObject o, String where, int menuId) {
        List<ScreenMenuSlot> slots = new ArrayList<>();
        if (!o.has("slots") || !o.get("slots").isJsonArray()) return slots;
        for (JsonElement el : o.getAsJsonArray("slots")) {
            // Entry-count cap on the raw array; duplicate actions are removed later
            // by the constructor.
            if (slots.size() >= MAX_SLOTS) {
                ControlFlexLogger.logWarning("[ScreenMenu] menu " + menuId + " in " + where
                        + " exceeds " + MAX_SLOTS + " slots, extras dropped");
                break;
            }
            if (el == null || !el.isJsonObject()) continue;
            JsonObject slotObj = el.getAsJsonObject();
            if (!slotObj.has("actionId") || !slotObj.get("actionId").isJsonPrimitive()
                    || !slotObj.getAsJsonPrimitive("actionId").isString()) continue;
            String actionId = slotObj.get("actionId").getAsString();
            if (actionId.isBlank()) continue;
            slots.add(new ScreenMenuSlot(actionId));
        }
        return slots;
    }

    /** Serializes this menu to a compact JSON object (round-trips via {@link #parseOne}). */
    public JsonObject toJson() {
        JsonObject o = new JsonObject();
        o.addProperty("id", id);
        if (name != null) o.addProperty("name", name);
        if (!translations.isEmpty()) {
            JsonObject tr = new JsonObject();
            for (Map.Entry<String, String> e : translations.entrySet()) {
                tr.addProperty(e.getKey(), e.getValue());
            }
            o.add("translations", tr);
        }
        // Default placement values are omitted.
        if (!"cc".equals(pos)) o.addProperty("pos", pos);
        if (!"auto".equals(height)) {
            // Height is written as a number. This relies on every value other than "auto" being an
            // integer string, as parseHeight produces.
            o.addProperty("height", Integer.parseInt(height));
        }
        // The tolerance keeps scale values that differ from 1.0 only by rounding error out of the
        // JSON, so they round-trip as the default.
        if (Math.abs(scale - 1.0) > 1.0e-6) o.addProperty("scale", scale);
        JsonArray arr = new JsonArray();
        for (ScreenMenuSlot slot : slots) {
            JsonObject s = new JsonObject();
            s.addProperty("actionId", slot.actionId());
            arr.add(s);
        }
        o.add("slots", arr);
        return o;
    }

    /** Serializes a menu list to a sorted-by-id JSON array. */
    public static JsonArray toJsonArray(List<ScreenMenu> menus) {
        JsonArray arr = new JsonArray();
        if (menus == null) return arr;
        List<ScreenMenu> sorted = new ArrayList<>(menus);
        // Null entries are dropped before the sort comparator, which would throw on a null menu.
        sorted.removeIf(m -> m == null);
        sorted.sort(Comparator.comparingInt(ScreenMenu::id));
        for (ScreenMenu menu : sorted) {
            arr.add(menu.toJson());
        }
        return arr;
    }
}
