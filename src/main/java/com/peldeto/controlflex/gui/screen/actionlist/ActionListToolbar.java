/*
 * Lays out and draws one control row inside a card: a category filter button, a space for the
 * search box, a layer filter button and a reset button, with a dropdown panel for each filter
 * button. prepareLayout must run before rendering or click handling, because every position and
 * width those methods use is stored by it. The caller draws the main row, then the floating
 * panels, and sends clicks, scrolls, keys and ticks here. Both dropdowns read and change the
 * shared ActionListFilterState, and cachedModRows gives the mod dropdown the same row list for
 * drawing, clicking and scrolling.
 */
package com.peldeto.controlflex.gui.screen.actionlist;

import com.peldeto.controlflex.ControlFlex;
import com.peldeto.controlflex.binding.ActionBinding;
import com.peldeto.controlflex.binding.ActionCategory;
import com.peldeto.controlflex.binding.ActionDispatcher;
import com.peldeto.controlflex.binding.BindingRegistry;
import com.peldeto.controlflex.binding.VirtualKbmManager;
import com.peldeto.controlflex.compat.ModCompatManager;
import com.peldeto.controlflex.compat.RegisteredActionRegistry;
import com.peldeto.controlflex.gui.menu.ActionDetailModal;
import com.peldeto.controlflex.gui.panel.BindingPanelHost;
import com.peldeto.controlflex.gui.panel.filter.BindingFilterSelection;
import com.peldeto.controlflex.gui.panel.filter.BindingFilterState;
import com.peldeto.controlflex.gui.panel.filter.ModFilterDropdown;
import com.peldeto.controlflex.gui.util.GuiHelper;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.input.MouseButtonInfo;
import net.minecraft.client.resources.language.I18n;

/**
 * Binding Mods layout: category | search | layer | reset in one main row; floating dropdown panels on top.
 */
public final class ActionListToolbar {

    /**
     * Opaque ARGB colors; the reset button uses the panel and control colors to show its inactive,
     * normal and hover looks.
     */
    public static final int PAGE_BG = 0xFF000000;
    public static final int PANEL_BG = 0xFF16171C;
    public static final int PANEL_BORDER = 0xFF22232A;
    public static final int CONTROL_FILL = 0xFF26272C;
    public static final int CONTROL_FILL_HOVER = 0xFF32333A;
    public static final int CONTROL_BORDER = 0xFF3A3B44;

    public static final int CARD_PAD = 8;
    public static final int CONTROL_H = 18;
    public static final int CARD_RADIUS = 0;
    /**
     * Card height is 8 + 18 + 8 = 34: one control row with CARD_PAD above and below.
     */
    public static final int CARD_H = CARD_PAD + CONTROL_H + CARD_PAD;
    public static final int CARD_TO_HEADER_GAP = 0;

    private static final int LABEL_CTRL_GAP = 4;
    private static final int GROUP_GAP = 10;
    /**
     * Widths start at the MAX values, and prepareLayout shrinks them no lower than the MIN values
     * when the search slot would be narrower than SEARCH_MIN_W.
     */
    private static final int MOD_BTN_MAX_W = 110;
    private static final int MOD_BTN_MIN_W = 64;
    private static final int LAYER_BTN_MAX_W = 100;
    private static final int LAYER_BTN_MIN_W = 64;
    private static final int SEARCH_MIN_W = 80;
    private static final int RESET_PAD_X = 8;
    private static final int CTRL_RADIUS = 0;
    private static final int LABEL_COLOR = 0xFF9A9AA6;
    /**
     * Scale applied to filter button labels and chevrons; drawFilterButton treats a value of zero
     * or less as 1.
     */
    private static final float CTRL_TEXT_SCALE = 0.85f;

    /** Built-in sections first, then non-empty before empty, larger counts first, then name A–Z. */
    private static final Comparator<ModFilterDropdown.Row> MOD_ROW_ORDER = (a, b) -> {
        int orderA = ActionCategory.builtinSectionOrder(a.modId());
        int orderB = ActionCategory.builtinSectionOrder(b.modId());
        if (orderA != orderB) {
            return Integer.compare(orderA, orderB);
        }
        boolean az = a.actionCount() == 0;
        boolean bz = b.actionCount() == 0;
        if (az != bz) {
            return az ? 1 : -1;
        }
        // When both counts are zero this step is skipped and the rows fall through to the name
        // order; for example, counts 12 and 5 put the 12 row first.
        if (!az && a.actionCount() != b.actionCount()) {
            return Integer.compare(b.actionCount(), a.actionCount());
        }
        return a.displayName().compareToIgnoreCase(b.displayName());
    };

    /**
     * Shared with the dropdowns and the caller; modFilter() holds the category selection, and the
     * object itself holds the layer selection.
     */
    private final ActionListFilterState filterState;
    private final ModFilterDropdown modDropdown = new ModFilterDropdown();
    private final ActionListLayerDropdown layerDropdown = new ActionListLayerDropdown();

    private int cardX;
    private int cardY;
    private int cardW;

    private int modLabelX;
    private int searchLabelX;
    private int layerLabelX;

    private int modBtnX;
    private int modBtnY;
    private int modBtnW;
    private final int modBtnH = CONTROL_H;

    private int layerBtnX;
    private int layerBtnW;

    private int resetX;
    private int resetW;

    private int searchBoxLeft;
    private int searchBoxWidth;

    /**
     * Rebuilt on each prepareLayout and again when the mod dropdown opens, so its counts follow
     * the current registry.
     */
    private List<ModFilterDropdown.Row> cachedModRows = List.of();

    public ActionListToolbar(ActionListFilterState filterState) {
        this.filterState = filterState;
    }

    public int searchBoxLeft() {
        return searchBoxLeft;
    }

    public int searchBoxWidth() {
        return searchBoxWidth;
    }

    /**
     * Top of the control row, which is cardY + CARD_PAD.
     */
    public int barY() {
        return modBtnY;
    }

    public int cardY() {
        return cardY;
    }

    public int cardHeight() {
        return CARD_H;
    }

    public int controlHeight() {
        return CONTROL_H;
    }

    public void tick() {
        modDropdown.tick();
        layerDropdown.tick();
    }

    /**
     * Closes at most one panel per call, checking the mod panel first; false means nothing was
     * open, so the caller can handle Escape itself.
     */
    public boolean closeOnEscape() {
        if (modDropdown.isOpen()) {
            modDropdown.close();
            return true;
        }
        if (layerDropdown.isOpen()) {
            layerDropdown.close();
            return true;
        }
        return false;
    }

    public void closeAll() {
        modDropdown.close();
        layerDropdown.close();
    }

    public boolean isFloatingOpen() {
        return modDropdown.isOpen() || layerDropdown.isOpen();
    }

    /**
     * The mod panel gets the character first; the layer panel gets it only if the mod panel is
     * closed or did not consume it.
     */
    public boolean charTyped(char codePoint, int modifiers) {
        CharacterEvent event = new CharacterEvent(codePoint);
        if (modDropdown.isOpen() && modDropdown.charTyped(event)) {
            return true;
        }
        return layerDropdown.isOpen() && layerDropdown.charTyped(event);
    }

    public boolean keyPressed(KeyEvent event) {
        if (modDropdown.isOpen() && modDropdown.keyPressed(event)) {
            return true;
        }
        return layerDropdown.isOpen() && layerDropdown.keyPressed(event);
    }

    /**
     * Places the reset button, then the layer group, from the right edge, and the category group
     * from the left; the search slot takes what is left between them. Example with a content width
     * of 400 at x = 0, label widths 40/30/30 and a reset width of 50: the search width comes out
     * at -18, so both buttons shrink to 64 and the search width becomes 64.
     */
    public void prepareLayout(int contentX, int contentW, int cardY, Font font) {
        this.cardX = contentX;
        this.cardY = cardY;
        this.cardW = contentW;
        this.modBtnY = cardY + CARD_PAD;

        String catLabel = I18n.get("controlflex.key_mapping.filter.label.category");
        String searchLabel = I18n.get("controlflex.key_mapping.filter.label.search");
        String layerLabel = I18n.get("controlflex.key_mapping.filter.label.layer");
        int catLabelW = font.width(catLabel);
        int searchLabelW = font.width(searchLabel);
        int layerLabelW = font.width(layerLabel);

        String resetLabel = resetButtonLabel();
        // The reset button is never narrower than it is tall, and its label gets 8 px of padding
        // on each side.
        resetW = Math.max(CONTROL_H, font.width(resetLabel) + RESET_PAD_X * 2);

        int rowLeft = contentX + CARD_PAD;
        int rowRight = contentX + contentW - CARD_PAD;

        resetX = rowRight - resetW;
        layerBtnW = LAYER_BTN_MAX_W;
        int layerGroupRight = resetX - GROUP_GAP;
        layerBtnX = layerGroupRight - layerBtnW;
        layerLabelX = layerBtnX - LABEL_CTRL_GAP - layerLabelW;

        modLabelX = rowLeft;
        modBtnX = modLabelX + catLabelW + LABEL_CTRL_GAP;
        modBtnW = MOD_BTN_MAX_W;

        searchLabelX = modBtnX + modBtnW + GROUP_GAP;
        searchBoxLeft = searchLabelX + searchLabelW + LABEL_CTRL_GAP;
        int searchRight = layerLabelX - GROUP_GAP;
        searchBoxWidth = searchRight - searchBoxLeft;

        // The mod button gives up to half the deficit, down to its minimum, and the layer button
        // gives the rest, down to its minimum. Every dependent x is then recomputed, and the
        // search width is floored at 40 even if the space is still short.
        if (searchBoxWidth < SEARCH_MIN_W) {
            int deficit = SEARCH_MIN_W - searchBoxWidth;
            int shrinkMod = Math.min(deficit / 2, modBtnW - MOD_BTN_MIN_W);
            modBtnW -= shrinkMod;
            deficit -= shrinkMod;
            int shrinkLayer = Math.min(deficit, layerBtnW - LAYER_BTN_MIN_W);
            layerBtnW -= shrinkLayer;
            layerBtnX = layerGroupRight - layerBtnW;
            layerLabelX = layerBtnX - LABEL_CTRL_GAP - layerLabelW;
            searchLabelX = modBtnX + modBtnW + GROUP_GAP;
            searchBoxLeft = searchLabelX + searchLabelW + LABEL_CTRL_GAP;
            searchRight = layerLabelX - GROUP_GAP;
            searchBoxWidth = Math.max(40, searchRight - searchBoxLeft);
        }

        cachedModRows = buildCategoryRows();
        // Layer rows are refreshed only while that panel is open; opening it builds them fresh.
        if (layerDropdown.isOpen()) {
            layerDropdown.updateRows(buildLayerRows());
        }
    }

    /**
     * Labels are centered vertically in the 18 px control row. The search box is not drawn here;
     * its slot is exposed through searchBoxLeft and searchBoxWidth.
     */
    public void renderMainRow(GuiGraphicsExtractor g, Font font, BindingPanelHost host, int hoverX, int hoverY, boolean searchTextEmpty) {
        int labelY = modBtnY + (CONTROL_H - font.lineHeight) / 2;
        g.text(font, I18n.get("controlflex.key_mapping.filter.label.category"), modLabelX, labelY, LABEL_COLOR);
        g.text(font, I18n.get("controlflex.key_mapping.filter.label.search"), searchLabelX, labelY, LABEL_COLOR);
        g.text(font, I18n.get("controlflex.key_mapping.filter.label.layer"), layerLabelX, labelY, LABEL_COLOR);

        drawCategoryButton(g, font, host, hoverX, hoverY);
        drawLayerButton(g, font, host, hoverX, hoverY);
        drawResetButton(g, font, host, hoverX, hoverY, searchTextEmpty);
    }

    /**
     * Each open panel is placed below its own button and bounded by panelRight and panelBottom;
     * this runs after the main row, so the panels draw over it.
     */
    public void renderFloating(GuiGraphicsExtractor g, Font font, BindingPanelHost host,
                               int mouseX, int mouseY, int panelRight, int panelBottom) {
        if (modDropdown.isOpen()) {
            modDropdown.layoutBelow(modBtnX, modBtnX + modBtnW, modBtnY + CONTROL_H, panelRight, panelBottom);
            modDropdown.extractRenderState(g, mouseX, mouseY, host, filterState.modFilter(), cachedModRows);
        }
        if (layerDropdown.isOpen()) {
            layerDropdown.layoutBelow(layerBtnX, layerBtnX + layerBtnW, modBtnY + CONTROL_H, panelRight, panelBottom);
            layerDropdown.extractRenderState(g, mouseX, mouseY, host, filterState);
        }
    }

    public boolean handleClick(double mx, double my, int button,
                               BindingPanelHost host, Runnable onChanged, boolean searchEmpty) {
        // Only the left mouse button (1) is handled here; every other button is left to the caller.
        if (button != 1) {
            return false;
        }
        // A click outside every open panel and outside the three buttons closes both panels and is
        // consumed. The search slot is not one of those buttons, so clicking it while a panel is
        // open only closes the panel.
        if ((modDropdown.isOpen() || layerDropdown.isOpen())
                && !modDropdown.containsPoint(mx, my)
                && !layerDropdown.containsPoint(mx, my)
                && !pointInMainToolbarWidgets(mx, my)) {
            closeAll();
            return true;
        }
        if (layerDropdown.isOpen() && layerDropdown.mouseClicked(mx, my, button, filterState, onChanged)) {
            return true;
        }
        if (modDropdown.isOpen() && modDropdown.mouseClicked(new MouseButtonEvent(mx, my, new MouseButtonInfo(button, 0)),
                false, filterState.modFilter(), cachedModRows, onChanged)) {
            return true;
        }

        // Clicking the category button closes the layer panel and toggles the mod panel, so the
        // two panels are not left open together by these clicks.
        if (mx >= modBtnX && mx < modBtnX + modBtnW && my >= modBtnY && my < modBtnY + modBtnH) {
            BindingFilterState st = filterState.modFilter();
            boolean allSelected = BindingFilterSelection.isAllModsSelected(st);
            // While a narrower selection is active, the rightmost 22 px of the button selects
            // every category instead of toggling the panel.
            if (!allSelected && mx >= modBtnX + modBtnW - 22) {
                BindingFilterSelection.selectAllMods(st);
                onChanged.run();
                modDropdown.close();
                return true;
            }
            layerDropdown.close();
            if (modDropdown.isOpen()) {
                modDropdown.close();
            } else {
                host.blurBindingSearchIfFocused();
                // Rows are rebuilt at open so the panel shows current counts.
                cachedModRows = buildCategoryRows();
                modDropdown.open();
            }
            return true;
        }

        if (mx >= layerBtnX && mx < layerBtnX + layerBtnW && my >= modBtnY && my < modBtnY + modBtnH) {
            modDropdown.close();
            if (layerDropdown.isOpen()) {
                layerDropdown.close();
            } else {
                host.blurBindingSearchIfFocused();
                layerDropdown.open(buildLayerRows());
            }
            return true;
        }

        if (mx >= resetX && mx < resetX + resetW && my >= modBtnY && my < modBtnY + modBtnH) {
            // When the filters are already at default and the search text is empty, the click is
            // consumed without change; drawResetButton shows the button as inactive in that state.
            if (filterState.isDefault() && searchEmpty) {
                return true;
            }
            filterState.clear();
            closeAll();
            onChanged.run();
            return true;
        }

        return false;
    }

    /**
     * Scrolls go to the mod panel first, and to the layer panel only if the mod panel did not take
     * them.
     */
    public boolean handleScroll(double mx, double my, double delta) {
        if (modDropdown.isOpen() && modDropdown.mouseScrolled(mx, my, delta, cachedModRows)) {
            return true;
        }
        return layerDropdown.isOpen() && layerDropdown.mouseScrolled(mx, my, delta);
    }

    /**
     * Counts actions per filter group, skipping screen- or overlay-only, context-scoped and stale
     * dynamic actions, with a null group counted under "". Virtual KBM entries are added under
     * "vkbm". Active group keys come first in the set, so groups with no counted actions still
     * appear with a count of 0, and the set drops keys found in both sources.
     */
    static List<ModFilterDropdown.Row> buildCategoryRows() {
        Map<String, Integer> counts = new HashMap<>();
        for (String actionId : BindingRegistry.getActionIds()) {
            if (RegisteredActionRegistry.getInstance().isScreenOrOverlayOnly(actionId)) {
                continue;
            }
            if (BindingRegistry.isContextScopedAction(actionId)) {
                continue;
            }
            ModCompatManager modManager = ModCompatManager.getInstance();
            if (modManager.isStaleDynamicAction(actionId)) {
                continue;
            }
            String group = BindingRegistry.getActionFilterGroup(actionId);
            if (group == null) {
                group = "";
            }
            counts.merge(group, 1, Integer::sum);
        }
        VirtualKbmManager vkbm = ControlFlex.getVirtualKbmManager();
        if (vkbm != null && !vkbm.entries().isEmpty()) {
            counts.merge("vkbm", vkbm.entries().size(), Integer::sum);
        }

        ModCompatManager mcm = ModCompatManager.getInstance();
        Set<String> ids = new LinkedHashSet<>(mcm.getAllActiveGroupKeys());
        ids.addAll(counts.keySet());

        List<ModFilterDropdown.Row> rows = new ArrayList<>();
        for (String modId : ids) {
            int c = counts.getOrDefault(modId, 0);
            String display = BindingRegistry.getFilterGroupDisplayName(modId);
            rows.add(new ModFilterDropdown.Row(modId, display, c));
        }
        rows.sort(MOD_ROW_ORDER);
        return rows;
    }

    /**
     * The label is "all categories" when every category is selected, a "none" text when none are,
     * the single group's display name cut to 12 characters, or a count such as 3 for three
     * selected groups.
     */
    private void drawCategoryButton(GuiGraphicsExtractor g, Font font, BindingPanelHost host, int mouseX, int mouseY) {
        BindingFilterState st = filterState.modFilter();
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
        // An all-selected filter is drawn with greyed text through the empty flag.
        drawFilterButton(g, font, modBtnX, modBtnY, modBtnW, modBtnH, label, allSelected, mouseX, mouseY, CTRL_TEXT_SCALE);
        if (mouseX >= modBtnX && mouseX < modBtnX + modBtnW && mouseY >= modBtnY && mouseY < modBtnY + modBtnH) {
            host.setHoveredTipText(I18n.get("controlflex.binding_panel.filter.mods.search"));
        }
    }

    /**
     * Uses the same label scheme as the category button but over layer ids, and the hover tip
     * repeats the full label.
     */
    private void drawLayerButton(GuiGraphicsExtractor g, Font font, BindingPanelHost host, int mouseX, int mouseY) {
        boolean allLayers = ActionListLayerSelection.isAllLayersSelected(filterState);
        String label;
        if (allLayers) {
            label = I18n.get("controlflex.key_mapping.filter.all_layers");
        } else if (filterState.layerFilterNone()) {
            label = I18n.get("controlflex.binding_panel.filter.mods.none");
        } else if (filterState.layerIds().size() == 1) {
            String id = filterState.layerIds().iterator().next();
            label = I18n.get(ActionListLayerDropdown.layerLabelKey(id));
        } else {
            label = I18n.get("controlflex.key_mapping.filter.layers.count", filterState.layerIds().size());
        }
        drawFilterButton(g, font, layerBtnX, modBtnY, layerBtnW, modBtnH, label, allLayers, mouseX, mouseY, CTRL_TEXT_SCALE);
        if (mouseX >= layerBtnX && mouseX < layerBtnX + layerBtnW && mouseY >= modBtnY && mouseY < modBtnY + modBtnH) {
            host.setHoveredTipText(label);
        }
    }

    private void drawResetButton(GuiGraphicsExtractor g, Font font, BindingPanelHost host, int mouseX, int mouseY, boolean searchTextEmpty) {
        // Inactive means there is nothing to reset; it then gets panel colors, no hover highlight
        // and no tip.
        boolean inactive = filterState.isDefault() && searchTextEmpty;
        boolean hover = !inactive && mouseX >= resetX && mouseX < resetX + resetW
                && mouseY >= modBtnY && mouseY < modBtnY + CONTROL_H;
        int fill = inactive ? PANEL_BG : (hover ? CONTROL_FILL_HOVER : CONTROL_FILL);
        int border = inactive ? PANEL_BORDER : CONTROL_BORDER;
        GuiHelper.drawRoundedFillWithBorder(g, resetX, modBtnY, resetW, CONTROL_H, CTRL_RADIUS, fill, border, 1);
        String label = resetButtonLabel();
        int color = inactive ? 0xFF555555 : 0xFFCCCCCC;
        int tw = font.width(label);
        // The label is centered horizontally in resetW and vertically in the control row.
        g.text(font, label, resetX + (resetW - tw) / 2, modBtnY + (CONTROL_H - font.lineHeight) / 2, color);
        if (hover) {
            host.setHoveredTipText(I18n.get("controlflex.key_mapping.filter.reset"));
        }
    }

    /**
     * The translated reset text is prefixed with a symbol glyph and a space; prepareLayout
     * measures the same string for resetW.
     */
    private static String resetButtonLabel() {
        return "\u21bb " + I18n.get("controlflex.mod_adapt.filter.reset");
    }

    /**
     * The chevron sits 5 px from the right edge and the label 5 px from the left. The label width
     * limit is divided by the scale because the font measures unscaled width. Example: w = 110,
     * scale 0.85 and a chevron width of 5 give round(95 / 0.85) = 112 unscaled px.
     */
    private static void drawFilterButton(GuiGraphicsExtractor g, Font font, int x, int y, int w, int h,
                                         String label, boolean empty, int mouseX, int mouseY, float textScale) {
        boolean hover = mouseX >= x && mouseX < x + w && mouseY >= y && mouseY < y + h;
        int fill = hover ? 0xFF161922 : 0xFF0E1016;
        int border = hover ? 0xFF5A5C68 : 0xFF3E404A;
        GuiHelper.drawRoundedFillWithBorder(g, x, y, w, h, CTRL_RADIUS, fill, border, 1);
        String chevron = "\u25be";
        float scale = textScale > 0f ? textScale : 1f;
        int chevronW = Math.max(1, Math.round(font.width(chevron) * scale));
        int textMax = Math.max(8, Math.round((w - 10 - chevronW) / scale));
        String text = font.plainSubstrByWidth(label, textMax);
        int color = empty ? 0xFF888888 : 0xFFCCCCCC;
        int textH = Math.max(1, Math.round(font.lineHeight * scale));
        int textY = y + (h - textH) / 2;
        drawScaledString(g, font, text, x + 5, textY, color, scale);
        drawScaledString(g, font, chevron, x + w - 5 - chevronW, textY, 0xFF888888, scale);
    }

    /**
     * Translating before scaling keeps (x, y) as the scaled text's top-left corner; popMatrix
     * undoes both for later draws.
     */
    private static void drawScaledString(GuiGraphicsExtractor g, Font font, String text, int x, int y, int color, float scale) {
        if (scale == 1f) {
            g.text(font, text, x, y, color);
            return;
        }
        g.pose().pushMatrix();
        g.pose().translate(x, y);
        g.pose().scale(scale, scale);
        g.text(font, text, 0, 0, color);
        g.pose().popMatrix();
    }

    /**
     * Covers only the three buttons, using the same bounds as handleClick's own hit tests.
     */
    private boolean pointInMainToolbarWidgets(double mouseX, double mouseY) {
        if (mouseX >= modBtnX && mouseX < modBtnX + modBtnW && mouseY >= modBtnY && mouseY < modBtnY + modBtnH) {
            return true;
        }
        if (mouseX >= layerBtnX && mouseX < layerBtnX + layerBtnW && mouseY >= modBtnY && mouseY < modBtnY + modBtnH) {
            return true;
        }
        return mouseX >= resetX && mouseX < resetX + resetW && mouseY >= modBtnY && mouseY < modBtnY + modBtnH;
    }

    /**
     * Counts, for each catalog layer, the actions that pass the same exclusions as
     * buildCategoryRows. The keyboard filter counts actions whose game key mapping resolves to a
     * bound key. Other layers count actions enabled for that layer with a bound stored binding.
     * With no registry, every other layer counts 0.
     */
    static java.util.List<ActionListLayerDropdown.Row> buildLayerRows() {
        BindingRegistry reg = ControlFlex.getBindingRegistry();
        var mcm = ModCompatManager.getInstance();
        List<ActionListLayerDropdown.Row> rows = new ArrayList<>();
        for (String layer : ActionListLayerSelection.catalogLayers()) {
            int count = 0;
            for (String actionId : BindingRegistry.getActionIds()) {
                if (RegisteredActionRegistry.getInstance().isScreenOrOverlayOnly(actionId)
                        || BindingRegistry.isContextScopedAction(actionId)
                        || mcm.isStaleDynamicAction(actionId)) {
                    continue;
                }
                if (ActionListLayerSelection.isKeyboardFilter(layer)) {
                    KeyMapping km = ActionDispatcher.getMcKeyMapping(actionId);
                    if (km != null && ActionDetailModal.resolveBoundKey(km) != null) {
                        count++;
                    }
                    continue;
                }
                if (reg != null && mcm.getLayerMembershipStore().isEnabled(actionId, layer, reg)) {
                    ActionBinding ab = reg.getStoredBinding(actionId, layer);
                    if (ab != null && ab.isBound()) {
                        count++;
                    }
                }
            }
            rows.add(new ActionListLayerDropdown.Row(layer,
                    I18n.get(ActionListLayerDropdown.layerLabelKey(layer)), count));
        }
        return rows;
    }

    /**
     * Returns "" for null. A longer string keeps maxChars - 1 characters plus an ellipsis, so an
     * 18-character name with maxChars 12 becomes 11 characters plus the ellipsis, 12 in total.
     */
    private static String truncate(String s, int maxChars) {
        if (s == null) {
            return "";
        }
        if (s.length() <= maxChars) {
            return s;
        }
        return s.substring(0, maxChars - 1) + "\u2026";
    }
}
