package com.peldeto.controlflex.binding;

import com.peldeto.controlflex.platform.services.ModifierKey;
import com.mojang.blaze3d.platform.InputConstants;

import java.util.Locale;

/**
 * Immutable representation of a virtual keyboard key definition with optional
 * modifier.
 *
 * <p>
 * Serialization format:
 * - Plain keys: "key.keyboard.w" (standard InputConstants name, unchanged)
 * - Modified keys: "key.keyboard.w:SHIFT" (original key + modifier suffix)
 *
 * <p>
 * A pure modifier key (left/right shift, ctrl, alt) cannot be combined with
 * its own modifier family.
 */
public final class VirtualKbmKeyDef {

    public static final String SUFFIX_SHIFT = ":SHIFT";
    public static final String SUFFIX_CONTROL = ":CTRL";
    public static final String SUFFIX_ALT = ":ALT";

    private final ModifierKey modifier;
    private final InputConstants.Key key;

    private VirtualKbmKeyDef(ModifierKey modifier, InputConstants.Key key) {
        this.modifier = modifier;
        this.key = key;
    }

    public ModifierKey modifier() {
        return modifier;
    }

    public InputConstants.Key key() {
        return key;
    }

    // ── Parsing ────────────────────────────────────────────────────────

    /**
     * Parse a serialized key-definition string into a VirtualKbmKeyDef.
     *
     * Supported formats:
     * - "key.keyboard.w" → modifier=NONE, key=W
     * - "key.keyboard.w:SHIFT" → modifier=SHIFT, key=W
     *
     * @return the parsed definition, or null if the key name is unrecognized
     */
    public static VirtualKbmKeyDef parse(String keyDef) {
        if (keyDef == null || keyDef.isEmpty())
            return null;

        // Try to split off a modifier suffix
        ModifierKey modifier = ModifierKey.NONE;
        String keyName;

        String raw = keyDef;
        // Only one suffix is stripped, so "key.keyboard.w:ALT:SHIFT" leaves "key.keyboard.w:ALT",
        // which the colon check below rejects.
        if (raw.endsWith(SUFFIX_SHIFT)) {
            modifier = ModifierKey.SHIFT;
            raw = raw.substring(0, raw.length() - SUFFIX_SHIFT.length());
        } else if (raw.endsWith(SUFFIX_CONTROL)) {
            modifier = ModifierKey.CONTROL;
            raw = raw.substring(0, raw.length() - SUFFIX_CONTROL.length());
        } else if (raw.endsWith(SUFFIX_ALT)) {
            modifier = ModifierKey.ALT;
            raw = raw.substring(0, raw.length() - SUFFIX_ALT.length());
        }
        keyName = raw;

        // After stripping the modifier suffix, any remaining colon means an
        // unknown suffix
        if (keyName.isEmpty() || keyName.contains(":"))
            return null;

        // Resolve the raw key
        InputConstants.Key key;
        try {
            // An unrecognized name may throw IllegalArgumentException, which is turned into a null
            // result instead of reaching the caller.
            key = InputConstants.getKey(keyName);
        } catch (IllegalArgumentException e) {
            return null;
        }

        return of(modifier, key);
    }

    /**
     * Create a VirtualKbmKeyDef from a modifier + key pair directly.
     */
    public static VirtualKbmKeyDef of(ModifierKey modifier, InputConstants.Key key) {
        // A null modifier is treated as NONE, so callers may pass null for a plain key.
        if (modifier == null)
            modifier = ModifierKey.NONE;
        // A key with value -1 counts as unbound and yields null, just like UNKNOWN.
        if (key == null || key.equals(InputConstants.UNKNOWN) || key.getValue() == -1)
            return null;

        // A pure modifier key cannot carry its own modifier family
        if (isPureModifierKey(key) && modifier == modifierFamily(key))
            return null;

        return new VirtualKbmKeyDef(modifier, key);
    }

    // ── Helpers ────────────────────────────────────────────────────────

    /**
     * Returns true if the given key is a pure keyboard modifier (shift/ctrl/alt,
     * left/right sides).
     */
    public static boolean isPureModifierKey(InputConstants.Key key) {
        // Mouse buttons and other non-keyboard types can share these numeric values, so the type
        // check has to come first.
        if (key.getType() != InputConstants.Type.KEYBOARD)
            return false;
        int code = key.getValue();
        // LEFT_SHIFT, RIGHT_SHIFT, LEFT_CONTROL, RIGHT_CONTROL, LEFT_ALT, RIGHT_ALT
        return code == InputConstants.KEY_LSHIFT || code == InputConstants.KEY_RSHIFT
                || code == InputConstants.KEY_LCONTROL || code == InputConstants.KEY_RCONTROL
                || code == InputConstants.KEY_LALT || code == InputConstants.KEY_RALT;
    }

    /**
     * Returns the modifier family for a pure modifier key, or NONE.
     */
    public static ModifierKey modifierFamily(InputConstants.Key key) {
        // The code groups here must stay aligned with isPureModifierKey and modifierKeyLabel, or
        // parse and displayName will disagree.
        if (key.getType() != InputConstants.Type.KEYBOARD)
            return ModifierKey.NONE;
        int code = key.getValue();
        if (code == InputConstants.KEY_LSHIFT || code == InputConstants.KEY_RSHIFT)
            return ModifierKey.SHIFT;
        if (code == InputConstants.KEY_LCONTROL || code == InputConstants.KEY_RCONTROL)
            return ModifierKey.CONTROL;
        if (code == InputConstants.KEY_LALT || code == InputConstants.KEY_RALT)
            return ModifierKey.ALT;
        return ModifierKey.NONE;
    }

    /**
     * Returns the left/right-qualified modifier label for pure modifier keys.
     * E.g. "LEFT SHIFT", "RIGHT CTRL". Returns null for non-modifier keys.
     */
    public static String modifierKeyLabel(InputConstants.Key key) {
        if (key.getType() != InputConstants.Type.KEYBOARD)
            return null;
        int code = key.getValue();
        return switch (code) {
            case InputConstants.KEY_LSHIFT -> "LEFT SHIFT";
            case InputConstants.KEY_RSHIFT -> "RIGHT SHIFT";
            case InputConstants.KEY_LCONTROL -> "LEFT CTRL";
            case InputConstants.KEY_RCONTROL -> "RIGHT CTRL";
            case InputConstants.KEY_LALT -> "LEFT ALT";
            case InputConstants.KEY_RALT -> "RIGHT ALT";
            default -> null;
        };
    }

    // ── Serialization ──────────────────────────────────────────────────

    /**
     * Serialize to a string that can be stored in profile data.
     * Plain keys:    "key.keyboard.w"
     * Modified keys: "key.keyboard.w:SHIFT"
     */
    public String serialize() {
        // The suffixes match the ones parse strips, so parse(serialize()) rebuilds an equal
        // modifier and key; NONE adds no suffix.
        String suffix = switch (modifier) {
            case SHIFT -> SUFFIX_SHIFT;
            case CONTROL -> SUFFIX_CONTROL;
            case ALT -> SUFFIX_ALT;
            default -> "";
        };
        return key.getName() + suffix;
    }

    /**
     * Display-friendly name.
     * Examples: "W", "SHIFT + W", "LEFT SHIFT", "MOUSE LEFT", "MOUSE RIGHT"
     */
    public String displayName() {
        // For a pure modifier key, modifierKeyLabel never returns null, because both checks use
        // the same six codes.
        if (isPureModifierKey(key)) {
            String label = modifierKeyLabel(key);
            // The prefix uses the enum name, so CONTROL appears as "CONTROL + ..." even though its
            // serialized suffix is ":CTRL".
            return modifier == ModifierKey.NONE ? label : modifier.name() + " + " + label;
        }

        // Keyboard keys show their short name, mouse buttons a friendly name
        String keyName = key.getName();
        String prefix;
        if (keyName.startsWith("key.keyboard.")) {
            // For example, "key.keyboard.left.bracket" is shown as "LEFT.BRACKET", with the dots
            // kept and the text upper-cased using the root locale.
            prefix = keyName.substring("key.keyboard.".length()).toUpperCase(Locale.ROOT);
        } else if (keyName.startsWith("key.mouse.")) {
            prefix = mouseDisplayName(key.getValue());
        } else {
            // Names with neither known prefix are shown exactly as they are, without shortening.
            prefix = keyName;
        }

        return modifier == ModifierKey.NONE ? prefix : modifier.name() + " + " + prefix;
    }

    /**
     * Buttons 1 to 3 get friendly labels; any other number is shown as "MOUSE " followed by the
     * number.
     */
    public static String mouseDisplayName(int mouseButton) {
        return switch (mouseButton) {
            case 1 -> "MOUSE LEFT";
            case 2 -> "MOUSE MIDDLE";
            case 3 -> "MOUSE RIGHT";
            default -> "MOUSE " + mouseButton;
        };
    }
}
