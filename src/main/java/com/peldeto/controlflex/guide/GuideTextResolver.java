/*
 * Turns a guide JSON text value into a Component. An object is a per-language map read for the
 * client's selected language, falling back to en_us; any other value is used as a translation key.
 */
package com.peldeto.controlflex.guide;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

public final class GuideTextResolver {

    private GuideTextResolver() {
    }

    public static Component resolve(JsonElement element) {
        if (element == null || element.isJsonNull()) {
            return Component.empty();
        }
        if (element.isJsonObject()) {
            JsonObject obj = element.getAsJsonObject();
            String locale = Minecraft.getInstance().getLanguageManager().getSelected();
            // Example: {"en_us":"Hello","de_de":"Hallo"} gives Hallo when de_de is selected. An
            // object with neither key gives empty text.
            if (obj.has(locale)) {
                return Component.literal(obj.get(locale).getAsString());
            }
            if (obj.has("en_us")) {
                return Component.literal(obj.get("en_us").getAsString());
            }
            return Component.empty();
        }
        return Component.translatable(element.getAsString());
    }
}
