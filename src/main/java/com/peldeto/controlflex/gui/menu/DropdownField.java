/*
 * Draws a selectable field with a popup list of labels and tracks which item is chosen. setItems
 * and setBounds supply the data and placement. render draws the field button and, when open, the
 * menu; it records the menu's position, row height, first row and row count so that mouseClicked
 * and mouseScrolled can map the mouse back to an item. A click on the field opens the menu, and
 * the next click anywhere closes it, picking an enabled item if the click lands on one. Compact
 * mode draws scaled text and shows at most six scrollable rows below the field, with a scrollbar;
 * the normal mode lists every item and may open above the field.
 */
package com.peldeto.controlflex.gui.menu;

import com.peldeto.controlflex.gui.util.GuiHelper;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;

public class DropdownField {
    public static final int H = 16;
    private static final int ITEM_H = 16;
    private static final int PAD_Y = 2;
    private static final int PAD_X = 8;
    private static final float COMPACT_SCALE = 0.8f;
    private static final int COMPACT_ITEM_H = 12;
    private static final int COMPACT_MAX_VISIBLE = 6;
    private static final int COMPACT_PAD_X = 6;
    private static final int FIELD_FILL = 0xFF0E1016;
    private static final int FIELD_FILL_HOVER = 0xFF161922;
    private static final int FIELD_BORDER = 0xFF3E404A;
    private static final int FIELD_BORDER_HOVER = 0xFF5A5C68;

    private int x;
    private int y;
    private int w;
    private int h = H;
    private boolean compact;
    private boolean buttonShowsEmptyLabel;
    private boolean embedded;
    /**
     * Index of the first menu row shown. Only compact mode scrolls, and both closing and opening
     * reset it to zero.
     */
    private int menuScroll;
    private final String emptyLabel;
    private List<String> labels = List.of();
    private List<Boolean> enabled = List.of();
    /**
     * Selected item index, or -1 when nothing is selected.
     */
    private int selected = -1;
    private boolean open;
    /**
     * Menu geometry from the latest renderMenu call. mouseClicked and mouseScrolled hit-test
     * against it, so the menu must be rendered before clicks are resolved.
     */
    private int lastMenuX;
    private int lastMenuY;
    private int lastMenuW;
    private int lastMenuH;
    private int lastMenuFirst;
    private int lastItemH = ITEM_H;
    private int lastVisibleCount;
    private boolean readOnly;

    public DropdownField(String emptyLabel) {
        // A null empty label becomes an empty string, so the fallback label is never null.
        this.emptyLabel = emptyLabel == null ? "" : emptyLabel;
    }

    public void setCompact(boolean compact) {
        this.compact = compact;
    }

    public void setButtonShowsEmptyLabel(boolean buttonShowsEmptyLabel) {
        this.buttonShowsEmptyLabel = buttonShowsEmptyLabel;
    }

    public void setEmbedded(boolean embedded) {
        this.embedded = embedded;
    }

    public void setReadOnly(boolean readOnly) {
        this.readOnly = readOnly;
        // Turning read-only on also closes an open menu, and from then on mouseClicked ignores
        // every click.
        if (readOnly) close();
    }

    public void setBounds(int x, int y, int w) {
        setBounds(x, y, w, H);
    }

    public void setBounds(int x, int y, int w, int h) {
        this.x = x;
        this.y = y;
        this.w = w;
        // Height is kept at 1 pixel or more.
        this.h = Math.max(1, h);
    }

    public void setItems(List<String> labels, List<Boolean> enabled) {
        // Both lists are copied, so later changes to the caller's lists do not affect the field. A
        // shorter enabled list is padded with true, so three labels with enabled [false] give
        // [false, true, true].
        this.labels = labels != null ? new ArrayList<>(labels) : List.of();
        List<Boolean> en = enabled != null ? new ArrayList<>(enabled) : new ArrayList<>();
        while (en.size() < this.labels.size()) en.add(true);
        this.enabled = List.copyOf(en);
        // A selection past the new end falls back to the first item, or to -1 when there are no
        // items. A selection that is still in range keeps its index even if the labels changed.
        if (selected >= this.labels.size()) {
            selected = this.labels.isEmpty() ? -1 : 0;
        }
        clampMenuScroll();
    }

    public void setSelected(int index) {
        // Clamps into the range from -1 to the last index: with three labels, 5 becomes 2 and -7
        // becomes -1; with no labels, any index becomes -1.
        this.selected = Math.min(Math.max(index, -1), labels.size() - 1);
    }

    public int selected() {
        return selected;
    }

    public boolean isOpen() {
        return open;
    }

    public void close() {
        open = false;
        menuScroll = 0;
    }

    public String currentLabel() {
        // With buttonShowsEmptyLabel set, the button keeps showing the empty label even when an
        // item is selected.
        if (!buttonShowsEmptyLabel && selected >= 0 && selected < labels.size()) {
            return labels.get(selected);
        }
        return emptyLabel;
    }

    public void render(GuiGraphicsExtractor g, int screenWidth, int screenHeight, int mx, int my) {
        renderButton(g, mx, my);
        renderMenu(g, screenWidth, screenHeight, mx, my);
    }

    public void renderButton(GuiGraphicsExtractor g, int mx, int my) {
        Font font = Minecraft.getInstance().font;
        boolean hover = !readOnly && GuiHelper.isMouseInRect(x, y, w, h, mx, my);
        if (compact) {
            renderCompactButton(g, font, hover);
            return;
        }
        GuiHelper.fillEntryCard(g, x, y, w, h, hover || open);
        // The label is cut to leave 20 pixels for the caret, or 12 in read-only mode where no
        // caret is drawn, but never to less than 10 pixels.
        int labelMax = Math.max(10, w - (readOnly ? 12 : 20));
        g.text(font, font.plainSubstrByWidth(currentLabel(), labelMax), x + 6, y + (PAD_Y * 2),
                open ? 0xFF55AAFF : 0xFFDDDDDD);
        if (!readOnly) g.text(font, "\u25be", x + w - 12, y + (PAD_Y * 2), 0xFF888888);
    }

    private void renderCompactButton(GuiGraphicsExtractor g, Font font, boolean hover) {
        if (!embedded) {
            int fill = hover || open ? FIELD_FILL_HOVER : FIELD_FILL;
            int border = hover || open ? FIELD_BORDER_HOVER : FIELD_BORDER;
            GuiHelper.drawRoundedFillWithBorder(g, x, y, w, h, 0, fill, border, 1);
        }
        if (readOnly) {
            drawScaledCentered(g, font, currentLabel(), x + 2, y, Math.max(1, w - 4),
                    h, 0xFF555555, COMPACT_SCALE);
            return;
        }
        // The label is centered in the width left after a 2-pixel inset on each side and an
        // 8-pixel caret box on the right.
        int caretBoxW = 8;
        int labelColor = hover || open ? 0xFF55AAFF : 0xFF88AAEE;
        int caretColor = hover || open ? 0xFFCCCCCC : 0xFFAAAAAA;
        int innerX = x + 2;
        int innerW = Math.max(1, w - 4 - caretBoxW);
        drawScaledCentered(g, font, currentLabel(), innerX, y, innerW, h,
                labelColor, COMPACT_SCALE);
        drawDownCaret(g, x + w - 2 - caretBoxW, y, caretBoxW, h, caretColor);
    }

    private static void drawDownCaret(GuiGraphicsExtractor g, int x, int y, int w, int h, int color) {
        int cx = x + w / 2;
        int cy = y + h / 2;
        // Стрелка вниз из трёх сужающихся горизонтальных полос.
        g.fill(cx - 2, cy - 1, cx + 3, cy, color);
        g.fill(cx - 1, cy, cx + 2, cy + 1, color);
        g.fill(cx, cy + 1, cx + 1, cy + 2, color);
    }

    public void renderMenu(GuiGraphicsExtractor g, int screenWidth, int screenHeight, int mx, int my) {
        if (!open || labels.isEmpty()) return;

        Font font = Minecraft.getInstance().font;
        float scale = compact ? COMPACT_SCALE : 1.0f;
        int itemH = compact ? COMPACT_ITEM_H : ITEM_H;
        int padX = compact ? COMPACT_PAD_X : PAD_X;
        // The menu is at least as wide as the field and widens to fit the widest label plus
        // padding; in compact mode a 100-pixel label needs round(80) + 12 = 92 pixels.
        int menuW = w;
        for (String s : labels) {
            menuW = Math.max(menuW, Math.round(font.width(s) * scale) + padX * 2);
        }
        // Scroll is clamped here against the real visible row count, since setItems clamped it
        // only against the six-row maximum.
        int visible = visibleCount(screenHeight, itemH);
        clampMenuScroll(visible);
        int menuH = visible * itemH + PAD_Y * 2;
        // The menu is pulled left so it keeps a 5-pixel margin from the right screen edge, and it
        // never starts further left than 5.
        int mx0 = Math.max(5, Math.min(x, screenWidth - menuW - 5));
        int my0 = y + h;
        // Only the full-size menu, which shows every item, flips above the field when it would
        // come within 5 pixels of the bottom; it is then clamped on screen. The compact menu
        // always opens below and limits its rows instead.
        if (!compact && my0 + menuH > screenHeight - 5) {
            my0 = Math.max(5, Math.min(y - menuH, screenHeight - menuH - 5));
        }

        lastMenuX = mx0;
        lastMenuY = my0;
        lastMenuW = menuW;
        lastMenuH = menuH;
        lastMenuFirst = menuScroll;
        lastItemH = itemH;
        lastVisibleCount = visible;

        g.pose().pushMatrix();
        g.pose().translate(0, 0);
        g.fill(mx0, my0, mx0 + menuW, my0 + menuH, 0xFF303030);
        g.fill(mx0, my0, mx0 + menuW, my0 + 1, 0xFF666666);
        g.fill(mx0, my0, mx0 + 1, my0 + menuH, 0xFF666666);
        g.fill(mx0 + menuW - 1, my0, mx0 + menuW, my0 + menuH, 0xFF666666);
        g.fill(mx0, my0 + menuH - 1, mx0 + menuW, my0 + menuH, 0xFF666666);

        int itemY = my0 + PAD_Y;
        int last = Math.min(labels.size(), menuScroll + visible);
        for (int i = menuScroll; i < last; i++) {
            // Disabled items are drawn grey, are never highlighted and cannot be picked; the
            // selected item is drawn yellow.
            boolean itemEnabled = enabled.get(i);
            boolean hovered = itemEnabled
                    && GuiHelper.isMouseInRect(mx0 + PAD_Y, itemY, menuW - (PAD_Y * 2), itemH, mx, my);
            if (hovered) {
                g.fill(mx0 + PAD_Y, itemY, mx0 + menuW - PAD_Y, itemY + itemH, 0xFF335577);
            }
            int color = !itemEnabled ? 0xFF666666
                    : i == selected ? 0xFFFFDD00 : 0xFFFFFFFF;
            if (compact) {
                drawScaledLeft(g, font, labels.get(i), mx0 + padX, itemY, itemH, color, scale);
            } else {
                g.text(font, labels.get(i), mx0 + padX, itemY + 4, color);
            }
            itemY += itemH;
        }
        // A scrollbar appears only in compact mode, and only when some items are hidden.
        if (compact && labels.size() > visible) {
            drawMenuScrollbar(g, mx0, my0, menuW, menuH, visible);
        }
        g.pose().popMatrix();
    }

    public boolean mouseScrolled(double delta) {
        // While the menu is open, every scroll event is consumed, but only compact mode moves the
        // list, one row per event. A positive delta scrolls up; a negative delta scrolls down, to
        // at most the item count minus the visible rows.
        if (!open) return false;
        if (delta != 0 && compact) {
            // Falls back to the six-row cap when no menu has been rendered yet.
            int visible = lastVisibleCount > 0 ? lastVisibleCount : Math.min(labels.size(), COMPACT_MAX_VISIBLE);
            int maxScroll = Math.max(0, labels.size() - visible);
            if (delta > 0) {
                menuScroll = Math.max(0, menuScroll - 1);
            } else {
                menuScroll = Math.min(maxScroll, menuScroll + 1);
            }
            return true;
        }
        return true;
    }

    public boolean mouseClicked(double mx, double my) {
        if (readOnly) return false;
        // While the menu is open, any click closes it and is consumed, whether the click picked an
        // item or landed outside.
        if (open) {
            if (mx >= lastMenuX && mx < lastMenuX + lastMenuW
                    && my >= lastMenuY && my < lastMenuY + lastMenuH) {
                // Example row lookup: with the menu top at 100, padding 2, rows of 12 and first
                // row 3, a click at 127 gives (127 - 100 - 2) / 12 = 2, so index 5. The int cast
                // truncates toward zero, so a click in the top padding maps to the first row. A
                // click in the bottom padding lands past the visible rows and is rejected.
                int index = lastMenuFirst + (int) ((my - lastMenuY - PAD_Y) / Math.max(1, lastItemH));
                int lastVisible = lastVisibleCount > 0 ? lastVisibleCount : labels.size();
                if (index >= lastMenuFirst && index < lastMenuFirst + lastVisible && index < labels.size()
                        && enabled.get(index)) {
                    selected = index;
                }
            }
            open = false;
            menuScroll = 0;
            return true;
        }

        if (GuiHelper.isMouseInRect(x, y, w, h, (int) mx, (int) my)) {
            open = true;
            menuScroll = 0;
            // Scrolls so the selected item is the last of six rows: selected 8 gives scroll 3,
            // showing rows 3 to 8.
            if (compact && selected >= COMPACT_MAX_VISIBLE) {
                menuScroll = selected - COMPACT_MAX_VISIBLE + 1;
                clampMenuScroll();
            }
            return true;
        }
        return false;
    }

    private int visibleCount(int screenHeight, int itemH) {
        if (!compact) return labels.size();
        // Rows must fit between the field's bottom and a 5-pixel screen margin, minus menu
        // padding, with at least one row and at most six. With a 240-pixel screen and the field
        // ending at 200, (240 - 5 - 200 - 4) / 12 = 2 rows.
        int space = Math.max(itemH, screenHeight - 5 - (y + h) - PAD_Y * 2);
        int maxBySpace = Math.max(1, space / itemH);
        return Math.min(labels.size(), Math.min(COMPACT_MAX_VISIBLE, maxBySpace));
    }

    private void clampMenuScroll() {
        clampMenuScroll(compact ? COMPACT_MAX_VISIBLE : labels.size());
    }

    private void clampMenuScroll(int visible) {
        // Keeps menuScroll between 0 and the item count minus the visible rows, treating a visible
        // count below 1 as 1.
        int vis = Math.max(1, visible);
        int maxScroll = Math.max(0, labels.size() - vis);
        menuScroll = Math.min(Math.max(0, menuScroll), maxScroll);
    }

    private void drawMenuScrollbar(GuiGraphicsExtractor g, int mx0, int my0, int menuW, int menuH, int visible) {
        int trackX = mx0 + menuW - 4;
        int trackY = my0 + PAD_Y;
        int trackH = Math.max(1, menuH - PAD_Y * 2);
        g.fill(trackX, trackY, trackX + 2, trackY + trackH, 0xFF222222);
        // maxScroll is at least 1 to avoid dividing by zero, and the long cast keeps the product
        // from overflowing. With 10 items, 6 visible rows and a 72-pixel track, the thumb is 43
        // pixels tall and travels 29; at scroll 2 it sits 2 * 29 / 4 = 14 pixels down.
        int maxScroll = Math.max(1, labels.size() - visible);
        int thumbH = Math.max(4, trackH * visible / labels.size());
        int thumbTravel = Math.max(0, trackH - thumbH);
        int thumbY = trackY + (int) ((long) menuScroll * thumbTravel / maxScroll);
        g.fill(trackX, thumbY, trackX + 2, thumbY + thumbH, 0xFF888888);
    }

    private static void drawScaledCentered(GuiGraphicsExtractor g, Font font, String text,
                                           int x, int y, int w, int h, int color, float scale) {
        // Text is drawn after scaling, so the available width is converted to unscaled pixels
        // before clipping: a 40-pixel box at scale 0.8 allows (38 / 0.8) = 47 pixels of font
        // width.
        int maxUnscaled = Math.max(0, (int) ((w - 2) / scale));
        String clipped = font.plainSubstrByWidth(text, maxUnscaled);
        int tw = font.width(clipped);
        int th = font.lineHeight;
        g.pose().pushMatrix();
        // Translating to the box center before scaling makes the scale pivot there. The text is
        // then offset by half its unscaled size so it is centered on that point.
        g.pose().translate(x + w / 2.0f, y + h / 2.0f);
        g.pose().scale(scale, scale);
        g.text(font, clipped, Math.round(-tw / 2.0f), Math.round(-th / 2.0f), color, false);
        g.pose().popMatrix();
    }

    private static void drawScaledLeft(GuiGraphicsExtractor g, Font font, String text,
                                       int x, int y, int h, int color, float scale) {
        int th = font.lineHeight;
        g.pose().pushMatrix();
        // Unlike drawScaledCentered, this does not clip the label; it anchors only the vertical
        // center, with the text starting at the left edge x.
        g.pose().translate(x, y + h / 2.0f);
        g.pose().scale(scale, scale);
        g.text(font, text, 0, Math.round(-th / 2.0f), color, false);
        g.pose().popMatrix();
    }
}
