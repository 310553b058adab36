/*
 * A popup list offering every ModAdaptFilter value, drawn by hand inside the panel. layoutBelow
 * must run before render or mouseClicked, because it computes the box and list coordinates that
 * both use; until then they are all zero. open and close only flip a flag, and a closed dropdown
 * reports no hits and draws nothing. A click on a row writes that option into ModListFilterState,
 * runs the caller's callback and closes the popup, while render marks the option the state
 * currently holds.
 */
package com.peldeto.controlflex.gui.panel.filter;

import com.peldeto.controlflex.gui.panel.BindingPanelHost;
import com.peldeto.controlflex.gui.util.GuiHelper;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.resources.language.I18n;

/** mod 按钮适配展开窗（自定义绘制） */
public final class AdaptFilterDropdown {

    /**
     * Row height; the list height, the click-to-row mapping and the text baseline offset of 4 all
     * depend on it.
     */
    private static final int ROW_H = 16;
    private static final int PAD = 6;
    /**
     * Cached once, so row index i always corresponds to OPTIONS[i] in both layout and hit-testing.
     */
    private static final ModAdaptFilter[] OPTIONS = ModAdaptFilter.values();

    private boolean open;
    private int boxX, boxY, boxW, boxH;
    private int listTopY, listBottomY;

    public boolean isOpen() {
        return open;
    }

    public void close() {
        open = false;
    }

    public void open() {
        open = true;
    }

    /**
     * Width comes from the widest localized label plus the marker glyph, a 4 px gap and padding on
     * both sides. It is clamped to at least 80 and at most max(80, panelRight - 8). For example,
     * with five options and anchorBottomY 200 in a panel whose bottom is 250, boxH = 2*6 + 5*16 =
     * 92 and boxY starts at 202; 294 exceeds 244, so boxY moves up to 152.
     */
    public void layoutBelow(int anchorLeft, int anchorRight, int anchorBottomY, int panelRight, int panelBottom) {
        Font font = Minecraft.getInstance().font;
        int maxLabel = 0;
        for (ModAdaptFilter option : OPTIONS) {
            maxLabel = Math.max(maxLabel, font.width(labelFor(option)));
        }
        int contentW = PAD + font.width("›") + 4 + maxLabel + PAD;
        int maxAllowed = Math.max(80, panelRight - 8);
        boxW = Math.min(Math.max(contentW, 80), maxAllowed);
        // Right-aligns the box with the anchor, then pulls it back inside the panel horizontally.
        boxX = anchorRight - boxW;
        int minX = 4;
        // maxX is never below minX, so in a very narrow panel the left margin of 4 takes
        // precedence.
        int maxX = Math.max(minX, panelRight - boxW - 4);
        if (boxX < minX) boxX = minX;
        if (boxX > maxX) boxX = maxX;
        boxH = PAD * 2 + OPTIONS.length * ROW_H;
        boxY = anchorBottomY + 2;
        int maxBottom = panelBottom - 6;
        if (boxY + boxH > maxBottom) {
            // When even the raised position would go above the top, 4 wins, and the box may then
            // overlap the bottom margin.
            boxY = Math.max(4, maxBottom - boxH);
        }
        listTopY = boxY + PAD;
        listBottomY = listTopY + OPTIONS.length * ROW_H;
    }

    public boolean containsPoint(double mx, double my) {
        // Returns false while closed, so a hidden dropdown never captures clicks or scrolls.
        return open && mx >= boxX && mx < boxX + boxW && my >= boxY && my < boxY + boxH;
    }

    public boolean mouseClicked(double mx, double my, int button, ModListFilterState state, Runnable onChanged) {
        // Only a left click (button 1) selects an option; any other button falls through to the caller.
        if (!open || button != 1) {
            return false;
        }
        if (!containsPoint(mx, my)) {
            return false;
        }
        // Clicks on the padding above or below the rows are consumed but select nothing.
        if (my < listTopY || my >= listBottomY) {
            return true;
        }
        // Maps a y position to a row, e.g. listTopY 158 and my 190 give (190-158)/16 = row 2. The
        // following guards only swallow the click if the index or row bounds fall outside the
        // list.
        int idx = ((int) my - listTopY) / ROW_H;
        if (idx < 0 || idx >= OPTIONS.length) {
            return true;
        }
        int rowTop = listTopY + idx * ROW_H;
        if (my < rowTop || my >= rowTop + ROW_H) {
            return true;
        }
        // The state is updated before onChanged runs, so the callback already sees the new filter;
        // closing comes last.
        state.setAdaptFilter(OPTIONS[idx]);
        onChanged.run();
        close();
        return true;
    }

    public boolean mouseScrolled(double mx, double my, double delta) {
        // Scrolls over the open box are swallowed so the content underneath does not move.
        return containsPoint(mx, my);
    }

    public void render(GuiGraphicsExtractor g, int mouseX, int mouseY, BindingPanelHost screen, ModListFilterState state) {
        if (!open) {
            return;
        }
        Font font = Minecraft.getInstance().font;
        ModAdaptFilter current = state.adaptFilter();

        // The end call sits in finally so the embedded panel is always closed, even if drawing
        // text throws.
        GuiHelper.beginEmbeddedTooltipPanel(g, boxX, boxY, boxW, boxH);
        try {
            int y = listTopY;
            for (ModAdaptFilter option : OPTIONS) {
                boolean selected = option == current;
                boolean hovered = mouseX >= boxX && mouseX < boxX + boxW
                        && mouseY >= y && mouseY < y + ROW_H;
                // Colour precedence is selected, then hovered, then normal; hover tests the full
                // box width of each row.
                int textColor = selected ? 0xFFFFFFFF : hovered ? 0xFFE0E0E0 : 0xFFCCCCCC;
                int labelX = boxX + PAD;
                if (selected) {
                    g.text(font, "›", labelX, y + 4, 0xFF55AAFF);
                    labelX += font.width("›") + 4;
                }
                // Labels are cut to fit the box, reserving a fixed 12 px when the selected marker
                // is drawn.
                String label = font.plainSubstrByWidth(labelFor(option), boxW - PAD * 2 - (selected ? 12 : 0));
                g.text(font, label, labelX, y + 4, textColor);
                y += ROW_H;
            }
        } finally {
            GuiHelper.endEmbeddedTooltipPanel(g);
        }
    }

    /**
     * Localized display text for each option; layoutBelow also uses it to measure the widest
     * label.
     */
    public static String labelFor(ModAdaptFilter f) {
        return switch (f) {
            case ALL -> I18n.get("controlflex.mod_adapt.filter.adapt_all");
            case KEYS -> I18n.get("controlflex.mod_adapt.filter.adapt_keys");
            case SCREEN -> I18n.get("controlflex.mod_adapt.filter.adapt_screen");
            case OVERLAY -> I18n.get("controlflex.mod_adapt.filter.adapt_overlay");
            case STATE -> I18n.get("controlflex.mod_adapt.filter.adapt_state");
        };
    }
}
