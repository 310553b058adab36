/*
 * Shows a modal panel listing the actions not yet enabled on one layer, filtered by a search text
 * and grouped under header rows, and enables an action on that layer when its row is clicked.
 * render lays out the panel around the host screen's search box and stores every bound in fields.
 * handleClick, handleScroll and the key handlers read those fields, so hits only line up after a
 * render has run. Rows are rebuilt from the registries on every render and click, so a freshly
 * enabled action drops out of the list on the next frame.
 */
package com.peldeto.controlflex.gui.panel;

import com.peldeto.controlflex.ControlFlex;
import com.peldeto.controlflex.binding.ActionId;
import com.peldeto.controlflex.binding.BindingRegistry;
import com.peldeto.controlflex.compat.ModCompatManager;
import com.peldeto.controlflex.compat.RegisteredActionRegistry;
import com.peldeto.controlflex.gui.panel.filter.BindingPanelCache;
import com.peldeto.controlflex.gui.widget.EditTextField;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.resources.language.I18n;

public class KeyMappingAddOverlay {

    /**
     * Translation key used both as the group key for actions with no filter group and as the text
     * of that group's header.
     */
    private static final String OTHER_GROUP_KEY = "controlflex.key_mapping.other_group";

    private final String layer;
    /**
     * The search text persists across renders and feeds buildRows, so drawing and click hit tests
     * both use its current value.
     */
    private final EditTextField searchField = new EditTextField(32);

    /**
     * Panel bounds, set by render and read by handleClick. They are all zero until the first
     * render, so a click before then falls outside the panel and returns false.
     */
    private int x;
    private int y;
    private int w;
    private int h;

    private int searchFieldX;
    private int searchFieldY;
    private int searchFieldW;

    private int contentTop;
    private int contentBottom;

    private int doneX;
    private int doneY;

    /**
     * Pixels scrolled down through the row list. It is kept between renders and clamped into
     * 0..maxScroll by render and handleScroll.
     */
    private int scrollOffset;
    private int maxScroll;

    private static final int ROW_H = 16;
    private static final int SIDE_MARGIN = 8;
    private static final int COVER_PAD = 4;
    private static final int MIN_W = 220;
    private static final int TITLE_CLEAR_GAP = 4;
    private static final int PAD = 10;
    private static final int TITLE_SEARCH_GAP = 6;
    private static final int SEARCH_H = 14;
    private static final int SEARCH_LIST_GAP = 8;
    private static final int BTN_W = 64;
    private static final int BTN_H = 16;
    private static final int BODY_BTN_GAP = 8;

    private static final int PANEL_BG = 0xFF202020;
    private static final int PANEL_BORDER = 0xFFCCCCCC;

    /**
     * One list line: a group header when title is true (actionId is null), or a clickable action
     * otherwise, with its display text already resolved.
     */
    private static final class OverlayRow {
        final boolean title;
        final String actionId;
        final String text;

        OverlayRow(boolean title, String actionId, String text) {
            this.title = title;
            this.actionId = actionId;
            this.text = text;
        }
    }

    public KeyMappingAddOverlay(String layer) {
        this.layer = layer;
        this.searchField.setHint(I18n.get("controlflex.binding_panel.search.placeholder"));
    }

    /**
     * Collects, in registry order, the action ids not yet enabled on this layer. Layer switches,
     * screen- or overlay-only actions, context-scoped actions and stale dynamic actions are never
     * offered.
     */
    private List<String> disabledActions(BindingRegistry registry) {
        List<String> out = new ArrayList<>();
        ModCompatManager mcm = ModCompatManager.getInstance();
        for (String actionId : BindingRegistry.getActionIds()) {
            if (ActionId.isLayerSwitch(actionId)) continue;
            if (RegisteredActionRegistry.getInstance().isScreenOrOverlayOnly(actionId)) continue;
            if (BindingRegistry.isContextScopedAction(actionId)) continue;
            if (mcm.isStaleDynamicAction(actionId)) continue;
            if (mcm.getLayerMembershipStore().isEnabled(actionId, layer, registry)) continue;
            out.add(actionId);
        }
        return out;
    }

    private List<OverlayRow> buildRows(BindingRegistry registry) {
        // The query is trimmed and lower-cased once. An empty query keeps every action; otherwise
        // the lower-cased localized name must contain it, e.g. "jump" matches "Auto Jump".
        String query = this.searchField.getText().trim().toLowerCase();
        List<String> filtered = new ArrayList<>();
        for (String actionId : disabledActions(registry)) {
            String name = BindingRegistry.getActionLocalizedName(actionId);
            if (!query.isEmpty() && !name.toLowerCase().contains(query)) continue;
            filtered.add(actionId);
        }

        // LinkedHashMap keeps groups in the order their first action appears, and each group keeps
        // the registry order of its actions.
        Map<String, List<String>> groups = new LinkedHashMap<>();
        for (String actionId : filtered) {
            String group = BindingRegistry.getActionFilterGroup(actionId);
            // Null or empty groups fold into one fallback group.
            if (group == null || group.isEmpty()) group = OTHER_GROUP_KEY;
            groups.computeIfAbsent(group, k -> new ArrayList<>()).add(actionId);
        }

        List<OverlayRow> rows = new ArrayList<>();
        for (var e : groups.entrySet()) {
            // The fallback group's header is translated directly because it is not a real filter
            // group.
            String title = OTHER_GROUP_KEY.equals(e.getKey())
                    ? I18n.get(OTHER_GROUP_KEY)
                    : BindingRegistry.getFilterGroupDisplayName(e.getKey());
            rows.add(new OverlayRow(true, null, "--- " + title + " ---"));
            for (String actionId : e.getValue()) {
                rows.add(new OverlayRow(false, actionId, BindingRegistry.getActionLocalizedName(actionId)));
            }
        }
        return rows;
    }

    public void render(GuiGraphicsExtractor g, int screenW, int screenH, int mouseX, int mouseY,
                       int hostSearchX, int hostSearchY, int hostSearchW, int hostTitleY) {
        List<OverlayRow> rows = buildRows(ControlFlex.getBindingRegistry());
        Font font = Minecraft.getInstance().font;

        // Width starts as the host search box plus COVER_PAD on each side, widened to MIN_W and
        // centred on the box. For example, a box at x 100 with width 150 gives a cover of 96..254
        // (158 wide), so w becomes 220 and x becomes 96 - 31 = 65.
        final int coverLeft = hostSearchX - COVER_PAD;
        final int coverRight = hostSearchX + hostSearchW + COVER_PAD;
        this.w = Math.max(MIN_W, coverRight - coverLeft);
        this.x = coverLeft - Math.max(0, (this.w - (coverRight - coverLeft)) / 2);

        // Next the panel is held inside the side margin and shrunk to fit the right edge, but
        // never below MIN_W. It is then stretched to span the search box, and shifted left if that
        // pushes it past the right margin.
        if (this.x < SIDE_MARGIN) this.x = SIDE_MARGIN;
        if (this.x + this.w > screenW - SIDE_MARGIN) {
            this.w = Math.max(MIN_W, screenW - SIDE_MARGIN - this.x);
        }
        if (this.x > hostSearchX) {
            this.w += (this.x - hostSearchX);
            this.x = hostSearchX;
        }
        if (this.x + this.w < hostSearchX + hostSearchW) {
            this.w = (hostSearchX + hostSearchW) - this.x + 4;
            if (this.x + this.w > screenW - SIDE_MARGIN) {
                this.x = Math.max(SIDE_MARGIN, screenW - SIDE_MARGIN - this.w);
            }
        }

        // The top sits at whichever is higher: just below the host title, or at the host search
        // box. The height mirrors that gap at the bottom, with a minimum of 120 px, so on a tall
        // screen the panel is vertically centred.
        int titleClearY = hostTitleY + font.lineHeight + TITLE_CLEAR_GAP;
        this.y = Math.min(titleClearY, hostSearchY);
        this.h = Math.max(120, screenH - this.y * 2);

        String title = I18n.get("controlflex.key_mapping.add_action.title");
        int titleY = this.y + PAD;
        this.searchFieldX = this.x + PAD;
        this.searchFieldY = titleY + font.lineHeight + TITLE_SEARCH_GAP;
        this.searchFieldW = Math.max(60, this.w - PAD * 2);
        // The row viewport runs from below the search field to BODY_BTN_GAP above the Done button.
        this.contentTop = this.searchFieldY + SEARCH_H + SEARCH_LIST_GAP;
        this.doneY = this.y + this.h - PAD - BTN_H;
        this.doneX = this.x + this.w - PAD - BTN_W;
        this.contentBottom = this.doneY - BODY_BTN_GAP;
        // maxScroll is the list height minus the viewport height, floored at 0; e.g. 20 rows (320
        // px) in a 200 px viewport give 120. Re-clamping keeps the offset valid when filtering
        // shrinks the list.
        this.maxScroll = Math.max(0, rows.size() * ROW_H - Math.max(0, this.contentBottom - this.contentTop));
        if (this.scrollOffset > this.maxScroll) {
            this.scrollOffset = this.maxScroll;
        }

        g.pose().pushMatrix();
        g.pose().translate(0.0F, 0.0F);

        // Dims the whole screen, then draws a one-pixel border by filling the panel and refilling
        // its inside.
        g.fill(0, 0, screenW, screenH, 0x66000000);
        g.fill(x, y, x + w, y + h, PANEL_BORDER);
        g.fill(x + 1, y + 1, x + w - 1, y + h - 1, PANEL_BG);

        g.text(font, title, x + PAD, titleY, 0xFFFFFFFF);
        searchField.extractRenderState(g, font, searchFieldX, searchFieldY, searchFieldW, SEARCH_H);

        int rowY = contentTop - scrollOffset;
        for (OverlayRow r : rows) {
            // Rows wholly outside the viewport are skipped but still advance rowY, so later rows
            // keep their positions.
            if (rowY + ROW_H <= contentTop || rowY >= contentBottom) {
                rowY += ROW_H;
                continue;
            }
            if (r.title) {
                g.text(font, r.text, x + PAD, rowY + 4, 0xFFFFFF55);
            } else {
                // Hover also requires the mouse to be inside the viewport, so a partly visible row
                // is not highlighted from outside it.
                boolean hovered = mouseX >= x + 2 && mouseX < x + w - 2
                        && mouseY >= rowY && mouseY < rowY + ROW_H
                        && mouseY >= contentTop && mouseY < contentBottom;
                if (hovered) g.fill(x + 2, rowY, x + w - 2, rowY + ROW_H, 0x40335577);
                g.text(font, r.text, x + PAD, rowY + 4, hovered ? 0xFFFFFFFF : 0xFFCCCCCC);
            }
            rowY += ROW_H;
        }

        if (maxScroll > 0) {
            int trackH = contentBottom - contentTop;
            if (trackH > 0) {
                // Thumb length follows the visible share, with a minimum of 8 px. For example,
                // track 200 and maxScroll 120 give 200*200/320 = 125, and the thumb travels the
                // remaining 75 px as the offset goes from 0 to 120.
                int thumbH = Math.max(8, trackH * trackH / Math.max(1, trackH + maxScroll));
                int thumbY = contentTop + (trackH - thumbH) * scrollOffset / Math.max(1, maxScroll);
                g.fill(x + w - 3, contentTop, x + w - 1, contentTop + trackH, 0x40000000);
                g.fill(x + w - 3, thumbY, x + w - 1, thumbY + thumbH, 0xFF555555);
            }
        }

        // Repaints the background below the viewport, hiding any part of a row that spills past
        // contentBottom, before the Done button is drawn on top.
        g.fill(x + 1, contentBottom, x + w - 1, y + h - 1, PANEL_BG);
        boolean doneHovered = mouseX >= doneX && mouseX < doneX + BTN_W && mouseY >= doneY && mouseY < doneY + BTN_H;
        drawDoneButton(g, font, doneHovered);

        g.pose().popMatrix();
    }

    /**
     * Draws the button body, then four one-pixel edges, using brighter colours while hovered.
     */
    private void drawDoneButton(GuiGraphicsExtractor g, Font font, boolean hovered) {
        int bg = hovered ? 0xFF444466 : 0xFF2A2A3E;
        g.fill(doneX, doneY, doneX + BTN_W, doneY + BTN_H, bg);
        int border = hovered ? 0xFF88AAEE : 0xFF555577;
        g.fill(doneX, doneY, doneX + BTN_W, doneY + 1, border);
        g.fill(doneX, doneY + BTN_H - 1, doneX + BTN_W, doneY + BTN_H, border);
        g.fill(doneX, doneY, doneX + 1, doneY + BTN_H, border);
        g.fill(doneX + BTN_W - 1, doneY, doneX + BTN_W, doneY + BTN_H, border);
        String label = I18n.get("controlflex.binding_panel.dispatch.close");
        g.centeredText(font, label, doneX + BTN_W / 2, doneY + 4, hovered ? 0xFFFFFFFF : 0xFFCCCCCC);
    }

    /**
     * Returns false for clicks outside the panel or on the Done button, and true for every other
     * click inside the panel. Only button 1 goes on to the hit tests.
     */
    public boolean handleClick(double mx, double my, int button) {
        if (mx < x || mx >= x + w || my < y || my >= y + h) {
            return false;
        }
        if (button != 1) return true;
        if (mx >= doneX && mx < doneX + BTN_W && my >= doneY && my < doneY + BTN_H) {
            return false;
        }
        if (mx >= searchFieldX && mx < searchFieldX + searchFieldW && my >= searchFieldY && my < searchFieldY + SEARCH_H) {
            searchField.mouseClicked(mx, my, searchFieldX, searchFieldY, searchFieldW, SEARCH_H);
            return true;
        }
        // Clicks above or below the viewport, such as on the title or padding, are consumed
        // without effect.
        if (my < contentTop || my >= contentBottom) return true;

        // Rebuilds rows with the same search text as the last render, so rowY follows the drawn
        // positions. Header rows take space but cannot be hit.
        int rowY = contentTop - scrollOffset;
        List<OverlayRow> rows = buildRows(ControlFlex.getBindingRegistry());
        for (OverlayRow r : rows) {
            if (r.title) {
                rowY += ROW_H;
                continue;
            }
            if (my >= rowY && my < rowY + ROW_H) {
                // Enables the action on this layer, saves the store, then clears
                // BindingPanelCache's raw rows. On the next buildRows the action is no longer
                // disabled and leaves the list.
                ModCompatManager.getInstance().getLayerMembershipStore().setEnabled(r.actionId, layer, true);
                ModCompatManager.getInstance().getLayerMembershipStore().save();
                BindingPanelCache.invalidateAllRawRows();
                return true;
            }
            rowY += ROW_H;
        }
        return true;
    }

    public boolean handleScroll(double delta) {
        // Returns false when there is nothing to scroll, and positive delta scrolls up. The step
        // is |delta| times ROW_H, rounded, with a minimum of 1 px: delta 1 moves 16 px and delta
        // 0.25 moves 4 px.
        if (delta == 0 || maxScroll <= 0) return false;
        int step = (int) Math.max(1, Math.round(Math.abs(delta) * ROW_H));
        scrollOffset = (delta > 0 ? Math.max(0, scrollOffset - step) : Math.min(maxScroll, scrollOffset + step));
        return true;
    }

    /**
     * Key and character input go only to the search field, whose return value says whether it was
     * consumed.
     */
    public boolean handleKeyPressed(int keyCode) {
        return searchField.keyPressed(keyCode);
    }

    public boolean handleCharTyped(char codePoint) {
        return searchField.charTyped(codePoint);
    }
}
