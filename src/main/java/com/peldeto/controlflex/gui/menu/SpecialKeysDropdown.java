/*
 * Builds fixed, unmodifiable lists of special keys and shows them as a compact dropdown, with
 * lookups between row indices and keys. The lists hold Escape, keyboard codes 104–116, three mouse
 * buttons and six left/right modifier keys. create picks the base list or the combined list
 * depending on whether modifier chords are supported, and labelOf names each row. The base list is
 * a prefix of the combined list, so an index from either dropdown resolves through keyAt against
 * the combined list.
 */
package com.peldeto.controlflex.gui.menu;

import com.peldeto.controlflex.binding.VirtualKbmKeyDef;
import com.mojang.blaze3d.platform.InputConstants;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.resources.language.I18n;

/**
 * Dropdown of special keyboard and mouse keys, optionally followed by the modifier keys.
 */
public final class SpecialKeysDropdown {
    /**
     * These initializers run in declaration order; ALL_KEYS must stay after the other two because
     * buildAllKeys reads them and would see null otherwise.
     */
    private static final List<InputConstants.Key> BASE_KEYS = buildKeys();
    private static final List<InputConstants.Key> MODIFIER_KEYS = buildModifierKeys();
    private static final List<InputConstants.Key> ALL_KEYS = buildAllKeys();

    private SpecialKeysDropdown() {}

    private static List<InputConstants.Key> buildKeys() {
        // Capacity 17 is Escape, thirteen function keys and three mouse buttons.
        List<InputConstants.Key> keys = new ArrayList<>(17);

        // Escape
        keys.add(InputConstants.Type.KEYBOARD.getOrCreate(InputConstants.KEY_ESCAPE));

        // F13 to F25
        for (int i = 0; i < 13; i++) {
            keys.add(InputConstants.Type.KEYBOARD.getOrCreate(104 + i));
        }

        // Mouse values 2, 4 and 5 are the ones labelOf maps to translated names.
        keys.add(InputConstants.Type.MOUSE.getOrCreate(2));
        keys.add(InputConstants.Type.MOUSE.getOrCreate(4));
        keys.add(InputConstants.Type.MOUSE.getOrCreate(5));
        return List.copyOf(keys);
    }

    private static List<InputConstants.Key> buildModifierKeys() {
        // Left/right shift, control and alt
        List<InputConstants.Key> keys = new ArrayList<>(6);
        keys.add(InputConstants.Type.KEYBOARD.getOrCreate(InputConstants.KEY_LSHIFT));
        keys.add(InputConstants.Type.KEYBOARD.getOrCreate(InputConstants.KEY_RSHIFT));
        keys.add(InputConstants.Type.KEYBOARD.getOrCreate(InputConstants.KEY_LCONTROL));
        keys.add(InputConstants.Type.KEYBOARD.getOrCreate(InputConstants.KEY_RCONTROL));
        keys.add(InputConstants.Type.KEYBOARD.getOrCreate(InputConstants.KEY_LALT));
        keys.add(InputConstants.Type.KEYBOARD.getOrCreate(InputConstants.KEY_RALT));
        return List.copyOf(keys);
    }

    private static List<InputConstants.Key> buildAllKeys() {
        // Base keys come first, so indices 0–16 mean the same key in both lists, and modifiers
        // take 17–22.
        List<InputConstants.Key> keys = new ArrayList<>(BASE_KEYS.size() + MODIFIER_KEYS.size());
        keys.addAll(BASE_KEYS);
        keys.addAll(MODIFIER_KEYS);
        return List.copyOf(keys);
    }

    public static DropdownField create(boolean supportsModifierChords) {
        // Row i of the dropdown is key i of the chosen list, which keyAt and indexOf rely on.
        List<InputConstants.Key> keys = supportsModifierChords ? ALL_KEYS : BASE_KEYS;
        DropdownField d = new DropdownField(I18n.get("controlflex.vkbm.modal.special_keys"));
        d.setCompact(true);
        d.setButtonShowsEmptyLabel(true);
        d.setEmbedded(true);
        List<String> labels = new ArrayList<>(keys.size());
        List<Boolean> enabled = new ArrayList<>(keys.size());
        for (InputConstants.Key key : keys) {
            labels.add(labelOf(key));
            // Every row is enabled, so none is greyed out.
            enabled.add(true);
        }
        d.setItems(labels, enabled);
        return d;
    }

    public static InputConstants.Key keyAt(int index) {
        // Out-of-range indices, including -1 from indexOf, give null instead of throwing.
        if (index < 0 || index >= ALL_KEYS.size()) return null;
        return ALL_KEYS.get(index);
    }

    public static int indexOf(InputConstants.Key key, boolean supportsModifierChords) {
        if (key == null) return -1;
        List<InputConstants.Key> list = supportsModifierChords ? ALL_KEYS : BASE_KEYS;
        for (int i = 0; i < list.size(); i++) {
            InputConstants.Key candidate = list.get(i);
            // Compares type and value rather than object identity, so a key obtained elsewhere
            // still matches; a modifier key in base-only mode gives -1.
            if (candidate.getType() == key.getType() && candidate.getValue() == key.getValue()) {
                return i;
            }
        }
        return -1;
    }

    private static String labelOf(InputConstants.Key key) {
        // Modifier keys use VirtualKbmKeyDef's label when it has one; a null label falls through
        // to the generic rules below.
        if (VirtualKbmKeyDef.isPureModifierKey(key)) {
            String label = VirtualKbmKeyDef.modifierKeyLabel(key);
            if (label != null) return label;
        }

        if (key.getType() == InputConstants.Type.MOUSE) {
            return switch (key.getValue()) {
                case 2 -> I18n.get("controlflex.vkbm.modal.special_key.mouse_middle");
                case 4 -> I18n.get("controlflex.vkbm.modal.special_key.mouse_4");
                case 5 -> I18n.get("controlflex.vkbm.modal.special_key.mouse_5");
                // Other mouse buttons are numbered from one, e.g. value 7 gives "MOUSE 8".
                default -> "MOUSE " + (key.getValue() + 1);
            };
        }

        // Only keyboard keys get here, because mouse keys have already returned above.
        if (key.getValue() == InputConstants.KEY_ESCAPE) {
            return "ESCAPE";
        }
        if (key.getValue() >= 104 && key.getValue() <= 116) {
            // Maps 104–116 onto F13–F25, e.g. 110 gives 13 + (110 - 104) = 19, so "F19".
            int number = 13 + (key.getValue() - 104);
            return "F" + number;
        }
        return key.getName();
    }
}
