/*
 * Lays out, draws and handles input for a single-row filter toolbar in the mod list panel. The row
 * holds a mod dropdown button, a name search field, an adapt dropdown button and a reset button.
 * Control positions are recalculated from the panel bounds before each render, click and scroll
 * pass, and stored in fields that the hit tests read. The toolbar reads and changes the panel's
 * filter state, and calls the panel's onFilterChanged after each real change. The dropdown
 * overlays are drawn by a separate method from the main row. Mod rows must come in through
 * prepareLayout, or counts and names use an empty list.
 */
package com.peldeto.controlflex.gui.panel.filter;

import com.peldeto.controlflex.gui.panel.ModListPanel;
import com.peldeto.controlflex.gui.util.GuiHelper;
import com.peldeto.controlflex.gui.widget.EditTextField;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.input.MouseButtonInfo;
import net.minecraft.client.resources.language.I18n;

/**
 * Mod Adaptation tab toolbar: mod / name / adapt filters and reset.
 */
public final class ModListToolbar {

    private static final int LABEL_CTRL_GAP = 4;
    private static final int GROUP_GAP = 10;
    private static final int CONTROL_H = 18;
    private static final int CARD_PAD = 8;
    /**
     * Public height budget for the toolbar row; 8 px card padding plus the 18 px control height
     * come to 26, which leaves room to spare.
     */
    public static final int TOOLBAR_RESERVE_PX = 34;
    private static final int MOD_BTN_MAX_W = 110;
    private static final int MOD_BTN_MIN_W = 64;
    private static final int ADAPT_BTN_MAX_W = 110;
    private static final int ADAPT_BTN_MIN_W = 64;
    private static final int SEARCH_MIN_W = 80;
    private static final int RESET_PAD_X = 8;
    /**
     * A radius of zero gives square corners on every control and dropdown button.
     */
    private static final int CTRL_RADIUS = 0;
    private static final int LABEL_COLOR = 0xFF9A9AA6;
    /**
     * Width of the clear-search zone at the field's right end; it is passed both when the field is
     * drawn and when it is clicked.
     */
    private static final int CLEAR_BTN_W = 24;
    private static final int LIST_INSET = 8;
    private static final int ICON_INSET = 8;
    /**
     * The layout's right edge is taken from this inset plus the width of ">", not from the card's
     * right edge.
     */
    private static final int CHEVRON_INSET = 14;
    private static final float CTRL_TEXT_SCALE = 0.85f;

    private final ModListPanel panel;
    private final ModFilterDropdown modDropdown = new ModFilterDropdown();
    private final AdaptFilterDropdown adaptDropdown = new AdaptFilterDropdown();
    private final EditTextField nameSearch = new EditTextField(64);

    /**
     * The x and width fields below are written only by layoutControls and read by drawing and hit
     * testing, so they are valid only after a layout pass.
     */
    private int searchLabelX;
    private int adaptLabelX;
    private int modBtnX;
    private int modBtnY;
    private int modBtnW;
    private final int modBtnH = CONTROL_H;
    private int adaptBtnX;
    private int adaptBtnW;
    private int resetX;
    private int resetW;
    private int nameSearchX;
    private int nameSearchW;

    /**
     * Immutable snapshot of the dropdown rows; it feeds the mod dropdown, the "all" count and the
     * id-to-name lookup.
     */
    private List<ModFilterDropdown.Row> cachedModRows = List.of();

    public ModListToolbar(ModListPanel panel) {
        this.panel = panel;
        nameSearch.setHint(I18n.get("controlflex.mod_adapt.filter.name_hint"));
        nameSearch.setTextScale(CTRL_TEXT_SCALE);
    }

    /** Caches the mod rows for the dropdown and recomputes the layout. */
    public void prepareLayout(List<ModFilterDropdown.Row> modRows) {
        // A reference check skips copying when the same list instance is passed again. A null list
        // becomes empty. List.copyOf rejects null elements.
        if (modRows != cachedModRows) {
            cachedModRows = modRows == null ? List.of() : List.copyOf(modRows);
        }
        layoutControls();
    }

    private void layoutControls() {
        Font font = Minecraft.getInstance().font;
        modBtnY = panel.panelY() + CARD_PAD;
        String nameLabel = I18n.get("controlflex.mod_adapt.filter.name");
        String adaptLabel = I18n.get("controlflex.mod_adapt.filter.adapt");
        int nameLabelW = font.width(nameLabel);
        int adaptLabelW = font.width(adaptLabel);
        String resetLabel = resetButtonLabel();
        // The reset button is at least as wide as it is tall, even with a very short label.
        resetW = Math.max(CONTROL_H, font.width(resetLabel) + RESET_PAD_X * 2);

        int cardLeft = panel.panelX() + CARD_PAD;
        int cardRight = panel.panelX() + panel.panelW() - CARD_PAD;

        modBtnX = cardLeft + LIST_INSET;

        int chevronX = cardRight - CHEVRON_INSET;
        int arrowRight = chevronX + font.width(">");
        // Controls on the right are placed from right to left: reset, a 10 px gap, the adapt
        // button, then its label. The mod button is placed from the left, and the search field
        // takes whatever lies between.
        resetX = arrowRight - resetW;
        adaptBtnW = ADAPT_BTN_MAX_W;
        int adaptBtnRight = resetX - GROUP_GAP;
        adaptBtnX = adaptBtnRight - adaptBtnW;
        adaptLabelX = adaptBtnX - LABEL_CTRL_GAP - adaptLabelW;
        modBtnW = MOD_BTN_MAX_W;
        searchLabelX = modBtnX + modBtnW + GROUP_GAP;
        nameSearchX = searchLabelX + nameLabelW + LABEL_CTRL_GAP;
        int searchRight = adaptLabelX - GROUP_GAP;
        // This may be negative when the panel is narrow, which triggers the shrink step below.
        nameSearchW = searchRight - nameSearchX;

        // Narrow GUI: shrink the mod and adapt buttons to give the search field room.
        if (nameSearchW < SEARCH_MIN_W) {
            // Example: nameSearchW = 40 gives a deficit of 40. The mod button gives up min(20, 46)
            // = 20 and the adapt button gives up min(20, 46) = 20, so both become 90 px wide. The
            // field gains 20 px on each side, which makes it 80.
            int deficit = SEARCH_MIN_W - nameSearchW;
            int shrinkMod = Math.min(deficit / 2, modBtnW - MOD_BTN_MIN_W);
            modBtnW -= shrinkMod;
            deficit -= shrinkMod;
            int shrinkAdapt = Math.min(deficit, adaptBtnW - ADAPT_BTN_MIN_W);
            adaptBtnW -= shrinkAdapt;

            adaptBtnX = adaptBtnRight - adaptBtnW;
            adaptLabelX = adaptBtnX - LABEL_CTRL_GAP - adaptLabelW;
            searchLabelX = modBtnX + modBtnW + GROUP_GAP;
            nameSearchX = searchLabelX + nameLabelW + LABEL_CTRL_GAP;
            searchRight = adaptLabelX - GROUP_GAP;
            // Each button can shrink by at most 46 px (110 − 64). The field is then clamped to at
            // least 40 px, even when that still leaves less than 80.
            nameSearchW = Math.max(SEARCH_MIN_W / 2, searchRight - nameSearchX);
        }
        nameSearchW = Math.max(SEARCH_MIN_W / 2, nameSearchW);
    }

    public void renderMainRow(GuiGraphicsExtractor g, int mouseX, int mouseY) {
        // Layout is rebuilt on every frame so positions follow panel resizes. The hint is reset on
        // every frame so it shows the current language text.
        layoutControls();
        nameSearch.setHint(I18n.get("controlflex.mod_adapt.filter.name_hint"));
        Font font = Minecraft.getInstance().font;
        // With an 18 px control and 9 px text, an offset of 4 puts the labels at the vertical
        // centre of the controls.
        int labelY = modBtnY + 4;
        g.text(font, I18n.get("controlflex.mod_adapt.filter.name"), searchLabelX, labelY, LABEL_COLOR);
        g.text(font, I18n.get("controlflex.mod_adapt.filter.adapt"), adaptLabelX, labelY, LABEL_COLOR);

        drawModButton(g, font, mouseX, mouseY);
        nameSearch.extractRenderState(g, font, nameSearchX, modBtnY, nameSearchW, modBtnH,
                I18n.get("controlflex.radial.edit.clear_search"), CLEAR_BTN_W, mouseX, mouseY);

        drawAdaptButton(g, font, mouseX, mouseY);
        drawResetButton(g, font, mouseX, mouseY);
    }

    public void renderFloatingLayers(GuiGraphicsExtractor g, int mouseX, int mouseY) {
        layoutControls();
        if (modDropdown.isOpen()) {
            // Each dropdown is anchored under its own button, with the panel's right and bottom
            // edges as the limits.
            modDropdown.layoutBelow(modBtnX, modBtnX + modBtnW, modBtnY + modBtnH,
                    panel.panelX() + panel.panelW(), panel.panelY() + panel.panelH());
            modDropdown.extractRenderState(g, mouseX, mouseY, panel.settings(),
                    panel.getFilterState().modSelection(), cachedModRows);
        }
        if (adaptDropdown.isOpen()) {
            adaptDropdown.layoutBelow(adaptBtnX, adaptBtnX + adaptBtnW, modBtnY + modBtnH,
                    panel.panelX() + panel.panelW(), panel.panelY() + panel.panelH());
            adaptDropdown.render(g, mouseX, mouseY, panel.settings(), panel.getFilterState());
        }
    }

    private void drawModButton(GuiGraphicsExtractor g, Font font, int mouseX, int mouseY) {
        BindingFilterState st = panel.getFilterState().modSelection();
        boolean allSelected = BindingFilterSelection.isAllModsSelected(st);
        String label;
        if (allSelected) {
            // With every mod selected, the label shows the number of cached rows and is drawn in
            // the grey "empty" colour.
            label = I18n.get("controlflex.mod_adapt.filter.mod_all_count", cachedModRows.size());
        } else if (st.modFilterNone()) {
            label = I18n.get("controlflex.binding_panel.filter.mods.none");
        } else if (st.modIds().size() == 1) {
            String id = st.modIds().iterator().next();
            // A single selection shows that mod's display name, cut to 12 characters. The id
            // itself is shown when no row matches it.
            label = truncate(displayNameFor(id), 12);
        } else {
            label = I18n.get("controlflex.mod_adapt.filter.mod_count", st.modIds().size());
        }
        drawFilterButton(g, font, modBtnX, modBtnY, modBtnW, modBtnH, label, allSelected, mouseX,
                mouseY, CTRL_TEXT_SCALE);
    }

    private void drawAdaptButton(GuiGraphicsExtractor g, Font font, int mouseX, int mouseY) {
        ModListFilterState st = panel.getFilterState();
        boolean allSelected = st.adaptFilter() == ModAdaptFilter.ALL;
        String label = AdaptFilterDropdown.labelFor(st.adaptFilter());
        drawFilterButton(g, font, adaptBtnX, modBtnY, adaptBtnW, modBtnH, label, allSelected,
                mouseX, mouseY, CTRL_TEXT_SCALE);
    }

    private static void drawFilterButton(GuiGraphicsExtractor g, Font font, int x, int y, int w, int h,
                                         String label, boolean empty, int mouseX, int mouseY, float textScale) {
        // Hover uses half-open bounds, so the pixel at x + w is already outside the button.
        boolean hover = mouseX >= x && mouseX < x + w && mouseY >= y && mouseY < y + h;
        int fill = hover ? 0xFF161922 : 0xFF0E1016;
        int border = hover ? 0xFF5A5C68 : 0xFF3E404A;
        GuiHelper.drawRoundedFillWithBorder(g, x, y, w, h, CTRL_RADIUS, fill, border, 1);
        String chevron = "\u25BE";
        // A scale of zero or less falls back to 1.
        float scale = textScale > 0f ? textScale : 1f;
        int chevronW = Math.max(1, Math.round(font.width(chevron) * scale));
        // The text budget is counted in unscaled font units: 5 px of padding on each side and the
        // chevron are taken off, then the rest is divided by the scale. Example: w = 110 and
        // chevronW = 5 at 0.85 give round(95 / 0.85) = 112.
        int textMax = Math.max(8, Math.round((w - 10 - chevronW) / scale));
        String text = font.plainSubstrByWidth(label, textMax);
        int color = empty ? 0xFF888888 : 0xFFCCCCCC;
        int textH = Math.max(1, Math.round(9f * scale));
        // round(9 × 0.85) = 8, so an 18 px button gets textY = y + 5.
        int textY = y + (h - textH) / 2;
        drawScaledString(g, font, text, x + 5, textY, color, scale);
        drawScaledString(g, font, chevron, x + w - 5 - chevronW, textY, 0xFF888888, scale);
    }

    private static void drawScaledString(GuiGraphicsExtractor g, Font font, String text, int x, int y, int color,
                                         float scale) {
        if (scale == 1f) {
            g.text(font, text, x, y, color);
            return;
        }
        // Translating before scaling keeps x and y in unscaled screen pixels. Only the glyphs
        // shrink.
        g.pose().pushMatrix();
        g.pose().translate(x, y);
        g.pose().scale(scale, scale);
        g.text(font, text, 0, 0, color);
        g.pose().popMatrix();
    }

    private void drawResetButton(GuiGraphicsExtractor g, Font font, int mouseX, int mouseY) {
        // Reset counts as inactive only when the stored filter is at its default and the field
        // text is empty. The field text is checked on its own because it can differ from the
        // stored query.
        boolean inactive = panel.getFilterState().isDefault() && nameSearch.getText().isEmpty();
        // While inactive, hover is forced off, so there is no highlight and no tooltip.
        boolean hover = !inactive && mouseX >= resetX && mouseX < resetX + resetW
            && mouseY >= modBtnY && mouseY < modBtnY + modBtnH;
        int fill = inactive ? 0xFF16171C : (hover ? 0xFF32333A : 0xFF26272C);
        int border = inactive ? 0xFF22232A : 0xFF3A3B44;
        GuiHelper.drawRoundedFillWithBorder(g, resetX, modBtnY, resetW, modBtnH, CTRL_RADIUS, fill, border, 1);
        String label = resetButtonLabel();
        int color = inactive ? 0xFF555555 : 0xFFCCCCCC;
        int tw = font.width(label);
        g.text(font, label, resetX + (resetW - tw) / 2,
            modBtnY + 4, color);
        if (hover) {
            panel.settings().setHoveredTipText(I18n.get("controlflex.key_mapping.filter.reset"));
        }
    }

    private static String resetButtonLabel() {
        return "\u21BB " + I18n.get("controlflex.mod_adapt.filter.reset");
    }

    private String displayNameFor(String modId) {
        for (ModFilterDropdown.Row r : cachedModRows) {
            // A linear scan over the cached rows; the first row with a matching modId wins.
            if (r.modId().equals(modId)) {
                return r.displayName();
            }
        }
        return modId;
    }

    private static String truncate(String s, int maxChars) {
        if (s == null) {
            return "";
        }
        if (s.length() <= maxChars) {
            return s;
        }
        // Keeps maxChars − 1 characters plus an ellipsis, so the result is exactly maxChars long.
        // maxChars must be at least 1.
        return s.substring(0, maxChars - 1) + "\u2026";
    }

    private void onFilterChanged() {
        panel.onFilterChanged();
    }

    private void applyQueryFromField() {
        // The panel is notified only when the stored query really changes. The comparison is
        // against the state after setting, not against the raw field text. prev must not be null.
        String prev = panel.getFilterState().nameQuery();
        panel.getFilterState().setNameQuery(nameSearch.getText());
        if (!prev.equals(panel.getFilterState().nameQuery())) {
            onFilterChanged();
        }
    }

    private void blurNameSearch() {
        nameSearch.blur();
    }

    private boolean pointInNameSearch(double mouseX, double mouseY) {
        return mouseX >= nameSearchX && mouseX < nameSearchX + nameSearchW
            && mouseY >= modBtnY && mouseY < modBtnY + modBtnH;
    }

    private boolean pointInMainToolbarWidgets(double mouseX, double mouseY) {
        if (mouseX >= modBtnX && mouseX < modBtnX + modBtnW && mouseY >= modBtnY && mouseY < modBtnY + modBtnH) {
            return true;
        }
        if (pointInNameSearch(mouseX, mouseY)) {
            return true;
        }
        if (mouseX >= adaptBtnX && mouseX < adaptBtnX + adaptBtnW
            && mouseY >= modBtnY && mouseY < modBtnY + modBtnH) {
            return true;
        }
        return mouseX >= resetX && mouseX < resetX + resetW
            && mouseY >= modBtnY && mouseY < modBtnY + modBtnH;
    }

    public boolean mouseClicked(double mx, double my, int button) {
        // Only button 1 is handled. Any other button returns false without closing dropdowns or
        // changing focus.
        if (button != 1) {
            return false;
        }
        // The hit tests below read the layout fields, so they are refreshed first.
        layoutControls();

        // Open dropdowns get the click first, the adapt dropdown before the mod dropdown.
        if (adaptDropdown.isOpen()
            && adaptDropdown.mouseClicked(mx, my, button, panel.getFilterState(), this::onFilterChanged)) {
            return true;
        }
        if (modDropdown.isOpen()
            && modDropdown.mouseClicked(new MouseButtonEvent(mx, my, new MouseButtonInfo(button, 0)),
            false, panel.getFilterState().modSelection(), cachedModRows, this::onFilterChanged)) {
            return true;
        }

        // Clicking the field closes the dropdowns before forwarding the click. The query is then
        // reapplied, because the click may have hit the clear zone.
        if (pointInNameSearch(mx, my)) {
            closeFloatingOnly();
            nameSearch.mouseClicked(mx, my, nameSearchX, modBtnY, nameSearchW, modBtnH, CLEAR_BTN_W);
            applyQueryFromField();
            return true;
        }
        // Click outside open dropdowns and the toolbar widgets only closes the dropdowns.
        if ((modDropdown.isOpen() || adaptDropdown.isOpen()) && !modDropdown.containsPoint(mx, my)
            && !adaptDropdown.containsPoint(mx, my) && !pointInMainToolbarWidgets(mx, my)) {
            closeFloatingOnly();
            return true;
        }
        // In the mod button's rightmost 22 px, when not every mod is selected, the click selects
        // all mods instead of toggling the dropdown.
        if (mx >= modBtnX && mx < modBtnX + modBtnW && my >= modBtnY && my < modBtnY + modBtnH) {
            BindingFilterState st = panel.getFilterState().modSelection();
            if (!BindingFilterSelection.isAllModsSelected(st) && mx >= modBtnX + modBtnW - 22) {
                BindingFilterSelection.selectAllMods(st);
                onFilterChanged();
                modDropdown.close();
                return true;
            }
            // Opening one dropdown always closes the other, and it also removes search focus, so
            // at most one overlay is shown at a time.
            adaptDropdown.close();
            if (modDropdown.isOpen()) {
                modDropdown.close();
            } else {
                blurNameSearch();
                modDropdown.setShowActionMeta(false);
                modDropdown.open();
            }
            return true;
        }
        if (mx >= adaptBtnX && mx < adaptBtnX + adaptBtnW && my >= modBtnY && my < modBtnY + modBtnH) {
            modDropdown.close();
            if (adaptDropdown.isOpen()) {
                adaptDropdown.close();
            } else {
                blurNameSearch();
                adaptDropdown.open();
            }
            return true;
        }
        if (mx >= resetX && mx < resetX + resetW && my >= modBtnY && my < modBtnY + modBtnH) {
            // Clicking reset while it is inactive is consumed but changes nothing.
            if (panel.getFilterState().isDefault() && nameSearch.getText().isEmpty()) {
                return true;
            }
            // Closes the dropdowns, removes focus and copies the reset query back into the field
            // before notifying the panel.
            panel.getFilterState().reset();
            closeAll();
            syncNameSearchFromState();
            onFilterChanged();
            return true;
        }
        blurNameSearch();
        return false;
    }

    public boolean mouseScrolled(double mx, double my, double delta) {
        layoutControls();
        // Scrolling goes to the adapt dropdown first, as clicks do. Nothing else in the toolbar
        // scrolls.
        if (adaptDropdown.isOpen() && adaptDropdown.mouseScrolled(mx, my, delta)) {
            return true;
        }
        if (modDropdown.isOpen() && modDropdown.mouseScrolled(mx, my, delta, cachedModRows)) {
            return true;
        }
        return false;
    }

    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // Keys reach the mod dropdown before the search field. The adapt dropdown gets no key or
        // character input here.
        if (modDropdown.isOpen() && modDropdown.keyPressed(new KeyEvent(keyCode, scanCode, modifiers))) {
            return true;
        }
        // Any key the field accepts may change its text, so the query is reapplied after it.
        if (nameSearch.isFocused() && nameSearch.keyPressed(keyCode)) {
            applyQueryFromField();
            return true;
        }
        return false;
    }

    public boolean charTyped(char codePoint, int modifiers) {
        if (modDropdown.isOpen() && modDropdown.charTyped(new CharacterEvent(codePoint))) {
            return true;
        }
        if (nameSearch.isFocused() && nameSearch.charTyped(codePoint)) {
            applyQueryFromField();
            return true;
        }
        return false;
    }

    public void tick() {
        // Only the mod dropdown receives ticks.
        modDropdown.tick();
    }

    public void closeAll() {
        modDropdown.close();
        adaptDropdown.close();
        blurNameSearch();
    }

    private void closeFloatingOnly() {
        modDropdown.close();
        adaptDropdown.close();
    }

    public boolean closeOnEscape() {
        // Each Escape press closes one layer, in this order: the mod dropdown, then the adapt
        // dropdown, then search focus.
        if (modDropdown.isOpen()) {
            modDropdown.close();
            return true;
        }
        if (adaptDropdown.isOpen()) {
            adaptDropdown.close();
            return true;
        }
        if (nameSearch.isFocused()) {
            blurNameSearch();
            return true;
        }
        return false;
    }

    public boolean isFilterModalOpen() {
        return modDropdown.isOpen() || adaptDropdown.isOpen();
    }

    /** Hover and tooltips below must stay suppressed while a dropdown overlay is in front. */
    public boolean shouldMaskListHover() {
        // Hover is also masked while the settings report a blocking overlay, even with both
        // dropdowns closed.
        return isFilterModalOpen() || panel.settings().shouldBlockUnderlyingHover();
    }

    public void syncNameSearchFromState() {
        String q = panel.getFilterState().nameQuery();
        // The field is written only when its text differs from the stored query, so an unchanged
        // query leaves the field untouched.
        if (!nameSearch.getText().equals(q)) {
            nameSearch.setText(q);
        }
    }
}
