/*
 * Lays out and draws a one-row filter toolbar for the binding panel, and routes input to it: a
 * category control, a search box area, a buttons filter control and a reset button, plus two
 * dropdowns that float below their controls. prepareLayout computes every x, y and width from the
 * panel bounds and the label widths, and rebuilds the dropdown rows from the raw rows. The render,
 * click, scroll and hit-test entry points call it first, so the fields always match the current
 * panel size. Filter choices are written into the panel's filter state, and onFilterChanged then
 * brings the panel's search field back in line with that state.
 */
package com.peldeto.controlflex.gui.panel.filter;

import com.peldeto.controlflex.binding.BindingRegistry;
import com.peldeto.controlflex.compat.ModCompatManager;
import com.peldeto.controlflex.gui.panel.BindingPanel;
import com.peldeto.controlflex.gui.util.GuiHelper;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.resources.language.I18n;

/**
 * Category + binding search + buttons dropdowns and reset (keymap-style layout).
 */
public final class BindingPanelToolbar {

    /**
     * Spacing, size limits and colours used by prepareLayout and the draw methods; the MAX widths
     * are the starting sizes and the MIN widths are the floors when the search box is squeezed.
     */
    private static final int LABEL_CTRL_GAP = 4;
    private static final int GROUP_GAP = 10;
    private static final int CONTROL_H = 18;
    private static final int CARD_PAD = 8;
    private static final int MOD_BTN_MAX_W = 110;
    private static final int MOD_BTN_MIN_W = 64;
    private static final int BTN_FILTER_MAX_W = 110;
    private static final int BTN_FILTER_MIN_W = 64;
    private static final int SEARCH_MIN_W = 80;
    private static final int RESET_PAD_X = 8;
    /**
     * Passed as the corner radius to every control, so all controls are drawn with square corners.
     */
    private static final int CTRL_RADIUS = 0;
    private static final int LABEL_COLOR = 0xFF9A9AA6;
    private static final float CTRL_TEXT_SCALE = 0.85f;

    private final BindingPanel panel;
    private final ModFilterDropdown modDropdown = new ModFilterDropdown();
    private final ButtonFilterDropdown buttonDropdown = new ButtonFilterDropdown();

    /**
     * Label and control positions written by prepareLayout and read by the draw and hit-test code;
     * they are stale until prepareLayout has run once.
     */
    private int modLabelX;
    private int searchLabelX;
    private int btnFilterLabelX;

    private int modBtnX;
    /**
     * Top edge shared by every control in the row, so the buttons filter and reset hit tests also
     * use it as their y.
     */
    private int modBtnY;
    private int modBtnW;
    private final int modBtnH = CONTROL_H;
    private int btnFilterX;
    private int btnFilterW;
    private int resetX;
    private int resetW;

    private int bindingSearchBoxLeft;
    private int bindingSearchBoxWidth;

    /**
     * Rows rebuilt on each prepareLayout call; the mod rows are handed to the mod dropdown on each
     * render, click and scroll, while the button rows are pushed in through updateRows.
     */
    private List<ModFilterDropdown.Row> cachedModRows = List.of();
    private List<ButtonFilterDropdown.Row> cachedButtonRows = List.of();

    public BindingPanelToolbar(BindingPanel panel) {
        this.panel = panel;
    }

    public int bindingSearchBoxLeft() {
        return bindingSearchBoxLeft;
    }

    public int bindingSearchBoxWidth() {
        return bindingSearchBoxWidth;
    }

    /**
     * The toolbar row's top y, the same value as modBtnY.
     */
    public int barY() {
        return modBtnY;
    }

    /**
     * Closes both dropdowns without touching the filter state or the search text.
     */
    public void closeAll() {
        modDropdown.close();
        buttonDropdown.close();
    }

    /**
     * Closes open filter dropdowns only; keeps search text (and does not reset other filters).
     */
    public void closeFloatingOnly() {
        modDropdown.close();
        buttonDropdown.close();
    }

    /**
     * Closes at most one dropdown per call, the mod dropdown first, and returns true only if
     * something was closed, so the caller can stop Escape from going any further.
     */
    public boolean closeOnEscape() {
        if (modDropdown.isOpen()) {
            modDropdown.close();
            return true;
        }
        if (buttonDropdown.isOpen()) {
            buttonDropdown.close();
            return true;
        }
        return false;
    }

    public void tick() {
        modDropdown.tick();
        buttonDropdown.tick();
    }

    public boolean isModDropdownOpen() {
        return modDropdown.isOpen();
    }

    public boolean isButtonDropdownOpen() {
        return buttonDropdown.isOpen();
    }

    /** Typed-character forwarding to an open filter dropdown. */
    public boolean charTyped(CharacterEvent event) {
        // The buttons dropdown gets first chance at the event; the mod dropdown sees it only if
        // the buttons dropdown is closed or declines it.
        if (buttonDropdown.isOpen() && buttonDropdown.charTyped(event)) {
            return true;
        }
        return modDropdown.isOpen() && modDropdown.charTyped(event);
    }

    /** Key routing while a filter dropdown is open. */
    public boolean keyPressed(KeyEvent event) {
        if (buttonDropdown.isOpen() && buttonDropdown.keyPressed(event)) {
            return true;
        }
        return modDropdown.isOpen() && modDropdown.keyPressed(event);
    }

    /** Whether a dropdown search field consumes typed characters. */
    public boolean filterDropdownSearchFocused() {
        return modDropdown.modSearchFocused() || buttonDropdown.searchFocused();
    }

    /**
     * An empty query in the filter state also clears the binding search field, so the field cannot
     * keep showing text the filter no longer uses; the sync then copies the remaining state into
     * the edit box.
     */
    private void onFilterChanged() {
        if (panel.getFilterState().query().isEmpty()) {
            panel.settings().bindingSearchField().setText("");
        }
        panel.settings().syncBindingSearchEditBoxFromFilterPanel();
    }

    public void prepareLayout(List<RawRow> rawRows) {
        Font font = Minecraft.getInstance().font;
        // The row sits CARD_PAD below the panel top, and every control uses CONTROL_H as its
        // height.
        modBtnY = panel.panelY() + CARD_PAD;
        String catLabel = I18n.get("controlflex.key_mapping.filter.label.category");
        String searchLabel = I18n.get("controlflex.key_mapping.filter.label.search");
        String btnLabel = I18n.get("controlflex.key_mapping.filter.label.buttons");
        int catLabelW = font.width(catLabel);
        int searchLabelW = font.width(searchLabel);
        int btnLabelW = font.width(btnLabel);
        String resetLabel = resetButtonLabel();
        // The reset button is its label width plus RESET_PAD_X on each side, and never narrower
        // than 18.
        resetW = Math.max(18, font.width(resetLabel) + RESET_PAD_X * 2);

        // Reset and the buttons filter are anchored to the right edge and the category group to
        // the left edge; the search box takes the gap between them. Example with panelX 0 and
        // panelW 500: rowLeft 18 and rowRight 482.
        int rowLeft = panel.panelX() + GROUP_GAP + CARD_PAD;
        int rowRight = panel.panelX() + panel.panelW() - GROUP_GAP - CARD_PAD;
        resetX = rowRight - resetW;
        btnFilterW = BTN_FILTER_MAX_W;
        int btnFilterRight = resetX - GROUP_GAP;
        btnFilterX = btnFilterRight - btnFilterW;
        btnFilterLabelX = btnFilterX - LABEL_CTRL_GAP - btnLabelW;

        modLabelX = rowLeft;
        modBtnX = modLabelX + catLabelW + LABEL_CTRL_GAP;
        modBtnW = MOD_BTN_MAX_W;
        searchLabelX = modBtnX + modBtnW + GROUP_GAP;
        bindingSearchBoxLeft = searchLabelX + searchLabelW + LABEL_CTRL_GAP;
        int searchRight = btnFilterLabelX - GROUP_GAP;
        bindingSearchBoxWidth = searchRight - bindingSearchBoxLeft;
        // When the search gap is too narrow, the deficit is taken first from the category button
        // (at most half the deficit, never below MOD_BTN_MIN_W) and then from the buttons filter.
        // Example: a width of 20 gives a deficit of 60; the category button shrinks by 30 to 80,
        // the buttons filter shrinks by 30 to 80, and the search box grows back to 80.
        if (bindingSearchBoxWidth < SEARCH_MIN_W) {
            int deficit = SEARCH_MIN_W - bindingSearchBoxWidth;
            int shrinkMod = Math.min(deficit / 2, modBtnW - MOD_BTN_MIN_W);
            modBtnW -= shrinkMod;
            deficit -= shrinkMod;
            int shrinkBtn = Math.min(deficit, btnFilterW - BTN_FILTER_MIN_W);
            btnFilterW -= shrinkBtn;
            btnFilterX = btnFilterRight - btnFilterW;
            btnFilterLabelX = btnFilterX - LABEL_CTRL_GAP - btnLabelW;
            searchLabelX = modBtnX + modBtnW + GROUP_GAP;
            bindingSearchBoxLeft = searchLabelX + searchLabelW + LABEL_CTRL_GAP;
            searchRight = btnFilterLabelX - GROUP_GAP;
            // If both buttons are already at their minimum widths, the search box is still given
            // at least 40, even if it then overlaps the buttons filter label.
            bindingSearchBoxWidth = Math.max(40, searchRight - bindingSearchBoxLeft);
        }

        // Rows are rebuilt from rawRows on every layout pass, so the dropdowns always reflect the
        // current binding list.
        cachedModRows = ModFilterDropdown.buildRows(rawRows, ModCompatManager.getInstance());
        cachedButtonRows = ButtonFilterDropdown.buildRows(rawRows);
        buttonDropdown.updateRows(cachedButtonRows);
    }

    public void renderMainRow(GuiGraphicsExtractor g, List<RawRow> rawRows, int mouseX, int mouseY) {
        prepareLayout(rawRows);
        Font font = Minecraft.getInstance().font;
        // Vertically centres 9-pixel text in the control: with CONTROL_H 18 the labels sit 4
        // pixels below modBtnY.
        int labelY = modBtnY + (modBtnH - 9) / 2;

        g.text(font, I18n.get("controlflex.key_mapping.filter.label.category"), modLabelX, labelY, LABEL_COLOR);
        g.text(font, I18n.get("controlflex.key_mapping.filter.label.search"), searchLabelX, labelY, LABEL_COLOR);
        g.text(font, I18n.get("controlflex.key_mapping.filter.label.buttons"), btnFilterLabelX, labelY, LABEL_COLOR);

        // The draw calls run after the labels and in this order; each one may set the hover tip
        // text, and a later call can overwrite an earlier one.
        drawModButton(g, font, mouseX, mouseY);
        drawButtonFilterButton(g, font, mouseX, mouseY);
        drawResetButton(g, font, mouseX, mouseY);
    }

    /**
     * Dropdowns are drawn in a separate pass so they can sit on top of the binding list. Each one
     * is placed just below its own trigger button and is bounded by the panel's right and bottom
     * edges.
     */
    public void renderFloatingLayers(GuiGraphicsExtractor g, List<RawRow> rawRows, int mouseX, int mouseY) {
        prepareLayout(rawRows);
        if (modDropdown.isOpen()) {
            modDropdown.layoutBelow(
                    modBtnX,
                    modBtnX + modBtnW,
                    modBtnY + modBtnH,
                    panel.panelX() + panel.panelW(),
                    panel.panelY() + panel.panelH());
            modDropdown.extractRenderState(g, mouseX, mouseY, panel.settings(), panel.getFilterState(), cachedModRows);
        }
        if (buttonDropdown.isOpen()) {
            buttonDropdown.layoutBelow(
                    btnFilterX,
                    btnFilterX + btnFilterW,
                    modBtnY + modBtnH,
                    panel.panelX() + panel.panelW(),
                    panel.panelY() + panel.panelH());
            buttonDropdown.extractRenderState(g, mouseX, mouseY, panel.settings(), panel.getFilterState());
        }
    }

    private void drawModButton(GuiGraphicsExtractor g, Font font, int mouseX, int mouseY) {
        BindingFilterState st = panel.getFilterState();
        // The label picks one of four forms: all selected, none selected, the single selected
        // group's display name cut to 12 characters, or a count of the selected groups.
        boolean allSelected = BindingFilterSelection.isAllModsSelected(st);
        String label;
        if (allSelected) {
            label = I18n.get("controlflex.key_mapping.filter.all_categories");
        } else if (st.modFilterNone()) {
            label = I18n.get("controlflex.binding_panel.filter.mods.none");
        } else if (st.modIds().size() == 1) {
            String id = st.modIds().iterator().next();
            label = truncate(BindingRegistry.getFilterGroupDisplayName(id), 12);
        } else {
            label = I18n.get("controlflex.binding_panel.filter.mods.count", st.modIds().size());
        }
        // allSelected is passed as the empty flag, so the unfiltered state draws in the dimmer
        // text colour.
        drawFilterButton(g, font, modBtnX, modBtnY, modBtnW, modBtnH, label, allSelected, mouseX, mouseY, CTRL_TEXT_SCALE);
        if (mouseX >= modBtnX && mouseX < modBtnX + modBtnW && mouseY >= modBtnY && mouseY < modBtnY + modBtnH) {
            panel.settings().setHoveredTipText(I18n.get("controlflex.binding_panel.filter.mods.search"));
        }
    }

    private void drawButtonFilterButton(GuiGraphicsExtractor g, Font font, int mouseX, int mouseY) {
        BindingFilterState st = panel.getFilterState();
        boolean allSelected = BindingFilterSelection.isAllButtonsSelected(st);
        String label;
        if (allSelected) {
            // With every button selected, the label shows the total number of button rows.
            label = I18n.get("controlflex.binding_panel.filter.buttons.all_count", cachedButtonRows.size());
        } else if (st.buttonFilterNone()) {
            label = I18n.get("controlflex.binding_panel.filter.buttons.none");
        } else if (st.buttonIds().size() == 1) {
            String id = st.buttonIds().iterator().next();
            label = truncate(ButtonFilterCatalog.displayNameForFilterId(id), 10);
        } else {
            label = I18n.get("controlflex.binding_panel.filter.buttons.count", st.buttonIds().size());
        }
        drawFilterButton(g, font, btnFilterX, modBtnY, btnFilterW, modBtnH, label, allSelected, mouseX, mouseY, CTRL_TEXT_SCALE);
        if (mouseX >= btnFilterX && mouseX < btnFilterX + btnFilterW && mouseY >= modBtnY && mouseY < modBtnY + modBtnH) {
            panel.settings().setHoveredTipText(I18n.get("controlflex.binding_panel.filter.buttons.search"));
        }
    }

    /**
     * Filter dropdown button; the label is clipped so the chevron stays on the button.
     *
     * @param textScale scale for label and chevron (non-positive values draw unscaled)
     */
    private static void drawFilterButton(
            GuiGraphicsExtractor g,
            Font font,
            int x,
            int y,
            int w,
            int h,
            String label,
            boolean empty,
            int mouseX,
            int mouseY,
            float textScale
    ) {
        // The hover test is inclusive on the left and top edges and exclusive on the right and
        // bottom, as in every hit test in this class.
        boolean hover = mouseX >= x && mouseX < x + w && mouseY >= y && mouseY < y + h;
        int fill = hover ? 0xFF161922 : 0xFF0E1016;
        int border = hover ? 0xFF5A5C68 : 0xFF3E404A;
        GuiHelper.drawRoundedFillWithBorder(g, x, y, w, h, CTRL_RADIUS, fill, border, 1);

        String chevron = "▾";
        // Example at scale 0.85 with a 6-pixel chevron: chevronW rounds to 5. On an 80-wide button
        // the text budget is round((80 - 10 - 5) / 0.85) = 76 unscaled pixels. The label is cut to
        // that width, so the chevron drawn 5 pixels from the right edge is never covered.
        float scale = textScale > 0f ? textScale : 1f;
        int chevronW = Math.max(1, Math.round(font.width(chevron) * scale));
        int textMax = Math.max(8, Math.round((w - 10 - chevronW) / scale));
        String text = font.plainSubstrByWidth(label, textMax);
        int color = empty ? 0xFF888888 : 0xFFCCCCCC;
        // The scaled text height decides the vertical offset: round(9 × 0.85) = 8, so the text
        // starts (18 - 8) / 2 = 5 pixels down.
        int textH = Math.max(1, Math.round(9f * scale));
        int textY = y + (h - textH) / 2;
        drawScaledString(g, font, text, x + 5, textY, color, scale);
        drawScaledString(g, font, chevron, x + w - 5 - chevronW, textY, 0xFF888888, scale);
    }

    /** Draws text at (x, y), scaled around its top-left corner. */
    private static void drawScaledString(
            GuiGraphicsExtractor g,
            Font font,
            String text,
            int x,
            int y,
            int color,
            float scale
    ) {
        // At scale 1 the text is drawn directly with no pose change; any other scale draws through
        // a matrix push and pop.
        if (scale == 1f) {
            g.text(font, text, x, y, color);
            return;
        }
        // Translating before scaling keeps (x, y) fixed on screen, so only the glyph size changes.
        // The pop restores the pose for everything drawn afterwards.
        g.pose().pushMatrix();
        g.pose().translate(x, y);
        g.pose().scale(scale, scale);
        g.text(font, text, 0, 0, color);
        g.pose().popMatrix();
    }

    private void drawResetButton(GuiGraphicsExtractor g, Font font, int mouseX, int mouseY) {
        boolean searchEmpty = panel.settings().bindingSearchField().getText().isEmpty();
        // Reset is inactive only when both the filter state and the search field are empty. While
        // inactive it shows no hover highlight and no tip.
        boolean inactive = panel.getFilterState().isEmpty() && searchEmpty;
        boolean hover = !inactive && mouseX >= resetX && mouseX < resetX + resetW && mouseY >= modBtnY && mouseY < modBtnY + modBtnH;
        int fill = inactive ? 0xFF16171C : hover ? 0xFF32333A : 0xFF26272C;
        int border = inactive ? 0xFF22232A : 0xFF3A3B44;
        GuiHelper.drawRoundedFillWithBorder(g, resetX, modBtnY, resetW, modBtnH, CTRL_RADIUS, fill, border, 1);
        String label = resetButtonLabel();
        int color = inactive ? 0xFF555555 : 0xFFCCCCCC;
        int tw = font.width(label);
        g.text(font, label, resetX + (resetW - tw) / 2, modBtnY + (modBtnH - 9) / 2, color);
        if (hover) {
            panel.settings().setHoveredTipText(I18n.get("controlflex.key_mapping.filter.reset"));
        }
    }

    private static String resetButtonLabel() {
        return "↻ " + I18n.get("controlflex.mod_adapt.filter.reset");
    }

    /**
     * Strings longer than maxChars keep maxChars - 1 characters plus an ellipsis, so the result is
     * exactly maxChars long. Example: a 13-character name with a limit of 12 keeps 11 characters
     * and adds the ellipsis. A null string gives an empty string.
     */
    private static String truncate(String s, int maxChars) {
        if (s == null) {
            return "";
        }
        if (s.length() <= maxChars) {
            return s;
        }
        return s.substring(0, maxChars - 1) + "…";
    }

    /** True when the point is over the main toolbar’s three primary controls (not floating panels). */
    private boolean pointInMainToolbarWidgets(double mouseX, double mouseY) {
        if (mouseX >= modBtnX && mouseX < modBtnX + modBtnW && mouseY >= modBtnY && mouseY < modBtnY + modBtnH) {
            return true;
        }
        if (mouseX >= btnFilterX && mouseX < btnFilterX + btnFilterW && mouseY >= modBtnY && mouseY < modBtnY + modBtnH) {
            return true;
        }
        return mouseX >= resetX && mouseX < resetX + resetW && mouseY >= modBtnY && mouseY < modBtnY + modBtnH;
    }

    /**
     * Main toolbar click (after modal overlay consumed clicks). Handles the toolbar buttons; a click outside
     * an open dropdown and the toolbar closes the dropdowns and is consumed.
     */
    public boolean handleMainClick(double mouseX, double mouseY, int button, List<RawRow> rawRows) {
        // Only button 1 is handled here; any other button returns false without running the
        // layout.
        if (button != 1) {
            return false;
        }
        prepareLayout(rawRows);
        boolean floatModal = modDropdown.isOpen() || buttonDropdown.isOpen();
        // While a dropdown is open, a click that lands outside both dropdowns and all three
        // toolbar controls only closes the dropdowns. The click is consumed, so it does not reach
        // the binding list.
        if (floatModal
                && !modDropdown.containsPoint(mouseX, mouseY)
                && !buttonDropdown.containsPoint(mouseX, mouseY)
                && !pointInMainToolbarWidgets(mouseX, mouseY)) {
            closeFloatingOnly();
            return true;
        }

        if (mouseX >= modBtnX && mouseX < modBtnX + modBtnW && mouseY >= modBtnY && mouseY < modBtnY + modBtnH) {
            // A click in the rightmost 22 pixels of a filtered category button selects all
            // categories and closes the dropdown instead of toggling it.
            if (!BindingFilterSelection.isAllModsSelected(panel.getFilterState())
                    && mouseX >= modBtnX + modBtnW - 22) {
                BindingFilterSelection.selectAllMods(panel.getFilterState());
                onFilterChanged();
                modDropdown.close();
                return true;
            }
            // Opening one dropdown always closes the other, so at most one is open at a time. The
            // search box loses focus before opening, so typing goes to the dropdown's own search.
            buttonDropdown.close();
            if (modDropdown.isOpen()) {
                modDropdown.close();
            } else {
                panel.settings().blurBindingSearchIfFocused();
                modDropdown.open();
            }
            return true;
        }
        if (mouseX >= btnFilterX && mouseX < btnFilterX + btnFilterW && mouseY >= modBtnY && mouseY < modBtnY + modBtnH) {
            // Same 22-pixel select-all region as the category button, applied to the buttons
            // filter.
            if (!BindingFilterSelection.isAllButtonsSelected(panel.getFilterState())
                    && mouseX >= btnFilterX + btnFilterW - 22) {
                BindingFilterSelection.selectAllButtons(panel.getFilterState());
                onFilterChanged();
                buttonDropdown.close();
                return true;
            }
            modDropdown.close();
            if (buttonDropdown.isOpen()) {
                buttonDropdown.close();
            } else {
                panel.settings().blurBindingSearchIfFocused();
                buttonDropdown.open(cachedButtonRows);
            }
            return true;
        }
        if (mouseX >= resetX && mouseX < resetX + resetW && mouseY >= modBtnY && mouseY < modBtnY + modBtnH) {
            boolean searchEmpty = panel.settings().bindingSearchField().getText().isEmpty();
            // With nothing to reset, the click is still consumed, so it cannot fall through to
            // whatever lies beneath.
            if (panel.getFilterState().isEmpty() && searchEmpty) {
                return true;
            }
            // Clears the filter state and closes both dropdowns before onFilterChanged runs, so
            // the search field sync sees the cleared state.
            panel.getFilterState().clear();
            closeAll();
            onFilterChanged();
            return true;
        }
        return false;
    }

    /** Modal overlay + dropdown selection (before the binding list). */
    public boolean handleOverlayClick(MouseButtonEvent event, boolean isBeforeDrag, List<RawRow> rawRows) {
        // Layout runs before the button check, so dropdown bounds are current even when the click
        // is refused. The buttons dropdown is tried before the mod dropdown, and both get
        // onFilterChanged as their change callback.
        prepareLayout(rawRows);
        if (event.button() != 1) {
            return false;
        }
        if (buttonDropdown.isOpen()
                && buttonDropdown.mouseClicked(event, isBeforeDrag, panel.getFilterState(), this::onFilterChanged)) {
            return true;
        }
        if (modDropdown.isOpen()
                && modDropdown.mouseClicked(event, isBeforeDrag, panel.getFilterState(), cachedModRows, this::onFilterChanged)) {
            return true;
        }
        return false;
    }

    /** Scroll over dropdown content (call while a dropdown is open). */
    public boolean handleToolbarScroll(double mouseX, double mouseY, double delta, List<RawRow> rawRows) {
        // The buttons dropdown takes the scroll first; the mod dropdown also receives the cached
        // mod rows it needs to scroll its list.
        prepareLayout(rawRows);
        if (buttonDropdown.isOpen() && buttonDropdown.mouseScrolled(mouseX, mouseY, delta)) {
            return true;
        }
        return modDropdown.isOpen() && modDropdown.mouseScrolled(mouseX, mouseY, delta, cachedModRows);
    }

    /** Hit-test dropdown panels for modal click routing (call after {@link #prepareLayout}). */
    public boolean hitTestOverlay(double mouseX, double mouseY) {
        // Unlike isPointerOverFloatingFilterContent, this does not check isOpen and relies on each
        // dropdown's containsPoint alone.
        return modDropdown.containsPoint(mouseX, mouseY) || buttonDropdown.containsPoint(mouseX, mouseY);
    }

    /** Category or buttons dropdown list is open. */
    public boolean isFilterModalOpen() {
        return modDropdown.isOpen() || buttonDropdown.isOpen();
    }

    /** True when the pointer is over category or buttons list (or their search fields), not the trigger row. */
    public boolean isPointerOverFloatingFilterContent(double mx, double my) {
        return (modDropdown.isOpen() && modDropdown.containsPoint(mx, my))
                || (buttonDropdown.isOpen() && buttonDropdown.containsPoint(mx, my));
    }

    /**
     * True when the pointer is over a toolbar filter control or an open dropdown; such clicks are swallowed
     * while a dropdown is open.
     */
    public boolean isMouseOverFilterModalClickTarget(double mx, double my, List<RawRow> rawRows) {
        // Layout runs first so the toolbar hit test uses bounds for the current panel size.
        prepareLayout(rawRows);
        return isPointerOverFloatingFilterContent(mx, my) || pointInMainToolbarWidgets(mx, my);
    }

    /** Suppress binding list hover while a dropdown is open or the settings block underlying hover. */
    public boolean shouldMaskBindingListHover() {
        // Binding list hover is masked while either dropdown is open, or whenever the settings
        // view asks to block hover underneath.
        return isFilterModalOpen() || panel.settings().shouldBlockUnderlyingHover();
    }
}
