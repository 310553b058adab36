/*
 * Turns controller bindings and button ids into guide display text, using the current glyph skin
 * and the PlayStation 5 flag to choose names. formatBinding produces "[abbrev] Long name" pieces
 * joined by " + ", while formatBindingButtonNames and joinButtonNames produce bare long names
 * joined by '+'. Ids starting with "key_" are keyboard keys and skip the skin lookup.
 */
package com.peldeto.controlflex.guide;

import com.peldeto.controlflex.binding.ActionBinding;
import com.peldeto.controlflex.guide.glyph.ButtonDisplayNames;
import com.peldeto.controlflex.guide.glyph.GuideGlyphSkin;
import com.peldeto.controlflex.guide.glyph.GuideGlyphSkinAccess;

import java.util.List;

import net.minecraft.network.chat.Component;

public final class GuideButtonDisplay {

    private GuideButtonDisplay() {
    }

    public static String formatBinding(ActionBinding binding) {
        // An unbound binding yields an empty string rather than a placeholder.
        if (!binding.isBound()) {
            return "";
        }
        List<String> buttons = binding.getControllerButtons();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < buttons.size(); i++) {
            if (i > 0) {
                sb.append(" + ");
            }
            sb.append(formatButtonId(buttons.get(i)));
        }
        return sb.toString();
    }

    public static String formatBindingButtonNames(ActionBinding binding) {
        if (!binding.isBound()) {
            return "";
        }
        return joinButtonNames(binding.getControllerButtons());
    }

    public static String joinButtonNames(List<String> buttonIds) {
        if (buttonIds == null || buttonIds.isEmpty()) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < buttonIds.size(); i++) {
            if (i > 0) {
                sb.append('+');
            }
            // getString flattens each translated name, so a two-button binding becomes
            // "Name1+Name2" with no spaces.
            sb.append(formatButtonName(buttonIds.get(i)).getString());
        }
        return sb.toString();
    }

    public static Component formatButtonName(String btnId) {
        if (btnId == null || btnId.isEmpty()) {
            return Component.empty();
        }
        if (btnId.startsWith("key_")) {
            // Strips the four-character prefix, so "key_space" passes "space" as the argument of
            // the key translation.
            return Component.translatable("controlflex.button.key", btnId.substring(4));
        }

        GuideGlyphSkin skin = GuideGlyphSkinAccess.current();
        boolean ps5 = GuideGlyphSkinAccess.isPlaystation5();
        String nameKey = ButtonDisplayNames.longNameKey(skin, btnId, ps5);
        // ButtonDisplayNames returns the generic key translation for ids it does not know, and
        // those are shown as the raw id instead.
        if ("controlflex.button.key".equals(nameKey)) {
            return Component.literal(btnId);
        }
        return Component.translatable(nameKey);
    }

    public static String formatInputFamily(GuideEntryResolver.InputFamily family) {
        return switch (family) {
            case LEFT_STICK -> formatAbbrevName("LS", "controlflex.button.left_stick");
            case RIGHT_STICK -> formatAbbrevName("RS", "controlflex.button.right_stick");
            case DPAD -> formatAbbrevName("D-Pad", "controlflex.button.dpad");
        };
    }

    public static String formatButtonId(String btnId) {
        if (btnId == null || btnId.isEmpty()) {
            return "";
        }
        if (btnId.startsWith("key_")) {
            String key = btnId.substring(4);
            // A key id like "key_space" renders as "[space] " followed by the key translation
            // filled in with "space".
            return formatAbbrevName(key, "controlflex.button.key", key);
        }

        GuideGlyphSkin skin = GuideGlyphSkinAccess.current();
        boolean ps5 = GuideGlyphSkinAccess.isPlaystation5();
        String nameKey = ButtonDisplayNames.longNameKey(skin, btnId, ps5);
        if ("controlflex.button.key".equals(nameKey)) {
            // Unknown ids are shown bracketed, for example "[foo]", with no long name.
            return "[" + btnId + "]";
        }
        return formatAbbrevName(ButtonDisplayNames.shortName(skin, btnId, ps5), nameKey);
    }

    private static String formatAbbrevName(String abbrev, String nameKey) {
        return formatAbbrevName(abbrev, nameKey, null);
    }

    private static String formatAbbrevName(String abbrev, String nameKey, String nameArg) {
        Component name = nameArg == null
                ? Component.translatable(nameKey)
                : Component.translatable(nameKey, nameArg);
        // The translation is resolved immediately, so the result is fixed to the language active
        // at call time.
        return "[" + abbrev + "] " + name.getString();
    }
}
