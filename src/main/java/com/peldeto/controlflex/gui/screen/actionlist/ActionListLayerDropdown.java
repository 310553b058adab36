/*
 * Drives a searchable dropdown of layer rows for the action list filter, where each row carries a
 * checkbox, a binding count and a "›" link. layoutBelow must run before input handling or
 * rendering, because it fixes the box geometry that containsPoint, mouseScrolled, mouseClicked and
 * extractRenderState all read. open swaps in the row list, and filterVisible narrows it by the
 * search text on every call. Clicks on the bulk row, a checkbox or a link call
 * ActionListLayerSelection to change the shared ActionListFilterState, then run the caller's
 * onChanged callback.
 */
package com.peldeto.controlflex.gui.screen.actionlist;

import com.peldeto.controlflex.gui.panel.BindingPanelHost;
import com.peldeto.controlflex.gui.panel.filter.FilterBulkActionsRow;
import com.peldeto.controlflex.gui.util.GuiHelper;
import com.peldeto.controlflex.mixin.AbstractWidgetAccessor;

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
import net.minecraft.client.input.MouseButtonInfo;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.network.chat.Component;

/**
 * Панель выбора слоёв для вкладки списка действий.
 */
public final class ActionListLayerDropdown {
    /**
     * Height in pixels of each list row; scrolling, hit-testing and drawing all step by this
     * amount.
     */
    private static final int ROW_H = 16;
    /**
     * Horizontal offset from the checkbox's left edge to the start of the layer name.
     */
    private static final int ROW_LABEL_GAP = 17;

    /**
     * Input and rendering are ignored while this is false.
     */
    private boolean open;
    /**
     * Created lazily on first open or layout and reused afterwards, so the typed query survives
     * layout passes.
     */
    private EditBox searchBox;
    /**
     * Vertical scroll offset of the list in pixels, clamped to 0..(visible rows * ROW_H -
     * listInnerH).
     */
    private int scrollPixels;

    /**
     * Box and list bounds are written only by layoutBelow and stay zero until it runs.
     */
    private int boxX;
    private int boxY;
    private int boxW;
    private int boxH;
    private int listTopY;
    private int listBottomY;
    private int listInnerH;

    /** Строка меню слоёв */
    public record Row(String layerId, String displayName, int bindingCount) {}

    /**
     * Full unfiltered row set; filterVisible derives the shown subset from it.
     */
    private List<Row> cachedRows = List.of();

    public boolean isOpen() {
        return open;
    }

    /**
     * Resetting the scroll makes the next open start at the top of the list.
     */
    public void close() {
        open = false;
        if (searchBox != null) {
            searchBox.setFocused(false);
        }
        scrollPixels = 0;
    }

    /**
     * The query is cleared and focused, so every open starts with all rows visible and typing goes
     * straight to the search box.
     */
    public void open(List<Row> rows) {
        cachedRows = rows;
        open = true;
        scrollPixels = 0;
        ensureSearchBox();
        searchBox.setValue("");
        searchBox.setFocused(true);
    }

    /**
     * Null rows and calls while closed are ignored, so the previous rows are kept.
     */
    public void updateRows(List<Row> rows) {
        if (!open || rows == null) {
            return;
        }
        cachedRows = rows;
    }

    /**
     * The EditBox needs the client font, so it cannot be built before the game instance exists;
     * its position and width are placeholders until layoutBelow.
     */
    private void ensureSearchBox() {
        if (searchBox != null) {
            return;
        }
        Font font = Minecraft.getInstance().font;
        searchBox = new EditBox(font, 0, 0, 10, 14, Component.empty());
        searchBox.setMaxLength(48);
        searchBox.setBordered(true);
        searchBox.setHint(Component.translatable("controlflex.key_mapping.filter.layers.search"));
    }

    public void tick() {
    }

    /**
     * Width is clamped to 180..260, e.g. 300 px of room gives 260 and 100 px gives 180. The box is
     * shifted left so its right edge stays 4 px inside panelRight, and never past x=0. Height is
     * clamped to 140..220 whatever maxH is, so a short panel can be overrun.
     */
    public void layoutBelow(int anchorLeft, int anchorRight, int anchorBottomY, int panelRight,
                            int panelBottom) {
        boxW = Math.min(260, Math.max(180, panelRight - anchorLeft - 4));
        boxX = Math.min(anchorLeft, panelRight - boxW - 4);
        if (boxX < 0) {
            boxX = 0;
        }
        boxY = anchorBottomY + 2;
        int maxH = panelBottom - boxY - 6;
        boxH = Math.min(220, Math.max(140, maxH));

        ensureSearchBox();
        int pad = 6;
        int searchY = boxY + pad;
        searchBox.setX(boxX + pad);
        searchBox.setY(searchY);
        searchBox.setWidth(boxW - pad * 2);
        ((AbstractWidgetAccessor) searchBox).controlflex$setHeight(14);

        // Layout stack: search at boxY+6, bulk row 18 px lower, list 16 px after that (boxY+40).
        // With boxH 220 the list ends at boxY+214, giving listInnerH 174.
        int bulkY = searchY + 18;
        listTopY = bulkY + ROW_H;
        listBottomY = boxY + boxH - pad;
        listInnerH = Math.max(0, listBottomY - listTopY);
    }

    /**
     * Bounds are half-open, and a closed dropdown contains no point.
     */
    public boolean containsPoint(double mx, double my) {
        return open && mx >= boxX && mx < boxX + boxW && my >= boxY && my < boxY + boxH;
    }

    public boolean charTyped(CharacterEvent event) {
        return open && searchBox != null && searchBox.charTyped(event);
    }

    public boolean keyPressed(KeyEvent event) {
        return open && searchBox != null && searchBox.keyPressed(event);
    }

    /**
     * Scrolling over the search box is left to other handlers. Each wheel step moves one row, and
     * a positive delta scrolls up, e.g. delta 1 at scroll 32 gives 16. With 20 rows and listInnerH
     * 174 the maximum is 320-174=146.
     */
    public boolean mouseScrolled(double mx, double my, double delta) {
        if (!containsPoint(mx, my)) {
            return false;
        }
        if (searchBox != null && searchBox.isMouseOver(mx, my)) {
            return false;
        }
        int maxScroll = Math.max(0, filterVisible().size() * ROW_H - listInnerH);
        scrollPixels = (int) Math.max(0, Math.min(maxScroll, scrollPixels - delta * ROW_H));
        return true;
    }

    public boolean mouseClicked(double mx, double my, int button, ActionListFilterState state, Runnable onChanged) {
        if (!open || button != 1) {
            return false;
        }
        if (!containsPoint(mx, my)) {
            return false;
        }

        // These offsets must match layoutBelow and the bulk row drawn in extractRenderState.
        int pad = 6;
        int searchY = boxY + pad;
        int bulkY = searchY + 18;

        // The search box gets the click first, so clicks on it never reach the bulk buttons or the
        // rows.
        if (searchBox != null && searchBox.mouseClicked(new MouseButtonEvent(mx, my, new MouseButtonInfo(button, 0)), false)) {
            return true;
        }

        Font font = Minecraft.getInstance().font;
        int bx = boxX + pad;
        int bw = boxW - pad * 2;
        FilterBulkActionsRow.Layout bulk = FilterBulkActionsRow.layout(font, bx, bw,
                "controlflex.binding_panel.filter.buttons.select_all",
                "controlflex.binding_panel.filter.buttons.invert");

        // Bulk actions act only on rows that pass the current search, with cachedRows as the full
        // catalog.
        if (FilterBulkActionsRow.clickSelectAll(mx, my, bulkY, bulk)) {
            ActionListLayerSelection.selectAllVisible(state, filterVisible(), cachedRows);
            onChanged.run();
            return true;
        }
        if (FilterBulkActionsRow.clickInvert(mx, my, bulkY, bulk)) {
            ActionListLayerSelection.invertVisible(state, filterVisible(), cachedRows);
            onChanged.run();
            return true;
        }

        // Clicks inside the box but outside the list are still consumed (true), so nothing behind
        // the dropdown reacts.
        if (my < listTopY || my >= listBottomY) {
            return true;
        }

        List<Row> visible = filterVisible();
        int contentH = visible.size() * ROW_H;
        int maxScroll = Math.max(0, contentH - listInnerH);
        // The filter may have shrunk since the last scroll, so the offset is clamped before
        // mapping the click to a row.
        scrollPixels = Math.min(scrollPixels, maxScroll);

        // Example: a click 35 px below listTopY with scroll 16 gives relY 51 and row index 3.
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

        int cbY = rowTop + 2;
        // The last 18 px of each row form the "›" link zone drawn near the right edge.
        int linkRight = boxX + boxW - pad;
        int linkLeft = linkRight - 18;

        // Toggling is checked against the ids of every cached row, not just the visible ones, so
        // collapsing to the all-layers state sees the whole catalog.
        if (GuiHelper.isMouseOverPanelCheckbox(mx, my, boxX + pad, cbY)) {
            ActionListLayerSelection.toggleLayer(state, row.layerId(), catalogIds(cachedRows));
            onChanged.run();
            return true;
        }
        // The link shows only this layer, then closes the dropdown.
        if (mx >= linkLeft && mx < linkRight) {
            ActionListLayerSelection.selectOnlyLayer(state, row.layerId());
            onChanged.run();
            close();
            return true;
        }
        return true;
    }

    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, BindingPanelHost screen,
                                   ActionListFilterState state) {
        if (!open) {
            return;
        }
        var font = Minecraft.getInstance().font;
        GuiHelper.beginEmbeddedTooltipPanel(g, boxX, boxY, boxW, boxH);
        try {
            int pad = 6;

            if (searchBox != null) {
                searchBox.extractRenderState(g, mouseX, mouseY, 0f);
            }

            // Recomputes the same bulk-row y as layoutBelow and mouseClicked use, so drawing and
            // hit-testing line up.
            int bulkY = listTopY - ROW_H;
            int bx = boxX + pad;
            int bw = boxW - pad * 2;
            FilterBulkActionsRow.Layout bulk = FilterBulkActionsRow.layout(font, bx, bw,
                    "controlflex.binding_panel.filter.buttons.select_all",
                    "controlflex.binding_panel.filter.buttons.invert");
            FilterBulkActionsRow.extractRenderState(g, font, bulkY, bulk);

            List<Row> visible = filterVisible();
            int contentH = visible.size() * ROW_H;
            int maxScroll = Math.max(0, contentH - listInnerH);
            scrollPixels = Math.min(scrollPixels, maxScroll);

            // The scissor clips rows partly scrolled past the list edges; the 1 px inset keeps the
            // panel border visible.
            screen.enableScaledScissor(g, boxX + 1, listTopY, boxW - 2, listInnerH);
            try {
                int y = listTopY - scrollPixels;
                for (Row row : visible) {
                    // Rows wholly outside the list still advance y, so later rows keep their
                    // offset.
                    if (y + ROW_H < listTopY || y >= listBottomY) {
                        y += ROW_H;
                        continue;
                    }
                    // Layers with no bindings are dimmed but still listed and selectable.
                    boolean zero = row.bindingCount() == 0;
                    int textColor = zero ? 0xFF666666 : 0xFFCCCCCC;
                    boolean checked = ActionListLayerSelection.isLayerChecked(state, row.layerId());
                    int cbY = y + 2;
                    GuiHelper.drawPanelCheckbox(g, font, boxX + pad, cbY, checked, true, mouseX, mouseY);
                    int nameX = boxX + pad + ROW_LABEL_GAP;
                    // Names are cut to boxW-95 px to leave room for the count and the arrow on the
                    // right.
                    String name = font.plainSubstrByWidth(row.displayName(), boxW - 95);
                    g.text(font, name, nameX, y + 4, textColor);
                    String cnt = I18n.get("controlflex.binding_panel.filter.buttons.usage_count", row.bindingCount());
                    int cw = font.width(cnt);
                    // The count is right-aligned 22 px in from the inner right edge, clear of the
                    // arrow drawn 12 px in.
                    g.text(font, cnt, boxX + boxW - pad - cw - 22, y + 4,
                            zero ? 0xFF555555 : 0xFF888888);
                    g.text(font, "\u203A", boxX + boxW - pad - 12, y + 4, 0xFF55AAFF);
                    y += ROW_H;
                }
            } finally {
                g.disableScissor();
            }
        } finally {
            GuiHelper.endEmbeddedTooltipPanel(g);
        }
    }

    /**
     * A blank or whitespace-only query keeps every row. Otherwise the match is a case-insensitive
     * substring test on the display name or the layer id, using locale-independent lowercasing.
     */
    private List<Row> filterVisible() {
        String q = searchBox == null ? "" : searchBox.getValue().trim().toLowerCase(Locale.ROOT);
        List<Row> out = new ArrayList<>();
        for (Row r : cachedRows) {
            if (q.isEmpty()
                    || r.displayName().toLowerCase(Locale.ROOT).contains(q)
                    || r.layerId().toLowerCase(Locale.ROOT).contains(q)) {
                out.add(r);
            }
        }
        return out;
    }

    /**
     * Keeps duplicates and order; it is used only as the catalog for toggleLayer.
     */
    private static Collection<String> catalogIds(List<Row> rows) {
        List<String> ids = new ArrayList<>(rows.size());
        for (Row r : rows) {
            ids.add(r.layerId());
        }
        return ids;
    }

    /** Локализационный ключ подписи слоя. */
    public static String layerLabelKey(String layer) {
        // The keyboard pseudo-layer gets its own column key. Known ids and the default branch
        // yield the same "col_layer_" + id pattern.
        if (ActionListLayerSelection.isKeyboardFilter(layer)) {
            return "controlflex.key_mapping.col_keyboard";
        }
        return switch (layer) {
            case "main" -> "controlflex.key_mapping.col_layer_main";
            case "shift1" -> "controlflex.key_mapping.col_layer_shift1";
            case "shift2" -> "controlflex.key_mapping.col_layer_shift2";
            case "shift3" -> "controlflex.key_mapping.col_layer_shift3";
            case "shift4" -> "controlflex.key_mapping.col_layer_shift4";
            case "gui" -> "controlflex.key_mapping.col_layer_gui";
            default -> "controlflex.key_mapping.col_layer_" + layer;
        };
    }
}
