/*
 * Draws a scrollable list of mod cards below a 34-pixel toolbar strip, filtered by the toolbar's
 * filter state, with input sent first to whichever repo modal is open, then to the toolbar, then
 * to the list. Each render and each list click calls ensureCaches. It rebuilds the filtered list
 * and the dropdown rows only when the catalog epoch, compat epoch, selected language or filter
 * state gives a new cache key, and onFilterChanged forces that rebuild. Every frame also requests
 * icons for a prefetch window around the visible cards and drains at most 4 pending uploads.
 * Clicking a card with button 1 opens that mod's detail screen.
 */
package com.peldeto.controlflex.gui.panel;

import com.peldeto.controlflex.compat.ModCatalog;
import com.peldeto.controlflex.compat.ModCompatManager;
import com.peldeto.controlflex.gui.SettingsScreen;
import com.peldeto.controlflex.gui.menu.SourceListModal;
import com.peldeto.controlflex.gui.menu.SyncProgressModal;
import com.peldeto.controlflex.gui.panel.filter.ModFilterDropdown;
import com.peldeto.controlflex.gui.panel.filter.ModListCacheKey;
import com.peldeto.controlflex.gui.panel.filter.ModListFilterEngine;
import com.peldeto.controlflex.gui.panel.filter.ModListFilterState;
import com.peldeto.controlflex.gui.panel.filter.ModListToolbar;
import com.peldeto.controlflex.gui.util.GuiHelper;
import com.peldeto.controlflex.platform.services.ModDetails;
import com.peldeto.controlflex.repo.RepoService;

import java.util.ArrayList;
import java.util.List;
import java.util.OptionalInt;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.resources.Identifier;

/**
 * 模组列表面板.
 */
public final class ModListPanel extends AbstractPanel {

    private static final int ICON_SIZE = 18;

    private final SettingsScreen settings;
    /**
     * One filter state for the panel's whole lifetime; ensureCaches folds it into the cache key,
     * so changes to it show up in the next rebuild.
     */
    private final ModListFilterState filterState = new ModListFilterState();
    private final ModListToolbar toolbar = new ModListToolbar(this);

    /**
     * At most one of the two modals is non-null: each open method clears the other, and
     * onRepoModalClosed clears both.
     */
    private SourceListModal sourceListModal;
    private SyncProgressModal syncProgressModal;

    /**
     * Null means "rebuild on the next ensureCaches", because key.equals(null) is false.
     */
    private ModListCacheKey cachedKey;
    /**
     * Both caches start as empty lists rather than null, and every rebuild replaces them with
     * non-null lists.
     */
    private List<ModDetails> cachedFiltered = List.of();
    private List<ModFilterDropdown.Row> cachedRows = List.of();

    public ModListPanel(SettingsScreen parent) {
        super(parent);
        this.settings = parent;
    }

    public ModListFilterState getFilterState() {
        return filterState;
    }

    public void openSourceListModal() {
        sourceListModal = new SourceListModal(this);
        syncProgressModal = null;
    }

    public void openSyncProgressModal() {
        syncProgressModal = new SyncProgressModal(this);
        sourceListModal = null;
    }

    public boolean isRepoModalOpen() {
        return sourceListModal != null || syncProgressModal != null;
    }

    public void onRepoModalClosed() {
        sourceListModal = null;
        syncProgressModal = null;
    }

    public void onFilterChanged() {
        // Scroll goes back to the top because the old offset may lie past the end of a shorter
        // filtered list. Nulling the key forces a rebuild even if the new key would compare equal.
        panelScrollY = 0;
        cachedKey = null;
    }

    private void ensureCaches() {
        ModCatalog catalog = ModCatalog.getInstance();
        ModCompatManager mcm = ModCompatManager.getInstance();
        String lang = Minecraft.getInstance().getLanguageManager().getSelected();
        // The key combines two data epochs, the language and the filter state, so a catalog
        // reload, a compat change, a language switch or a filter edit each cause a rebuild.
        ModListCacheKey key = ModListCacheKey.from(catalog.catalogEpoch(), mcm.compatEpoch(), lang, filterState);
        if (key.equals(cachedKey)) {
            return;
        }
        cachedKey = key;
        List<ModDetails> all = catalog.listAll();
        // With default filters the catalog list is used as it is, without running the filter
        // engine.
        if (filterState.isDefault()) {
            cachedFiltered = all;
        } else {
            cachedFiltered = ModListFilterEngine.apply(
                    all,
                    filterState,
                    mcm::hasKeyBindings,
                    mcm::hasScreenAdapt,
                    mcm::hasOverlayAdapt,
                    mcm::hasStateAdapt
            );
        }
        // Dropdown rows are always built from the full catalog list, not the filtered one, so the
        // filter options do not shrink as filters are applied.
        cachedRows = ModFilterDropdown.buildRowsFromCatalog(all, mcm);
    }

    private static String cardSubtitle(ModDetails mod) {
        // Shows the version, or "-" when it is null or empty.
        return mod.version() != null && !mod.version().isEmpty() ? mod.version() : "-";
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY) {
        // Cleared every frame; renderCard sets it again only while a variant pill is hovered, so
        // the tooltip goes away once the mouse leaves.
        settings.setHoveredTipText(null);
        Font font = Minecraft.getInstance().font;

        ensureCaches();
        // The toolbar is laid out with the current rows before it is drawn or hit-tested this
        // frame.
        toolbar.prepareLayout(cachedRows);

        // Toolbar background: 34 pixels tall and inset 8 pixels on each side, which is why the
        // list starts at y + 34.
        GuiHelper.drawRoundedFillWithBorder(g, x + 8, y, w - 16, 34,
                0, -15329508, -14539990, 1);

        toolbar.renderMainRow(g, mouseX, mouseY);

        int contentTop = y + 34;
        int listClipH = h - 34;
        int cardX = x + 8;
        int cardW = w - 16;

        // While a toolbar popup or repo modal covers the list, Integer.MIN_VALUE coordinates make
        // every card and pill hover test fail, so nothing under the overlay highlights.
        boolean maskHover = toolbar.shouldMaskListHover() || isRepoModalOpen();
        int listHoverMx = maskHover ? Integer.MIN_VALUE : mouseX;
        int listHoverMy = maskHover ? Integer.MIN_VALUE : mouseY;

        List<ModDetails> mods = cachedFiltered;
        int n = mods.size();

        // Cards first to lastEx are drawn; pf0 to pf1 is the prefetch window that ModListLayout
        // computes from that range.
        int first = ModListLayout.firstVisibleIndex(panelScrollY, listClipH, n);
        int lastEx = ModListLayout.lastVisibleExclusive(panelScrollY, listClipH, n);
        int pf0 = ModListLayout.prefetchFirst(first, n);
        int pf1 = ModListLayout.prefetchLastExclusive(lastEx, n);

        ModCatalog catalog = ModCatalog.getInstance();
        ArrayList<String> visibleIds = new ArrayList<>();
        ArrayList<String> prefetchIds = new ArrayList<>();
        for (int i = pf0; i < pf1; i++) {
            String id = mods.get(i).modId();
            prefetchIds.add(id);
            // The returned texture id is ignored here; the icon is requested for every row in the
            // prefetch window before the drains below.
            catalog.getIconTextureId(id);
        }
        for (int i = first; i < lastEx; i++) {
            visibleIds.add(mods.get(i).modId());
        }
        catalog.drainIconJobResults();
        // Visible ids are passed apart from prefetch ids, with 4 as the limit for this frame.
        catalog.drainIconUploads(visibleIds, prefetchIds, 4);

        // The scissor is enabled only for a positive clip height, and the finally block disables
        // it under the same condition, so even if a card throws, the scissor is not left on.
        if (listClipH > 0) {
            settings.enableScaledScissor(g, x, contentTop, w, listClipH);
        }
        try {
            for (int i = first; i < lastEx; i++) {
                int lineY = ModListLayout.cardTop(i, contentTop, panelScrollY);
                renderCard(g, font, cardX, cardW, mods.get(i), lineY, listHoverMx, listHoverMy, contentTop);
            }
        } finally {
            if (listClipH > 0) {
                g.disableScissor();
            }
        }

        // Scroll is clamped after drawing, using the list's end Y, so the scroll limit follows the
        // current number of cards.
        clampPanelScrollToContent(ModListLayout.contentEndY(n, contentTop, panelScrollY), 34);
    }

    private void renderCard(GuiGraphicsExtractor g, Font font, int cardX, int cardW, ModDetails mod, int lineY,
                            int mx, int my, int contentTop) {
        // Requiring my >= contentTop stops a card that is partly scrolled up under the toolbar
        // from highlighting there. Cards are 30 pixels tall.
        boolean hovered = my >= contentTop
                && mx >= cardX && mx < cardX + cardW
                && my >= lineY && my < lineY + 30;
        GuiHelper.fillEntryCard(g, cardX, lineY, cardW, 30, hovered);

        int iconX = cardX + 8;
        int iconY = lineY + 6;
        Identifier texId = ModCatalog.getInstance().getIconTextureId(mod.modId());
        // Without a texture, a badge shows the id's first letter in upper case, for example
        // "create" gives "C". An empty id shows "?".
        if (texId != null) {
            g.blit(RenderPipelines.GUI_TEXTURED, texId, iconX, iconY, 0.0F, 0.0F, ICON_SIZE, ICON_SIZE, ICON_SIZE, ICON_SIZE);
        } else {
            GuiHelper.fillEntryBadge(g, iconX, iconY, ICON_SIZE);
            String ch = mod.modId().isEmpty() ? "?" : mod.modId().substring(0, 1).toUpperCase();
            g.centeredText(font, ch, iconX + ICON_SIZE / 2, iconY + 5, -2236963);
        }

        int textX = iconX + ICON_SIZE + 6;
        int titleY = GuiHelper.entryCardTitleY(font, lineY, 30);
        int subY = GuiHelper.entryCardSubtitleY(font, lineY, 30);

        // Falls back to the mod id when the display name is null or empty.
        String title = mod.displayName() != null && !mod.displayName().isEmpty()
                ? mod.displayName()
                : mod.modId();
        g.text(font, title, textX, titleY, -2236963);
        // The subtitle width keeps 24 pixels free on the right for the chevron.
        GuiHelper.drawEntryCardSubtitle(g, font, cardSubtitle(mod), textX, subY,
                cardX + cardW - textX - 24);

        int textY = lineY + ICON_SIZE / 2 + 2;
        int chevronX = cardX + cardW - 14;

        // The variant pill appears only when a repo service exists and the mod has downloaded
        // variants. For a count of 3, the pill is font.width("3") + 10 wide, ends 8 pixels left of
        // the chevron at cardX + cardW - 14, and sits at lineY + 9.
        RepoService repoService = RepoService.getOrNull();
        if (repoService != null) {
            int variantCount = repoService.index().countDownloadedVariants(mod.modId());
            if (variantCount > 0) {
                String label = Integer.toString(variantCount);
                int pillW = font.width(label) + 10;
                int pillH = 12;
                int pillX = chevronX - pillW - 8;
                int pillY = lineY + (30 - pillH) / 2;
                // The pill hover also requires the card hover, so masked coordinates hide its
                // tooltip.
                boolean pillHover = hovered && mx >= pillX && mx < pillX + pillW && my >= pillY && my < pillY + pillH;
                GuiHelper.drawRoundedFillWithBorder(g, pillX, pillY, pillW, pillH, 6,
                        pillHover ? -12961216 : -14013906, -12303288, 1);
                g.centeredText(font, label, pillX + pillW / 2, pillY + 2, -5592406);
                if (pillHover) {
                    settings.setHoveredTipText(I18n.get("controlflex.repo.card.tooltip", variantCount));
                }
            }
        }

        g.text(font, ">", chevronX, textY, -10066296);
    }

    @Override
    public void renderOverlays(GuiGraphicsExtractor g, int mouseX, int mouseY) {
        // Overlays are drawn after the list: toolbar floating layers first, then whichever modal
        // is open.
        toolbar.renderFloatingLayers(g, mouseX, mouseY);
        if (sourceListModal != null) {
            sourceListModal.render(g, mouseX, mouseY);
        }
        if (syncProgressModal != null) {
            syncProgressModal.render(g, mouseX, mouseY);
        }
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean isBeforeDrag) {
        double mouseX = event.x();
        double mouseY = event.y();
        int button = event.button();
        if (sourceListModal != null && sourceListModal.mouseClicked(mouseX, mouseY, button)) {
            return true;
        }
        if (syncProgressModal != null && syncProgressModal.mouseClicked(mouseX, mouseY, button)) {
            return true;
        }
        // While a modal is open, a click it did not handle is still consumed, so it never reaches
        // the toolbar or the list.
        if (isRepoModalOpen()) {
            return true;
        }

        if (toolbar.mouseClicked(mouseX, mouseY, button)) {
            return true;
        }

        // Clicks in the toolbar strip that the toolbar did not take are not handled, and in the
        // list only button 1 acts.
        if (mouseY < y + 34) {
            return false;
        }
        if (button != 1) {
            return false;
        }

        // Rebuilding here if needed makes the hit test index the same filtered list that rendering
        // uses.
        ensureCaches();
        int contentTop = y + 34;
        int listClipH = h - 34;
        int cardX = x + 8;
        int cardW = w - 16;
        OptionalInt hit = ModListLayout.hitIndex(
                mouseX, mouseY, contentTop, listClipH, panelScrollY,
                cachedFiltered.size(), cardX, cardW);
        if (hit.isPresent()) {
            settings.openModDetailScreen(cachedFiltered.get(hit.getAsInt()).modId());
            return true;
        }
        return false;
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        double delta = scrollY;

        // Scroll goes to the modals, then the toolbar, and otherwise moves the list by a step of
        // 36. The method always reports the scroll as handled.
        if (sourceListModal != null && sourceListModal.mouseScrolled(mouseX, mouseY, delta)) {
            return true;
        }
        if (syncProgressModal != null && syncProgressModal.mouseScrolled(mouseX, mouseY, delta)) {
            return true;
        }

        if (toolbar.mouseScrolled(mouseX, mouseY, delta)) {
            return true;
        }

        applyPanelScroll(delta, 36);
        return true;
    }

    @Override
    public void tick() {
        toolbar.tick();
        if (sourceListModal != null) {
            sourceListModal.tick();
        }
        if (syncProgressModal != null) {
            syncProgressModal.tick();
        }
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        int keyCode = event.key();
        int scanCode = event.key();
        int modifiers = event.modifiers();

        if (sourceListModal != null && sourceListModal.keyPressed(keyCode, scanCode, modifiers)) {
            return true;
        }
        if (syncProgressModal != null && syncProgressModal.keyPressed(keyCode, scanCode, modifiers)) {
            return true;
        }

        return toolbar.keyPressed(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean charTyped(CharacterEvent event) {
        char ch = (char) event.codepoint();
        // Typed characters are always forwarded with modifiers 0.
        int modifiers = 0;
        if (sourceListModal != null && sourceListModal.charTyped(ch, modifiers)) {
            return true;
        }
        if (syncProgressModal != null && syncProgressModal.charTyped(ch, modifiers)) {
            return true;
        }
        return toolbar.charTyped(ch, modifiers);
    }

    @Override
    public boolean consumeEscape() {
        if (sourceListModal != null && sourceListModal.consumeEscape()) {
            return true;
        }
        if (syncProgressModal != null && syncProgressModal.consumeEscape()) {
            return true;
        }
        return toolbar.closeOnEscape();
    }

    @Override
    public void onDeactivated() {
        settings.setHoveredTipText(null);
        toolbar.closeAll();
    }
}
