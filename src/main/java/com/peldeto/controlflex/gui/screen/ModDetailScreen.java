/*
 * Shows one mod's detail page: a community-config banner, an info block with icon, name, version,
 * dependencies and config file, then a four-tab body listing key bindings, screen entries, overlay
 * entries or state entries. Each render pass rebuilds the visible rows, stores their hit
 * rectangles and recomputes the scroll limit, and the click handlers read those stored values, so
 * a click acts on what the last frame drew. Popups, pickers and modals are drawn over the page,
 * and while one is open, clicks, scrolls and keys go to it first. Edits go through a shared
 * CompatWriter and are followed by a reload of the mod's user config. The chosen tab is remembered
 * per mod id in a static map, so reopening the same mod restores it.
 */
package com.peldeto.controlflex.gui.screen;

import com.google.gson.JsonObject;
import com.mojang.blaze3d.platform.InputConstants;
import com.peldeto.controlflex.ControlFlex;
import com.peldeto.controlflex.binding.BindingRegistry;
import com.peldeto.controlflex.binding.StateEntryRef;
import com.peldeto.controlflex.compat.CompatWriter;
import com.peldeto.controlflex.compat.LocalConfigIo;
import com.peldeto.controlflex.compat.MCCompat;
import com.peldeto.controlflex.compat.ModCatalog;
import com.peldeto.controlflex.compat.ModCompatConfig;
import com.peldeto.controlflex.compat.ModCompatManager;
import com.peldeto.controlflex.compat.ScreenHistory;
import com.peldeto.controlflex.compat.StateConflictResolver;
import com.peldeto.controlflex.compat.StateEntry;
import com.peldeto.controlflex.compat.StateTarget;
import com.peldeto.controlflex.compat.StateTargetHistory;
import com.peldeto.controlflex.compat.StateType;
import com.peldeto.controlflex.gui.menu.AddAdaptationPopup;
import com.peldeto.controlflex.gui.menu.ImportLocalConfigModal;
import com.peldeto.controlflex.gui.menu.KeyPoolPicker;
import com.peldeto.controlflex.gui.menu.MoreMenuHandler;
import com.peldeto.controlflex.gui.menu.MoreMenuItem;
import com.peldeto.controlflex.gui.menu.VariantListModal;
import com.peldeto.controlflex.gui.panel.BindingPanelEnvironment;
import com.peldeto.controlflex.gui.panel.CompatEntryListRenderer;
import com.peldeto.controlflex.gui.panel.EffectiveCompatRows;
import com.peldeto.controlflex.gui.panel.ModBindingTable;
import com.peldeto.controlflex.gui.panel.StateEntryListRenderer;
import com.peldeto.controlflex.gui.screen.actionlist.ActionTableRenderer;
import com.peldeto.controlflex.gui.support.SupportLinks;
import com.peldeto.controlflex.gui.util.GuiHelper;
import com.peldeto.controlflex.gui.util.IconTextLayout;
import com.peldeto.controlflex.gui.util.NativeFileDialogs;
import com.peldeto.controlflex.gui.widget.MoreMenuButton;
import com.peldeto.controlflex.platform.Services;
import com.peldeto.controlflex.platform.services.ModDetails;
import com.peldeto.controlflex.repo.RepoCatalogIndex;
import com.peldeto.controlflex.repo.RepoService;
import com.peldeto.controlflex.util.ControlFlexLogger;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.resources.Identifier;

import org.lwjgl.glfw.GLFW;

/**
 * Per-mod detail panel: mod icon + tabbed compat surfaces.
 */
public final class ModDetailScreen extends SettingsFullScreenBase implements AddAdaptationPopup.Host {

    /**
     * Mod id to the last tab index chosen for it. It is static, so it outlives this screen
     * instance and is read by the constructor. It is written only when a tab is clicked.
     */
    private static final Map<String, Integer> LAST_TAB = new HashMap<>();

    /**
     * Tab indexes. renderTabBar draws tabs 0 to 3 from left to right, so these values also set the
     * tab order on screen.
     */
    public static final int TAB_BINDINGS = 0;
    public static final int TAB_SCREEN = 1;
    public static final int TAB_OVERLAY = 2;
    public static final int TAB_STATE = 3;

    private static final int ICON_SIZE = 32;
    private static final int TAB_H = 20;
    private static final int TAB_GAP = 4;
    private static final int LIST_ADD_GAP = 8;
    /** Inset from the panel bottom edge to the pinned add row. */
    private static final int ADD_ROW_BOTTOM_PAD = 2;
    private static final int DETAIL_BOTTOM_MARGIN = 4;
    private static final int REPO_BANNER_H = 16;
    /**
     * 16 + 6 = 22. This amount shifts the info block down far enough to sit clear of the banner,
     * which is drawn at y 30.
     */
    private static final int REPO_BANNER_SHIFT = REPO_BANNER_H + 6;

    /**
     * One writer serves every user-config change made on this page: key selection, import, export,
     * copy and reset.
     */
    private final CompatWriter writer = new CompatWriter();
    /**
     * The popup calls back into this screen through the Host methods below, such as getModId and
     * the scaled size.
     */
    private final AddAdaptationPopup popup = new AddAdaptationPopup(this);

    /**
     * Non-null means the variant list is open. The field is cleared when a variant is chosen, when
     * the list is dismissed, or on Escape.
     */
    private VariantListModal variantListModal;

    private final String modId;
    /**
     * Index of the visible tab, always one of the TAB_ constants. Every tab shares the same scroll
     * fields; a tab switch resets scrollY to 0.
     */
    private int currentTab;
    private int scrollY;
    /**
     * Recomputed by whichever tab renders, and used by onScrollContent to clamp the offset.
     */
    private int maxScrollY;

    /**
     * Rows and hit rectangles as drawn in the last frame. The click handlers look up the clicked
     * row by matching index across these paired lists.
     */
    private final List<EffectiveCompatRows.EffectiveRow> compatRows = new ArrayList<>();
    private final List<int[]> compatRowRects = new ArrayList<>();
    private final List<StateEntryRef> stateRows = new ArrayList<>();
    private final List<int[]> stateRowRects = new ArrayList<>();
    /**
     * Rectangles of the state tab's add buttons. Element 4 of each array is used as an index into
     * StateType.values().
     */
    private final List<int[]> stateAddRects = new ArrayList<>();
    /**
     * Y position of the pinned add row. It is -1 before the first render and on the bindings tab,
     * which has no add row.
     */
    private int addRowY = -1;
    /**
     * Holds {x, y, width, height} of the clickable dependency names. It is reset at the start of
     * each frame and set only when a dependency link was drawn.
     */
    private int[] dependencyLinkRect;
    private String dependencyLinkUrl;

    /**
     * Holds the action-detail modal, key handling and the hover tooltip text for the bindings
     * table.
     */
    private final BindingPanelEnvironment env = new BindingPanelEnvironment(scaledLayout);
    private final MoreMenuHandler moreMenuHandler = new MoreMenuHandler();
    private MoreMenuButton moreMenuButton;

    private ImportLocalConfigModal importModal;

    /**
     * The toast message shows until toastUntilMs on the wall clock. renderOverlays clears it once
     * that time has passed.
     */
    private String toastMessage;
    private long toastUntilMs;

    /**
     * Host for the key picker. It gives the picker this mod and the scaled size, and persists the
     * chosen key.
     */
    private final KeyPoolPicker keyPoolPicker = new KeyPoolPicker(new KeyPoolPicker.Host() {
        @Override
        public String getModId() { return modId; }

        @Override
        public int getScreenWidth() { return scaledWidth(); }

        @Override
        public int getScreenHeight() { return scaledHeight(); }

        @Override
        public void onKeySelected(String keyName, List<String> layers) {
            // If the write fails, only a warning is logged and nothing is reloaded, so the page
            // does not change.
            boolean ok = writer.addUserAction(modId, keyName, layers);
            if (!ok) {
                ControlFlexLogger.logWarning("[ModDetail] addUserAction failed for " + modId);
                return;
            }
            // Reloading makes the new user action appear in the manager's data that the tabs read.
            ModCompatManager.getInstance().reloadUserConfig(modId);
        }

        @Override
        public void enableScaledScissor(GuiGraphicsExtractor g, int x, int y, int w, int h) {
            scaledLayout.enableScaledScissor(g, x, y, w, h);
        }
    });

    /**
     * The initial tab comes from LAST_TAB, so a mod never opened before starts on the bindings
     * tab.
     */
    public ModDetailScreen(Screen parentScreen, String modId) {
        super(parentScreen);
        this.modId = modId;
        this.currentTab = LAST_TAB.getOrDefault(modId, TAB_BINDINGS);
    }

    public Screen getSettingsRoot() {
        return parentScreen;
    }

    /** Mod being adapted (used by {@link AddAdaptationPopup}). */
    @Override
    public String getModId() {
        return modId;
    }

    /** Panel width in design units (after GUI scale). */
    @Override
    public int getScreenWidth() {
        return scaledWidth();
    }

    /** Panel height in design units (after GUI scale). */
    @Override
    public int getScreenHeight() {
        return scaledHeight();
    }

    @Override
    protected void init() {
        // The more-menu button is placed 40 units in from the right edge. init can run again on
        // the same instance, so any earlier button is removed first to keep just one registered.
        super.init();
        computeScale();
        if (moreMenuButton != null) {
            removeWidget(moreMenuButton);
        }
        moreMenuButton = new MoreMenuButton(
            scaledWidth() - 30 - 10,
            4,
            () -> moreMenuHandler.isOpen(),
            open -> {
                if (open) moreMenuHandler.open();
                else moreMenuHandler.close();
            });
        addRenderableWidget(moreMenuButton);
    }

    @Override
    public void enableScaledScissor(GuiGraphicsExtractor g, int x, int y, int w, int h) {
        scaledLayout.enableScaledScissor(g, x, y, w, h);
    }

    @Override
    protected String backLabel() {
        return I18n.get("controlflex.panel.mod_adapt");
    }

    @Override
    protected String panelTitle() {
        // Uses the display name when it is non-empty and the catalog's mod id otherwise. A mod
        // missing from the catalog shows the raw id.
        ModDetails mod = ModCatalog.getInstance().get(modId);
        if (mod == null) return modId;
        return mod.displayName() != null && !mod.displayName().isEmpty()
            ? mod.displayName() : mod.modId();
    }

    @Override
    protected void computeContentArea() {
        // The content area starts 28 units down, below the back/title bar, and leaves a 4 unit
        // margin at the bottom.
        contentX = 0;
        contentY = 28;
        contentW = scaledWidth();
        contentH = scaledHeight() - 28 - 4;
    }

    private int infoBottom() {
        // The banner shift, padding, icon and padding are stacked from contentY. With contentY 28
        // this is 28 + 22 + 8 + 32 + 8 = 98, so the tab bar sits at 104 and the list starts at 104
        // + 20 + 8 = 132.
        return contentY + REPO_BANNER_SHIFT + 8 + ICON_SIZE + 8;
    }

    private int tabBarY() {
        return infoBottom() + 6;
    }

    private int contentTop() {
        return tabBarY() + TAB_H + 8;
    }

    /** Pinned add row at the bottom of the visible panel. */
    private int pinnedAddRowY() {
        // The 16 unit tall row sits 2 units above the content bottom. At a scaled height of 240,
        // contentH is 208, so the row is at 28 + 208 - 2 - 16 = 218.
        return contentY + contentH - ADD_ROW_BOTTOM_PAD - 16;
    }

    private int listAreaTop() {
        return contentTop();
    }

    private int listAreaBottom() {
        // The bindings tab has no add row, so its list runs to the content bottom. The other tabs
        // stop LIST_ADD_GAP above the pinned row; in the 240 example that is 210.
        if (currentTab == TAB_BINDINGS) {
            return contentY + contentH;
        }
        return pinnedAddRowY() - LIST_ADD_GAP;
    }

    private int listAreaH() {
        // Clamped to zero so a very short window gives an empty list area instead of a negative
        // height.
        return Math.max(0, listAreaBottom() - listAreaTop());
    }

    private static String tabLabel(int tab) {
        return switch (tab) {
            case TAB_BINDINGS -> I18n.get("controlflex.mod_detail.tab_bindings");
            case TAB_SCREEN -> I18n.get("controlflex.mod_detail.tab_screen");
            case TAB_OVERLAY -> I18n.get("controlflex.mod_detail.tab_overlay");
            case TAB_STATE -> I18n.get("controlflex.mod_detail.tab_state");
            default -> throw new IllegalStateException("unknown tab " + tab);
        };
    }

    /**
     * Computed on every frame for all four tabs. It rebuilds the same lists the tab bodies use, so
     * the badges match their row counts.
     */
    private static int tabBadgeCount(String modId, int tab) {
        return switch (tab) {
            case TAB_BINDINGS -> bindingCount(modId);
            case TAB_SCREEN, TAB_OVERLAY -> compatEntryCount(modId, tab);
            case TAB_STATE -> stateEntryCount(modId);
            default -> throw new IllegalStateException("unknown tab " + tab);
        };
    }

    private int tabWidth() {
        // Four tabs with three gaps across the content width minus 10 units on each side. At
        // contentW 400: (400 - 20 - 12) / 4 = 92.
        return (contentW - 20 - TAB_GAP * 3) / 4;
    }

    @Override
    protected void renderContent(GuiGraphicsExtractor g, int sMouseX, int sMouseY) {
        // Tooltip text and the dependency link are cleared before drawing, so a hover or link from
        // a previous frame cannot carry over.
        env.setHoveredTipText(null);
        dependencyLinkRect = null;
        dependencyLinkUrl = null;

        Font font = Minecraft.getInstance().font;
        ModDetails mod = ModCatalog.getInstance().get(modId);
        // When the mod is no longer in the catalog, only a notice is drawn. onClickContent also
        // ignores clicks in that case.
        if (mod == null) {
            g.text(font, I18n.get("controlflex.mod_adapt.not_installed"),
                contentX + 10, contentY + REPO_BANNER_SHIFT + 8, 0xFFCC4444);
            return;
        }

        // While any overlay is open, the page is drawn with the mouse at Integer.MIN_VALUE, so no
        // hover test on the page underneath can succeed.
        int hoverMx = shouldMaskBackgroundHover() ? Integer.MIN_VALUE : sMouseX;
        int hoverMy = shouldMaskBackgroundHover() ? Integer.MIN_VALUE : sMouseY;
        renderRepoBanner(g, hoverMx, hoverMy);

        int infoY = contentY + REPO_BANNER_SHIFT + 8;
        int iconX = contentX + 10;

        ModCatalog catalog = ModCatalog.getInstance();
        // The result of this first lookup is discarded. The id is read again after both drain
        // calls, and that second read decides between the texture and the letter badge.
        catalog.getIconTextureId(modId);
        catalog.drainIconJobResults();
        catalog.drainIconUploads(List.of(modId), List.of(), 4);
        Identifier texId = catalog.getIconTextureId(modId);

        if (texId != null) {
            g.blit(RenderPipelines.GUI_TEXTURED, texId, iconX, infoY,
                0f, 0f, ICON_SIZE, ICON_SIZE, ICON_SIZE, ICON_SIZE);
        } else {
            GuiHelper.fillEntryBadge(g, iconX, infoY, ICON_SIZE);
            // With no texture, the first letter of the mod id is shown in upper case, or "?" for
            // an empty id.
            String ch = modId.isEmpty() ? "?" : modId.substring(0, 1).toUpperCase();
            g.centeredText(font, ch, iconX + ICON_SIZE / 2, infoY + 12, 0xFFDDDDDD);
        }

        int textX = iconX + ICON_SIZE + 8;
        int textRight = contentX + contentW - 10;
        String name = mod.displayName() != null && !mod.displayName().isEmpty()
            ? mod.displayName() : mod.modId();
        // At least 40 units wide, so the name keeps some width even on a narrow panel.
        int nameMaxW = Math.max(40, textRight - textX);

        List<ModCompatConfig.Dependency> deps = ModCompatManager.getInstance().getEffectiveDependencies(modId);
        String configFile = ModCompatManager.getInstance().getEffectiveConfigFile(modId);
        // Name and version always take two lines; the dependency and config-file lines are added
        // only when present. The dependency line uses index 2. The config file always uses the
        // last index, which is 2 when there are no dependencies and 3 when there are.
        int lineCount = 2 + (deps.isEmpty() ? 0 : 1) + (configFile == null ? 0 : 1);
        int[] lineYs = IconTextLayout.lineYs(lineCount, font.lineHeight, ICON_SIZE);
        g.text(font, font.plainSubstrByWidth(name, nameMaxW), textX, infoY + lineYs[0], 0xFFDDDDDD);

        String versionLabel = GuiHelper.metaLabel(I18n.get("controlflex.mod_adapt.info_version"));
        g.text(font, versionLabel, textX, infoY + lineYs[1], 0xFF888888);
        g.text(font, mod.version(), textX + font.width(versionLabel) + 8, infoY + lineYs[1], 0xFF888888);

        if (!deps.isEmpty()) {
            renderDependencyLine(g, font, deps, textX, infoY + lineYs[2], textRight, hoverMx, hoverMy);
        }
        if (configFile != null) {
            int srcY = infoY + lineYs[lineCount - 1];
            String srcLabel = GuiHelper.metaLabel(I18n.get("controlflex.compat.config_file"));
            g.text(font, srcLabel, textX, srcY, 0xFF888888);
            int valueX = textX + font.width(srcLabel) + 8;
            g.text(font, fitTail(font, configFile, textRight - valueX), valueX, srcY, 0xFF888888);
        }

        renderTabBar(g, font, hoverMx, hoverMy);
        renderTabContent(g, font, hoverMx, hoverMy);
    }

    /**
     * Shortens from the front so the end of a path stays visible, e.g. a long path becomes "..."
     * followed by its tail, such as "...bar.json".
     */
    private static String fitTail(Font font, String text, int maxWidth) {
        if (maxWidth <= 0 || font.width(text) <= maxWidth) {
            return text;
        }
        int cut = 0;
        // Drops one leading character at a time until "..." plus the rest fits.
        while (cut < text.length() && font.width("..." + text.substring(cut)) > maxWidth) {
            cut++;
        }
        // If no suffix fits, even a single character, the full text is returned unchanged.
        return cut >= text.length() ? text : "..." + text.substring(cut);
    }

    private void renderDependencyLine(GuiGraphicsExtractor g, Font font, List<ModCompatConfig.Dependency> deps,
                                      int x, int y, int right, int mx, int my) {
        String label = GuiHelper.metaLabel(I18n.get("controlflex.repo.preview.meta_deps"));
        g.text(font, label, x, y, 0xFF888888);
        int valueX = x + font.width(label) + 8;
        StringBuilder names = new StringBuilder();
        String url = null;
        boolean allInstalled = true;
        String separator = I18n.get("controlflex.mod_adapt.dep_separator");
        // Names are joined with the localized separator, falling back to the mod id when a
        // dependency has no name. The link goes to the first home page of the first dependency
        // that lists any.
        for (ModCompatConfig.Dependency dep : deps) {
            if (names.length() > 0) names.append(separator);
            String depName = dep.modName() != null && !dep.modName().isEmpty() ? dep.modName() : dep.modId();
            names.append(depName);
            allInstalled &= Services.PLATFORM.isModLoaded(dep.modId());
            if (url == null && !dep.homePages().isEmpty()) url = dep.homePages().get(0);
        }
        // Shows "installed" only when every dependency reports loaded; one missing dependency
        // switches the whole line to "not installed".
        String status = I18n.get(allInstalled
            ? "controlflex.repo.preview.dep_installed" : "controlflex.repo.preview.dep_not_installed");
        String suffix = " (" + status + ")";
        // Leaves room for the status suffix and keeps at least 20 units for the names.
        int nameMaxW = Math.max(20, right - valueX - font.width(suffix) - 2);
        String shown = font.plainSubstrByWidth(names.toString(), nameMaxW);
        // Hover counts only when a link exists. The area reaches 2 units above and below the text,
        // the same padding stored in dependencyLinkRect.
        boolean hovered = url != null && mx >= valueX && mx < valueX + font.width(shown)
            && my >= y - 2 && my < y + font.lineHeight + 2;
        int nameColor = url == null ? 0xFFAAAACC : hovered ? 0xFF88BBFF : 0xFF5599DD;
        g.text(font, shown, valueX, y, nameColor);
        if (hovered) {
            g.fill(valueX, y + font.lineHeight - 1, valueX + font.width(shown), y + font.lineHeight, nameColor);
        }
        g.text(font, suffix, valueX + font.width(shown), y, allInstalled ? 0xFF55CC66 : 0xFFCC5555);
        // Storing the rectangle is what makes onClickContent open the link; an empty shown string
        // leaves nothing to click.
        if (url != null && !shown.isEmpty()) {
            dependencyLinkUrl = url;
            dependencyLinkRect = new int[] {valueX, y - 2, font.width(shown), font.lineHeight + 4};
        }
    }

    /**
     * True when any popup, picker, modal or the more menu is open. It is used for hover masking in
     * renderContent.
     */
    private boolean shouldMaskBackgroundHover() {
        return variantListModal != null
            || (importModal != null && importModal.isOpen())
            || popup.isOpen()
            || keyPoolPicker.isOpen()
            || env.isModalOpen()
            || moreMenuHandler.isOpen();
    }

    private void renderRepoBanner(GuiGraphicsExtractor g, int sMouseX, int sMouseY) {
        Font font = Minecraft.getInstance().font;
        // The banner's position is fixed at y 30 with a 4 unit inset; repoBannerHit repeats these
        // numbers for the click test.
        int bannerY = 30;
        int bannerX = 4;
        int bannerW = scaledWidth() - 8;
        RepoService repo = RepoService.getOrNull();
        // With no repo service the count is zero, and the banner shows the "none" text and cannot
        // be clicked.
        int variantCount = repo == null ? 0 : repo.index().countVariants(modId);
        boolean clickable = variantCount > 0;
        boolean hovered = clickable
            && sMouseX >= bannerX && sMouseX < bannerX + bannerW
            && sMouseY >= bannerY && sMouseY < bannerY + REPO_BANNER_H;
        String text = clickable
            ? I18n.get("controlflex.repo.banner.found", variantCount)
            : I18n.get("controlflex.repo.banner.none");
        int fill = clickable ? (hovered ? 0xFF24344A : 0xFF1E2A3C) : 0xFF1A1A1E;
        int border = clickable ? (hovered ? 0xFF3A5A88 : 0xFF2A3A50) : 0xFF333338;
        GuiHelper.drawRoundedFillWithBorder(g, bannerX, bannerY, bannerW, REPO_BANNER_H, 3, fill, border, 1);
        int color = clickable ? (hovered ? 0xFF88BBFF : 0xFF5599DD) : 0xFF777788;
        g.text(font, text, bannerX + 6, bannerY + 4, color);
        if (clickable) {
            g.text(font, ">", bannerX + bannerW - 12, bannerY + 4, hovered ? 0xFF88BBFF : 0xFF5599DD);
        }
    }

    /**
     * Tests only the banner's rectangle. Whether any variants exist is checked by the caller in
     * onClickContent.
     */
    private boolean repoBannerHit(double sx, double sy) {
        int bannerY = 30;
        return sx >= 4 && sx < scaledWidth() - 4
            && sy >= bannerY && sy < bannerY + REPO_BANNER_H;
    }

    private void openCommunityConfigsFromBanner() {
        RepoService repo = RepoService.getOrNull();
        if (repo == null) return;
        // The index is rebuilt before listing. With exactly one variant its preview opens
        // directly; with several the list modal opens; with none after the rebuild nothing
        // happens.
        repo.rebuildIndex();
        List<RepoCatalogIndex.Variant> variants = repo.index().listVariants(modId);
        if (variants.size() == 1) {
            openCommunityConfigPreview(variants.get(0));
            return;
        }
        if (!variants.isEmpty()) {
            openVariantListModal();
        }
    }

    private void openCommunityConfigPreview(RepoCatalogIndex.Variant variant) {
        MCCompat.setScreen(minecraft, new CommunityConfigPreviewScreen(this, modId, variant));
    }

    private void openVariantListModal() {
        // The list hands back null when dismissed. The field is cleared first either way, and a
        // preview opens only for a real choice.
        variantListModal = new VariantListModal(this, modId, panelTitle(), variant -> {
            variantListModal = null;
            if (variant != null) {
                openCommunityConfigPreview(variant);
            }
        });
    }

    private void renderTabBar(GuiGraphicsExtractor g, Font font, int mx, int my) {
        int x = contentX + 10;
        int y = tabBarY();
        int w = tabWidth();
        // Each label carries the tab's live count, e.g. "Screens (3)". The x step of width plus
        // TAB_GAP matches the hit test in onClickContent.
        for (int t = 0; t < 4; t++) {
            boolean active = t == currentTab;
            boolean hovered = mx >= x && mx < x + w && my >= y && my < y + TAB_H;
            GuiHelper.fillEntryCard(g, x, y, w, TAB_H, active || hovered);
            String label = tabLabel(t) + " (" + tabBadgeCount(modId, t) + ")";
            g.centeredText(font, label, x + w / 2, y + 6,
                active ? 0xFF55AAFF : hovered ? 0xFFCCCCCC : 0xFFAAAAAA);
            x += w + TAB_GAP;
        }
    }

    private void renderTabContent(GuiGraphicsExtractor g, Font font, int mx, int my) {
        if (currentTab == TAB_BINDINGS) {
            renderBindingsTab(g, font, mx, my);
            return;
        }
        if (currentTab == TAB_STATE) {
            renderStateList(g, font, mx, my);
            return;
        }
        renderCompatList(g, font, mx, my);
    }

    private void renderCompatList(GuiGraphicsExtractor g, Font font, int mx, int my) {
        ModCompatManager mcm = ModCompatManager.getInstance();
        boolean screenTab = currentTab == TAB_SCREEN;
        // Rows come from the builtin and user maps of whichever kind the tab shows, the same way
        // compatEntryCount counts them.
        List<EffectiveCompatRows.EffectiveRow> rows = EffectiveCompatRows.build(
            screenTab ? mcm.getBuiltinScreenMap(modId) : mcm.getBuiltinOverlayMap(modId),
            screenTab ? mcm.getUserScreenMap(modId) : mcm.getUserOverlayMap(modId));

        int cardX = contentX + 10;
        int cardW = contentW - 20;
        int listTop = listAreaTop();
        int listH = listAreaH();

        // The add row is drawn before the list and outside its scissor, so it stays pinned while
        // the list scrolls.
        addRowY = pinnedAddRowY();
        CompatEntryListRenderer.renderAddRow(g, font, cardX, cardW, addRowY,
            I18n.get(screenTab
                ? "controlflex.mod_detail.add_screen"
                : "controlflex.mod_detail.add_overlay"),
            mx, my);

        // Cleared every frame before the renderer fills them again, so the click lists never hold
        // rows from another tab.
        compatRows.clear();
        compatRowRects.clear();

        // An empty list also resets the scroll, so rows added later are shown from the top.
        if (rows.isEmpty()) {
            CompatEntryListRenderer.renderEmptyHint(g, font, cardX, listTop, cardW, listH,
                I18n.get(screenTab
                    ? "controlflex.mod_detail.empty_screen"
                    : "controlflex.mod_detail.empty_overlay"));
            maxScrollY = 0;
            scrollY = 0;
            return;
        }

        // Rows are 40 units tall plus 2. For 5 rows in a 78 unit list: 202 - 78 = 124 units of
        // scroll. scrollY is clamped again in case the list shrank.
        int rowsH = rows.size() * 40 + 2;
        maxScrollY = Math.max(0, rowsH - listH);
        scrollY = Math.min(scrollY, maxScrollY);

        // Clips rows to the list area. The finally block turns the scissor off even if drawing
        // throws, so later drawing is not clipped.
        env.enableScaledScissor(g, cardX, listTop, cardW, listH);
        try {
            CompatEntryListRenderer.renderEffectiveRows(g, font, cardX, cardW, listTop - scrollY, mx, my,
                rows, compatRows, compatRowRects, env::setHoveredTipText);
        } finally {
            g.disableScissor();
        }
    }

    /**
     * Wraps each state entry of this mod with the mod id, giving the runtimeKey used as the key by
     * the conflict and modified-entry sets.
     */
    private List<StateEntryRef> stateEntries() {
        List<StateEntryRef> out = new ArrayList<>();
        for (StateEntry entry : ModCompatManager.getInstance().getStatesForMod(modId)) {
            out.add(new StateEntryRef(modId, entry));
        }
        return out;
    }

    private static int stateEntryCount(String modId) {
        return ModCompatManager.getInstance().getStatesForMod(modId).size();
    }

    /**
     * For each entry that is one of the parties in a conflict, collects the entry's own targets
     * that match a conflicting history target, keyed by runtimeKey. Entries with no such target
     * are absent from the map.
     */
    private Map<String, Set<String>> conflictingTargetsByEntry(List<StateEntryRef> entries) {
        Map<String, Set<String>> out = new HashMap<>();
        StateTargetHistory history = ControlFlex.getStateTargetHistory();
        // Without target history, or with no entries, the result is an empty map and no conflicts
        // are marked.
        if (history == null || entries.isEmpty()) return out;
        StateConflictResolver resolver = new StateConflictResolver(
            ModCompatManager.getInstance().getRuntimeStates(),
            ControlFlex.getStateConflictStore());
        for (StateEntryRef ref : entries) {
            // Only history rows of the entry's own state type are checked against the resolver.
            for (StateTargetHistory.HistoryEntry row : history.entries(ref.entry().type)) {
                StateConflictResolver.TargetResolution resolution =
                    resolver.resolve(ref.entry().type, row.target());
                if (!resolution.conflict()) continue;
                boolean includes = false;
                for (StateConflictResolver.Party party : resolution.parties()) {
                    // A conflict counts for this entry only when the entry itself is listed among
                    // the resolved parties.
                    if (party.ref().runtimeKey().equals(ref.runtimeKey())) {
                        includes = true;
                        break;
                    }
                }
                if (!includes) continue;
                // StateTarget.matches pairs the entry's target with the history target; several
                // targets of one entry can match the same row.
                for (String entryTarget : ref.entry().targets) {
                    if (StateTarget.matches(entryTarget, row.target())) {
                        out.computeIfAbsent(ref.runtimeKey(), k -> new HashSet<>()).add(entryTarget);
                    }
                }
            }
        }
        return out;
    }

    private Set<String> userModifiedEntries(List<StateEntryRef> entries) {
        Set<String> out = new HashSet<>();
        ModCompatManager mcm = ModCompatManager.getInstance();
        for (StateEntryRef ref : entries) {
            if (mcm.isStateEntryUserModified(modId, ref.entry())) {
                out.add(ref.runtimeKey());
            }
        }
        return out;
    }

    /**
     * Runtime keys of the entries that are a party to any conflict among the history rows of their
     * type. It is used for row marking and for the conflict click zone in handleStateListClick.
     */
    private Set<String> conflictedEntries(List<StateEntryRef> entries) {
        Set<String> out = new HashSet<>();
        StateTargetHistory history = ControlFlex.getStateTargetHistory();
        if (history == null || entries.isEmpty()) return out;
        StateConflictResolver resolver = new StateConflictResolver(
            ModCompatManager.getInstance().getRuntimeStates(),
            ControlFlex.getStateConflictStore());
        for (StateEntryRef ref : entries) {
            for (StateTargetHistory.HistoryEntry row : history.entries(ref.entry().type)) {
                StateConflictResolver.TargetResolution r =
                    resolver.resolve(ref.entry().type, row.target());
                if (!r.conflict()) continue;
                for (StateConflictResolver.Party p : r.parties()) {
                    if (p.ref().runtimeKey().equals(ref.runtimeKey())) {
                        out.add(ref.runtimeKey());
                    }
                }
            }
        }
        return out;
    }

    private void renderStateList(GuiGraphicsExtractor g, Font font, int mx, int my) {
        int cardX = contentX + 10;
        int cardW = contentW - 20;
        int listTop = listAreaTop();
        int listH = listAreaH();

        addRowY = pinnedAddRowY();
        stateAddRects.clear();
        // The add buttons' rectangles are recorded into stateAddRects, and handleStateListClick
        // checks them before the list rows.
        StateEntryListRenderer.renderAddButtons(g, font, cardX, addRowY, cardW, 16,
            mx, my, stateAddRects);

        List<StateEntryRef> entries = stateEntries();
        stateRows.clear();
        stateRowRects.clear();

        if (entries.isEmpty()) {
            CompatEntryListRenderer.renderEmptyHint(g, font, cardX, listTop, cardW, listH,
                I18n.get("controlflex.mod_detail.empty_state"));
            maxScrollY = 0;
            scrollY = 0;
            return;
        }

        int rowsH = entries.size() * 40 + 2;
        maxScrollY = Math.max(0, rowsH - listH);
        scrollY = Math.min(scrollY, maxScrollY);

        env.enableScaledScissor(g, cardX, listTop, cardW, listH);
        try {
            // Modified and conflict sets are rebuilt every frame from live manager data and passed
            // in, so the markings follow edits made on other screens.
            StateEntryListRenderer.renderRows(g, font, cardX, cardW, listTop - scrollY, mx, my,
                entries, stateRows, stateRowRects, conflictedEntries(entries),
                userModifiedEntries(entries), conflictingTargetsByEntry(entries));
        } finally {
            g.disableScissor();
        }
    }

    private static int compatEntryCount(String modId, int tab) {
        ModCompatManager mcm = ModCompatManager.getInstance();
        boolean screenTab = tab == TAB_SCREEN;
        return EffectiveCompatRows.build(
            screenTab ? mcm.getBuiltinScreenMap(modId) : mcm.getBuiltinOverlayMap(modId),
            screenTab ? mcm.getUserScreenMap(modId) : mcm.getUserOverlayMap(modId)).size();
    }

    /**
     * The table layout is anchored at the list top. Its header and grid are drawn outside the
     * scissor; only the body rows scroll.
     */
    private void renderBindingsTab(GuiGraphicsExtractor g, Font font, int mx, int my) {
        int listTop = listAreaTop();
        int listBottom = listAreaBottom();
        ModBindingTable.Layout layout = ModBindingTable.layout(contentX, listTop, contentW);
        List<String> actions = ModBindingTable.actionsForMod(modId);
        // No add row on this tab; -1 keeps stale add-row hits from matching.
        addRowY = -1;

        if (actions.isEmpty()) {
            CompatEntryListRenderer.renderEmptyHint(g, font, layout.tableX(), listTop,
                layout.tableW(), listAreaH(),
                I18n.get("controlflex.mod_detail.empty_bindings"));
            maxScrollY = 0;
            scrollY = 0;
            return;
        }

        GuiHelper.drawRoundedFillWithBorder(g, layout.tableX(), layout.headerY(), layout.tableW(),
            18, 0,
            0xFF16171C, 0xFF22232A, 1);
        int headerTextY = layout.headerY() + (18 - font.lineHeight) / 2;
        ActionTableRenderer.renderHeaders(g, font, headerTextY, layout.cols());
        ActionTableRenderer.renderDividers(g, layout.cols(), layout.headerY(), layout.listTop());
        ActionTableRenderer.drawGridHLine(g, layout.tableX() + 1, layout.tableX() + layout.tableW() - 1, layout.listTop());

        int bodyH = Math.max(0, listBottom - layout.listTop());
        // Counts only whole 24 unit rows. With bodyH 100, 4 rows are visible; 10 actions give 240
        // - 96 = 144 units of scroll.
        int visibleRows = bodyH / 24;
        maxScrollY = Math.max(0, actions.size() * 24 - visibleRows * 24);
        scrollY = Math.min(scrollY, maxScrollY);

        env.enableScaledScissor(g, layout.tableX(), layout.listTop(), layout.tableW(), bodyH);
        ActionTableRenderer.beginFrame();
        try {
            int rowY = layout.listTop() - scrollY;
            for (String actionId : actions) {
                // Rows wholly outside the body are skipped; rows partly inside are drawn and
                // clipped by the scissor.
                if (rowY + 24 >= layout.listTop() && rowY < listBottom) {
                    ActionTableRenderer.renderRow(g, font, actionId, layout.tableX(), rowY, layout.tableW(),
                        layout.cols(), mx, my, env::setHoveredTipText);
                    ActionTableRenderer.drawRowBottomLine(g, layout.cols().actionX(), layout.cols().tableRight(), rowY);
                }
                rowY += 24;
            }
        } finally {
            g.disableScissor();
        }
    }

    /**
     * While the action modal is open, every click is consumed. If the modal does not handle a
     * click it is closed, so a click outside dismisses it.
     */
    private boolean handleBindingsClick(double sx, double sy) {
        if (env.isModalOpen()) {
            BindingRegistry registry = ControlFlex.getBindingRegistry();
            if (registry != null) {
                if (env.getActionDetailModal().handleClick(sx, sy, 1, registry, width, height)) return true;
                env.getActionDetailModal().close();
            }
            return true;
        }
        ModBindingTable.Layout layout = ModBindingTable.layout(contentX, listAreaTop(), contentW);
        int mx = (int) sx;
        int my = (int) sy;
        List<String> actions = ModBindingTable.actionsForMod(modId);
        int listTop = layout.listTop();
        int listBottom = listAreaBottom();
        // Rows are rebuilt from actionsForMod and stepped by 24 from the scrolled top, matching
        // the rows renderBindingsTab drew.
        if (my < listTop || my >= listBottom) return false;
        int rowY = listTop - scrollY;
        for (String actionId : actions) {
            if (my >= rowY && my < rowY + 24) {
                // A hit in the move column is handled apart from the rest of the row; any other
                // point on the row opens the action's detail modal.
                if (ActionTableRenderer.isMoveColumnHit(layout.cols(), mx, my, rowY)) {
                    onMoveAction(actionId);
                    return true;
                }
                env.getActionDetailModal().openActionDetail(actionId);
                return true;
            }
            rowY += 24;
        }
        return false;
    }

    private void onMoveAction(String actionId) {
        ControlFlexLogger.logInfo("[ModDetail] move action requested: " + actionId + " (mod=" + modId + ")");
    }

    /**
     * The list is rebuilt on every frame by renderOverlays.
     */
    private List<MoreMenuItem> buildMoreMenuItems() {
        return List.of(
            new MoreMenuItem(I18n.get("controlflex.mod_detail.menu_import"), true, this::onImportConfig),
            new MoreMenuItem(I18n.get("controlflex.mod_detail.menu_export"), true, this::onExportSettings),
            new MoreMenuItem(I18n.get("controlflex.mod_detail.menu_copy"), true, this::onCopyConfigInfo),
            new MoreMenuItem(I18n.get("controlflex.mod_detail.menu_reset"), true, this::onResetConfig));
    }

    private void onImportConfig() {
        // Opening is ignored while an import is already open. The close callback clears the field.
        if (importModal != null && importModal.isOpen()) return;
        importModal = new ImportLocalConfigModal(
            modId,
            this::applyImportedConfig,
            () -> importModal = null);
        importModal.open();
    }

    private void applyImportedConfig(JsonObject root) {
        // On a failed write a toast is shown and the modal stays open. On success the user config
        // is reloaded and the modal closed.
        boolean ok = LocalConfigIo.importValidated(writer, modId, root);
        if (!ok) {
            showToast(I18n.get("controlflex.mod_detail.import.err_write", "save failed"));
            return;
        }
        ModCompatManager.getInstance().reloadUserConfig(modId);
        if (importModal != null) {
            importModal.close();
        }
        importModal = null;
        showToast(I18n.get("controlflex.mod_detail.import.ok_toast"));
    }

    private void onExportSettings() {
        // The JSON is built before the save dialog opens. A cancelled or blank choice returns
        // without writing.
        String json = LocalConfigIo.exportJson(writer, modId);
        String chosen = NativeFileDialogs.saveJson(
            I18n.get("controlflex.mod_detail.menu_export"),
            NativeFileDialogs.defaultExportJsonPath(modId + ".json"));
        if (chosen == null || chosen.isBlank()) return;
        try {
            Path path = Path.of(chosen);
            // Missing parent folders are created first. A bare file name has no parent and is
            // written relative to the working directory.
            if (path.getParent() != null) {
                Files.createDirectories(path.getParent());
            }
            Files.writeString(path, json, StandardCharsets.UTF_8);
            NativeFileDialogs.rememberExportDirectory(path);
            showToast(I18n.get("controlflex.mod_detail.export.ok"));
        } catch (Exception e) {
            // Exceptions without a message are reported by class name, so the toast never shows an
            // empty reason.
            String msg = e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage();
            showToast(I18n.get("controlflex.mod_detail.export.err", msg));
            ControlFlexLogger.logWarning("[ModDetail] export failed for " + modId + ": " + msg);
        }
    }

    private void showToast(String message) {
        toastMessage = message;
        // A toast stays visible for 2200 ms; a new toast replaces the current one.
        toastUntilMs = System.currentTimeMillis() + 2200L;
    }

    private void onCopyConfigInfo() {
        String json = LocalConfigIo.exportJson(writer, modId);
        // Copies the same JSON that export writes, using GLFW's clipboard on the game window.
        GLFW.glfwSetClipboardString(
            MCCompat.getWindowHandle(Minecraft.getInstance()), json);
        showToast(I18n.get("controlflex.binding_panel.dispatch.copy.toast"));
    }

    private void onResetConfig() {
        ModCompatManager manager = ModCompatManager.getInstance();
        // Whether a user file existed is read before removing it and passed to the reload. The
        // repo's applied tracking for the mod is then cleared.
        boolean hadUserFile = manager.hasUserConfigFile(modId);
        writer.removeUserFile(modId);
        manager.reloadUserConfig(modId, hadUserFile);
        RepoService repo = RepoService.getOrNull();
        if (repo != null) {
            repo.clearAppliedTracking(modId);
        }
        showToast(I18n.get("controlflex.mod_detail.reset.ok"));
    }

    @Override
    protected boolean onClickContent(double sx, double sy, int button) {
        // Only a button value of 1 is handled, and nothing is handled when the mod has left the
        // catalog.
        if (button != 1 || ModCatalog.getInstance().get(modId) == null) return false;

        // Overlays are checked from the more menu down to the popup, and the first one open gets
        // the click.
        if (moreMenuHandler.isOpen()) {
            moreMenuHandler.handleClick((int) sx, (int) sy);
            return true;
        }
        if (importModal != null && importModal.isOpen()) {
            return importModal.mouseClicked(sx, sy, button);
        }
        if (keyPoolPicker.isOpen()) {
            return keyPoolPicker.mouseClicked(sx, sy, button);
        }
        if (variantListModal != null) {
            variantListModal.mouseClicked(sx, sy, button);
            return true;
        }
        if (popup.isOpen()) {
            return popup.mouseClicked(sx, sy);
        }

        // The link is clickable only where it was drawn in the last frame, and only when
        // ModDetailClickRouting allows page chrome to take clicks.
        if (ModDetailClickRouting.pageChromeConsumesClicks(popup.isOpen())
                && dependencyLinkUrl != null && dependencyLinkRect != null
                && sx >= dependencyLinkRect[0] && sx < dependencyLinkRect[0] + dependencyLinkRect[2]
                && sy >= dependencyLinkRect[1] && sy < dependencyLinkRect[1] + dependencyLinkRect[3]) {
            SupportLinks.open(dependencyLinkUrl);
            return true;
        }

        // Inside the banner the click is consumed even when there are no variants to open.
        if (repoBannerHit(sx, sy)) {
            if (ModDetailClickRouting.pageChromeConsumesClicks(popup.isOpen())) {
                RepoService repo = RepoService.getOrNull();
                if (repo != null && repo.index().countVariants(modId) > 0) {
                    openCommunityConfigsFromBanner();
                }
                return true;
            }
        }

        int mx = (int) sx;
        int my = (int) sy;

        // A click on the active tab is consumed with no change. Switching is refused while the
        // action modal is open, so the modal cannot be left over a different tab.
        if (ModDetailClickRouting.pageChromeConsumesClicks(popup.isOpen())) {
            int x = contentX + 10;
            for (int t = 0; t < 4; t++) {
                int w = tabWidth();
                if (mx >= x && mx < x + w && my >= tabBarY() && my < tabBarY() + TAB_H) {
                    if (t != currentTab) {
                        if (env.isModalOpen()) return true;
                        currentTab = t;
                        // Remembered per mod, and the scroll resets because the new tab's list has
                        // a different length.
                        LAST_TAB.put(modId, t);
                        scrollY = 0;
                    }
                    return true;
                }
                x += w + TAB_GAP;
            }
        }

        if (currentTab == TAB_BINDINGS) {
            return handleBindingsClick(sx, sy);
        }
        if (currentTab == TAB_STATE) {
            return handleStateListClick(mx, my);
        }

        return handleCompatListClick(mx, my);
    }

    private boolean handleCompatListClick(int mx, int my) {
        int cardX = contentX + 10;
        int cardW = contentW - 20;

        // Uses the add row position from the last render. The pinned row opens the popup for the
        // kind shown by the tab.
        if (addRowY >= 0 && GuiHelper.isMouseInRect(cardX, addRowY, cardW, 16, mx, my)) {
            popup.open(currentTab == TAB_SCREEN ? ScreenHistory.Kind.SCREEN : ScreenHistory.Kind.OVERLAY);
            return true;
        }

        // Clicks above or below the list area miss every row, even if a stored rectangle spills
        // past the clip.
        if (my < listAreaTop() || my >= listAreaBottom()) return false;

        int idx = CompatEntryListRenderer.hitIndex(compatRowRects, mx, my);
        if (idx >= 0 && idx < compatRows.size()) {
            EffectiveCompatRows.EffectiveRow row = compatRows.get(idx);
            MCCompat.setScreen(minecraft, new EntryConfigScreen(
                this, modId, row.key(), currentTab == TAB_SCREEN));
            return true;
        }
        return false;
    }

    private boolean handleStateListClick(int mx, int my) {
        // The button's stored state type index picks the StateType the mappings screen opens with.
        for (int[] r : stateAddRects) {
            if (mx >= r[0] && mx < r[0] + r[2] && my >= r[1] && my < r[1] + r[3]) {
                MCCompat.setScreen(Minecraft.getInstance(),
                    new StateOverrideMappingsScreen(this, modId, StateType.values()[r[4]]));
                return true;
            }
        }
        if (my < listAreaTop() || my >= listAreaBottom()) return false;
        // Conflicts are recomputed here from the rows drawn last, not taken from the frame.
        Set<String> conflicted = conflictedEntries(stateRows);
        for (int i = 0; i < stateRowRects.size() && i < stateRows.size(); i++) {
            int[] r = stateRowRects.get(i);
            // The rightmost 70 units of a conflicted row open the conflict screen; the rest of the
            // row falls through to the mappings screen below.
            if (mx >= r[0] && mx < r[0] + r[2] && my >= r[1] && my < r[1] + r[3]
                    && mx >= r[0] + r[2] - 70 && conflicted.contains(stateRows.get(i).runtimeKey())) {
                MCCompat.setScreen(Minecraft.getInstance(), new StateConflictScreen(this, stateRows.get(i)));
                return true;
            }
        }
        int idx = CompatEntryListRenderer.hitIndex(stateRowRects, mx, my);
        if (idx >= 0 && idx < stateRows.size()) {
            MCCompat.setScreen(Minecraft.getInstance(),
                new StateOverrideMappingsScreen(this, modId, stateRows.get(idx)));
            return true;
        }
        return false;
    }

    @Override
    protected void renderOverlays(GuiGraphicsExtractor g, int sMouseX, int sMouseY) {
        // Overlays are drawn in this order and later ones appear on top: key picker, action modal,
        // tooltip, more menu, popup, variant list, import modal, toast.
        if (keyPoolPicker.isOpen()) {
            keyPoolPicker.render(g, scaledWidth(), scaledHeight(), sMouseX, sMouseY);
        }
        if (currentTab == TAB_BINDINGS && env.isModalOpen()) {
            BindingRegistry registry = ControlFlex.getBindingRegistry();
            if (registry != null) {
                env.getActionDetailModal().render(g, width, height, sMouseX, sMouseY, registry,
                    scaledLayout.getUiScale());
            }
        }
        // The hover tooltip is skipped while a popup or modal is open, so it cannot cover them.
        if (!popup.isOpen() && !env.isModalOpen() && variantListModal == null
                && (importModal == null || !importModal.isOpen())) {
            env.tipTooltip().extractRenderState(g, sMouseX, sMouseY, scaledWidth(), scaledHeight());
        }

        if (moreMenuButton != null) {
            moreMenuButton.setPosition(scaledWidth() - moreMenuButton.getWidth() - 10, 4);
            // The button and menu are placed again every frame, so they follow size changes
            // without a new init. The menu is anchored at the button's bottom right corner.
            moreMenuHandler.setItems(buildMoreMenuItems());
            moreMenuHandler.setMenuPosition(
                moreMenuButton.getX() + moreMenuButton.getWidth(),
                moreMenuButton.getY() + moreMenuButton.getHeight());
            moreMenuHandler.extractRenderState(g, scaledWidth(), scaledHeight(), sMouseX, sMouseY);
        }

        if (popup.isOpen()) {
            popup.render(g, scaledWidth(), scaledHeight(), sMouseX, sMouseY);
        }
        if (variantListModal != null) {
            variantListModal.render(g, sMouseX, sMouseY);
        }
        if (importModal != null && importModal.isOpen()) {
            importModal.render(g, scaledWidth(), scaledHeight(), sMouseX, sMouseY);
        }

        // The toast is centred 28 units above the bottom. It is cleared on the first frame after
        // it expires.
        if (toastMessage != null && System.currentTimeMillis() < toastUntilMs) {
            Font font = Minecraft.getInstance().font;
            int tw = font.width(toastMessage);
            int tx = scaledWidth() / 2 - tw / 2;
            int ty = scaledHeight() - 28;
            g.pose().pushMatrix();
            g.pose().translate(0, 0);
            g.fill(tx - 4, ty - 2, tx + tw + 4, ty + font.lineHeight + 2, 0xCC222222);
            g.text(font, toastMessage, tx, ty, 0xFF55FF55);
            g.pose().popMatrix();
        } else if (toastMessage != null && System.currentTimeMillis() >= toastUntilMs) {
            toastMessage = null;
        }
    }

    @Override
    protected boolean onScrollContent(double sx, double sy, double delta) {
        // Open overlays take the scroll first; an open import modal swallows it with no effect.
        if (importModal != null && importModal.isOpen()) {
            return true;
        }
        if (variantListModal != null) {
            return variantListModal.mouseScrolled(sx, sy, delta);
        }
        if (keyPoolPicker.isOpen()) {
            return keyPoolPicker.mouseScrolled(sx, sy, delta);
        }
        if (currentTab == TAB_BINDINGS && env.isModalOpen()) {
            env.getActionDetailModal().handleScroll(sx, sy, delta, width, height);
            return true;
        }
        if (popup.isOpen()) return popup.mouseScrolled(sx, sy, delta);
        // Each wheel step moves 34 units. From scrollY 50, a delta of 1 gives max(0,
        // min(maxScrollY, 50 - 34)) = 16.
        scrollY = Math.max(0, Math.min(maxScrollY, scrollY - (int) (delta * 34.0)));
        return true;
    }

    @Override
    protected boolean handleBackClick(double sx, double sy) {
        // Back is refused while any overlay is open, so the back button cannot leave the screen
        // with an overlay still up.
        if (popup.isOpen() || env.isModalOpen() || keyPoolPicker.isOpen()
                || moreMenuHandler.isOpen() || variantListModal != null
                || (importModal != null && importModal.isOpen())) {
            return false;
        }
        return super.handleBackClick(sx, sy);
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        // The import modal gets every key first; unhandled keys go on to the base screen.
        if (importModal != null && importModal.isOpen()) {
            return importModal.keyPressed(event.key()) || super.keyPressed(event);
        }
        if (keyPoolPicker.isOpen()) {
            if (event.key() == InputConstants.KEY_ESCAPE) {
                keyPoolPicker.close();
                return true;
            }
            return keyPoolPicker.keyPressed(event.key(), event.key(), event.modifiers()) || super.keyPressed(event);
        }
        if (popup.isOpen()) {
            if (event.key() == InputConstants.KEY_ESCAPE) {
                popup.close();
                return true;
            }
            return popup.keyPressed(event.key(), event.key(), event.modifiers()) || super.keyPressed(event);
        }
        if (variantListModal != null) {
            if (event.key() == InputConstants.KEY_ESCAPE) {
                variantListModal = null;
                return true;
            }
            return variantListModal.keyPressed(event.key(), event.key(), event.modifiers()) || super.keyPressed(event);
        }
        // With nothing above the page, Escape first closes the more menu, then gives env a chance
        // to handle it, and only then closes the screen.
        if (event.key() == InputConstants.KEY_ESCAPE) {
            if (moreMenuHandler.isOpen()) {
                moreMenuHandler.close();
                return true;
            }
            if (env.handleEscape()) return true;
            onClose();
            return true;
        }
        // Other keys go to env before the base screen.
        if (env.handleKeyPressed(event.key(), event.key())) return true;
        return super.keyPressed(event);
    }

    @Override
    public boolean keyReleased(KeyEvent event) {
        // Releases go to env first, whether or not an overlay is open.
        if (env.handleKeyReleased(event.key(), event.key())) return true;
        return super.keyReleased(event);
    }

    @Override
    public boolean charTyped(CharacterEvent event) {
        // Typed characters reach the key picker only while it is open. The code point is narrowed
        // to a char.
        if (keyPoolPicker.isOpen() && keyPoolPicker.charTyped((char) event.codepoint(), 0)) {
            return true;
        }
        return super.charTyped(event);
    }

    @Override
    public void tick() {
        // Both env and the key picker advance every tick, whether or not they are shown.
        env.tick();
        keyPoolPicker.tick();
    }

    @Override
    public void onClose() {
        // env is finalized before the base close runs.
        env.finalizeBeforeClose();
        super.onClose();
    }

    private static int bindingCount(String modId) {
        return ModBindingTable.actionsForMod(modId).size();
    }
}
