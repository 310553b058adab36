/*
 * Draws a bottom bar of right-aligned action buttons and checkbox toggles, with an optional status
 * line on the left, and turns clicks into callbacks. render measures each item and places the
 * items right to left from the right edge. If the row would pass the left edge, it shortens a
 * toggle label. It then draws everything and records each item's rectangle in hits. mouseClicked
 * and hoveredItem test only against those recorded rectangles, so they reflect the most recent
 * render call and find nothing before the first one.
 */
package com.peldeto.controlflex.gui.screen;

import com.peldeto.controlflex.gui.util.GuiHelper;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;

/**
 * 各 tab 底部通用操作 / 开关条（{@link #BAR_H} 高）。
 */
public final class TabFooter {

    public static final int BTN_H      = 16;
    public static final int BTN_W      = 52;   // 常规操作按钮最小宽度
    public static final int BTN_GAP    = 8;
    public static final int PAD_Y      = 4;    // 按钮上下内边距
    /**
     * Bar height is the button height plus padding above and below: 16 + 4 * 2 = 24.
     */
    public static final int BAR_H      = BTN_H + PAD_Y * 2;

    private static final int BAR_BG         = 0xFF0A0A0C;
    private static final int BAR_DIVIDER    = 0xFF262631;
    private static final int TEXT           = 0xFFDDDDDD;
    private static final int HOVER_SECONDARY = 0xFF555555;
    private static final int HOVER_PRIMARY   = 0xFF3A5A8A;

    private static final int BOX = 11;
    private static final int BOX_GAP = 5;
    private static final int TOGGLE_LABEL_MAX = 120;

    /**
     * Sealed to the two records, so render treats every item that is not a Toggle as an Action.
     */
    public sealed interface Item permits Action, Toggle {}

    public record Action(String label, Runnable onPress, boolean primary) implements Item {
        /**
         * A null label becomes empty and a null callback becomes a no-op, so drawing and clicking
         * never see null fields.
         */
        public Action {
            label  = label  == null ? "" : label;
            onPress = onPress == null ? () -> {} : onPress;
        }
    }

    public record Toggle(String label, boolean checked, Runnable onToggle) implements Item {
        /**
         * Same null handling as Action.
         */
        public Toggle {
            label    = label    == null ? "" : label;
            onToggle = onToggle == null ? () -> {} : onToggle;
        }
    }

    /**
     * Screen rectangle of one item drawn by the last render; its height is always BTN_H.
     */
    private record Hit(int x, int y, int w, Item item) {}

    /**
     * Rebuilt on each render and read by mouseClicked and hoveredItem.
     */
    private final List<Hit> hits = new ArrayList<>();

    public void render(
        GuiGraphicsExtractor g, Font font,
        int left, int right, int bottom,
        String status, int statusColor,
        List<? extends Item> items,
        int mouseX, int mouseY) {
        int barTop = bottom - BAR_H;
        int btnY = barTop + PAD_Y;

        g.fill(left, barTop, right, bottom, BAR_BG);
        g.fill(left, barTop, right, barTop + 1, BAR_DIVIDER);

        // Clearing first keeps rectangles from an earlier frame or an earlier item list from
        // catching clicks.
        hits.clear();
        String[] toggleLabels = new String[items.size()];
        int[] widths = new int[items.size()];
        // Toggle labels are clipped to TOGGLE_LABEL_MAX before measuring, while action labels are
        // never clipped. Both kinds are at least BTN_W wide.
        for (int i = 0; i < items.size(); i++) {
            Item it = items.get(i);
            if (it instanceof Toggle tg) {
                toggleLabels[i] = clipLabel(font, tg.label());
                widths[i] = toggleWidth(font, toggleLabels[i]);
            } else {
                Action ac = (Action) it;
                widths[i] = Math.max(BTN_W, font.width(ac.label()) + 16);
            }
        }
        int[] lefts = layoutWidths(widths, right, BTN_GAP);
        // When the row starts left of the bar, only the first toggle in the list loses width. Its
        // label is cut by the overflow plus 4 pixels, so lefts[0] = left - 30 cuts about 34
        // pixels, and then the row is laid out again.
        if (lefts.length > 0 && lefts[0] < left) {
            int shave = left - lefts[0];
            for (int i = 0; i < items.size(); i++) {
                if (items.get(i) instanceof Toggle) {
                    int want = Math.max(0, font.width(toggleLabels[i]) - shave - 4);
                    toggleLabels[i] = font.plainSubstrByWidth(toggleLabels[i], want);
                    widths[i] = toggleWidth(font, toggleLabels[i]);
                    break;
                }
            }
            lefts = layoutWidths(widths, right, BTN_GAP);
        }

        // Items are drawn and added to hits from right to left, so hits lists the rightmost item
        // first.
        for (int i = items.size() - 1; i >= 0; i--) {
            Item item = items.get(i);
            int x = lefts[i];
            if (item instanceof Toggle tg) {
                drawToggle(g, font, x, btnY, widths[i], tg, toggleLabels[i], mouseX, mouseY);
            } else if (item instanceof Action ac) {
                drawButton(g, font, x, btnY, widths[i], ac, mouseX, mouseY);
            }
            hits.add(new Hit(x, btnY, widths[i], item));
        }

        if (status != null && !status.isEmpty()) {
            // Status text gets the room between left and the first item, minus one gap. With no
            // items it may run up to right.
            int itemsStart = lefts.length > 0 ? lefts[0] : right;
            int maxW = Math.max(0, itemsStart - BTN_GAP - left);
            // Overlong status is cut 6 pixels short of the room to leave space for the ellipsis.
            String text = font.width(status) <= maxW ? status
                : font.plainSubstrByWidth(status, Math.max(0, maxW - 6)) + "…";
            g.text(font, text, left, btnY + PAD_Y, statusColor, false);
        }
    }

    /**
     * Runs the callback of the first recorded rectangle that contains the point and reports
     * whether one was hit. Coordinates are truncated to int before the test.
     */
    public boolean mouseClicked(double mx, double my) {
        for (Hit h : hits) {
            if (GuiHelper.isMouseInRect(h.x(), h.y(), h.w(), BTN_H, (int) mx, (int) my)) {
                if (h.item() instanceof Toggle tg) tg.onToggle().run();
                else if (h.item() instanceof Action ac) ac.onPress().run();
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the item under the point as of the last render, or null if there is none.
     */
    public Item hoveredItem(int mouseX, int mouseY) {
        for (Hit h : hits) {
            if (GuiHelper.isMouseInRect(h.x(), h.y(), h.w(), BTN_H, mouseX, mouseY)) {
                return h.item();
            }
        }
        return null;
    }

    /**
     * Half-open test against the whole bar rectangle, independent of hits. The bounds must match
     * those passed to render.
     */
    public boolean isInsideBar(double mx, double my, int left, int right, int bottom) {
        return mx >= left && mx < right && my >= bottom - BAR_H && my < bottom;
    }

    private static int toggleWidth(Font font, String label) {
        // Covers the checkbox, its gap, the label and 16 pixels of padding, so a 40-pixel label
        // gives 11 + 5 + 40 + 16 = 72.
        return Math.max(BTN_W, BOX + BOX_GAP + font.width(label) + 16);
    }

    /**
     * Places the widths from right toward the left with one gap between neighbours and returns
     * each left edge in input order. For example, widths {60, 52}, right 300 and gap 8 give {180,
     * 248}.
     */
    static int[] layoutWidths(int[] widths, int right, int gap) {
        int[] lefts = new int[widths.length];
        int x = right;
        for (int i = widths.length - 1; i >= 0; i--) {
            x -= widths[i];
            lefts[i] = x;
            x -= gap;
        }
        return lefts;
    }

    private static String clipLabel(Font font, String label) {
        return font.width(label) <= TOGGLE_LABEL_MAX ? label : font.plainSubstrByWidth(label, TOGGLE_LABEL_MAX);
    }

    private static void drawButton(
        GuiGraphicsExtractor g, Font font, int x, int y, int w, Action action, int mouseX, int mouseY) {
        // The hover fill colour depends on primary; without hover only the centred label is drawn.
        if (GuiHelper.isMouseInRect(x, y, w, BTN_H, mouseX, mouseY)) {
            g.fill(x, y, x + w, y + BTN_H, action.primary() ? HOVER_PRIMARY : HOVER_SECONDARY);
        }
        int textW = font.width(action.label());
        g.text(font, action.label(), x + (w - textW) / 2, y + (BTN_H - font.lineHeight) / 2, TEXT, false);
    }

    private static void drawToggle(
        GuiGraphicsExtractor g, Font font, int x, int y, int w, Toggle toggle, String label, int mouseX, int mouseY) {
        boolean hovered = GuiHelper.isMouseInRect(x, y, w, BTN_H, mouseX, mouseY);
        if (hovered) g.fill(x, y, x + w, y + BTN_H, HOVER_SECONDARY);

        // The checkbox and label are centred together as one block inside the item width.
        int contentW = BOX + BOX_GAP + font.width(label);
        int boxX = x + (w - contentW) / 2;
        int boxY = y + (BTN_H - BOX) / 2;
        GuiHelper.drawPanelCheckbox(g, font, boxX, boxY, toggle.checked(), true, hovered);
        g.text(font, label, boxX + BOX + BOX_GAP, y + (BTN_H - font.lineHeight) / 2, TEXT, false);
    }

}
