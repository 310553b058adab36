package com.peldeto.controlflex.gui.panel;

import com.peldeto.controlflex.compat.ModCompatConfig;
import com.peldeto.controlflex.gui.util.GuiHelper;

import java.util.List;
import java.util.function.Consumer;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

/**
 * Renders and hit‑tests the entry card lists for both effective compat rows and nav cards.
 */
public final class CompatEntryListRenderer {
    /**
     * Regular and nav cards share the same 34 px height, so both list kinds step by the same card
     * pitch apart from their gaps.
     */
    public static final int CARD_H = 34;
    public static final int CARD_GAP = 6;
    public static final int NAV_CARD_H = 34;
    public static final int NAV_CARD_GAP = 4;
    public static final int ADD_ROW_H = 16;

    private static final int CARD_PAD_X = 8;
    private static final int CARD_ARROW_X_PAD = 14;
    private static final int CARD_TAG_GAP = 6;

    private CompatEntryListRenderer() {
    }

    /**
     * Renders the "add new entry" row, {@value #ADD_ROW_H} pixels high.
     */
    public static void renderAddRow(GuiGraphicsExtractor g, Font font, int x, int w, int y,
                                    String text, int mx, int my) {
        boolean hover = GuiHelper.isMouseInRect(x, y, w, ADD_ROW_H, mx, my);
        GuiHelper.fillEntryCard(g, x, y, w, ADD_ROW_H, hover);
        // The clip width never drops below 8 px, so even a very narrow row still shows a sliver of
        // text instead of an empty string.
        String shown = font.plainSubstrByWidth(text, Math.max(8, w - 16));
        g.centeredText(font, shown, x + w / 2, y + 4, hover ? 0xFF55AAFF : 0xFFCCCCCC);
    }

    /**
     * Renders a word-wrapped, vertically centered empty-state hint inside the given area.
     * <p>Nothing is drawn when the area has no width or height.</p>
     */
    public static void renderEmptyHint(GuiGraphicsExtractor g, Font font, int x, int y, int w, int h, String text) {
        // A zero or negative area would place lines at nonsensical offsets, so it is rejected
        // before any layout math.
        if (h <= 0 || w <= 0) return;
        // A floor of 40 px keeps wrapping readable in tiny areas; the text may overflow the area
        // rather than break into one-letter lines.
        int maxW = Math.max(40, w - 24);
        List<FormattedCharSequence> lines = font.split(Component.literal(text), maxW);
        int lineH = font.lineHeight;
        int totalH = lines.size() * lineH;
        // When the wrapped text is taller than the area, the offset clamps to zero so the text
        // starts at the top instead of above it.
        int startY = y + Math.max(0, (h - totalH) / 2);
        int cx = x + w / 2;
        for (FormattedCharSequence line : lines) {
            int lineW = font.width(line);
            g.text(font, line, cx - lineW / 2, startY, 0xFF888888);
            startY += lineH;
        }
    }

    /**
     * Renders a list of effective rows and populates hit-test output lists.
     *
     * @param g         graphics context
     * @param font      font
     * @param x         left x
     * @param w         card width
     * @param lineY     starting y for the first row
     * @param mx        mouse x
     * @param my        mouse y
     * @param rows      effective rows from {@link EffectiveCompatRows#build}
     * @param outRows   output: rendered rows (parallel to rowRects)
     * @param rowRects  output: hit rects
     * @param tipSink   optional consumer showing full title tooltip when hovering over a clipped title
     * @return the next free y position after rendering
     */
    public static int renderEffectiveRows(GuiGraphicsExtractor g, Font font, int x, int w, int lineY, int mx, int my,
                                          List<EffectiveCompatRows.EffectiveRow> rows,
                                          List<EffectiveCompatRows.EffectiveRow> outRows,
                                          List<int[]> rowRects, Consumer<String> tipSink) {
        // Each rendered row is appended to outRows and rowRects in the same step, so index i in
        // both lists refers to the same card for hitIndex.
        for (EffectiveCompatRows.EffectiveRow e : rows) {
            boolean hovered = GuiHelper.isMouseInRect(x, lineY, w, CARD_H, mx, my);
            GuiHelper.fillEntryCard(g, x, lineY, w, CARD_H, hovered);
            int midY = lineY + (CARD_H - font.lineHeight) / 2;

            int arrowX = x + w - CARD_ARROW_X_PAD;
            g.text(font, ">", arrowX, midY, 0xFF666688);

            // Tags are laid out right to left from the arrow: disabled first, then user. Each tag
            // moves rightEdge left by its width plus one gap.
            int rightEdge = arrowX - CARD_TAG_GAP;
            if (e.entry().disabled) {
                String t = I18n.get("controlflex.mod_detail.disabled_tag");
                int tw = font.width(t);
                rightEdge -= tw;
                g.text(font, t, rightEdge, midY, 0xFFCC6666);
                rightEdge -= CARD_TAG_GAP;
            }
            if (e.userDiff()) {
                String t = I18n.get("controlflex.mod_detail.user_tag");
                int tw = font.width(t);
                rightEdge -= tw;
                g.text(font, t, rightEdge, midY, 0xFFE0C060);
                rightEdge -= CARD_TAG_GAP;
            }

            int textX = x + CARD_PAD_X;
            // Title width is whatever space is left of the tags, minus 4 px of breathing room, but
            // never under 10 px. For example, w=200 with no tags gives 200-14-6-8-4 = 168.
            int textMaxW = Math.max(10, rightEdge - textX - 4);
            String fullTitle = e.key();
            String title = font.plainSubstrByWidth(fullTitle, textMaxW);
            int titleY = GuiHelper.entryCardTitleY(font, lineY, CARD_H);
            int subY = GuiHelper.entryCardSubtitleY(font, lineY, CARD_H);
            g.text(font, title, textX, titleY, hovered ? 0xFFEEEEEE : 0xFFDDDDDD);
            GuiHelper.drawEntryCardSubtitle(g, font, subtitle(e.entry()), textX, subY, textMaxW);

            // The tooltip appears only when the title was actually truncated and the mouse is over
            // the title line itself, not anywhere on the card.
            if (tipSink != null && hovered && !fullTitle.equals(title)
                    && mx >= textX && mx < textX + textMaxW && my >= titleY && my < titleY + font.lineHeight) {
                tipSink.accept(fullTitle);
            }

            outRows.add(e);
            rowRects.add(new int[]{x, lineY, w, CARD_H});
            // The last card is still followed by a gap, and 2 more px are added on return, so the
            // next free y sits CARD_GAP+2 below the last card.
            lineY += CARD_H + CARD_GAP;
        }
        return lineY + 2;
    }

    /**
     * Renders a single navigation card.
     *
     * @param tipSink optional tooltip sink if the title is clipped
     */
    public static void renderNavCard(GuiGraphicsExtractor g, Font font, int x, int w, int y, int mx, int my,
                                     String title, String subtitle, boolean userDiff, boolean disabled,
                                     Consumer<String> tipSink) {
        boolean hovered = GuiHelper.isMouseInRect(x, y, w, NAV_CARD_H, mx, my);
        GuiHelper.fillEntryCard(g, x, y, w, NAV_CARD_H, hovered);
        int midY = y + (NAV_CARD_H - font.lineHeight) / 2;
        int arrowX = x + w - CARD_ARROW_X_PAD;
        g.text(font, ">", arrowX, midY, 0xFF666688);
        // Same right-to-left tag layout as the effective rows, so nav cards and effective cards
        // line up when shown together.
        int rightEdge = arrowX - CARD_TAG_GAP;
        if (disabled) {
            String t = I18n.get("controlflex.mod_detail.disabled_tag");
            rightEdge -= font.width(t);
            g.text(font, t, rightEdge, midY, 0xFFCC6666);
            rightEdge -= CARD_TAG_GAP;
        }
        if (userDiff) {
            String t = I18n.get("controlflex.mod_detail.user_tag");
            rightEdge -= font.width(t);
            g.text(font, t, rightEdge, midY, 0xFFE0C060);
            rightEdge -= CARD_TAG_GAP;
        }
        int textX = x + CARD_PAD_X;
        int textMaxW = Math.max(10, rightEdge - textX - 4);
        String shownTitle = font.plainSubstrByWidth(title, textMaxW);
        int titleY = GuiHelper.entryCardTitleY(font, y, NAV_CARD_H);
        int subY = GuiHelper.entryCardSubtitleY(font, y, NAV_CARD_H);
        g.text(font, shownTitle, textX, titleY, hovered ? 0xFFEEEEEE : 0xFFDDDDDD);
        GuiHelper.drawEntryCardSubtitle(g, font, subtitle, textX, subY, textMaxW);
        if (tipSink != null && hovered) {
            boolean titleClipped = !shownTitle.equals(title);
            if (titleClipped && mx >= textX && mx < textX + textMaxW && my >= titleY && my < titleY + font.lineHeight) {
                tipSink.accept(title);
            }
        }
    }

    private static String subtitle(ModCompatConfig.ScreenEntry e) {
        StringBuilder sb = new StringBuilder();
        sb.append(I18n.get("controlflex.mod_detail.subtitle_left_stick",
                stickLabel(e.leftStick)));
        sb.append(" · ").append(I18n.get("controlflex.mod_detail.subtitle_right_stick", stickLabel(e.rightStick)));
        // The cursor segment is added only when a style is set, and it is looked up by a
        // translation key built from the style name.
        if (e.cursorStyle != null) {
            sb.append(" · ").append(I18n.get("controlflex.mod_detail.subtitle_cursor")).append(' ')
                    .append(I18n.get("controlflex.mod_adapt.cursor_" + e.cursorStyle));
        }
        return sb.toString();
    }

    private static String stickLabel(ModCompatConfig.StickModeEntry s) {
        // A missing stick is shown as "DEFAULT", the same value stickAbsent treats as no override.
        return s == null ? "DEFAULT" : s.behavior;
    }

    /**
     * Hit-tests the given mouse position against a list of row rects.
     *
     * @return the index of the first row containing (mx, my), or -1 if none.
     */
    public static int hitIndex(List<int[]> rects, int mx, int my) {
        // Returns the first match, so overlapping rects resolve to the earlier row.
        for (int i = 0; i < rects.size(); i++) {
            int[] r = rects.get(i);
            if (GuiHelper.isMouseInRect(r[0], r[1], r[2], r[3], mx, my)) {
                return i;
            }
        }
        return -1;
    }
}
