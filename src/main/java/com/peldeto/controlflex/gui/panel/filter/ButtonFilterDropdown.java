/*
 * Draws and drives the button filter popup: a search box, a select-all/invert row, and a
 * scrollable list of checkbox rows with usage counts. The host must call layoutBelow before
 * drawing or hit testing, because it sets the box bounds and list band that extractRenderState,
 * mouseClicked and mouseScrolled share. The list shown is cachedRows narrowed by the current
 * search text through ButtonFilterCatalog. Clicks change a BindingFilterState through
 * BindingFilterSelection and then run the caller's callback.
 */
package com.peldeto.controlflex.gui.panel.filter;

import com.peldeto.controlflex.bridge.MixinBridges;
import com.peldeto.controlflex.gui.panel.BindingPanelHost;
import com.peldeto.controlflex.gui.util.GuiHelper;
import com.mojang.blaze3d.platform.cursor.CursorTypes;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.network.chat.Component;

/**
 * 按键逻辑下拉：搜索框、「全选 / 反选」行与按键列表。
 */
public final class ButtonFilterDropdown {

    /**
     * One list entry: a plain or group filter id, its label, and how many binding rows use it; a
     * count of 0 greys the row out.
     */
    public record Row(String buttonId, String displayName, int usageCount) {}

    /**
     * Scrolling, hit testing and drawing all step by this height, and one wheel notch moves one
     * row.
     */
    private static final int ROW_H = 16;

    /** 名称文字相对 checkbox 左缘的偏移。 */
    private static final int ROW_LABEL_GAP = 17;

    private boolean open;
    private EditBox searchBox;
    /**
     * Pixels scrolled from the list top; clamped to the filtered content height each time the list
     * is drawn or clicked.
     */
    private int scrollPixels;

    /**
     * Popup bounds in screen pixels, set only by layoutBelow.
     */
    private int boxX;
    private int boxY;
    private int boxW;
    private int boxH;

    /**
     * Vertical band of the scrollable list; listInnerH is never negative and serves as the scissor
     * height.
     */
    private int listTopY;
    private int listBottomY;
    private int listInnerH;

    /**
     * Starts empty and is replaced only by open or updateRows.
     */
    private List<Row> cachedRows = List.of();

    public boolean isOpen() {
        return open;
    }

    public void close() {
        // Keeps the search text and rows; the next open clears the text anyway.
        open = false;
        if (searchBox != null) {
            searchBox.setFocused(false);
        }
        scrollPixels = 0;
    }

    public void open(List<Row> rows) {
        // Stores the given list, creates the search box on first use, then clears and focuses it
        // so typing goes straight into the search.
        cachedRows = rows;
        open = true;
        scrollPixels = 0;
        ensureSearchBox();
        searchBox.setValue("");
        searchBox.setFocused(true);
    }

    public void updateRows(List<Row> rows) {
        // A null list or a closed popup leaves the cached rows unchanged, so refreshes that arrive
        // after close are dropped.
        if (open && rows != null) {
            cachedRows = rows;
        }
    }

    private void ensureSearchBox() {
        if (searchBox != null) {
            return;
        }
        Font font = Minecraft.getInstance().font;
        // Created at a placeholder size; layoutBelow sets its real position and width.
        searchBox = new EditBox(font, 0, 0, 10, 14, Component.empty());
        searchBox.setMaxLength(48);
        searchBox.setBordered(true);
        searchBox.setHint(Component.translatable(
                "controlflex.binding_panel.filter.buttons.search"));
    }

    public void tick() {}

    public void layoutBelow(int anchorLeft, int anchorRight, int anchorBottomY, int panelRight, int panelBottom) {
        // Width is clamped to 200–280, then the box shifts left to stay 4 px inside the panel's
        // right edge; height is the room below the anchor, clamped to 120–280. With anchorLeft 100
        // and panelRight 600, the room of 496 gives width 280 and x stays 100.
        boxW = Math.min(280, Math.max(200, panelRight - anchorLeft - 4));
        boxX = Math.min(anchorLeft, panelRight - boxW - 4);
        boxY = anchorBottomY + 2;
        int maxH = panelBottom - boxY - 6;
        boxH = Math.min(280, Math.max(120, maxH));

        ensureSearchBox();
        int pad = 6;
        int searchY = boxY + pad;
        searchBox.setX(boxX + pad);
        searchBox.setY(searchY);
        searchBox.setWidth(boxW - pad * 2);
        MixinBridges.setWidgetHeight(searchBox, 14);

        // The select-all row starts 18 px below the search top (12 + 6) and the list 16 px below
        // that. mouseClicked repeats this arithmetic and extractRenderState works back from
        // listTopY, so all three must change together.
        int bulkY = searchY + 12 + 6;
        listTopY = bulkY + 16;
        listBottomY = boxY + boxH - pad;
        listInnerH = Math.max(0, listBottomY - listTopY);
    }

    public boolean containsPoint(double mx, double my) {
        // Bounds are half-open, and the check is false while closed, so a closed popup never
        // captures pointer input.
        return open && mx >= boxX && mx < boxX + boxW && my >= boxY && my < boxY + boxH;
    }

    public boolean searchFocused() {
        return open && searchBox != null && searchBox.isFocused();
    }

    public boolean charTyped(CharacterEvent event) {
        // Forwarded whenever the popup is open; the search box itself decides whether to consume
        // the character.
        if (open && searchBox != null) {
            return searchBox.charTyped(event);
        }
        return false;
    }

    public boolean keyPressed(KeyEvent event) {
        if (open && searchBox != null) {
            return searchBox.keyPressed(event);
        }
        return false;
    }

    public boolean mouseScrolled(double mx, double my, double delta) {
        // Wheel input over the search box is left to other handlers.
        if (!containsPoint(mx, my)) {
            return false;
        }
        if (searchBox != null && searchBox.isMouseOver(mx, my)) {
            return false;
        }
        int maxScroll = Math.max(0, totalListHeight(filterVisible()) - listInnerH);
        // Scrolling by delta 1 subtracts 16 px, and the result is clamped between 0 and the
        // content height minus listInnerH; 20 visible rows (320 px) in a 200 px list allow at most
        // 120.
        scrollPixels = (int) Math.max(0, Math.min(maxScroll, scrollPixels - delta * ROW_H));
        return true;
    }

    public boolean mouseClicked(MouseButtonEvent event,
                                boolean isBeforeDrag,
                                BindingFilterState state,
                                Runnable onChanged) {
        double mx = event.x();
        double my = event.y();
        int button = event.button();
        // Only mouse button 1 is handled; any other button, or a click outside the box, is left
        // unconsumed.
        if (!open || button != 1) {
            return false;
        }
        if (!containsPoint(mx, my)) {
            return false;
        }
        int pad = 6;
        int searchY = boxY + pad;
        int bulkY = searchY + 12 + 6;
        // The search box gets the first chance at the click; if it consumes it, nothing else runs.
        if (searchBox != null && searchBox.mouseClicked(event, isBeforeDrag)) {
            return true;
        }
        int bx = boxX + pad;
        int bw = boxW - pad * 2;
        int btnY = bulkY;
        Font font = Minecraft.getInstance().font;
        // Rebuilt from the same keys and widths as when drawing, so the hit zones line up with the
        // drawn labels.
        FilterBulkActionsRow.Layout bulk = FilterBulkActionsRow.layout(
                font, bx, bw,
                "controlflex.binding_panel.filter.buttons.select_all",
                "controlflex.binding_panel.filter.buttons.invert");
        // Bulk actions apply to the rows that match the current search, and the full cached list
        // is passed along as well.
        if (FilterBulkActionsRow.clickSelectAll(mx, my, btnY, bulk)) {
            List<Row> visible = filterVisible();
            BindingFilterSelection.selectAllVisibleButtons(state, visible, cachedRows);
            onChanged.run();
            return true;
        }
        if (FilterBulkActionsRow.clickInvert(mx, my, btnY, bulk)) {
            List<Row> visible = filterVisible();
            BindingFilterSelection.invertVisibleButtons(state, visible, cachedRows);
            onChanged.run();
            return true;
        }
        // Clicks inside the box but off the list are still consumed, so they do not reach widgets
        // beneath.
        if (my < listTopY || my >= listBottomY) {
            return true;
        }
        List<Row> visible = filterVisible();
        int contentH = totalListHeight(visible);
        int maxScroll = Math.max(0, contentH - listInnerH);
        // Clamped again because the search text may have shortened the list since the last draw.
        scrollPixels = Math.min(scrollPixels, maxScroll);
        // With scrollPixels 20 and a click 30 px below listTopY, relY is 50 and idx is 50 / 16 =
        // 3.
        int relY = (int) my - listTopY + scrollPixels;
        int idx = relY / ROW_H;
        if (idx < 0 || idx >= visible.size()) {
            return true;
        }
        Row row = visible.get(idx);
        int rowTop = listTopY + idx * ROW_H - scrollPixels;
        if (my < rowTop || my >= rowTop + ROW_H) {
            return true;
        }
        // The checkbox toggles this id. The 18 px zone at the right edge, where the arrow is
        // drawn, selects only this id and closes the popup. Clicks elsewhere on the row change
        // nothing but are consumed.
        int cbX = boxX + pad;
        int cbY = rowTop + 2;
        int linkRight = boxX + boxW - pad;
        int linkLeft = linkRight - 18;
        if (GuiHelper.isMouseOverPanelCheckbox(mx, my, cbX, cbY)) {
            BindingFilterSelection.toggleButton(state, row.buttonId(), catalogButtonIds(cachedRows));
            onChanged.run();
            return true;
        }
        if (mx >= linkLeft && mx < linkRight) {
            BindingFilterSelection.selectOnlyButton(state, row.buttonId());
            onChanged.run();
            close();
            return true;
        }
        return true;
    }

    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY,
                            BindingPanelHost screen, BindingFilterState state) {
        // Draws nothing while closed. The finally blocks close the scissor and the embedded panel
        // even if drawing throws.
        if (!open) {
            return;
        }
        Font font = Minecraft.getInstance().font;

        GuiHelper.beginEmbeddedTooltipPanel(g, boxX, boxY, boxW, boxH);
        try {
            int pad = 6;
            if (searchBox != null) {
                searchBox.extractRenderState(g, mouseX, mouseY, 0f);
            }

            int bulkY = listTopY - 16;
            int bx = boxX + pad;
            int bw = boxW - pad * 2;
            FilterBulkActionsRow.Layout bulk = FilterBulkActionsRow.layout(
                    font, bx, bw,
                    "controlflex.binding_panel.filter.buttons.select_all",
                    "controlflex.binding_panel.filter.buttons.invert");
            FilterBulkActionsRow.extractRenderState(g, font, bulkY, bulk);

            List<Row> visible = filterVisible();
            int contentH = totalListHeight(visible);
            int maxScroll = Math.max(0, contentH - listInnerH);
            scrollPixels = Math.min(scrollPixels, maxScroll);

            screen.enableScaledScissor(g, boxX + 1, listTopY, boxW - 2, listInnerH);
            try {
                int y = listTopY - scrollPixels;
                for (Row row : visible) {
                    // Rows wholly outside the band are skipped but still advance y, so positions
                    // stay in step with the index arithmetic in mouseClicked.
                    if (y + ROW_H < listTopY || y >= listBottomY) {
                        y += ROW_H;
                        continue;
                    }
                    boolean rowHovered = mouseX >= boxX && mouseX < boxX + boxW
                            && mouseY >= y && mouseY < y + ROW_H;
                    if (rowHovered) {
                        g.requestCursor(CursorTypes.POINTING_HAND);
                    }
                    boolean zero = row.usageCount() == 0;
                    // Unused rows draw both label and count in darker grey.
                    int textColor = zero ? 0xFF666666 : 0xFFCCCCCC;
                    boolean checked = BindingFilterSelection.isButtonChecked(state, row.buttonId());
                    int cbY = y + 2;
                    GuiHelper.drawPanelCheckbox(g, font, boxX + pad, cbY, checked, true, mouseX, mouseY);
                    int nameX = boxX + pad + ROW_LABEL_GAP;
                    // Labels are cut to the box width minus 95 px, leaving room for the count and
                    // arrow on the right.
                    String name = font.plainSubstrByWidth(row.displayName(), boxW - 95);
                    g.text(font, name, nameX, y + 4, textColor);
                    String cnt = I18n.get("controlflex.binding_panel.filter.buttons.usage_count", row.usageCount());
                    int cw = font.width(cnt);
                    // The count is right-aligned 22 px in from the inner edge, just left of the
                    // arrow drawn 12 px in.
                    g.text(font, cnt, boxX + boxW - pad - cw - 22, y + 4,
                            zero ? 0xFF555555 : 0xFF888888);
                    g.text(font, "›", boxX + boxW - pad - 12, y + 4, 0xFF55AAFF);
                    y += ROW_H;
                }
            } finally {
                g.disableScissor();
            }
        } finally {
            GuiHelper.endEmbeddedTooltipPanel(g);
        }
    }

    private List<Row> filterVisible() {
        // Trimmed and lower-cased with Locale.ROOT, as dropdownRowMatchesSearch expects; before
        // the box exists the query is empty and every row passes. The list is recomputed on each
        // call, so it follows the live text.
        String q = searchBox == null ? "" : searchBox.getValue().trim().toLowerCase(Locale.ROOT);
        List<Row> out = new ArrayList<>();
        for (Row r : cachedRows) {
            if (rowMatchesSearch(r, q)) {
                out.add(r);
            }
        }
        return out;
    }

    private static boolean rowMatchesSearch(Row row, String qLower) {
        return ButtonFilterCatalog.dropdownRowMatchesSearch(row, qLower);
    }

    private static int totalListHeight(List<Row> visible) {
        return visible.size() * ROW_H;
    }

    private static Collection<String> catalogButtonIds(List<Row> rows) {
        // Ids of every cached row, whatever the search, handed to toggleButton as the full
        // catalog.
        return rows.stream().map(Row::buttonId).toList();
    }

    /** 构建列表数据。 */
    public static List<Row> buildRows(List<RawRow> rawRows) {
        // Yields the same entries and order as ButtonFilterCatalog.buildDropdownRows.
        return ButtonFilterCatalog.buildDropdownRows(rawRows);
    }
}
