// Stand-in for the game's net.minecraft.util.FormattedCharSink, written from this mod's calls.
package net.minecraft.util;

import net.minecraft.network.chat.Style;

@FunctionalInterface
public interface FormattedCharSink {
    boolean accept(int index, Style style, int codePoint);
}
