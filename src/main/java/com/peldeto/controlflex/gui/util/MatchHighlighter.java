/*
 * Paints a highlight band behind the part of an action name that a display-name filter match
 * covered; pixel offsets come from measuring text prefixes with the font, so the band lines up
 * with text drawn starting at cellX.
 */
package com.peldeto.controlflex.gui.util;

import com.peldeto.controlflex.gui.panel.filter.MatchResult;
import com.peldeto.controlflex.gui.panel.filter.MatchSource;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;

/**
 * Draws a highlight behind the substring that caused a display-name match
 * ({@link MatchSource#DISPLAY} or {@link MatchSource#DISPLAY_EN}); other sources are not highlighted.
 */
public final class MatchHighlighter {
    private MatchHighlighter() {}

    public static void drawActionNameHighlight(GuiGraphicsExtractor g, Font font, String text,
                                                int cellX, int lineY, int textYOffset, MatchResult mr) {
        if (mr == null || text == null || text.isEmpty()) return;
        if (mr.source() != MatchSource.DISPLAY && mr.source() != MatchSource.DISPLAY_EN) return;
        // Bounds are rejected before substring can throw; matchEnd is exclusive, so start 2 and
        // end 5 on "Attack" highlight "tac".
        if (mr.matchStart() < 0 || mr.matchEnd() <= mr.matchStart() || mr.matchEnd() > text.length()) return;
        int x0 = cellX + font.width(text.substring(0, mr.matchStart()));
        int x1 = cellX + font.width(text.substring(0, mr.matchEnd()));
        int padY = 1;
        // The band starts one pixel above the text top and stops two pixels short of the font line
        // height.
        g.fill(x0, lineY + textYOffset - padY, x1, lineY + textYOffset + font.lineHeight - 2, 0x80FFFF55);
    }
}
