/*
 * Runs a modal picker that lists mod-compatible dynamic actions grouped by filter group, so the
 * user can tick several and add their key names to the host's mod. render lays out the modal and
 * rebuilds the row list from the registry and search text each frame. It also stores the geometry
 * (list bounds, checkbox, search box, buttons) that mouseClicked and mouseScrolled hit-test
 * against, so render must run before input is routed. The selected set keeps action ids across
 * frames until OK passes each key name to Host.onKeySelected with the single layer "main" and
 * closes. open resets scroll, filter, selection and search.
 */
package com.peldeto.controlflex.gui.menu;

import com.peldeto.controlflex.binding.ActionId;
import com.peldeto.controlflex.binding.BindingRegistry;
import com.peldeto.controlflex.compat.ModCompatManager;
import com.peldeto.controlflex.gui.util.GuiHelper;
import com.peldeto.controlflex.gui.widget.EditTextField;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;

public class KeyPoolPicker {

    /** 无独立「其他」注册组时，与 filter 级联一致的展示名 */
    private static final String OTHER_GROUP_KEY = "controlflex.key_mapping.other_group";

    /**
     * Modal geometry in GUI pixels: the inner area is 360 by 280 inside a 1-pixel border, and rows
     * are 18 high for section titles and 32 for actions.
     */
    private static final int MODAL_BORDER = 1;
    private static final int MODAL_INNER_W = 360;
    private static final int MODAL_INNER_H = 280;
    private static final int PAD = 8;
    private static final int SECTION_ROW_H = 18;
    private static final int ACTION_ROW_H = 32;
    private static final int FOOTER_H = 26;

    private static final int BTN_W = 48;

    private static final int BTN_H = 16;
    private static final int BTN_GAP = 6;

    private static final int BTN_ROW_BG = 0xFF2A2A2A;
    /**
     * Offset from the row's left padding to its text, leaving room for the 11-pixel checkbox drawn
     * at the padding edge.
     */
    private static final int ROW_LABEL_GAP = 17;
    private static final int OWNER_COLOR = 0xFFFFAA44;
    private static final int SEARCH_H = 14;
    private static final int CLEAR_BTN_W = 24;

    private final Host host;
    private final EditTextField searchField = new EditTextField(64);

    private boolean open;
    /**
     * Clamped against maxScrollY, which only render recomputes from the current row list.
     */
    private int scrollY;
    private int maxScrollY;
    /**
     * When true, actions already filed under the host's mod are left out of the list.
     */
    private boolean hideAddedOnly;
    /**
     * Action ids ticked by the user; cleared on open and read when OK is pressed.
     */
    private final Set<String> selected = new HashSet<>();

    /**
     * Layout results written by layoutModal on every render and reused by the mouse handlers.
     */
    private int modalOuterX, modalOuterY;
    private int listTop, listH;
    private int filterCheckX, filterCheckY;
    private int searchX, searchY, searchW;
    private int okBtnX, cancelBtnX, btnY;

    /**
     * Callbacks into the owning screen: the mod id whose actions count as already added, screen
     * size, delivery of each chosen key name, and scissor clipping for the list.
     */
    public interface Host {
        String getModId();
        int getScreenWidth();
        int getScreenHeight();
        void onKeySelected(String keyName, List<String> layers);
        void enableScaledScissor(GuiGraphicsExtractor g, int x, int y, int w, int h);
    }

    public KeyPoolPicker(Host host) {
        this.host = host;
    }

    public boolean isOpen() {
        return open;
    }

    public void open() {
        this.open = true;
        this.scrollY = 0;
        this.hideAddedOnly = true;
        this.selected.clear();
        searchField.setHint(I18n.get("controlflex.mod_detail.picker.search"));
        searchField.setText("");
        searchField.setFocused(true);
    }

    public void close() {
        this.open = false;
        searchField.blur();
    }

    // ── display row ──

    private sealed interface DisplayRow permits SectionRow, ActionRow {}

    /**
     * Group header row; the title already includes its surrounding dashes.
     */
    private record SectionRow(String title) implements DisplayRow {}

    /**
     * One action line; selectable needs the action to be outside the current mod, without an
     * owner, dynamic, and backed by a key mapping.
     */
    private record ActionRow(
            String actionId,
            String name,
            boolean inCurrentMod,
            /** 非空表示已被其它模组创建，显示归属标签 */
            String assignedOwnerModId,
            boolean selectable) implements DisplayRow {}

    /** 从 actionId 提取按键名（冒号后部分） */
    private static String keyNameFromAction(String actionId) {
        // A colon at index 0, or no colon, returns the id unchanged; e.g. "mod:jump" gives "jump",
        // while ":jump" stays ":jump".
        int colon = actionId.indexOf(':');
        return colon > 0 ? actionId.substring(colon + 1) : actionId;
    }

    private ActionRow buildActionRow(String actionId, String currentMod, ModCompatManager mcm) {
        // An action counts as added when its filter group equals the host mod id.
        boolean inCurrentMod = currentMod.equals(BindingRegistry.getActionFilterGroup(actionId));
        String assignedOwner = resolveAssignedOwnerModId(actionId, currentMod, mcm);
        boolean ownedElsewhere = assignedOwner != null;

        // Rows in the current mod stay visible when the filter is off, but are drawn checked and
        // disabled.
        boolean selectable = !inCurrentMod && !ownedElsewhere
                && BindingRegistry.isDynamicAction(actionId)
                && mcm.getKeyMappingForAction(actionId) != null;
        String name = BindingRegistry.getActionLocalizedName(actionId);
        return new ActionRow(actionId, name, inCurrentMod, assignedOwner, selectable);
    }

    private List<DisplayRow> buildRows() {
        // Search is a case-insensitive substring match against either the key name or the
        // localized name; a blank query matches everything.
        String q = searchField.getText().trim().toLowerCase(java.util.Locale.ROOT);
        String currentMod = host.getModId();
        ModCompatManager mcm = ModCompatManager.getInstance();

        List<String> filtered = new ArrayList<>();
        for (String actionId : BindingRegistry.getActionIds()) {
            // Layer-switch actions, stale dynamic actions and any action that is not a mod-compat
            // dynamic action never appear.
            if (ActionId.isLayerSwitch(actionId)) continue;
            if (mcm.isStaleDynamicAction(actionId)) continue;
            if (!mcm.isModCompatDynamicAction(actionId)) continue;

            // Built here only for the filter test; the row objects are built again when the groups
            // are flattened.
            ActionRow meta = buildActionRow(actionId, currentMod, mcm);
            // 排除当前模组的按键（在"显示未添加"模式下）
            if (hideAddedOnly && meta.inCurrentMod()) continue;

            if (!q.isEmpty()) {
                String idLower = keyNameFromAction(actionId).toLowerCase(java.util.Locale.ROOT);
                String nameLower = meta.name().toLowerCase(java.util.Locale.ROOT);
                if (!idLower.contains(q) && !nameLower.contains(q)) continue;
            }
            filtered.add(actionId);
        }

        // LinkedHashMap keeps groups in the order their first action is met while iterating the
        // registry.
        Map<String, List<String>> groups = new LinkedHashMap<>();
        for (String actionId : filtered) {
            String group = BindingRegistry.getActionFilterGroup(actionId);
            // Actions without a group share the OTHER_GROUP_KEY bucket, whose title is localized
            // from that key instead of being looked up as a filter group.
            if (group == null || group.isEmpty()) group = OTHER_GROUP_KEY;
            groups.computeIfAbsent(group, k -> new ArrayList<>()).add(actionId);
        }

        List<DisplayRow> rows = new ArrayList<>();
        for (Map.Entry<String, List<String>> e : groups.entrySet()) {
            String title = OTHER_GROUP_KEY.equals(e.getKey())
                    ? I18n.get(OTHER_GROUP_KEY)
                    : BindingRegistry.getFilterGroupDisplayName(e.getKey());
            // Each group becomes one header followed by its action rows, in the filtered order.
            rows.add(new SectionRow("--- " + title + " ---"));
            for (String actionId : e.getValue()) {
                rows.add(buildActionRow(actionId, currentMod, mcm));
            }
        }
        return rows;
    }

    /** 暂无归属判定，始终返回 null */
    private static String resolveAssignedOwnerModId(String actionId, String currentMod,
                                                    ModCompatManager mcm) {
        return null;
    }

    private static int rowHeight(DisplayRow row) {
        return row instanceof SectionRow ? SECTION_ROW_H : ACTION_ROW_H;
    }

    private static int contentHeight(List<DisplayRow> rows) {
        int h = 0;
        // Total list height used for maxScrollY; e.g. one header and three actions give 18 + 3 *
        // 32 = 114.
        for (DisplayRow row : rows) h += rowHeight(row);
        return h;
    }

    // ── layout ──

    private void layoutModal(int screenW, int screenH) {
        // Centres the modal; on a 480 by 320 screen the 362 by 282 outer box starts at (59, 19).
        int outerW = MODAL_INNER_W + MODAL_BORDER * 2;
        int outerH = MODAL_INNER_H + MODAL_BORDER * 2;
        modalOuterX = (screenW - outerW) / 2;
        modalOuterY = (screenH - outerH) / 2;

        int innerX = modalOuterX + MODAL_BORDER;
        int innerY = modalOuterY + MODAL_BORDER;

        Font font = Minecraft.getInstance().font;
        int titleY = innerY + PAD;
        String filterLabel = I18n.get("controlflex.mod_detail.picker.filter_unadded");
        // 复选框边长 11，再加 4 像素间距
        int filterBlockW = 11 + 4 + font.width(filterLabel);
        // The filter checkbox and its label are right-aligned against the inner padding, on the
        // title line.
        filterCheckX = innerX + MODAL_INNER_W - PAD - filterBlockW;
        // Vertically centres the 11-pixel box on a font line; the max keeps it from rising when
        // the line is shorter than the box.
        filterCheckY = titleY + Math.max(0, (font.lineHeight - 11) / 2);

        // render repeats this sepY formula, so the separator it draws lines up with the search box
        // and list placed here.
        int sepY = titleY + font.lineHeight + 3;
        searchY = sepY + 4;
        searchX = innerX + PAD;
        searchW = MODAL_INNER_W - PAD * 2;
        listTop = searchY + SEARCH_H + 6;

        int footerTop = innerY + MODAL_INNER_H - FOOTER_H;
        // The list fills the space between the search box and the footer minus a 4-pixel gap,
        // never going negative.
        listH = Math.max(0, footerTop - listTop - 4);

        // Buttons sit (26 - 16) / 2 = 5 pixels below the footer top, OK at the right edge and
        // Cancel to its left.
        btnY = footerTop + (FOOTER_H - BTN_H) / 2;
        okBtnX = innerX + MODAL_INNER_W - PAD - BTN_W;
        cancelBtnX = okBtnX - BTN_GAP - BTN_W;
    }

    // ── render ──

    public void render(GuiGraphicsExtractor g, int screenW, int screenH, int mx, int my) {
        if (!open) return;

        // Layout is recomputed every frame, so a resized screen moves the drawn modal and the
        // hit-test geometry together.
        layoutModal(screenW, screenH);
        Font font = Minecraft.getInstance().font;

        int innerX = modalOuterX + MODAL_BORDER;
        int innerY = modalOuterY + MODAL_BORDER;

        // Rows come fresh from the registry each frame, so search and registry changes show at
        // once.
        List<DisplayRow> rows = buildRows();
        ModCompatManager mcm = ModCompatManager.getInstance();

        g.pose().pushMatrix();
        g.pose().translate(0, 0);

        // Dims the whole screen behind the modal.
        g.fill(0, 0, screenW, screenH, 0x66000000);

        GuiHelper.drawTooltipChrome(g, modalOuterX, modalOuterY, MODAL_INNER_W, MODAL_INNER_H);

        int titleY = innerY + PAD;
        // The title is cut to the width left of the filter checkbox, with a 40-pixel minimum.
        int titleMaxW = Math.max(40, filterCheckX - (innerX + PAD) - PAD);
        g.text(font,
                Component.literal(font.plainSubstrByWidth(I18n.get("controlflex.mod_detail.picker.title"), titleMaxW))
                    .withStyle(Style.EMPTY.withBold(true)),
                innerX + PAD, titleY, 0xFFFFFFFF);

        GuiHelper.drawPanelCheckbox(g, font, filterCheckX, filterCheckY, hideAddedOnly, true, mx, my);
        g.text(font, I18n.get("controlflex.mod_detail.picker.filter_unadded"),
                filterCheckX + 11 + 4,
                titleY + 2, 0xFFCCCCCC);

        int sepY = titleY + font.lineHeight + 3;
        g.fill(innerX + PAD, sepY, innerX + MODAL_INNER_W - PAD, sepY + 1, 0xFF555555);

        searchField.extractRenderState(g, font, searchX, searchY, searchW, SEARCH_H,
                I18n.get("controlflex.radial.edit.clear_search"), CLEAR_BTN_W, mx, my);

        int listRight = innerX + MODAL_INNER_W - PAD;
        // Clips row drawing to the list area; the finally block ends the scissor even if a row
        // throws.
        host.enableScaledScissor(g, innerX + PAD, listTop, listRight - (innerX + PAD), listH);
        try {
            int rowY = listTop - scrollY;
            for (DisplayRow row : rows) {
                int rh = rowHeight(row);
                // Rows wholly above or below the window are skipped but still advance rowY, so
                // later rows keep their positions.
                if (rowY + rh <= listTop || rowY >= listTop + listH) {
                    rowY += rh;
                    continue;
                }

                if (row instanceof SectionRow section) {
                    g.text(font, section.title(), innerX + PAD, rowY + 4, 0xFFFFFF55);
                    g.fill(innerX + PAD, rowY + SECTION_ROW_H - 1,
                            innerX + MODAL_INNER_W - PAD, rowY + SECTION_ROW_H, 0xFF222226);
                } else if (row instanceof ActionRow action) {
                    renderActionRow(g, font, mcm, innerX, rowY, mx, my, action);
                }
                rowY += rh;
            }
        } finally {
            g.disableScissor();
        }

        // maxScrollY is set after drawing, so an offset that overshoots once the list shrinks is
        // pulled back for the next frame; e.g. 400 pixels of rows in a 200-pixel list allow
        // scrolling to 200.
        maxScrollY = Math.max(0, contentHeight(rows) - listH);
        scrollY = Math.min(scrollY, maxScrollY);

        // Headers only exist alongside actions, so this shows the empty message whenever filtering
        // leaves no actions.
        boolean hasActionRow = rows.stream().anyMatch(r -> r instanceof ActionRow);
        if (!hasActionRow) {
            g.centeredText(font, I18n.get("controlflex.mod_detail.picker.empty"),
                    innerX + MODAL_INNER_W / 2, listTop + Math.max(8, listH / 2 - 4), 0xFFCCCCCC);
        }

        int footerTop = innerY + MODAL_INNER_H - FOOTER_H;
        g.fill(innerX, footerTop, innerX + MODAL_INNER_W, innerY + MODAL_INNER_H, BTN_ROW_BG);
        // OK is drawn disabled until at least one action is ticked.
        boolean canAdd = !selected.isEmpty();
        drawFooterButton(g, font, okBtnX, btnY, I18n.get("controlflex.mod_detail.picker.ok"), mx, my, canAdd);
        drawFooterButton(g, font, cancelBtnX, btnY, I18n.get("controlflex.mod_detail.picker.cancel"), mx, my, true);

        g.pose().popMatrix();
    }

    private void renderActionRow(GuiGraphicsExtractor g, Font font, ModCompatManager mcm,
                                  int innerX, int rowY, int mx, int my, ActionRow action) {
        // Actions already in the current mod show checked whether or not they are in the selection
        // set.
        boolean checked = action.inCurrentMod() || selected.contains(action.actionId());
        // Hover covers the full row width, but only selectable rows get the highlight.
        boolean hovered = mx >= innerX + PAD && mx < innerX + MODAL_INNER_W - PAD
                && my >= rowY && my < rowY + ACTION_ROW_H;
        if (hovered && action.selectable()) {
            g.fill(innerX + PAD, rowY, innerX + MODAL_INNER_W - PAD, rowY + ACTION_ROW_H, 0x22000000);
        }

        int cbY = rowY + (ACTION_ROW_H - 11) / 2;
        GuiHelper.drawPanelCheckbox(g, font, innerX + PAD, cbY, checked, action.selectable(), mx, my);

        int textX = innerX + PAD + ROW_LABEL_GAP;
        int textRight = innerX + MODAL_INNER_W - PAD;
        String ownerLabel = null;
        if (action.assignedOwnerModId() != null) {
            ownerLabel = mcm.getModDisplayName(action.assignedOwnerModId());
        }
        int ownerW = ownerLabel != null ? font.width(ownerLabel) : 0;
        // Text width leaves room for the owner label plus padding when one is shown, and never
        // drops below 40 pixels.
        int textMaxW = Math.max(40, textRight - textX - (ownerW > 0 ? ownerW + PAD : 0));

        // Unselectable rows are greyed on both lines.
        int line1Color = action.selectable() ? 0xFFDDDDDD : 0xFF666666;
        int line2Color = action.selectable() ? 0xFF888888 : 0xFF555555;

        String nameLine = font.plainSubstrByWidth(action.name(), textMaxW);
        // The second line shows the key name taken from the id.
        String idLine = font.plainSubstrByWidth(keyNameFromAction(action.actionId()), textMaxW);

        g.text(font, nameLine, textX, rowY + 4, line1Color);
        g.text(font, idLine, textX, rowY + 16, line2Color);

        if (ownerLabel != null) {
            g.text(font, ownerLabel, textRight - ownerW, rowY + 4, OWNER_COLOR);
        }

        g.fill(innerX + PAD, rowY + ACTION_ROW_H - 1, innerX + MODAL_INNER_W - PAD, rowY + ACTION_ROW_H, 0xFF222226);
    }

    private static void drawFooterButton(GuiGraphicsExtractor g, Font font,
                                            int x, int y, String label, int mx, int my, boolean enabled) {
        // A disabled button never shows hover.
        boolean hovered = enabled && GuiHelper.isMouseInRect(x, y, BTN_W, BTN_H, mx, my);
        GuiHelper.fillEntryCard(g, x, y, BTN_W, BTN_H, hovered);
        int color = enabled ? (hovered ? 0xFFFFFFFF : 0xFFCCCCCC) : 0xFF666666;
        // (BTN_H - 8) / 2 centres an 8-pixel text line in the 16-pixel button.
        g.centeredText(font, label, x + BTN_W / 2, y + (BTN_H - 8) / 2, color);
    }

    // ── input ──

    public boolean mouseClicked(double mx, double my, int button) {
        // Only button 1 is handled; past this check every click, inside the modal or not, is
        // consumed, so the screen beneath gets none.
        if (!open || button != 1) return false;
        int imx = (int) mx, imy = (int) my;

        // Clicks on the search box or its clear button reset scrolling so results start at the
        // top.
        if (searchField.mouseClicked(mx, my, searchX, searchY, searchW, SEARCH_H, CLEAR_BTN_W)) {
            scrollY = 0;
            return true;
        }

        if (GuiHelper.isMouseOverPanelCheckbox(mx, my, filterCheckX, filterCheckY)) {
            hideAddedOnly = !hideAddedOnly;
            scrollY = 0;
            return true;
        }

        // Rows are rebuilt with the same filters render uses and walked with the same heights and
        // scroll offset to find the clicked row.
        List<DisplayRow> rows = buildRows();

        // The horizontal test spans the full outer width, so clicks in the side padding still hit
        // the row at that height.
        if (imx >= modalOuterX && imx < modalOuterX + MODAL_INNER_W + MODAL_BORDER * 2
                && imy >= listTop && imy < listTop + listH) {
            int rowY = listTop - scrollY;
            for (DisplayRow row : rows) {
                int rh = rowHeight(row);
                if (imy >= rowY && imy < rowY + rh) {
                    // A selectable row toggles its id; headers, disabled rows and empty list space
                    // swallow the click with no effect.
                    if (row instanceof ActionRow action && action.selectable()) {
                        if (selected.contains(action.actionId())) {
                            selected.remove(action.actionId());
                        } else {
                            selected.add(action.actionId());
                        }
                        return true;
                    }
                    return true;
                }
                rowY += rh;
            }
            return true;
        }

        if (GuiHelper.isMouseInRect(okBtnX, btnY, BTN_W, BTN_H, imx, imy)) {
            if (!selected.isEmpty()) {
                // Each chosen key goes to the single layer "main", once per selected id, in
                // HashSet iteration order.
                List<String> layers = List.of("main");
                for (String actionId : selected) {
                    host.onKeySelected(keyNameFromAction(actionId), layers);
                }
            }
            // OK closes the picker even when nothing is selected.
            close();
            return true;
        }
        if (GuiHelper.isMouseInRect(cancelBtnX, btnY, BTN_W, BTN_H, imx, imy)) {
            close();
            return true;
        }

        return true;
    }

    public boolean mouseScrolled(double mx, double my, double delta) {
        if (!open) return false;
        if (mx >= modalOuterX && mx < modalOuterX + MODAL_INNER_W + MODAL_BORDER * 2
                && my >= listTop && my < listTop + listH) {
            // Each scroll unit moves 16 pixels, clamped to [0, maxScrollY]; e.g. delta 1 from
            // scrollY 40 gives 24.
            scrollY = (int) Math.max(0, Math.min(maxScrollY, scrollY - delta * 16));
            return true;
        }
        return false;
    }

    public boolean charTyped(char codePoint, int modifiers) {
        if (!open) return false;
        boolean consumed = searchField.charTyped(codePoint);
        // Any consumed edit resets scrolling because the filtered list may change.
        if (consumed) scrollY = 0;
        return consumed;
    }

    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (!open) return false;
        boolean consumed = searchField.keyPressed(keyCode);
        // Consumed keys, such as edits, reset scrolling the same way typed characters do.
        if (consumed) scrollY = 0;
        return consumed;
    }

    /** 空实现，无需逐 tick 更新 */
    public void tick() {
    }
}
