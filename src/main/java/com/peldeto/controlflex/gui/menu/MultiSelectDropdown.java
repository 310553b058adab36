/*
 * Implements a collapsible dropdown: a compact trigger showing a summary and a count badge, and an
 * overlay panel with header action buttons, a scrollable list of checkbox rows and a done button.
 * renderButton draws the trigger, and renderMenu, only while open, lays out the panel, stores its
 * hit rectangles in the last* fields and draws it. mouseClicked and mouseScrolled then work from
 * those stored rectangles, so a click inside the panel lands correctly only after renderMenu has
 * run since it opened. The widget keeps no selection of its own beyond the Item list it was given:
 * toggles and header actions go only to the Listener. menuScroll is shared by rendering, scrolling
 * and clicking and is clamped against the row count that fits.
 */
package com.peldeto.controlflex.gui.menu;

import com.peldeto.controlflex.gui.util.GuiHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;

/**
 * 多选折叠下拉：<strong>默认折叠小按钮</strong>，展开为带开关的列表：
 * 色块开关 + 主次文案（次行缩小），内建全允许/默认/完成。
 */
public class MultiSelectDropdown {

    public static final int BUTTON_H = 16;

    /**
     * A row is 28 px tall with a 2 px gap, so the row stride used by drawing and click hit-testing
     * is 30 px.
     */
    private static final int ITEM_H = 28;
    private static final int ITEM_GAP = 2;
    private static final int PAD = 6;
    private static final int HEAD_H = 20;
    private static final int FOOT_H = 22;
    /**
     * At most 8 rows are shown at once; any further rows are reached by scrolling.
     */
    private static final int MAX_VISIBLE = 8;
    /** 折叠按钮与展开面板间距（<strong>展开位置紧贴按钮，即 top+1</strong>）。 */
    private static final int MENU_GAP = 1;

    private static final int NAME_COLOR = 0xFFDDDDDD;
    /** 描述/次文字颜色。 */
    private static final int DIM_COLOR = 0xFF888888;
    /** 强调色（展开时的主文案、计数、悬停按钮）。 */
    private static final int ACCENT = 0xFF55AAFF;
    /** 名称字号比例。 */
    private static final float NAME_SCALE = 0.80f;
    /** 描述字号比例（约小一号）。 */
    private static final float DESC_SCALE = 0.70f;

    /**
     * Locked items are drawn dimmed, never show hover and ignore clicks; checked drives the
     * checkbox, and a multi-select click requests its negation.
     */
    public record Item(String id, String name, String desc, String countLabel, boolean locked, boolean checked) {
    }

    /**
     * Called from mouseClicked; onToggle receives the requested new state, which is always true in
     * single-select mode.
     */
    public interface Listener {
        void onToggle(String id, boolean newState);

        void onAllowAll();

        void onDefaultOnly();
    }

    private int x;
    private int y;
    private int w;
    /** 折叠触发框高度。 */
    private int h = BUTTON_H;

    private boolean open;
    private int menuScroll;

    /**
     * A no-op default lets mouseClicked call the listener without null checks; setListener keeps
     * it when given null.
     */
    private Listener listener = new Listener() {
        @Override
        public void onToggle(String id, boolean newState) {
        }

        @Override
        public void onAllowAll() {
        }

        @Override
        public void onDefaultOnly() {
        }
    };

    /**
     * An empty label hides that header button, but the done button is drawn even with an empty
     * label.
     */
    private String allowAllLabel = "";
    private String defaultOnlyLabel = "";
    private String doneLabel = "";
    private String summaryText = "";
    private String countText = "";
    /** 展开面板最小宽度（像素）；0 为恰好等于触发框宽。 */
    private int menuMinWidth;
    /** 展开面板右缘是否与触发框右缘对齐（用于右侧窄控件避免越出屏）。 */
    private boolean menuAlignEnd;
    /** 单选模式：点一项即选中并自动收起。 */
    private boolean singleSelect;

    private List<Item> items = List.of();

    /**
     * Geometry from the latest renderMenu call, reused by mouseClicked; until the panel is first
     * drawn these hold zeros or the previous layout.
     */
    private int lastMenuX;
    private int lastMenuY;
    private int lastMenuW;
    private int lastMenuH;
    private int lastListY;
    private int lastListH;
    /**
     * Stays 0 until the first renderMenu, and mouseScrolled then falls back to MAX_VISIBLE.
     */
    private int lastVisible;
    private int lastAllowX;
    private int lastAllowY;
    private int lastAllowW;
    private int lastDefaultX;
    private int lastDefaultY;
    private int lastDefaultW;
    private int lastDoneX;
    private int lastDoneY;
    private int lastDoneW;

    public void setListener(Listener listener) {
        this.listener = listener != null ? listener : this.listener;
    }

    public void setLabels(String allowAll, String defaultOnly, String done) {
        this.allowAllLabel = allowAll == null ? "" : allowAll;
        this.defaultOnlyLabel = defaultOnly == null ? "" : defaultOnly;
        this.doneLabel = done == null ? "" : done;
    }

    /** 小按钮主文案（已选标签）+ 右侧计数。 */
    public void setButtonTexts(String summary, String count) {
        this.summaryText = summary == null ? "" : summary;
        this.countText = count == null ? "" : count;
    }

    public void setItems(List<Item> items) {
        // Null becomes an empty list; the scroll is clamped against MAX_VISIBLE because the real
        // visible count is only known while rendering.
        this.items = items != null ? new ArrayList<>(items) : List.of();
        clampScroll();
    }

    public void setBounds(int x, int y, int w) {
        setBounds(x, y, w, BUTTON_H);
    }

    public void setBounds(int x, int y, int w, int h) {
        this.x = x;
        this.y = y;
        this.w = w;
        this.h = Math.max(1, h);
    }

    public void setMenuMinWidth(int menuMinWidth) {
        this.menuMinWidth = Math.max(0, menuMinWidth);
    }

    public void setMenuAlignEnd(boolean menuAlignEnd) {
        this.menuAlignEnd = menuAlignEnd;
    }

    public void setSingleSelect(boolean singleSelect) {
        this.singleSelect = singleSelect;
    }

    public boolean isOpen() {
        return open;
    }

    public void close() {
        this.open = false;
        // Resetting the scroll makes the next opening start at the top of the list.
        this.menuScroll = 0;
    }

    /** 仅渲染折叠小按钮（展开时带高亮）；展开列表由 {@link #renderMenu} 绘制。 */
    public void renderButton(GuiGraphicsExtractor g, int mx, int my) {
        var font = Minecraft.getInstance().font;
        boolean hover = GuiHelper.isMouseInRect(x, y, w, h, mx, my);
        GuiHelper.fillEntryCard(g, x, y, w, h, hover || open);
        // The badge is 5 px wider than the text on each side, matching the text drawn at cx + 5.
        int countW = countText.isEmpty() ? 0 : font.width(countText) + 10;
        // The summary gets what remains after both paddings, 6 px for the arrow and the badge,
        // never under 10; for w=120 and a 30-px badge that is 120-18-30=72.
        int summaryMax = Math.max(10, w - (PAD * 2 + 6) - countW);
        g.text(font, font.plainSubstrByWidth(summaryText, summaryMax),
                x + PAD, y + Math.max(1, (h - 8) / 2),
                open ? ACCENT : NAME_COLOR);
        if (!countText.isEmpty()) {
            // The badge's right edge sits PAD + 8 px in from the trigger's right edge, leaving
            // room for the arrow.
            int cx = x + w - PAD - 8 - countW;
            g.fill(cx, y + 3, cx + countW, y + h - 3, 0xFF2E2E52);
            g.text(font, countText, cx + 5, y + Math.max(1, (h - 8) / 2), ACCENT);
        }
        // 箭头留出右内边距，避免“▾”贴边。
        g.text(font, "▾", x + w - PAD * 2, y + Math.max(1, (h - 8) / 2), DIM_COLOR);
    }

    /** 绘制展开面板（应在背景绘制之后调用，使面板叠在最上层）。 */
    public void renderMenu(GuiGraphicsExtractor g, int screenWidth, int screenHeight, int mx, int my) {
        if (!open) {
            return;
        }
        var font = Minecraft.getInstance().font;
        // 面板绘制包在独立的变换栈层内（平移量为零）。
        g.pose().pushMatrix();
        g.pose().translate(0.0f, 0.0f);

        // With menuAlignEnd the panel shifts left so the right edges coincide; for w=80 and a
        // minimum of 140, mx0 becomes x-60.
        int menuW = Math.max(w, menuMinWidth);
        int mx0 = menuAlignEnd ? x + w - menuW : x;
        int my0 = y + h + MENU_GAP;
        // The row count and clamp come first because a shorter screen can cut rows and leave
        // menuScroll past the end.
        int visible = visibleCount(screenHeight, my0);
        clampScroll(visible);
        int listH = listHeight(visible);
        // For 3 rows, listH is 3*28+2*2=88 and menuH is 6+20+88+22+6=142.
        int menuH = PAD + HEAD_H + listH + FOOT_H + PAD;

        lastMenuX = mx0;
        lastMenuY = my0;
        lastMenuW = menuW;
        lastMenuH = menuH;
        lastVisible = visible;
        lastListY = my0 + PAD + HEAD_H;
        lastListH = listH;

        g.fill(mx0, my0, mx0 + menuW, my0 + menuH, 0xFF303030);
        GuiHelper.drawRectBorder(g, mx0, my0, menuW, menuH, 0xFF666666);

        int headY = my0 + PAD;
        lastAllowX = mx0 + PAD;
        lastAllowY = headY;
        lastAllowW = allowAllLabel.isEmpty() ? 0 : font.width(allowAllLabel) + 12;
        // The default button follows the allow button with a 6 px gap, or takes its slot when the
        // allow button is hidden.
        lastDefaultX = lastAllowW == 0 ? lastAllowX : lastAllowX + lastAllowW + 6;
        lastDefaultY = headY;
        lastDefaultW = defaultOnlyLabel.isEmpty() ? 0 : font.width(defaultOnlyLabel) + 12;
        // Header and done buttons are 16 px tall, the same height that mouseClicked hard-codes for
        // their hit tests.
        int headH = 16;
        if (lastAllowW > 0) {
            drawSmallBtn(g, font, lastAllowX, lastAllowY, lastAllowW, headH, allowAllLabel, mx, my);
        }
        if (lastDefaultW > 0) {
            drawSmallBtn(g, font, lastDefaultX, lastDefaultY, lastDefaultW, headH, defaultOnlyLabel, mx, my);
        }

        int rowX = mx0 + 2;
        int rowW = menuW - 4;
        int itemY = lastListY;
        // Only rows menuScroll up to menuScroll+visible-1 are drawn, stepping down by the 30 px
        // stride.
        int last = Math.min(items.size(), menuScroll + visible);
        for (int i = menuScroll; i < last; i++) {
            drawItem(g, font, items.get(i), rowX, itemY, rowW, mx, my);
            itemY += ITEM_H + ITEM_GAP;
        }

        if (items.size() > visible) {
            drawScrollbar(g, mx0, lastListY, menuW, listH, visible);
        }

        lastDoneW = font.width(doneLabel) + 16;
        lastDoneX = mx0 + menuW - PAD - lastDoneW;
        // The done button starts at the top of the footer strip, and its 16 px leave PAD below it.
        lastDoneY = my0 + menuH - FOOT_H;
        drawSmallBtn(g, font, lastDoneX, lastDoneY, lastDoneW, headH, doneLabel, mx, my);

        g.pose().popMatrix();
    }

    /**
     * The order of checks decides priority: header buttons, done, list rows, then the rest of the
     * panel. Any click outside the panel closes it and is still consumed, which also makes a click
     * on the trigger while open close the panel.
     */
    public boolean mouseClicked(double mx, double my) {
        int imx = (int) mx;
        int imy = (int) my;
        if (open) {
            if (lastAllowW > 0 && GuiHelper.isMouseInRect(lastAllowX, lastAllowY, lastAllowW, 16, imx, imy)) {
                listener.onAllowAll();
                return true;
            }
            if (lastDefaultW > 0 && GuiHelper.isMouseInRect(lastDefaultX, lastDefaultY, lastDefaultW, 16, imx, imy)) {
                listener.onDefaultOnly();
                return true;
            }
            if (GuiHelper.isMouseInRect(lastDoneX, lastDoneY, lastDoneW, 16, imx, imy)) {
                close();
                return true;
            }
            if (GuiHelper.isMouseInRect(lastMenuX, lastListY, lastMenuW, lastListH, imx, imy)) {
                // The row comes from the offset divided by the stride; an offset of 65 gives
                // 65/30=2, so menuScroll+2, and a click in a gap belongs to the row above it.
                int index = menuScroll + (imy - lastListY) / (ITEM_H + ITEM_GAP);
                if (index >= 0 && index < items.size()) {
                    Item item = items.get(index);
                    if (!item.locked()) {
                        // 单选：点选项即选中并收起面板；多选：色块反转。
                        boolean next = singleSelect || !item.checked();
                        listener.onToggle(item.id(), next);
                        if (singleSelect) {
                            close();
                        }
                    }
                }
                // Clicks on locked rows or on the list area are consumed even when nothing
                // changes.
                return true;
            }
            if (GuiHelper.isMouseInRect(lastMenuX, lastMenuY, lastMenuW, lastMenuH, imx, imy)) {
                return true;
            }
            close();
            return true;
        }
        if (GuiHelper.isMouseInRect(x, y, w, h, imx, imy)) {
            open = true;
            // Opening resets the scroll so the list starts at its first item.
            menuScroll = 0;
            return true;
        }
        return false;
    }

    /**
     * 展开列表滚轮。须在面板<strong>开着</strong>时<strong>先于</strong>页面/面板滚动调用，
     * 否则宿主会先卷动页面，用户就滚不了列表。
     */
    public boolean mouseScrolled(double delta) {
        if (!open) {
            return false;
        }
        // Each wheel event moves one row, whatever the size of the delta.
        if (delta > 0) {
            menuScroll = Math.max(0, menuScroll - 1);
        } else if (delta < 0) {
            // Uses the row count from the last render, so the limit matches what was actually
            // drawn.
            int visible = lastVisible > 0 ? lastVisible : MAX_VISIBLE;
            int maxScroll = Math.max(0, items.size() - visible);
            menuScroll = Math.min(maxScroll, menuScroll + 1);
        }
        // The wheel is consumed while open even at the scroll limits, so the host page does not
        // scroll underneath.
        return true;
    }

    /**
     * Returns true only when it actually closed the panel, so the host can let Escape do its usual
     * job otherwise.
     */
    public boolean handleEscape() {
        if (!open) {
            return false;
        }
        close();
        return true;
    }

    private int visibleCount(int screenHeight, int menuTop) {
        // Padding, header and footer take 6*2+20+22=54 px.
        int chrome = PAD * 2 + HEAD_H + FOOT_H;
        // The list may use space down to 5 px above the screen bottom, but at least one row's
        // height.
        int space = Math.max(ITEM_H, screenHeight - 5 - menuTop - chrome);
        // 末项之后无间距，故可用空间先补上一个 gap 再按步长向下取整。
        int stride = ITEM_H + ITEM_GAP;
        // With 100 px available, (100+2)/30=3 rows, which occupy 88 px.
        int maxBySpace = Math.max(1, (space + ITEM_GAP) / stride);
        // Capped by the item count, so an empty list gives 0 rows and a zero-height list.
        return Math.min(items.size(), Math.min(MAX_VISIBLE, maxBySpace));
    }

    private static int listHeight(int visible) {
        if (visible <= 0) {
            return 0;
        }
        return visible * ITEM_H + (visible - 1) * ITEM_GAP;
    }

    private void drawItem(GuiGraphicsExtractor g, Font font, Item item, int rowX, int rowY,
                          int rowW, int mx, int my) {
        // Locked rows never show hover, so they do not look clickable.
        boolean hovered = !item.locked() && GuiHelper.isMouseInRect(rowX, rowY, rowW, ITEM_H, mx, my);
        GuiHelper.fillEntryCard(g, rowX, rowY, rowW, ITEM_H, hovered);

        int checkX = rowX + 4;
        int checkY = rowY + 8;
        GuiHelper.drawPanelCheckbox(g, font, checkX, checkY, item.checked(), !item.locked(), hovered);

        int countW = font.width(item.countLabel());
        int countX = rowX + rowW - PAD - countW;
        g.text(font, item.countLabel(), countX, rowY + (ITEM_H - font.lineHeight) / 2, DIM_COLOR);

        // Text starts after the 4 px inset, 11 px for the checkbox and PAD.
        int textLeft = rowX + 4 + 11 + PAD;
        int textMax = Math.max(8, countX - textLeft - 8);
        // With the 9 px font line, nameH=round(7.2)=7 and descH=round(6.3)=6, so a row with a
        // description has a 7+2+6=15 px block starting (28-15)/2=6 px down.
        int nameH = Math.max(1, Math.round(font.lineHeight * NAME_SCALE));
        int descH = Math.max(1, Math.round(font.lineHeight * DESC_SCALE));
        boolean hasDesc = item.desc() != null && !item.desc().isEmpty();
        // 名称缩小 20%，描述再小一号。
        int blockH = hasDesc ? nameH + 2 + descH : nameH;
        int textY = rowY + (ITEM_H - blockH) / 2;

        int nameColor = item.locked() ? DIM_COLOR : NAME_COLOR;
        drawScaledLeft(g, font, item.name(), textLeft, textY, textMax, nameH, nameColor, NAME_SCALE);
        if (hasDesc) {
            drawScaledLeft(g, font, item.desc(), textLeft, textY + nameH + 2, textMax, descH, DIM_COLOR, DESC_SCALE);
        }
    }

    /**
     * 按像素宽裁掉超出处，再按比例缩放后左对齐绘制，并在给定高度内垂直居中。
     */
    private static void drawScaledLeft(GuiGraphicsExtractor g, Font font, String text,
                                       int x, int y, int w, int h, int color, float scale) {
        // Clipping measures unscaled text, so the width is divided by the scale; w=100 at 0.8
        // allows 98/0.8=122 unscaled px.
        int maxUnscaled = Math.max(0, (int) ((w - 2) / scale));
        String clipped = font.plainSubstrByWidth(text, maxUnscaled);
        g.pose().pushMatrix();
        // Centers the scaled line height inside h; the offset never goes negative.
        g.pose().translate(x, y + Math.max(0.0f, (h - Math.round(font.lineHeight * scale)) / 2.0f));
        g.pose().scale(scale, scale);
        g.text(font, clipped, 0, 0, color, false);
        g.pose().popMatrix();
    }

    private void clampScroll() {
        clampScroll(MAX_VISIBLE);
    }

    private void clampScroll(int visible) {
        // Treating visible as at least 1 keeps the limit at size-1 even when no rows fit.
        int maxScroll = Math.max(0, items.size() - Math.max(1, visible));
        menuScroll = Math.min(Math.max(0, menuScroll), maxScroll);
    }

    private void drawSmallBtn(GuiGraphicsExtractor g, Font font, int bx, int by, int bw, int bh,
                              String label, int mx, int my) {
        boolean hover = GuiHelper.isMouseInRect(bx, by, bw, bh, mx, my);
        GuiHelper.fillEntryCard(g, bx, by, bw, bh, hover);
        g.text(font, label, bx + 6, by + Math.max(1, (bh - 8) / 2), hover ? ACCENT : 0xFFCCCCCC);
    }

    private void drawScrollbar(GuiGraphicsExtractor g, int mx0, int listY, int menuW,
                               int listH, int visible) {
        int trackX = mx0 + menuW - 5;
        g.fill(trackX, listY, trackX + 2, listY + listH, 0xFF222222);
        // A floor of 1 keeps the thumb position division from dividing by zero.
        int maxScroll = Math.max(1, items.size() - visible);
        // The thumb is proportional to the visible share; 8 rows (238 px) of 16 items give 119 px,
        // never under 4.
        int thumbH = Math.max(4, listH * visible / items.size());
        int thumbTravel = Math.max(0, listH - thumbH);
        // Scroll 4 of a maximum 8 puts the thumb halfway along its travel.
        int thumbY = listY + (int) ((long) menuScroll * thumbTravel / maxScroll);
        g.fill(trackX, thumbY, trackX + 2, thumbY + thumbH, 0xFF888888);
    }
}
