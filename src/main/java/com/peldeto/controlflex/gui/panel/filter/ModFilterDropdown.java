/*
 * Runs a dropdown for choosing which mods the binding filter shows, with a search box, a
 * select-all/invert row and a scrollable checkbox list. The host must call layoutBelow before
 * drawing or clicking, because it sets the box, the search box position and the list band that
 * mouseClicked, mouseScrolled and extractRenderState all read. Each of those three methods
 * recomputes the visible rows from the current search text, so the list follows typing without a
 * stored cache. Static helpers build rows either from registered actions or from the mod catalog,
 * sort both the same way, and share rowMatchesSearch with the mod list filter.
 */
package com.peldeto.controlflex.gui.panel.filter;

import com.peldeto.controlflex.binding.ActionCategory;
import com.peldeto.controlflex.binding.BindingRegistry;
import com.peldeto.controlflex.bridge.MixinBridges;
import com.peldeto.controlflex.compat.ModCompatManager;
import com.peldeto.controlflex.gui.panel.BindingPanelHost;
import com.peldeto.controlflex.gui.util.GuiHelper;
import com.peldeto.controlflex.platform.services.ModDetails;
import com.peldeto.controlflex.util.pinyin.PinyinIndex;
import com.mojang.blaze3d.platform.cursor.CursorTypes;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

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
 * 模组筛选下拉框：多选、全选与反选；定位：左缘对齐锚点、顶缘位于锚点下沿之下。
 * 当存在搜索框时，列表从文本框下方开始，避免与输入框文字重叠。
 * <p>
 * 本组件不依赖泛型 {@code Screen}；滚轮/点击等由宿主调用
 * {@link #mouseClicked}、{@link #mouseScrolled}。
 */
public final class ModFilterDropdown {

    /**
     * Fixed height of each list row and of the bulk-action row; scroll steps and the row index
     * math both divide by it.
     */
    private static final int ROW_H = 16;
    /**
     * Horizontal offset from the row's left padding to the mod name, which leaves room for the
     * checkbox.
     */
    private static final int ROW_LABEL_GAP = 17;

    private boolean open;

    private EditBox modSearchBox;

    /**
     * Scroll offset of the list in pixels; reset on open and close, and clamped to the content
     * height on every scroll, click and draw.
     */
    private int scrollPixels;

    /**
     * Bounds of the whole dropdown and of the list band below the bulk row, all set by
     * layoutBelow; listInnerH is never negative.
     */
    private int boxX;
    private int boxY;
    private int boxW;
    private int boxH;
    private int listTopY;
    private int listBottomY;
    private int listInnerH;

    public boolean isOpen() {
        return open;
    }

    /**
     * Drops focus from the search box so typed keys go back to the host, but keeps its text until
     * the next open.
     */
    public void close() {
        open = false;
        if (modSearchBox != null) modSearchBox.setFocused(false);
        scrollPixels = 0;
    }

    /**
     * Each open starts at the top of the list with an empty query, uses the hint chosen by
     * showActionMeta, and focuses the search box so typing filters at once.
     */
    public void open() {
        open = true;
        scrollPixels = 0;
        ensureSearchBox();
        modSearchBox.setValue("");
        modSearchBox.setHint(Component.translatable(showActionMeta
                ? "controlflex.binding_panel.filter.mods.search"
                : "controlflex.mod_adapt.filter.name_hint"));
        modSearchBox.setFocused(true);
    }

    /**
     * Creates the search box lazily on first use; its position and width here are replaced by
     * layoutBelow.
     */
    private void ensureSearchBox() {
        if (modSearchBox != null) return;
        Font font = Minecraft.getInstance().font;
        modSearchBox = new EditBox(font, 0, 0, 10, 14, Component.empty());
        modSearchBox.setMaxLength(48);
        modSearchBox.setBordered(true);
        modSearchBox.setHint(Component.translatable("controlflex.binding_panel.filter.mods.search"));
    }

    public void tick() {
    }

    /** 为 false 时为模组适配页复用：不显示动作数量、输入框提示为名称筛选。 */
    private boolean showActionMeta = true;

    public void setShowActionMeta(boolean showActionMeta) {
        this.showActionMeta = showActionMeta;
    }

    /**
     * Places the box under the anchor and derives its size. With action meta on, the width is the
     * space to the panel edge clamped to 200..320; for example anchorLeft 100 and panelRight 600
     * give 496, capped to 320. Otherwise the anchor width plus 24 (at least 160) is clamped to
     * 140..200 and doubled, then capped by panelRight minus 8 but not below 140: an anchor 100
     * wide gives 320, and panelRight 300 cuts that to 292.
     */
    public void layoutBelow(int anchorLeft, int anchorRight, int anchorBottomY,
                            int panelRight, int panelBottom) {
        if (showActionMeta) {
            boxW = Math.min(320, Math.max(200, panelRight - anchorLeft - 4));
        } else {
            int prefer = Math.max(anchorRight - anchorLeft + 24, 160);
            int doubled = Math.min(200, Math.max(140, prefer)) * 2;
            boxW = Math.min(doubled, Math.max(140, panelRight - 8));
        }
        // Shifts the box left so it ends 4 pixels before the panel edge, but never further left
        // than x 4.
        boxX = Math.min(anchorLeft, panelRight - boxW - 4);
        if (boxX < 4) boxX = 4;
        boxY = anchorBottomY + 2;
        int maxH = panelBottom - boxY - 6;
        // Height is the room left down to the panel bottom, clamped to the range 120..280.
        boxH = Math.min(280, Math.max(120, maxH));

        ensureSearchBox();
        int pad = 6;
        int searchY = boxY + pad;
        modSearchBox.setX(boxX + pad);
        modSearchBox.setY(searchY);
        modSearchBox.setWidth(boxW - pad * 2);
        MixinBridges.setWidgetHeight(modSearchBox, 14);

        // Stacks search box, bulk row and list: with boxY 50 the search box sits at 56, the bulk
        // row at 74 and the list starts at 90; a box 200 high ends the list at 244, leaving 154
        // pixels of list.
        int bulkY = searchY + 18;
        listTopY = bulkY + ROW_H;
        listBottomY = boxY + boxH - pad;
        listInnerH = Math.max(0, listBottomY - listTopY);
    }

    /**
     * Hit-test for the whole dropdown; always false while closed.
     */
    public boolean containsPoint(double mx, double my) {
        return open && mx >= boxX && mx < boxX + boxW && my >= boxY && my < boxY + boxH;
    }

    /** 模组名搜索框是否占用键盘输入。 */
    public boolean modSearchFocused() {
        return open && modSearchBox != null && modSearchBox.isFocused();
    }

    public void setModSearchFocused(boolean focused) {
        if (modSearchBox != null) modSearchBox.setFocused(focused);
    }

    /**
     * Keyboard input goes to the search box only while open; returning false lets the host handle
     * it instead.
     */
    public boolean charTyped(CharacterEvent event) {
        if (!open || modSearchBox == null) return false;
        return modSearchBox.charTyped(event);
    }

    public boolean keyPressed(KeyEvent event) {
        if (!open || modSearchBox == null) return false;
        return modSearchBox.keyPressed(event);
    }

    /**
     * Returns false outside the box or over the search box so the host can scroll instead. One
     * wheel notch moves one row: delta 1 subtracts 16 pixels, and the result is clamped between 0
     * and the content height minus the list height.
     */
    public boolean mouseScrolled(double mx, double my, double delta, List<Row> allRows) {
        if (!containsPoint(mx, my)) return false;
        if (modSearchBox != null && modSearchBox.isMouseOver(mx, my)) return false;
        int maxScroll = Math.max(0, totalListHeight(filterVisible(allRows)) - listInnerH);
        scrollPixels = (int) Math.max(0, Math.min(maxScroll, scrollPixels - delta * ROW_H));
        return true;
    }

    /**
     * Handles the search box, then the bulk buttons, then list rows; only mouse button 1 is
     * handled, and every click of that button inside the box returns true so it does not reach
     * controls underneath.
     */
    public boolean mouseClicked(MouseButtonEvent event, boolean isBeforeDrag,
                               BindingFilterState state,
                               List<Row> allRows,
                               Runnable onChanged) {
        double mx = event.x();
        double my = event.y();
        int button = event.button();
        if (!open || button != 1) return false;
        if (!containsPoint(mx, my)) return false;

        // Recomputes the same offsets as layoutBelow, so the bulk row here must match where it was
        // laid out and drawn.
        int pad = 6;
        int searchY = boxY + pad;
        int bulkY = searchY + 18;

        if (modSearchBox != null && modSearchBox.mouseClicked(event, isBeforeDrag)) {
            return true;
        }

        int bx = boxX + pad;
        int bw = boxW - pad * 2;
        int btnY = bulkY;
        Font font = Minecraft.getInstance().font;
        // The bulk layout is rebuilt from the same font and keys as in extractRenderState, so the
        // hit areas line up with the drawn buttons.
        FilterBulkActionsRow.Layout bulk = FilterBulkActionsRow.layout(font, bx, bw,
                "controlflex.binding_panel.filter.mods.select_all",
                "controlflex.binding_panel.filter.mods.invert");
        // Select all and invert act on the rows left after the search filter, with the full list
        // passed alongside; onChanged tells the host the selection changed.
        if (FilterBulkActionsRow.clickSelectAll(mx, my, btnY, bulk)) {
            List<Row> visible = filterVisible(allRows);
            BindingFilterSelection.selectAllVisibleMods(state, visible, allRows);
            onChanged.run();
            return true;
        }
        if (FilterBulkActionsRow.clickInvert(mx, my, btnY, bulk)) {
            List<Row> visible = filterVisible(allRows);
            BindingFilterSelection.invertVisibleMods(state, visible, allRows);
            onChanged.run();
            return true;
        }

        // Clicks on padding outside the list band are consumed without effect.
        if (my < listTopY || my >= listBottomY) return true;

        List<Row> visible = filterVisible(allRows);
        int contentH = totalListHeight(visible);
        int maxScroll = Math.max(0, contentH - listInnerH);
        // Clamps the offset first in case the query shortened the list since the last draw, so the
        // row math below uses a reachable scroll position.
        scrollPixels = Math.min(scrollPixels, maxScroll);

        // Maps the pointer to a row: with listTopY 90, scroll 20 and my 100, relY is 30 and idx is
        // 1, whose top is 90 + 16 - 20 = 86.
        int relY = (int) my - listTopY + scrollPixels;
        int idx = relY / ROW_H;
        if (idx < 0 || idx >= visible.size()) return true;
        Row row = visible.get(idx);
        int rowTop = listTopY + idx * ROW_H - scrollPixels;
        if (my < rowTop || my >= rowTop + ROW_H) return true;

        // The checkbox sits at the left padding, and the last 18 pixels before the right padding,
        // where the arrow is drawn, form the select-only link.
        int rowLeft = boxX + pad;
        int cbX = rowLeft;
        int cbY = rowTop + 2;
        int linkRight = boxX + boxW - pad;
        int linkLeft = linkRight - 18;

        // Toggling passes the ids of every row in the full list, not just the visible ones.
        if (GuiHelper.isMouseOverPanelCheckbox(mx, my, cbX, cbY)) {
            BindingFilterSelection.toggleMod(state, row.modId(), catalogModIds(allRows));
            onChanged.run();
            return true;
        }
        // Selecting only this mod also closes the dropdown; clicks elsewhere in the row do nothing
        // but are still consumed.
        if (mx >= linkLeft && mx < linkRight) {
            BindingFilterSelection.selectOnlyMod(state, row.modId());
            onChanged.run();
            close();
            return true;
        }
        return true;
    }

    /**
     * Builds the visible rows from the trimmed, lower-cased search text, keeping the list's
     * original order; an empty query keeps every row.
     */
    private List<Row> filterVisible(List<Row> allRows) {
        String q = modSearchBox == null ? "" : modSearchBox.getValue().trim().toLowerCase(Locale.ROOT);
        List<Row> out = new ArrayList<>();
        for (Row r : allRows) {
            if (!ModFilterDropdown.rowMatchesSearch(r, q)) continue;
            out.add(r);
        }
        return out;
    }

    /**
     * 模组列表搜索：支持英文/显示名、modId，以及整串纯字母时的拼音首字母 / 中间无缝音节。
     */
    public static boolean rowMatchesSearch(Row row, String qLower) {
        // qLower must already be lower-cased; callers here lower-case it with Locale.ROOT. An
        // empty query matches every row.
        if (qLower.isEmpty()) {
            return true;
        }
        // Plain substring match on the display name first, then on the mod id.
        if (row.displayName().toLowerCase(Locale.ROOT).contains(qLower)) {
            return true;
        }
        if (row.modId().toLowerCase(Locale.ROOT).contains(qLower)) {
            return true;
        }
        // The pinyin entry is looked up with the display name in both name arguments and used only
        // when isPureAsciiLetters accepts the query, either as a substring of the initials or as a
        // syllable prefix match; any other query that failed both substring checks returns false.
        PinyinIndex.Entry e = PinyinIndex.INSTANCE.getForMod(row.modId(), row.displayName(), row.displayName());
        if (BindingFilterEngine.isPureAsciiLetters(qLower)) {
            if (e.initials().contains(qLower)) {
                return true;
            }
            return BindingFilterEngine.matchSyllablePrefix(qLower, e.syllables());
        }
        return false;
    }

    /**
     * Content height assumes every row is exactly ROW_H tall.
     */
    private static int totalListHeight(List<Row> visible) {
        return visible.size() * ROW_H;
    }

    /**
     * Ids of every row regardless of the search filter.
     */
    private static Collection<String> catalogModIds(List<Row> rows) {
        return rows.stream().map(Row::modId).toList();
    }

    /**
     * Draws nothing while closed. The panel begin/end calls and the scissor enable/disable are
     * each paired through finally blocks, so an exception while drawing rows cannot leave either
     * one open.
     */
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY,
                            BindingPanelHost screen,
                            BindingFilterState state,
                            List<Row> allRows) {
        if (!open) return;
        Font font = Minecraft.getInstance().font;
        GuiHelper.beginEmbeddedTooltipPanel(g, boxX, boxY, boxW, boxH);
        try {
        int pad = 6;

        if (modSearchBox != null) {
            modSearchBox.extractRenderState(g, mouseX, mouseY, 0);
        }

        // listTopY minus one row equals searchY + 18, the same bulk row position that mouseClicked
        // uses.
        int bulkY = listTopY - ROW_H;
        int bx = boxX + pad;
        int bw = boxW - pad * 2;
        FilterBulkActionsRow.Layout bulk = FilterBulkActionsRow.layout(font, bx, bw,
                "controlflex.binding_panel.filter.mods.select_all",
                "controlflex.binding_panel.filter.mods.invert");
        FilterBulkActionsRow.extractRenderState(g, font, bulkY, bulk);

        List<Row> visible = filterVisible(allRows);
        int contentH = totalListHeight(visible);
        int maxScroll = Math.max(0, contentH - listInnerH);
        // Clamps the scroll here too, since the visible list may have shrunk after typing.
        scrollPixels = Math.min(scrollPixels, maxScroll);

        // Clips drawing to the list band, one pixel inside the box border on each side.
        screen.enableScaledScissor(g, boxX + 1, listTopY, boxW - 2, listInnerH);
        try {
            int y = listTopY - scrollPixels;
            for (Row row : visible) {
                // Rows fully outside the band are skipped but still advance y, so later rows keep
                // their positions.
                if (y + ROW_H < listTopY || y >= listBottomY) {
                    y += ROW_H;
                    continue;
                }
                // Hover covers the full box width of the row and requests a pointing-hand cursor.
                boolean rowHovered = mouseX >= boxX && mouseX < boxX + boxW && mouseY >= y && mouseY < y + ROW_H;
                if (rowHovered) {
                    g.requestCursor(CursorTypes.POINTING_HAND);
                }

                // Rows with no actions are dimmed only when action counts are shown; with
                // showActionMeta false every row uses the normal color.
                boolean zero = showActionMeta && row.actionCount() == 0;
                int textColor = zero ? 0xFF666666 : 0xFFCCCCCC;
                boolean checked = BindingFilterSelection.isModChecked(state, row.modId());
                int cbY = y + 2;
                GuiHelper.drawPanelCheckbox(g, font, boxX + pad, cbY, checked, true, mouseX, mouseY);
                int nameX = boxX + pad + ROW_LABEL_GAP;
                // The name gets less width when the count column is shown; it is cut to fit, with
                // a floor of 8 pixels.
                int nameMax = showActionMeta ? (boxW - 95) : (boxW - 40);
                String name = font.plainSubstrByWidth(row.displayName(), Math.max(8, nameMax));
                g.text(font, name, nameX, y + 4, textColor);
                // The arrow marks the right-edge link area that selects only this mod.
                g.text(font, "›", boxX + boxW - pad - 12, y + 4, 0xFF55AAFF);

                if (showActionMeta) {
                    // The count is right-aligned 22 pixels left of the right padding, clear of the
                    // arrow.
                    String cnt = I18n.get("controlflex.binding_panel.filter.mods.action_count", row.actionCount());
                    int cw = font.width(cnt);
                    g.text(font, cnt, boxX + boxW - pad - cw - 22, y + 4,
                            zero ? 0xFF555555 : 0xFF888888);
                    if (zero) {
                        String na = I18n.get("controlflex.binding_panel.filter.mods.no_actions");
                        int nx = nameX + font.width(name) + 4;
                        // The no-actions label is drawn only when it starts more than 8 pixels
                        // left of the count text.
                        if (nx < boxX + boxW - pad - cw - 30) {
                            g.text(font, na, nx, y + 4, 0xFF555555);
                        }
                    }
                }
                y += ROW_H;
            }
        } finally {
            g.disableScissor();
        }
        } finally {
            GuiHelper.endEmbeddedTooltipPanel(g);
        }
    }

    /** 下拉列表中的一行：模组 id、展示名与动作数量。 */
    public record Row(String modId, String displayName, int actionCount) {}

    /** 动作页：按注册动作聚合模组，并包含所有活动分组。 */
    public static List<Row> buildRows(List<RawRow> rawRows, ModCompatManager mcm) {
        // Counts raw rows per mod id; three raw rows for one mod give it a count of 3.
        Map<String, Long> counts = rawRows.stream()
                .collect(Collectors.groupingBy(RawRow::modId, Collectors.counting()));
        // Active group keys come first in their returned order and raw-row mod ids are appended
        // after them; the set drops duplicates, and groups with no raw rows get count 0 from
        // getOrDefault.
        Set<String> ids = new LinkedHashSet<>(mcm.getAllActiveGroupKeys());
        for (RawRow r : rawRows) {
            ids.add(r.modId());
        }
        List<Row> rows = new ArrayList<>();
        for (String modId : ids) {
            int c = counts.getOrDefault(modId, 0L).intValue();
            String display = BindingRegistry.getFilterGroupDisplayName(modId);
            rows.add(new Row(modId, display, c));
        }
        rows.sort(MOD_ROW_ORDER);
        return rows;
    }

    /**
     * 模组适配页用：由模组目录构造列表行，动作数量为各层动态动作数与用户摇杆条目数之和。
     */
    public static List<Row> buildRowsFromCatalog(List<ModDetails> mods, ModCompatManager mcm) {
        List<Row> rows = new ArrayList<>();
        for (ModDetails mod : mods) {
            int count = 0;
            // Sums this mod's dynamic actions across every layer, treating a mod missing from a
            // layer as zero, then adds its user stick entries.
            for (String layer : com.peldeto.controlflex.binding.BindingRegistry.LAYERS) {
                count += mcm.getDynamicActionsGroupedByMod(layer)
                        .getOrDefault(mod.modId(), List.of()).size();
            }
            count += mcm.getUserStickEntryCount(mod.modId());
            // Falls back to the mod id when the display name is null or empty, so sorting and
            // searching always have text.
            String display = mod.displayName() != null && !mod.displayName().isEmpty()
                    ? mod.displayName() : mod.modId();
            rows.add(new Row(mod.modId(), display, count));
        }
        rows.sort(MOD_ROW_ORDER);
        return rows;
    }

    /**
     * Sorts by built-in section order, then rows with actions before rows without, rows with
     * actions by count descending, and finally by display name ignoring case. For example, within
     * one section counts 5, 0 and 2 order as 5, 2, 0, and two zero-count rows order by name.
     */
    private static final Comparator<Row> MOD_ROW_ORDER = (first, second) -> {
        int orderA = ActionCategory.builtinSectionOrder(first.modId());
        int orderB = ActionCategory.builtinSectionOrder(second.modId());
        if (orderA != orderB) return Integer.compare(orderA, orderB);
        boolean az = first.actionCount() == 0;
        boolean bz = second.actionCount() == 0;
        if (az != bz) return az ? 1 : -1;
        if (!az && first.actionCount() != second.actionCount()) {
            return Integer.compare(second.actionCount(), first.actionCount());
        }
        return first.displayName().compareToIgnoreCase(second.displayName());
    };
}
