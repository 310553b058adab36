// Stand-in for the game's net.minecraft.client.gui.Font, written from this mod's calls.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

public class Font {
    public final int lineHeight = 9;

    /**
     * Widths follow a fixed rule of three sizes by code point, unlike the game, which measures
     * each glyph from its loaded fonts.
     */
    public int charWidth(int codePoint) {
        return codePoint == ' ' ? 4 : Character.isIdeographic(codePoint) ? 9 : 6;
    }

    public int width(String text) {
        int w = 0;
        for (int i = 0; i < text.length(); ) {
            int cp = text.codePointAt(i);
            w += charWidth(cp);
            i += Character.charCount(cp);
        }
        return w;
    }

    public int width(Component text) { return width(text.getString()); }

    public int width(FormattedCharSequence text) {
        int[] w = {0};
        text.accept((index, style, cp) -> {
            w[0] += charWidth(cp);
            return true;
        });
        return w[0];
    }

    public String plainSubstrByWidth(String text, int maxWidth) {
        int w = 0;
        for (int i = 0; i < text.length(); ) {
            int cp = text.codePointAt(i);
            w += charWidth(cp);
            if (w > maxWidth) return text.substring(0, i);
            i += Character.charCount(cp);
        }
        return text;
    }

    /**
     * Lines break only at spaces and newlines, and an overlong word is cut where it overflows; the
     * game's splitter also keeps styles within a line.
     */
    public List<FormattedCharSequence> split(Component text, int maxWidth) {
        List<FormattedCharSequence> lines = new ArrayList<>();
        for (String paragraph : text.getString().split("\n", -1)) {
            StringBuilder line = new StringBuilder();
            for (String word : paragraph.split(" ", -1)) {
                String candidate = line.isEmpty() ? word : line + " " + word;
                if (width(candidate) <= maxWidth || line.isEmpty()) {
                    line.setLength(0);
                    line.append(candidate);
                    while (width(line.toString()) > maxWidth && line.length() > 1) {
                        String head = plainSubstrByWidth(line.toString(), maxWidth);
                        if (head.isEmpty()) head = line.substring(0, 1);
                        lines.add(Component.literal(head).withStyle(text.getStyle()).getVisualOrderText());
                        line.delete(0, head.length());
                    }
                } else {
                    lines.add(Component.literal(line.toString()).withStyle(text.getStyle()).getVisualOrderText());
                    line.setLength(0);
                    line.append(word);
                }
            }
            lines.add(Component.literal(line.toString()).withStyle(text.getStyle()).getVisualOrderText());
        }
        return lines;
    }
}
