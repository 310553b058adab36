/*
 * Shows a read-only preview of one community compatibility config variant for a mod, and lets the
 * user download and apply it. The constructor seeds the dependency list and the applied flag from
 * the catalog variant. Each frame, renderContent drives a small state machine (CHECKING, LOADING,
 * READY, FAILED): it either parses a cached content file at once or starts a daemon thread to
 * prefetch it, then parses on the render thread once the volatile loadDone flag flips. Rendering
 * records link, row, tab and button geometry into fields that onClickContent and onScrollContent
 * read afterwards, so input is hit-tested against the most recently drawn frame. Applying runs on
 * its own thread and posts its outcome back through Minecraft.execute before any UI state changes.
 */
package com.peldeto.controlflex.gui.screen;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.platform.InputConstants;
import com.peldeto.controlflex.ControlFlex;
import com.peldeto.controlflex.binding.BindingRegistry;
import com.peldeto.controlflex.compat.MCCompat;
import com.peldeto.controlflex.compat.ModCatalog;
import com.peldeto.controlflex.compat.ModCompatConfig;
import com.peldeto.controlflex.compat.ModCompatManager;
import com.peldeto.controlflex.gui.menu.ConfirmModal;
import com.peldeto.controlflex.gui.panel.BindingPanelEnvironment;
import com.peldeto.controlflex.gui.panel.CompatEntryListRenderer;
import com.peldeto.controlflex.gui.panel.EffectiveCompatRows;
import com.peldeto.controlflex.gui.panel.ModBindingTable;
import com.peldeto.controlflex.gui.screen.actionlist.ActionTableRenderer;
import com.peldeto.controlflex.gui.support.SupportLinks;
import com.peldeto.controlflex.gui.util.GuiHelper;
import com.peldeto.controlflex.repo.RepoCatalogIndex;
import com.peldeto.controlflex.repo.RepoConfigApplier;
import com.peldeto.controlflex.repo.RepoContentMeta;
import com.peldeto.controlflex.repo.RepoManifest;
import com.peldeto.controlflex.repo.RepoManifestParser;
import com.peldeto.controlflex.repo.RepoPaths;
import com.peldeto.controlflex.repo.RepoService;
import com.peldeto.controlflex.util.ControlFlexLogger;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.SharedConstants;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.resources.language.I18n;

/**
 * 预览页：模组信息 + 兼容配置 只读详情（绑定/Screen/Overlay 列表与详情弹窗）+ [应用并下载]。
 *
 * 复用 gui.panel —— {@link ModBindingTable} 绑定表 / {@link CompatEntryListRenderer} 兼容列表 /
 * 详情弹窗（{@link BindingPanelEnvironment} 持有）。
 *
 * 内容已预取 JSON，解析后原位渲染只读内容；[应用并下载] 调 {@link RepoConfigApplier#downloadAndApplyCore}。
 */
public class CommunityConfigPreviewScreen extends SettingsFullScreenBase {

    /**
     * Tab indices serve both as activeTab values and as the loop counter t (0 to 2) in
     * renderTabBar and onClickContent; tabLabel and tabBadgeCount send any other value to the
     * bindings tab through their default branch.
     */
    public static final int TAB_BINDINGS = 0;
    public static final int TAB_SCREEN = 1;
    public static final int TAB_OVERLAY = 2;

    /**
     * Bottom row geometry in scaled pixels: the 16 px button sits 2 px above the content bottom,
     * and the list stops 8 px above the button.
     */
    private static final int APPLY_ROW_BOTTOM_PAD = 2;
    private static final int LIST_APPLY_GAP = 8;
    private static final int APPLY_BTN_H = 16;
    /**
     * ARGB colours for the apply button's three looks, picked in renderOverlays: actionable (with
     * hover variants), already applied, and disabled.
     */
    private static final int APPLY_FILL = 0xFF1E2E42;
    private static final int APPLY_FILL_HOVER = 0xFF2A4060;
    private static final int APPLY_BORDER = 0xFF5599DD;
    private static final int APPLY_BORDER_HOVER = 0xFF77BBFF;
    private static final int APPLY_TEXT = 0xFFE8F2FF;
    private static final int APPLY_TEXT_HOVER = 0xFFFFFFFF;
    private static final int APPLIED_FILL = 0xFF1A1A1E;
    private static final int APPLIED_BORDER = 0xFF55CC66;
    private static final int APPLIED_TEXT = 0xFF55CC66;
    private static final int APPLY_DISABLED_FILL = 0xFF1A1A1E;
    private static final int APPLY_DISABLED_BORDER = 0xFF333338;
    private static final int APPLY_DISABLED_TEXT = 0xFF666666;
    private static final int TAB_H = 20;
    private static final int TAB_GAP = 4;
    /**
     * META_LINE_H is both the step between meta rows and the height of each registered link hit
     * rectangle.
     */
    private static final int META_LINE_H = 10;
    private static final int META_SECTION_GAP = 6;
    private static final int SECTION_TITLE_COLOR = 0xFFFFFF55;
    private static final int TEXT_COLOR = 0xFFDDDDDD;
    private static final int DIM_COLOR = 0xFF888888;
    private static final int ERR_COLOR = 0xFFFF6666;
    private static final int LINK_COLOR = 0xFF5599DD;
    private static final int LINK_HOVER_COLOR = 0xFF88BBFF;

    private final String modId;
    /**
     * The variant's sha256 keys the cached content file, and also the prefetch and apply calls.
     */
    private final RepoCatalogIndex.Variant variant;

    /**
     * ensureContentLoaded acts only in CHECKING, so every other state makes it a no-op until the
     * retry click resets the state to CHECKING.
     */
    private enum ContentState {
        CHECKING,
        LOADING,
        READY,
        FAILED
    }

    /** 预览页展示用依赖列表（初始取清单，解析内容后经 RepoContentMeta 确定）；仅内存。 */
    private List<RepoManifest.Dependency> previewDependencies = List.of();
    /**
     * contentState is read and written only from render and input handlers; the prefetch thread
     * communicates solely through loadDone and loadError.
     */
    private ContentState contentState = ContentState.CHECKING;
    private String failMessage = "";
    /**
     * applyRunning blocks a second apply while one is in flight; applied switches the button to
     * its done look; an empty applyError means no error line is drawn.
     */
    private boolean applyRunning;
    private boolean applied;
    private String applyError = "";

    /**
     * The confirmation dialog opens only when a user config file exists; clicks, Escape and
     * back-area clicks all check it before anything else.
     */
    private final ConfirmModal applyConfirm = new ConfirmModal();

    /**
     * parsedConfig stays null until a parse succeeds, and the config-version and contributors meta
     * lines are skipped while it is null.
     */
    private ModCompatConfig parsedConfig;
    private List<String> bindingRows = List.of();
    private List<EffectiveCompatRows.EffectiveRow> screenRows = List.of();
    private List<EffectiveCompatRows.EffectiveRow> overlayRows = List.of();
    private int activeTab = TAB_BINDINGS;
    /** Holds the detail modal and tooltip state. */
    private final BindingPanelEnvironment env;

    /**
     * Written by the prefetch thread and polled by the render thread. In the catch block,
     * loadError is assigned before loadDone, so once loadDone reads true the message is visible
     * too.
     */
    private volatile boolean loadDone;
    private volatile String loadError;
    private Thread loadThread;

    /**
     * Layout values filled in during rendering and consumed by the click and scroll handlers,
     * which therefore act on the last drawn frame.
     */
    private int metaBottom;
    private int tabBarY;
    private int listTop;
    private int listBottom;
    /**
     * scrollY is kept within 0..maxScrollY both when rendering and when scrolling, and is reset to
     * 0 on a tab change or when a list is empty.
     */
    private int scrollY;
    private int maxScrollY;
    private int applyBtnX, applyBtnY, applyBtnW;
    /**
     * Set only while the FAILED branch is drawn; the retry hit test depends on these values.
     */
    private int retryX, retryY;

    /** 上次 renderReadOnlyList 记录的行区域（用于命中测试）；复用避免每帧分配 */
    private final List<int[]> listRowRects = new ArrayList<>();
    /** 与 listRowRects 逐行对齐的已渲染兼容行；复用避免每帧分配 */
    private final List<EffectiveCompatRows.EffectiveRow> renderedCompatRows = new ArrayList<>();
    /** 本帧绘制的元字段链接区域，点击后用系统浏览器打开 */
    private final List<int[]> metaLinkRects = new ArrayList<>();
    /**
     * Parallel to metaLinkRects by index: both are cleared at the start of renderContent and
     * appended together in drawMetaLink, so rectangle i opens URL i.
     */
    private final List<String> metaLinkUrls = new ArrayList<>();

    public CommunityConfigPreviewScreen(Screen parentScreen, String modId, RepoCatalogIndex.Variant variant) {
        super(parentScreen);
        // Built after super(...) because it takes the base class's scaledLayout.
        this.env = new BindingPanelEnvironment(scaledLayout);
        this.modId = modId;
        this.variant = variant;
        // The catalog's dependency list is shown until the content is parsed; a null list becomes
        // empty.
        this.previewDependencies = variant.dependencies() != null ? variant.dependencies() : List.of();
        this.applied = CommunityConfigPreviewAppliedState.initiallyApplied(variant);
        ControlFlexLogger.logInfo("[Repo] preview open " + modId
                + " catalogAppliedState=" + variant.appliedState()
                + " buttonApplied=" + this.applied);
    }

    @Override
    protected String backLabel() {
        return I18n.get("controlflex.panel.mod_adapt");
    }

    @Override
    protected String panelTitle() {
        // Falls back to modId when the variant's display name is null or blank.
        if (variant.modName() != null && !variant.modName().isBlank()) return variant.modName();
        return modId;
    }

    /** 标题栏：在父类标题栏右侧追加预览标签 */
    @Override
    protected boolean renderBackHeader(GuiGraphicsExtractor g, String leftLabel, String title, int sMouseX, int sMouseY) {
        // Draws the parent header first and keeps its hover result; the preview tag is
        // right-anchored 10 px in from the scaled width on the header text baseline.
        boolean hover = super.renderBackHeader(
                g, leftLabel, title, sMouseX, sMouseY);
        GuiHelper.drawPreviewTag(g, Minecraft.getInstance().font,
            scaledWidth() - 10, headerTextY());
        return hover;
    }

    // ===== 内容区 =====

    @Override
    protected void computeContentArea() {
        this.contentX = 0;
        this.contentY = 24;
        this.contentW = scaledWidth();
        // The content spans the full width from 24 px down and leaves 15 px at the bottom; for
        // example, a scaled height of 240 gives contentH 201.
        this.contentH = scaledHeight() - contentY - 15;
    }

    // ===== 内容加载 =====

    public void ensureContentLoaded() {
        // Called every frame, and repeat calls return here. Content that is already downloaded or
        // cached for this sha256 is parsed synchronously; otherwise a background prefetch starts.
        if (contentState != ContentState.CHECKING) return;
        if (variant.downloaded()
                || RepoService.get().isContentCached(modId, variant.sha256())) {
            parseLocalContent();
            return;
        }
        contentState = ContentState.LOADING;
        // Clears any earlier result so that a retry cannot pick up the previous attempt's
        // completion or error.
        loadDone = false;
        loadError = null;
        loadThread = new Thread(() -> {
            try {
                RepoService.get().prefetchContent(modId, variant.sha256(), variant.urls(), () -> false);
                loadDone = true;
            } catch (Exception e) {
                loadError = e.getMessage();
                loadDone = true;
            }
        }, "ControlFlex-RepoPreview");
        // Daemon, so an unfinished prefetch does not keep the JVM running.
        loadThread.setDaemon(true);
        loadThread.start();
    }

    private void parseLocalContent() {
        // Builds the cache path from the game directory's repo dir, the modId and the sha256. Any
        // failure (missing file, unreadable text, or JSON that is not an object, which makes
        // Gson's getAsJsonObject throw) moves to FAILED with the exception message.
        try {
            Path f = RepoPaths.contentFile(RepoPaths.repoDir(
                    Minecraft.getInstance().gameDirectory.toPath()), modId, variant.sha256());
            JsonObject json =
                    JsonParser.parseString(Files.readString(f)).getAsJsonObject();
            // Replaces the catalog-derived dependency list with one resolved from the content JSON
            // together with the variant's own list.
            this.previewDependencies = RepoContentMeta.resolveDependencies(json, variant.dependencies());
            ModCompatConfig cfg = ModCompatConfig.fromJson(json);
            // Resolves the config against the running game version's name before the resolved
            // screen and overlay maps are read below.
            cfg.resolveForVersion(SharedConstants.getCurrentVersion().name());
            this.parsedConfig = cfg;
            // Binding rows come from ModBindingTable for this modId rather than from the parsed
            // config, and are copied into an immutable list.
            this.bindingRows = List.copyOf(ModBindingTable.actionsForMod(modId));
            this.screenRows = EffectiveCompatRows.build(cfg.getResolvedScreenMap(), Map.of());
            this.overlayRows = EffectiveCompatRows.build(cfg.getResolvedOverlayMap(), Map.of());
            // READY is set only after every field has been assigned; an exception at any earlier
            // step leaves the state FAILED instead.
            contentState = ContentState.READY;
        } catch (Exception e) {
            contentState = ContentState.FAILED;
            failMessage = e.getMessage();
            ControlFlexLogger.logWarning("[Repo] preview parse failed for " + modId + ": " + e);
        }
    }

    // ===== 渲染 =====

    @Override
    protected void renderContent(GuiGraphicsExtractor g, int sMouseX, int sMouseY) {
        // 每帧先清空提示文本，避免残留上帧 hover。
        env.setHoveredTipText(null);
        // Order matters: the tooltip is cleared, loading is started or skipped, and then a
        // finished prefetch is promoted on this thread, parsing on success or moving to FAILED
        // with the thread's error.
        ensureContentLoaded();
        if (contentState == ContentState.LOADING && loadDone) {
            if (loadError == null) parseLocalContent();
            else { contentState = ContentState.FAILED; failMessage = loadError; }
        }

        Font font = Minecraft.getInstance().font;
        int x = contentX + 10;
        int y = contentY;

        // 元字段区：每次渲染清空链接命中表，再逐项绘制并注册
        metaLinkRects.clear();
        metaLinkUrls.clear();
        // Each helper returns the next y. drawMetaLineIfPresent returns y unchanged for null or
        // blank values, so absent fields leave no gap.
        y = drawSectionHeader(g, font, x, y, "controlflex.repo.preview.section_mod_info");
        y = drawMetaLineIfPresent(g, font, x, y,
                I18n.get("controlflex.repo.preview.meta_name"), variant.modName(), 0xFFEEEEEE);
        y = drawHomePagesLine(g, font, x, y, sMouseX, sMouseY);
        y += META_SECTION_GAP;
        y = drawSectionHeader(g, font, x, y, "controlflex.repo.preview.section_compat_config");
        y = drawMetaLineIfPresent(g, font, x, y,
                I18n.get("controlflex.repo.preview.meta_config_version"),
                parsedConfig != null ? parsedConfig.getConfigVersion() : "", 0xFFDDDDDD);
        y = drawContributorsLine(g, font, x, y, sMouseX, sMouseY);
        y = drawMetaLineIfPresent(g, font, x, y,
                I18n.get("controlflex.repo.preview.meta_sources"), String.join(", ", variant.providers()), 0xFFDDDDDD);
        y = drawMetaLineIfPresent(g, font, x, y,
                I18n.get("controlflex.repo.preview.meta_sha256"), variant.sha256(), 0xFFDDDDDD);
        y = drawMetaLineIfPresent(g, font, x, y,
                I18n.get("controlflex.repo.preview.meta_desc"), variant.description(), DIM_COLOR);
        y = drawDependenciesLine(g, font, x, y, sMouseX, sMouseY);
        // The tab bar starts 4 px below the last meta line, so the tabs and the list shift down
        // when meta lines appear, for example once the config is parsed.
        metaBottom = y + 4;

        // 标签栏
        tabBarY = metaBottom;
        renderTabBar(g, font, sMouseX, sMouseY);

        listTop = tabBarY + TAB_H + LIST_APPLY_GAP;
        layoutApplyButton();
        // The list spans from 8 px below the tabs to 8 px above the apply button. Math.max keeps
        // listBottom from rising above listTop, so list heights derived from it are never
        // negative.
        listBottom = Math.max(listTop, applyBtnY - LIST_APPLY_GAP);

        switch (contentState) {
            case CHECKING, LOADING -> g.centeredText(font, I18n.get("controlflex.repo.preview.loading"),
                    contentX + contentW / 2, listTop + 20, DIM_COLOR);
            case READY -> renderReadOnlyList(g, font, sMouseX, sMouseY);
            case FAILED -> {
                int xFail = contentX + 10;
                g.text(font, I18n.get("controlflex.repo.preview.download_failed", failMessage), xFail, listTop + 4, ERR_COLOR);
                String retry = I18n.get("controlflex.repo.preview.retry");
                // Recorded for the retry hit test in onClickContent, which recomputes the width
                // the same way drawButton does (label width plus 16).
                retryX = xFail; retryY = listTop + 20;
                drawButton(g, font, retry, retryX, retryY, sMouseX, sMouseY);
            }
        }
    }

    private int tabWidth() {
        // Content width minus 20 px of side padding and two gaps, split three ways; for example,
        // contentW 320 gives (320 - 20 - 8) / 3 = 97.
        return (contentW - 20 - 2 * TAB_GAP) / 3;
    }

    private int contentRight() {
        return contentX + contentW - 10;
    }

    private int contentLeft() {
        return contentX + 10;
    }

    /** 底部 [应用并下载]：贴在内容区最底部，随窗口高度自适应 */
    private void layoutApplyButton() {
        applyBtnX = contentLeft();
        // The width is floored at 40 so the button stays clickable in a very narrow window.
        applyBtnW = Math.max(40, contentRight() - contentLeft());
        // Bottom-anchored; for example, contentY 24 and contentH 201 give 24 + 201 - 2 - 16 = 207.
        applyBtnY = contentY + contentH - APPLY_ROW_BOTTOM_PAD - APPLY_BTN_H;
    }

    private String tabLabel(int tab) {
        return switch (tab) {
            case TAB_SCREEN -> I18n.get("controlflex.mod_detail.tab_screen");
            case TAB_OVERLAY -> I18n.get("controlflex.mod_detail.tab_overlay");
            default -> I18n.get("controlflex.mod_detail.tab_bindings");
        };
    }

    /** 标签括号内的总条数（= 该标签页行数），直接读预览专用解析结果。 */
    private int tabBadgeCount(int tab) {
        // Counts the same lists the tabs render, so each badge matches the number of rows shown.
        return switch (tab) {
            case TAB_SCREEN -> screenRows.size();
            case TAB_OVERLAY -> overlayRows.size();
            default -> bindingRows.size();
        };
    }

    private void renderTabBar(GuiGraphicsExtractor g, Font font, int mx, int my) {
        int x = contentLeft();
        int y = tabBarY;
        int w = tabWidth();
        int right = contentRight();
        for (int t = 0; t < 3; t++) {
            // The last tab stretches to the right edge to absorb division remainders: with
            // contentW 320, x reaches 10 + 2 * (97 + 4) = 212 and right is 310, so its width is
            // max(97, 98) = 98.
            int tw = t == 2 ? Math.max(w, right - x) : w;
            boolean active = t == activeTab;
            boolean hovered = mx >= x && mx < x + tw && my >= y && my < y + TAB_H;
            GuiHelper.fillEntryCard(g, x, y, tw, TAB_H, active || hovered);
            String label = tabLabel(t) + " (" + tabBadgeCount(t) + ")";
            int labelColor = active ? 0xFF55AAFF : hovered ? 0xFFCCCCCC : 0xFFAAAAAA;
            g.centeredText(font, label, x + tw / 2, y + 6, labelColor);
            x += tw + TAB_GAP;
        }
    }

    private void renderReadOnlyList(GuiGraphicsExtractor g, Font font, int sMouseX, int sMouseY) {
        int cardX = contentX + 10;
        int cardW = contentW - 20;
        int listH = Math.max(0, listBottom - listTop);
        // Both hit lists are cleared before branching, so the bindings tab leaves them empty and
        // stale compat rows cannot be hit after a tab switch.
        listRowRects.clear();
        renderedCompatRows.clear();

        if (activeTab == TAB_BINDINGS) {
            renderBindingsList(g, font, cardX, cardW, listH, sMouseX, sMouseY);
            return;
        }

        List<EffectiveCompatRows.EffectiveRow> rows = activeTab == TAB_OVERLAY ? overlayRows : screenRows;
        if (rows.isEmpty()) {
            CompatEntryListRenderer.renderEmptyHint(g, font, cardX, listTop, cardW, listH,
                    I18n.get("controlflex.repo.preview.empty"));
            maxScrollY = 0;
            scrollY = 0;
            return;
        }
        // Assumes 40 px per compat row plus 2 px; for example, 5 rows give 202, and with listH 120
        // maxScrollY becomes 82.
        int rowsH = rows.size() * 40 + 2;
        maxScrollY = Math.max(0, rowsH - listH);
        // Clamps scrollY again in case the list height shrank, such as after a window resize.
        scrollY = Math.min(scrollY, maxScrollY);

        // The scissor clips rows to the list area; the finally block always disables it, even if a
        // row renderer throws.
        enableScaledScissor(g, cardX, listTop, cardW, listH);
        try {
            // The renderer fills renderedCompatRows and listRowRects in step, and
            // CompatEntryListRenderer.hitIndex later maps a click to the matching row.
            CompatEntryListRenderer.renderEffectiveRows(g, font, cardX, cardW, listTop - scrollY,
                    sMouseX, sMouseY, rows, renderedCompatRows, listRowRects, null);
        } finally {
            g.disableScissor();
        }
    }

    /** 绑定 tab：表头 + 只读行，点击行开详情弹窗。 */
    private void renderBindingsList(GuiGraphicsExtractor g, Font font, int cardX, int cardW, int listH, int sMouseX, int sMouseY) {
        // The preview layout places a header strip at headerY, and the table body starts at
        // layout.listTop(), below the header.
        ModBindingTable.Layout layout = ModBindingTable.layoutPreview(contentX, listTop, contentW);
        List<String> rows = bindingRows;
        if (rows.isEmpty()) {
            CompatEntryListRenderer.renderEmptyHint(g, font, layout.tableX(), listTop, layout.tableW(), listH,
                    I18n.get("controlflex.repo.preview.empty"));
            maxScrollY = 0;
            scrollY = 0;
            return;
        }
        int header = 18;
        GuiHelper.drawRoundedFillWithBorder(g, layout.tableX(), layout.headerY(),
                layout.tableW(), header, 0, 0xFF16171C, 0xFF22232A, 1);
        int headerTextY = layout.headerY() + (header - font.lineHeight) / 2;
        ActionTableRenderer.renderHeaders(g, font, headerTextY, layout.cols());
        ActionTableRenderer.renderDividers(g, layout.cols(), layout.headerY(), layout.listTop());
        ActionTableRenderer.drawGridHLine(g, layout.tableX() + 1, layout.tableX() + layout.tableW() - 1, layout.listTop());

        int rowH = 24;
        int bodyH = Math.max(0, listBottom - layout.listTop());
        int visibleRows = bodyH / rowH;
        // Only whole visible rows count; for example, a 100 px body holds 4 rows of 24, so 10 rows
        // give 240 - 96 = 144 of scroll.
        maxScrollY = Math.max(0, rows.size() * rowH - visibleRows * rowH);
        scrollY = Math.min(scrollY, maxScrollY);

        enableScaledScissor(g, layout.tableX(), layout.listTop(), layout.tableW(), bodyH);
        ActionTableRenderer.beginFrame();
        try {
            int rowY = layout.listTop() - scrollY;
            for (String actionId : rows) {
                // Rows entirely outside the body are skipped, and the scissor clips the partly
                // visible ones.
                if (rowY + rowH >= layout.listTop() && rowY < listBottom) {
                    ActionTableRenderer.renderRow(g, font, actionId, layout.tableX(), rowY,
                            layout.tableW(), layout.cols(), sMouseX, sMouseY, env::setHoveredTipText);
                    ActionTableRenderer.drawRowBottomLine(g, layout.cols().actionX(), layout.cols().tableRight(), rowY);
                }
                rowY += rowH;
            }
        } finally {
            g.disableScissor();
        }
    }

    private int drawSectionHeader(GuiGraphicsExtractor g, Font font, int x, int y, String i18nKey) {
        g.text(font, I18n.get(i18nKey), x, y, SECTION_TITLE_COLOR);
        y += font.lineHeight + 2;
        return y;
    }

    private void drawMetaLine(GuiGraphicsExtractor g, Font font, int x, int y, String label, String value, int valueColor) {
        g.text(font, GuiHelper.metaLabel(label), x, y, DIM_COLOR);
        // The value is clipped to end 16 px before the content's right edge.
        int valueX = GuiHelper.metaValueX(font, x, label);
        String clipped = font.plainSubstrByWidth(value, contentX + contentW - 16 - valueX);
        g.text(font, clipped, valueX, y, valueColor);
    }

    private int drawMetaLineIfPresent(GuiGraphicsExtractor g, Font font, int x, int y, String label, String value, int valueColor) {
        if (value == null || value.isBlank()) return y;
        drawMetaLine(g, font, x, y, label, value, valueColor);
        return y + META_LINE_H;
    }

    /** 贡献者：单行只读展示，按宽度截断；被截断时悬停显示全文气泡。 */
    private int drawContributorsLine(GuiGraphicsExtractor g, Font font, int x, int y, int mx, int my) {
        if (parsedConfig == null) return y;
        List<String> contributors = parsedConfig.getContributors();
        if (contributors == null || contributors.isEmpty()) return y;
        String full = String.join(", ", contributors);
        if (full.isBlank()) return y;

        String label = GuiHelper.metaLabel(I18n.get("controlflex.repo.preview.meta_contributors"));
        g.text(font, label, x, y, DIM_COLOR);
        int labelW = font.width(label) + 8;
        int valueX = x + labelW;
        // maxW is floored at 8. The full list appears as a tooltip only when it is both truncated
        // and hovered.
        int maxW = Math.max(8, contentX + contentW - 16 - valueX);
        String shown = font.plainSubstrByWidth(full, maxW);
        g.text(font, shown, valueX, y, 0xFFDDDDDD);
        if (font.width(full) > maxW && GuiHelper.isMouseInRect(valueX, y, maxW, font.lineHeight, mx, my)) {
            env.setHoveredTipText(full); // 每帧开头会清空，命中时重新设置
        }
        return y + META_LINE_H;
    }

    /** 元信息行（只读）：首页地址；每个地址是单独可点击链接，点击用系统浏览器打开，逗号分隔 */
    private int drawHomePagesLine(GuiGraphicsExtractor g, Font font, int x, int y, int mx, int my) {
        List<RepoManifest.HomePage> pages = variant.homePages();
        if (pages == null || pages.isEmpty()) return y;
        // Pre-scan so that the label is not drawn when no entry has an http URL.
        boolean any = false;
        for (RepoManifest.HomePage p : pages) {
            String u = p == null ? null : p.url();
            if (u != null && !u.isEmpty() && RepoManifestParser.isHttpUrl(u)) { any = true; break; }
        }
        if (!any) return y;

        String label = GuiHelper.metaLabel(I18n.get("controlflex.repo.preview.meta_home"));
        g.text(font, label, x, y, DIM_COLOR);
        int cursorX = x + font.width(label) + 8;
        int maxRight = contentX + contentW - 10;
        boolean first = true;
        for (RepoManifest.HomePage p : pages) {
            String u = p == null ? null : p.url();
            if (u == null || u.isEmpty() || !RepoManifestParser.isHttpUrl(u)) continue;
            if (!first) {
                // Separators go only between accepted links. A return of -1 from either helper
                // means the row is out of space, so the remaining links are dropped while the row
                // height is still consumed.
                cursorX = drawMetaSep(g, font, cursorX, y, maxRight);
                if (cursorX < 0) return y + META_LINE_H;
            }
            first = false;
            cursorX = drawMetaLink(g, font, u, u, cursorX, y, maxRight, mx, my);
            if (cursorX < 0) return y + META_LINE_H;
        }
        return y + META_LINE_H;
    }

    /**
     * 兼容依赖（{@link RepoManifest.Dependency} 列表），仅作提示，显示依赖及安装状态。
     *
     * <ul>
     *   <li>N=1：同一行——依赖名（有首页则蓝色可点击）后跟 {@code (已安装/未安装)}；</li>
     *   <li>N>1：每个依赖单独一行，同样逻辑。</li>
     * </ul>
     * 安装状态见 {@link #depInstalled}。
     */
    private int drawDependenciesLine(GuiGraphicsExtractor g, Font font, int x, int y, int mx, int my) {
        List<RepoManifest.Dependency> deps = previewDependencies;
        if (deps == null || deps.isEmpty()) return y;

        String label = GuiHelper.metaLabel(I18n.get("controlflex.repo.preview.meta_deps"));
        g.text(font, label, x, y, DIM_COLOR);
        int valueX = x + font.width(label) + 8;
        int maxRight = contentX + contentW - 10;

        // A single dependency shares the label's row. Several dependencies start one row lower,
        // one per row; for example, 3 dependencies return y + 40.
        if (deps.size() == 1) {
            drawOneDependency(g, font, deps.get(0), valueX, y, maxRight, mx, my);
            return y + META_LINE_H;
        }
        int rowY = y + META_LINE_H;
        for (RepoManifest.Dependency d : deps) {
            drawOneDependency(g, font, d, valueX, rowY, maxRight, mx, my);
            rowY += META_LINE_H;
        }
        return rowY;
    }

    /** 绘制单个依赖：名称（有首页则蓝色可点击，否则灰色），再绘制 {@code (已安装/未安装)} 状态（已安装绿色，否则红色），单行内自适应。 */
    private void drawOneDependency(GuiGraphicsExtractor g, Font font, RepoManifest.Dependency dep, int x, int y, int maxRight, int mx, int my) {
        String url = firstDependencyHomepageUrl(dep);
        String name = dependencyDisplayText(dep, url);
        // An entry with no name, URL or id draws nothing, although in the multi-row case its row
        // is still reserved by the caller.
        if (name.isEmpty()) return;

        int cursorX;
        if (url != null) {
            cursorX = drawMetaLink(g, font, name, url, x, y, maxRight, mx, my);
        } else {
            cursorX = drawMetaPlain(g, font, name, x, y, maxRight);
        }
        // When the name used up the row, the installed status is omitted.
        if (cursorX < 0) return;

        boolean installed = depInstalled(dep);
        String status = installed
                ? I18n.get("controlflex.repo.preview.dep_installed")
                : I18n.get("controlflex.repo.preview.dep_not_installed");
        drawMetaPlain(g, font, " (" + status + ")", cursorX, y, maxRight,
                installed ? 0xFF55CC66 : 0xFFCC5555);
    }

    /**
     * 依赖是否已安装：查 ModCatalog；查询失败视为未安装。
     */
    private boolean depInstalled(RepoManifest.Dependency dep) {
        String id = dep.modId();
        // A blank id counts as not installed, and any Throwable from the catalog lookup is treated
        // the same way.
        if (id == null || id.isBlank()) return false;
        try {
            return ModCatalog.getInstance().get(id) != null;
        } catch (Throwable t) {
            return false;
        }
    }

    /** 依赖显示名（modName 优先，其次首页 URL，回退 modId）。 */
    private static String dependencyDisplayText(RepoManifest.Dependency dep, String homepageUrl) {
        // Order of preference: the trimmed modName, then the homepage URL, then the trimmed modId,
        // and finally an empty string.
        String name = dep.modName() == null ? "" : dep.modName().trim();
        if (!name.isEmpty()) return name;
        if (homepageUrl != null) return homepageUrl;
        String id = dep.modId() == null ? "" : dep.modId().trim();
        return id.isEmpty() ? "" : id;
    }

    /** 依赖第一个合法首页 URL（无则 null）。 */
    private static String firstDependencyHomepageUrl(RepoManifest.Dependency dep) {
        if (dep.homePages() == null) return null;
        for (RepoManifest.HomePage p : dep.homePages()) {
            // Skips null entries and non-http URLs, and returns the first one that passes.
            if (p != null && RepoManifestParser.isHttpUrl(p.url())) return p.url();
        }
        return null;
    }

    /** 绘制 ", " 分隔符；到右边界返回 -1。 */
    private int drawMetaSep(GuiGraphicsExtractor g, Font font, int cursorX, int y, int maxRight) {
        String sep = ", ";
        // Returns -1 without drawing when ", " would cross maxRight.
        if (cursorX + font.width(sep) > maxRight) return -1;
        g.text(font, sep, cursorX, y, DIM_COLOR);
        return cursorX + font.width(sep);
    }

    /** 绘制一段灰色文本（自适应剩余宽度，单行）；不注册点击目标。 */
    private int drawMetaPlain(GuiGraphicsExtractor g, Font font, String text, int cursorX, int y, int maxRight) {
        return drawMetaPlain(g, font, text, cursorX, y, maxRight, DIM_COLOR);
    }

    /** 绘制一段指定颜色文本（自适应剩余宽度，单行）；不注册点击目标。 */
    private int drawMetaPlain(GuiGraphicsExtractor g, Font font, String text, int cursorX, int y, int maxRight, int color) {
        int avail = Math.max(0, maxRight - cursorX);
        // Less than 8 px of room returns -1 without drawing, which tells callers to stop the row.
        if (avail < 8) return -1;
        String shown = font.plainSubstrByWidth(text, avail);
        g.text(font, shown, cursorX, y, color);
        return cursorX + font.width(shown);
    }

    /**
     * 绘制一个元字段链接（自适应剩余宽度，单行）：显示文本，悬停变亮（LINK_HOVER_COLOR）+ 下划线，
     * 注册命中表（由 onClickContent 处理点击）。超出右边界返回 -1。
     */
    private int drawMetaLink(GuiGraphicsExtractor g, Font font, String shownText, String url, int cursorX, int y, int maxRight, int mx, int my) {
        // The clipped text's width is used both for hover detection and for the hit rectangle. The
        // rectangle is registered whether or not it is hovered, with a fixed height of
        // META_LINE_H.
        int avail = Math.max(0, maxRight - cursorX);
        if (avail < 8) return -1;
        String shown = font.plainSubstrByWidth(shownText, avail);
        int tw = font.width(shown);
        boolean hovered = mx >= cursorX && mx < cursorX + tw && my >= y && my < y + META_LINE_H;
        g.text(font, shown, cursorX, y, hovered ? LINK_HOVER_COLOR : LINK_COLOR);
        if (hovered) {
            g.fill(cursorX, y + font.lineHeight - 1, cursorX + tw, y + font.lineHeight, LINK_HOVER_COLOR);
        }
        metaLinkRects.add(new int[]{cursorX, y, tw, META_LINE_H});
        metaLinkUrls.add(url);
        return cursorX + tw;
    }

    private void drawButton(GuiGraphicsExtractor g, Font font, String label, int x, int y, int sMouseX, int sMouseY) {
        // The button width is the label width plus 16, matching the retry hit test in
        // onClickContent.
        int w = font.width(label) + 16;
        boolean hovered = sMouseX >= x && sMouseX < x + w && sMouseY >= y && sMouseY < y + APPLY_BTN_H;
        GuiHelper.drawRoundedFillWithBorder(g, x, y, w, APPLY_BTN_H, 2,
                hovered ? 0xFF242428 : 0xFF1A1A1E, 0xFF333338, 1);
        g.centeredText(font, label, x + w / 2, y + 4, hovered ? 0xFFFFFFFF : 0xFFCCCCCC);
    }

    /** 预览页浮层：[应用并下载] 按钮、详情弹窗 / 提示气泡、应用确认 modal。 */
    @Override
    protected void renderOverlays(GuiGraphicsExtractor g, int sMouseX, int sMouseY) {
        Font font = Minecraft.getInstance().font;

        // [应用并下载] 底部按钮，贴内容区最底部
        layoutApplyButton();
        // The button is actionable only when the content is READY, no apply is running, and
        // nothing has been applied. The label takes priority in the order running, applied, apply.
        boolean canApply = contentState == ContentState.READY && !applyRunning && !applied;
        String label = applyRunning ? I18n.get("controlflex.repo.preview.applying")
                : applied ? I18n.get("controlflex.repo.preview.applied")
                : I18n.get("controlflex.repo.preview.apply");
        boolean hovered = canApply && GuiHelper.isMouseInRect(applyBtnX, applyBtnY, applyBtnW, APPLY_BTN_H, sMouseX, sMouseY);
        int fill;
        int border;
        int color;
        if (canApply) {
            fill = hovered ? APPLY_FILL_HOVER : APPLY_FILL;
            border = hovered ? APPLY_BORDER_HOVER : APPLY_BORDER;
            color = hovered ? APPLY_TEXT_HOVER : APPLY_TEXT;
        } else if (!applyRunning && applied) {
            fill = APPLIED_FILL;
            border = APPLIED_BORDER;
            color = APPLIED_TEXT;
        } else {
            fill = APPLY_DISABLED_FILL;
            border = APPLY_DISABLED_BORDER;
            color = APPLY_DISABLED_TEXT;
        }
        GuiHelper.drawRoundedFillWithBorder(g, applyBtnX, applyBtnY, applyBtnW, APPLY_BTN_H, 2, fill, border, 1);
        String shown = font.plainSubstrByWidth(label, Math.max(8, applyBtnW - 16));
        g.centeredText(font, shown, applyBtnX + applyBtnW / 2, applyBtnY + 4, color);
        // The error sits 12 px above the button, clipped to the button's width.
        if (applyError != null && !applyError.isEmpty()) {
            String err = font.plainSubstrByWidth(I18n.get("controlflex.repo.preview.apply_failed", applyError), applyBtnW);
            g.centeredText(font, err, applyBtnX + applyBtnW / 2, applyBtnY - 12, ERR_COLOR);
        }

        // 绑定 tab 的绑定详情弹窗
        if (env.isModalOpen()) {
            BindingRegistry reg = ControlFlex.getBindingRegistry();
            if (reg != null) {
                env.getActionDetailModal().render(g, width, height, sMouseX, sMouseY,
                        reg, scaledLayout.getUiScale());
            }
        }
        else {
            // 表格提示气泡：面板绘制后渲染，浮于其上。
            env.tipTooltip().extractRenderState(g, sMouseX, sMouseY, scaledWidth(), scaledHeight());
        }
        // 应用确认 modal：顶层覆盖整屏
        if (applyConfirm.isOpen()) {
            applyConfirm.render(g, scaledWidth(), scaledHeight(), sMouseX, sMouseY);
        }
    }

    // ===== 输入 =====

    @Override
    protected boolean onClickContent(double sx, double sy, int button) {
        // Click priority: the confirmation dialog, then the detail modal, then the apply button,
        // meta links, retry, tabs, binding rows and compat rows.
        if (applyConfirm.isOpen()) { applyConfirm.handleClick(sx, sy, button); return true; }
        if (env.isModalOpen()) {
            BindingRegistry reg = ControlFlex.getBindingRegistry();
            if (reg != null) {
                if (env.getActionDetailModal().handleClick(sx, sy, button, reg, width, height)) return true;
                // A click the modal does not consume closes it. With a null registry, the click is
                // still swallowed but the modal stays open.
                env.getActionDetailModal().close(); // 点击弹窗外关闭
            }
            return true;
        }
        layoutApplyButton();
        // [应用并下载]
        if (button == 1 && GuiHelper.isMouseInRect(applyBtnX, applyBtnY, applyBtnW, APPLY_BTN_H, (int) sx, (int) sy)) {
            if (contentState == ContentState.READY && !applyRunning && !applied) requestApply();
            return true;
        }
        // 元字段链接：点击后用系统浏览器打开
        if (button == 1) {
            // Tests against the link rectangles registered in the last frame.
            for (int i = 0; i < metaLinkRects.size(); i++) {
                int[] r = metaLinkRects.get(i);
                if (sx >= r[0] && sx < r[0] + r[2] && sy >= r[1] && sy < r[1] + r[3]) {
                    openHomeUrl(metaLinkUrls.get(i));
                    return true;
                }
            }
        }
        // 失败态重试
        if (contentState == ContentState.FAILED && sx >= retryX && sx < retryX + Minecraft.getInstance().font.width(I18n.get("controlflex.repo.preview.retry")) + 16
                && sy >= retryY && sy < retryY + APPLY_BTN_H) {
            // Going back to CHECKING lets ensureContentLoaded choose again between the cached
            // parse and a fresh prefetch.
            contentState = ContentState.CHECKING; // 重置后立即重新拉取
            ensureContentLoaded();
            return true;
        }
        // 标签切换
        if (button == 1 && contentState == ContentState.READY && sy >= tabBarY && sy < tabBarY + TAB_H) {
            int x = contentLeft();
            int w = tabWidth();
            int right = contentRight();
            for (int t = 0; t < 3; t++) {
                int tw = t == 2 ? Math.max(w, right - x) : w;
                if (sx >= x && sx < x + tw) {
                    if (t != activeTab) { activeTab = t; scrollY = 0; }
                    return true;
                }
                x += tw + TAB_GAP;
            }
        }
        // 绑定 tab 点击行 => 打开绑定详情弹窗（只读）
        if (contentState == ContentState.READY && button == 1
                && activeTab == TAB_BINDINGS && sy >= listTop && sy < listBottom) {
            // Maps the click to a row by y alone, from the body top minus scrollY in 24 px steps.
            // Clicks on the header strip, between listTop and the body top, open nothing.
            ModBindingTable.Layout layout = ModBindingTable.layoutPreview(contentX, listTop, contentW);
            int listBodyTop = layout.listTop();
            if (sy >= listBodyTop) {
                int rowY = listBodyTop - scrollY;
                int mx = (int) sx;
                int my = (int) sy;
                for (String actionId : bindingRows) {
                    if (my >= rowY && my < rowY + 24) {
                        env.getActionDetailModal().openActionDetailPreview(actionId, parsedConfig);
                        return true;
                    }
                    rowY += 24;
                }
            }
        }
        // 兼容 tab 点击行 => 打开兼容项只读详情界面 EntryConfigScreen
        if (contentState == ContentState.READY && button == 1
                && activeTab != TAB_BINDINGS && sy >= listTop && sy < listBottom) {
            // The index is checked against renderedCompatRows, which lines up with listRowRects
            // from the last compat render.
            int idx = CompatEntryListRenderer.hitIndex(listRowRects, (int) sx, (int) sy);
            if (idx >= 0 && idx < renderedCompatRows.size()) {
                EffectiveCompatRows.EffectiveRow row = renderedCompatRows.get(idx);
                // Opens the read-only entry screen with this screen as its parent; the boolean
                // tells it whether the row comes from the screen tab or the overlay tab.
                MCCompat.setScreen(minecraft, EntryConfigScreen.preview(this, modId, variant.modName(), row.key(),
                        activeTab == TAB_SCREEN, row.entry()));
                return true;
            }
        }
        return false;
    }

    /**
     * 用系统默认浏览器打开 URL，供元字段链接点击使用。
     * 仅接受 http/https；经 {@link SupportLinks#open(String)} 打开，失败则仅记录，不抛出。
     */
    private void openHomeUrl(String url) {
        if (url == null || url.isBlank()) return;
        String u = url.trim();
        if (!u.startsWith("http://") && !u.startsWith("https://")) {
            ControlFlexLogger.logWarning("[Repo] ignored non-http home page url: " + u);
            return;
        }
        try {
            SupportLinks.open(u);
        } catch (Exception e) {
            ControlFlexLogger.logWarning("[Repo] failed to open home page: " + u + " \u2014 " + e);
        }
    }

    @Override
    protected boolean onScrollContent(double sx, double sy, double delta) {
        // 详情弹窗打开时滚轮交给弹窗
        if (env.isModalOpen()) {
            // While the detail modal is open, scrolling always goes to it, whatever the pointer
            // position.
            env.getActionDetailModal().handleScroll(sx, sy, delta, width, height);
            return true;
        }
        if (contentState != ContentState.READY) return false;
        if (sy < listTop || sy >= listBottom) return false;
        // Wheel-up (a positive delta) moves toward the top; for example, delta 1 at scrollY 50
        // gives 16, and the result is clamped to 0..maxScrollY.
        scrollY = Math.max(0, Math.min(maxScrollY, scrollY - (int) (delta * 34.0)));
        return true;
    }

    /**
     * 应用前确认：仅当存在 user 兼容配置时弹窗，否则直接走 doApply。
     */
    private void requestApply() {
        if (hasUserCompatConfig()) {
            // This text is shown in the dialog body only; the existence check itself uses
            // RepoPaths.userDir. Confirming runs doApply.
            String userPath = "config/controlflex/compat/user/" + modId + ".json";
            applyConfirm.open(
                    I18n.get("controlflex.repo.preview.apply_confirm_title"),
                    I18n.get("controlflex.repo.preview.apply_confirm_ok"),
                    I18n.get("controlflex.repo.preview.apply_confirm_cancel"),
                    List.of(
                            I18n.get("controlflex.repo.preview.apply_confirm_body1"),
                            userPath,
                            I18n.get("controlflex.repo.preview.apply_confirm_body2"),
                            I18n.get("controlflex.repo.preview.apply_confirm_body3")
                    ),
                    this::doApply);
            return;
        }
        doApply();
    }

    /** 该模组是否存在 user 兼容配置（config/controlflex/compat/user/{modId}.json）；决定应用前是否弹窗。 */
    private boolean hasUserCompatConfig() {
        // Any RuntimeException while building the path counts as no user file, so the apply
        // proceeds without confirmation.
        try {
            Path userFile = RepoPaths.userDir(Minecraft.getInstance().gameDirectory.toPath())
                    .resolve(modId + ".json");
            return Files.exists(userFile);
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    /** 实际下载+应用（后台线程）：结果 execute 回主线程再写 UI 状态。 */
    private void doApply() {
        // Re-checked here because the confirmation callback can run after the state has changed.
        if (contentState != ContentState.READY || applyRunning) return;
        applyRunning = true;
        applyError = "";
        // A one-element array lets the worker hand its outcome to the task it posts to the client
        // thread.
        RepoConfigApplier.ApplyOutcome[] holder = new RepoConfigApplier.ApplyOutcome[1];
        Thread t = new Thread(() -> {
            holder[0] = RepoService.get().applier().downloadAndApplyCore(
                    modId, variant.sha256(), variant.urls(), () -> false);
            // Posts back to the client thread, so applyRunning, applied and applyError change only
            // there.
            Minecraft.getInstance().execute(() -> {
                applyRunning = false;
                if (holder[0].success()) {
                    applied = true;
                    // On success, the index is rebuilt and then this mod's user config is
                    // reloaded. On failure, the error text is shown, or "unknown" if none was
                    // given.
                    RepoService.get().rebuildIndex();
                    ModCompatManager.getInstance().reloadUserConfig(modId);
                    ControlFlexLogger.logInfo("[Repo] preview apply ok for " + modId);
                } else {
                    applyError = holder[0].error() != null ? holder[0].error() : "unknown";
                }
            });
        }, "ControlFlex-RepoApply");
        t.start();
    }

    @Override
    protected boolean handleBackClick(double sx, double sy) {
        // 应用确认 modal/详情弹窗打开时拦截返回区点击，避免穿透到 super.handleBackClick
        if (applyConfirm.isOpen() || env.isModalOpen()) return false;
        return super.handleBackClick(sx, sy);
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        // Escape closes the confirmation dialog first, then anything env handles. Other keys go to
        // env before the base screen.
        if (event.key() == InputConstants.KEY_ESCAPE) {
            // 应用确认 modal / 绑定详情弹窗打开时先关弹窗（应用确认 modal 优先）
            if (applyConfirm.isOpen()) { applyConfirm.close(); return true; }
            if (env.handleEscape()) return true;
        }
        if (env.handleKeyPressed(event.key(), event.key())) return true;
        return super.keyPressed(event);
    }

    @Override
    public boolean keyReleased(KeyEvent event) {
        if (env.handleKeyReleased(event.key(), event.key())) return true;
        return super.keyReleased(event);
    }

    @Override
    public void tick() {
        // 详情弹窗 tick 在 super.tick() 之前调用。
        env.tick();
        // Called after env.tick(), as the existing comment requires.
        super.tick();
    }

    @Override
    public void onClose() {
        // Finalizes env, interrupts a still-running prefetch, and returns to the parent screen
        // through MCCompat.
        env.finalizeBeforeClose();
        if (loadThread != null && loadThread.isAlive()) loadThread.interrupt();
        MCCompat.setScreen(minecraft, parentScreen);
    }
}
