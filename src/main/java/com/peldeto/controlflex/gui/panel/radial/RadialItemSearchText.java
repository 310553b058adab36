/*
 * Builds one search string per vanilla item from its localized name and its registry path with
 * underscores as spaces. For cooked, raw or raw-meat paths it also appends a Chinese food alias,
 * found in FOOD_KEYWORDS by an exact or contained-key lookup.
 */
package com.peldeto.controlflex.gui.panel.radial;

import java.util.Map;

import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Item;

/**
 * Search index text for vanilla items so users can type Chinese keywords (e.g. {@code 牛肉} for beef).
 */
final class RadialItemSearchText {

    private static final Map<String, String> FOOD_KEYWORDS = Map.ofEntries(
            Map.entry("beef", "牛肉"),
            Map.entry("porkchop", "猪排"),
            Map.entry("pork", "猪肉"),
            Map.entry("chicken", "鸡肉"),
            Map.entry("mutton", "羊肉"),
            Map.entry("rabbit", "兔肉"),
            Map.entry("cod", "鳕鱼"),
            Map.entry("salmon", "鲑鱼"),
            Map.entry("potato", "土豆"),
            Map.entry("bread", "面包"),
            Map.entry("apple", "苹果"),
            Map.entry("carrot", "胡萝卜"),
            Map.entry("kelp", "海带"),
            Map.entry("fish", "鱼")
    );

    private RadialItemSearchText() {
    }

    static String searchBlob(Item item, Identifier id) {
        String path = id.getPath();
        String display = item.getName(item.getDefaultInstance()).getString();
        String pathWords = path.replace('_', ' ');
        StringBuilder sb = new StringBuilder(display.length() + path.length() + 16);
        // Example: path cooked_beef adds "cooked beef" and then the alias 熟牛肉.
        sb.append(display).append(' ').append(pathWords);
        appendCookedRawAliases(sb, path);
        return sb.toString().trim();
    }

    private static void appendCookedRawAliases(StringBuilder sb, String path) {
        if (path.startsWith("cooked_")) {
            String core = path.substring("cooked_".length());
            sb.append(" 熟").append(foodKeyword(core));
            return;
        }
        if (path.startsWith("raw_")) {
            String core = path.substring("raw_".length());
            sb.append(" 生").append(foodKeyword(core));
            return;
        }
        // Vanilla raw meats have no raw_ prefix, so, for example, beef gets 生牛肉.
        if (isVanillaRawMeat(path)) {
            sb.append(" 生").append(foodKeyword(path));
        }
    }

    private static boolean isVanillaRawMeat(String path) {
        return switch (path) {
            case "beef", "porkchop", "chicken", "mutton", "rabbit", "cod", "salmon" -> true;
            default -> false;
        };
    }

    private static String foodKeyword(String segment) {
        // An exact key wins; otherwise the first key contained in the segment is used.
        // Map.ofEntries has no fixed iteration order, so the pick is unspecified when several keys
        // are contained. No match yields an empty string, leaving only the 熟 or 生 character.
        String kw = FOOD_KEYWORDS.get(segment);
        if (kw != null) {
            return kw;
        }
        for (var e : FOOD_KEYWORDS.entrySet()) {
            if (segment.contains(e.getKey())) {
                return e.getValue();
            }
        }
        return "";
    }
}
