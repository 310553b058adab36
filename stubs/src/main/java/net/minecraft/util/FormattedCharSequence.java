// Stand-in for the game's net.minecraft.util.FormattedCharSequence, written from this mod's calls.
package net.minecraft.util;

@FunctionalInterface
public interface FormattedCharSequence {
    boolean accept(FormattedCharSink sink);
}
