/*
 * Groups keyboard keys into categories that can be switched on or off, each with a config key, a
 * typing flag and a list of key-name suffixes. Binding ids are derived by prefixing each suffix
 * with "key_". Static maps let a category be found by its config key or by a binding id. The
 * translation keys for the name and description are built from the config key.
 */
package com.peldeto.controlflex.binding;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public enum BackButtonCategory {

    LETTERS("letters", true, letters()),
    DIGITS("digits", true, digits()),
    ARROWS("arrows", false, List.of("UP", "DOWN", "LEFT", "RIGHT")),
    NAV("nav", false, List.of("TAB", "ENTER", "BACKSPACE", "INSERT", "DELETE",
            "PAGE_UP", "PAGE_DOWN", "HOME", "END")),
    MODS("mods", true, List.of("LSHIFT", "LCTRL", "LALT", "LSUPER",
            "RSHIFT", "RCTRL", "RALT", "RSUPER")),
    LOCKS("locks", false, List.of("CAPS_LOCK", "SCROLL_LOCK", "NUM_LOCK")),
    PUNCT("punct", true, List.of("GRAVE", "MINUS", "EQUAL", "LBRACKET", "RBRACKET",
            "BACKSLASH", "SEMICOLON", "APOSTROPHE", "COMMA", "PERIOD", "SLASH")),
    KEYPAD("keypad", true, keypad()),
    SPECIAL("special", false, List.of("SPACE", "PRTSC", "PAUSE", "MENU",
            "WORLD_1", "WORLD_2"));

    private final String configKey;
    private final boolean typing;
    private final List<String> suffixes;
    private final List<String> bindingIds;

    /**
     * Both lists are stored as unmodifiable copies; LETTERS, for example, yields the binding ids
     * "key_A" through "key_Z".
     */
    BackButtonCategory(String configKey, boolean typing, List<String> suffixes) {
        this.configKey = configKey;
        this.typing = typing;
        this.suffixes = List.copyOf(suffixes);
        List<String> ids = new ArrayList<>(suffixes.size());
        for (String s : suffixes) ids.add("key_" + s);
        this.bindingIds = List.copyOf(ids);
    }

    public String configKey() {
        return configKey;
    }

    public boolean typing() {
        return typing;
    }

    public List<String> suffixes() {
        return suffixes;
    }

    public List<String> bindingIds() {
        return bindingIds;
    }

    public int keyCount() {
        return suffixes.size();
    }

    /**
     * For example, LETTERS gives "controlflex.backbutton.cat.letters".
     */
    public String nameKey() {
        return "controlflex.backbutton.cat." + configKey;
    }

    public String descKey() {
        return "controlflex.backbutton.catdesc." + configKey;
    }

    /**
     * Enum constants are constructed before these static maps are initialised, so the lookups are
     * filled in the static block rather than in the constructor.
     */
    private static final Map<String, BackButtonCategory> BY_CONFIG = new HashMap<>();
    private static final Map<String, BackButtonCategory> BY_BINDING_ID = new HashMap<>();

    static {
        for (BackButtonCategory c : values()) {
            BY_CONFIG.put(c.configKey, c);
            for (String id : c.bindingIds) BY_BINDING_ID.put(id, c);
        }
    }

    public static BackButtonCategory byConfigKey(String key) {
        return key == null ? null : BY_CONFIG.get(key);
    }

    /**
     * Null or unknown ids give null. The shown suffix lists do not overlap, so each binding id
     * maps to a single category.
     */
    public static BackButtonCategory ofBindingId(String bindingId) {
        return bindingId == null ? null : BY_BINDING_ID.get(bindingId);
    }

    private static List<String> letters() {
        List<String> out = new ArrayList<>(26);
        for (char c = 'A'; c <= 'Z'; c++) out.add(String.valueOf(c));
        return out;
    }

    private static List<String> digits() {
        List<String> out = new ArrayList<>(10);
        for (int i = 0; i <= 9; i++) out.add(String.valueOf(i));
        return out;
    }

    private static List<String> keypad() {
        // The capacity is 17: the ten digit keys KP_0..KP_9 plus seven operator and entry keys.
        List<String> out = new ArrayList<>(17);
        for (int i = 0; i <= 9; i++) out.add("KP_" + i);
        out.addAll(List.of("KP_DOT", "KP_DIV", "KP_MUL", "KP_SUB", "KP_ADD",
                "KP_ENTER", "KP_EQ"));
        return out;
    }
}
