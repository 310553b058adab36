/*
 * Prefixes text with a bracketed mod name, as in "[Mod] text", when a name is present.
 */
package com.peldeto.controlflex.guide;

import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.Nullable;

public final class GuideDisplayText {

    private GuideDisplayText() {
    }

    public static Component withModPrefix(@Nullable Component modName, Component text) {
        // A null or empty mod name returns the same text object unchanged.
        if (modName == null || modName.getString().isEmpty()) {
            return text;
        }
        return Component.empty()
                .append("[")
                .append(modName)
                .append("] ")
                .append(text);
    }
}
