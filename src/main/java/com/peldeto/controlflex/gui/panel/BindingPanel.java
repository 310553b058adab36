/*
 * Draws and handles input for one layer's controller binding table. The table has a toolbar and a
 * column header, then grouped section rows, then one row per action with name, button combo,
 * trigger mode, reset, clear, remove and tip cells, and last some navigation cards to
 * screen-specific settings pages. Rows come from a cached raw row list, are filtered by the
 * panel's filter state and are turned into section and action layout lines. Render and click
 * handling each recompute the same column positions and walk the same layout, so click targets
 * line up with what was drawn. Rendering also records card hit rectangles and the scroll limits
 * that later clicks and scroll events read, so a frame must be drawn before those inputs can work.
 * Virtual keyboard rows, marked by a "vkbm:" id prefix, read and write through the virtual
 * keyboard manager instead of the binding registry.
 */
package com.peldeto.controlflex.gui.panel;

import com.peldeto.controlflex.ControlFlex;
import com.peldeto.controlflex.binding.ActionBinding;
import com.peldeto.controlflex.binding.ActionId;
import com.peldeto.controlflex.binding.BindingRegistry;
import com.peldeto.controlflex.binding.CustomKeyMappings;
import com.peldeto.controlflex.binding.TriggerMode;
import com.peldeto.controlflex.binding.VirtualKbmManager;
import com.peldeto.controlflex.binding.VkbmKeyEntry;
import com.peldeto.controlflex.compat.MCCompat;
import com.peldeto.controlflex.compat.ModCompatManager;
import com.peldeto.controlflex.config.TemplateManager;
import com.peldeto.controlflex.gui.panel.filter.BindingFilterEngine;
import com.peldeto.controlflex.gui.panel.filter.BindingFilterSelection;
import com.peldeto.controlflex.gui.panel.filter.BindingFilterState;
import com.peldeto.controlflex.gui.panel.filter.BindingPanelCache;
import com.peldeto.controlflex.gui.panel.filter.BindingPanelToolbar;
import com.peldeto.controlflex.gui.panel.filter.ButtonFilterCatalog;
import com.peldeto.controlflex.gui.panel.filter.MatchResult;
import com.peldeto.controlflex.gui.panel.filter.MatchSource;
import com.peldeto.controlflex.gui.panel.filter.RawRow;
import com.peldeto.controlflex.gui.panel.filter.RenderRow;
import com.peldeto.controlflex.gui.panel.filter.SectionKind;
import com.peldeto.controlflex.gui.screen.ChatScreenSettingsScreen;
import com.peldeto.controlflex.gui.screen.EntryConfigScreen;
import com.peldeto.controlflex.gui.screen.actionlist.ActionListVkbm;
import com.peldeto.controlflex.gui.scroll.ScrollHelper;
import com.peldeto.controlflex.gui.util.GuiHelper;
import com.peldeto.controlflex.gui.util.LockChrome;
import com.peldeto.controlflex.gui.util.MatchHighlighter;
import com.peldeto.controlflex.guide.GuideEntryResolver;
import com.peldeto.controlflex.guide.GuideManager;
import com.peldeto.controlflex.guide.font.ControllerGlyphRenderer;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;

/**
 * 绑定面板
 * <p>
 * 每行一个动作，列依次为：
 * 动作名 | 按钮 | 触发模式 | 恢复 | 清空 | 移除 | 提示
 */
public final class BindingPanel extends AbstractPanel {

    /**
     * Layer name this panel shows. It is compared with "main", "gui" and "overlay" to turn on
     * layer-specific rows, tips and mapping cards, and it is passed to every registry and manager
     * call.
     */
    private final String layer;
    /**
     * Vertical scroll in pixels. It is clamped to maxScrollOffset, and that limit is only
     * recomputed at the end of a render, so between frames it reflects the content height of the
     * last frame drawn.
     */
    private int scrollOffset = 0;
    private int maxScrollOffset = 0;
    /**
     * Horizontal scroll moves every column left by this many pixels. Its limit is
     * totalContentWidth() minus the panel width, and both render and click handling refresh it
     * before they place columns.
     */
    private int horizontalScrollOffset = 0;
    private int maxHorizontalScrollOffset = 0;

    /**
     * Holds the search query and the button and mod filter selections. It is handed out through
     * getFilterState, and filterEngine applies it to the raw rows each time the view is prepared.
     */
    private final BindingFilterState filterState = new BindingFilterState();
    private final BindingFilterEngine filterEngine = new BindingFilterEngine();

    /**
     * The toolbar gets this panel at construction. It is laid out and drawn from the same cached
     * raw rows as the list, but it receives them unfiltered.
     */
    private final BindingPanelToolbar bindingToolbar = new BindingPanelToolbar(this);

    /**
     * Memoized raw rows plus the key they were built under. A cached list is reused only while the
     * cache generation, the registry's action-id identity token and the selected language all
     * still equal the stored values.
     */
    private List<RawRow> cachedRawRows = List.of();
    private int cachedInvalidateGen = -1;
    private Object cachedActionToken;
    private String cachedLang = "";

    /**
     * This runs several times per frame and per click (toolbar visibility, layout, overlays, hit
     * tests), and the key check keeps those calls from rebuilding rows. The bindings map is only
     * read on a miss, so a change inside the same map does not force a rebuild unless one of the
     * three keys also changes.
     */
    private List<RawRow> buildRawRowsCached(BindingRegistry registry, Map<String, ActionBinding> bindings) {
        Minecraft mc = Minecraft.getInstance();
        String lang = mc.getLanguageManager().getSelected();
        Object token = BindingRegistry.getActionIdsCacheIdentityToken();
        int gen = BindingPanelCache.invalidateGeneration();
        if (cachedRawRows != null && gen == cachedInvalidateGen
                && Objects.equals(token, cachedActionToken)
                && java.util.Objects.equals(lang, cachedLang)) {
            return cachedRawRows;
        }
        cachedRawRows = BindingPanelRowFactory.build(layer, registry, bindings);
        cachedInvalidateGen = gen;
        cachedActionToken = token;
        cachedLang = lang;
        return cachedRawRows;
    }

    public BindingFilterState getFilterState() {
        return filterState;
    }

    /**
     * Clears the query and every filter selection, then closes all toolbar popups, including
     * floating ones.
     */
    public void resetFilterState() {
        filterState.clear();
        bindingToolbar.closeAll();
    }

    public BindingPanelToolbar bindingToolbar() {
        return bindingToolbar;
    }

    /**
     * Lets the host lay out the toolbar ahead of input. Nothing happens when there is no registry
     * or when the layer has no raw rows.
     */
    public void layoutToolbarForScreen() {
        BindingRegistry registry = ControlFlex.getBindingRegistry();
        if (registry != null && isToolbarVisible()) {
            List<RawRow> raw = buildRawRowsCached(registry, registry.getActionBindingsForLayer(layer));
            bindingToolbar.prepareLayout(raw);
        }
    }

    /** Whether the toolbar is shown: like the list, only when this layer has at least one raw row. */
    public boolean isToolbarVisible() {
        BindingRegistry registry = ControlFlex.getBindingRegistry();
        return registry != null
                && !buildRawRowsCached(registry, registry.getActionBindingsForLayer(layer)).isEmpty();
    }

    /**
     * Unlike resetFilterState, this leaves the filter selections untouched and calls only
     * closeFloatingOnly on the toolbar.
     */
    public void dismissBindingToolbarFloaters() {
        bindingToolbar.closeFloatingOnly();
    }

    /**
     * 列/按钮筛选底图是否打开。
     */
    public boolean isFilterModalOpen() {
        return bindingToolbar.isFilterModalOpen();
    }

    /**
     * Returns false when there is no registry. Otherwise the toolbar tests the point against its
     * filter modal, using the current raw rows.
     */
    public boolean isMouseOverFilterModalClickTarget(double mx, double my) {
        BindingRegistry reg = ControlFlex.getBindingRegistry();
        if (reg == null) return false;
        List<RawRow> raw = buildRawRowsCached(reg, reg.getActionBindingsForLayer(layer));
        return bindingToolbar.isMouseOverFilterModalClickTarget(mx, my, raw);
    }

    /**
     * 当前 hover 是否落在按钮菜单/筛选底图绘制区。用于**按帧**遮蔽下层列表 hover 高亮。
     */
    public boolean isMouseOverFilterFloatingLayer(double mx, double my) {
        BindingRegistry reg = ControlFlex.getBindingRegistry();
        if (reg == null) return false;
        List<RawRow> raw = buildRawRowsCached(reg, reg.getActionBindingsForLayer(layer));
        // The layout is prepared before the hit test so that the floating content rectangle
        // reflects the current rows rather than an earlier layout.
        bindingToolbar.prepareLayout(raw);
        return bindingToolbar.isPointerOverFloatingFilterContent(mx, my);
    }

    /**
     * Forwards typed characters to the toolbar and returns whether the toolbar consumed them.
     */
    public boolean bindingToolbarCharTyped(CharacterEvent event) {
        return bindingToolbar.charTyped(event);
    }

    /**
     * Forwards key presses to the toolbar. A true result means the toolbar handled the key.
     */
    public boolean bindingToolbarKeyPressed(KeyEvent event) {
        return bindingToolbar.keyPressed(event);
    }

    /**
     * Height of every section and action row. It is also the culling margin above the panel, and
     * the number of pixels one vertical scroll unit moves in applyVerticalScroll.
     */
    private static final int ENTRY_HEIGHT = 24;
    /**
     * Padding applied on both sides of the table and the toolbar chrome. It is counted twice both
     * in computeColumnWidths and in totalContentWidth.
     */
    public static final int RIGHT_PADDING = 10;

    /**
     * Fixed column widths. Only the action column grows: it takes whatever the other columns, six
     * gaps and two paddings leave, and together those fixed parts come to 388 px.
     */
    private static final int COL_ACTION_W = 120;
    private static final int COL_BUTTON_W = 100;
    private static final int COL_TRIGGER_W = 92;
    private static final int COL_RESET_W = 36;
    private static final int COL_CLEAR_W = 36;
    private static final int COL_TIP_W = 24;
    private static final int COL_REMOVE_W = 36;
    /**
     * Gap between neighbouring columns. Half of it, 2 px, is added on the left of the button and
     * mode click areas so that the gap before those cells also responds.
     */
    private static final int COL_GAP = 4;

    // 上主工具条（搜索 / 列 / 按钮筛选）
    public static final int TOOLBAR_EDIT_HEIGHT = 16;
    public static final int TOOLBAR_CONTROL_HEIGHT = 18;
    // 工具条在列表上方保留的高度
    public static final int TOOLBAR_RESERVE_PX = 34;
    // 仅列标题条
    private static final int COLUMN_HEADER_BLOCK_PX = 18;

    // 表格线色
    private static final int GRID_COLOR = 0x12FFFFFF;
    /**
     * Besides row hover, this also fills read-only cells and disabled chips.
     */
    private static final int ROW_HOVER_BG = 0xFF141518;
    private static final int AWAITING_ROW_BG = 0xFF1A2E1A;
    private static final int CONFLICT_CELL_BG = 0x33FF5555; // 按键绑定冲突
    // 未绑定占位字形的缩放与颜色
    private static final float EMPTY_GLYPH_SCALE = 0.55f;
    private static final int EMPTY_UNBOUND_COLOR = 0xFF3A3A48;
    private static final int ACTION_TEXT_PAD_X = 4;
    private static final int ACTION_LINK_COLOR = 0xFF6A6A78;
    /** 按钮/模式列编辑框相对格子的内缩。 */
    private static final int EDIT_CELL_INSET_X = 1;
    private static final int EDIT_CELL_INSET_Y = 3;
    /** 捕获中的编辑框描边。 */
    private static final int EDIT_CELL_ACTIVE_BORDER = 0xFF3A6A3A;
    /** 编辑框左右 chevron（< >）留白。 */
    private static final int EDIT_CHEVRON_GUTTER = 10;
    /** chevron 色：常态灰，hover 给更亮灰。 */
    private static final int EDIT_CHEVRON_COLOR = 0xFF6A6A78;
    private static final int EDIT_CHEVRON_HOVER = 0xFFB0B0BC;

    /** 编辑框（按键绑定/模式）常态与 hover 填充。 */
    public static final int EDIT_FIELD_FILL = 0xFF0E1016;
    public static final int EDIT_FIELD_FILL_HOVER = 0xFF161922;
    public static final int EDIT_CELL_BORDER = 0xFF3E404A;      // 常规编辑框描边
    public static final int EDIT_CELL_BORDER_HOVER = 0xFF5A5C68;
    // Action chip：高度比编辑框略矮以示"次级"
    private static final int ACTION_CHIP_INSET_X = 1;
    private static final int ACTION_CHIP_INSET_Y = 4;
    private static final int ACTION_CHIP_FILL = 0xFF1A1B20;
    private static final int ACTION_CHIP_FILL_HOVER = 0xFF25262C;
    private static final int ACTION_CHIP_BORDER = 0xFF34353C;
    private static final int ACTION_CHIP_BORDER_HOVER = 0xFF4A4B54;
    private static final int ACTION_CHIP_TEXT = 0xFF7A7A86;
    private static final int ACTION_CHIP_TEXT_HOVER = 0xFFA8A8B4;
    /** chip 文字缩放。 */
    private static final float ACTION_CHIP_TEXT_SCALE = 0.8f;
    /** 动作名绘制缩放（`...` 截断、匹配高亮同步缩放）。 */
    private static final float ACTION_NAME_SCALE = 0.8f;

    // ── Phase 锁定 tooltip（hover 锁按钮时显示） ──
    private List<FormattedCharSequence> pendingLockTipLines;
    // 按键绑定冲突 hover 预览
    private List<Component> pendingConflictTipLines;
    /**
     * Anchor shared by whichever deferred tooltip is pending, lock or conflict. It is set to the
     * masked hover coordinates at the moment the tooltip lines are stored.
     */
    private int pendingLockTipX;
    private int pendingLockTipY;

    /** 冲突 tooltip 正文色（暖黄）。 */
    private static final int CONFLICT_TIP_BODY = 0xFFAA55;

    /**
     * Results of handleBindingPanelInteraction and handleBindingRowClick. CLICK_NONE means no
     * handled target was hit, CLICK_BINDING_BUTTON means a button capture was started, and
     * CLICK_OTHER_AREA means the click was consumed for something else.
     */
    public static final int CLICK_NONE = 0;
    public static final int CLICK_BINDING_BUTTON = 1;
    public static final int CLICK_OTHER_AREA = 2;

    public BindingPanel(BindingPanelHost parent, String layer) {
        super(parent);
        this.layer = layer;
    }

    @Override
    public boolean consumeEscape() {
        // Escape first closes an open toolbar popup. Only when the toolbar had nothing to close
        // does it fall through to the host's search escape handling.
        if (bindingToolbar.closeOnEscape()) return true;
        return parent.handleBindingSearchEscape();
    }

    /**
     * FILTERED_EMPTY is chosen only when a non-empty filter removes every row and no mapping card
     * remains. An unfiltered empty layer still counts as OK, so it gets the plain header instead
     * of the empty-filter message.
     */
    private enum BindingViewKind { FILTERED_EMPTY, OK }

    /**
     * Snapshot of one view computation. Render and click handling both use it, so they see the
     * same rows, the same layout and the same content top.
     */
    private record BindingViewPrep(
        BindingViewKind kind,
        List<RenderRow> viewRows,
        List<BindingLayoutLine> layout,
        int contentTop,
        boolean toolbar
    ) {}

    private BindingViewPrep prepareBindingView(BindingRegistry registry, Map<String, ActionBinding> bindings) {
        List<RawRow> rawList = buildRawRowsCached(registry, bindings);
        boolean toolbar = !rawList.isEmpty();
        // The content starts 34 px below the panel top when the toolbar is shown and at the top
        // otherwise; for example, y = 40 gives 74 with rows and 40 without.
        int contentTop = this.y + (toolbar ? TOOLBAR_RESERVE_PX : 0);
        List<RenderRow> viewRows = filterEngine.apply(rawList, filterState);
        if (!filterState.isEmpty() && viewRows.isEmpty() && visibleAdaptLinks().isEmpty()) {
            return new BindingViewPrep(BindingViewKind.FILTERED_EMPTY, viewRows, List.of(), contentTop, toolbar);
        }
        return new BindingViewPrep(BindingViewKind.OK, viewRows, buildLayoutLines(viewRows), contentTop, toolbar);
    }

    /**
     * Emits a section header whenever the group key differs from the previous row's key, then one
     * action line for each row. Keys are "v:vkbm" for virtual keyboard rows, "m:" plus the mod id
     * for mod rows, and "c:" plus the category for the rest. Two rows of the same group that are
     * separated by another group therefore each get their own header. Every header is built with a
     * leading gap of 0.
     */
    private List<BindingLayoutLine> buildLayoutLines(List<RenderRow> viewRows) {
        List<BindingLayoutLine> lines = new ArrayList<>();
        String prevKey = null;
        for (RenderRow rr : viewRows) {
            RawRow raw = rr.raw();
            boolean vkbm = raw.sectionKind() == SectionKind.VKBM;
            String key = vkbm ? "v:vkbm"
                : (raw.sectionKind() == SectionKind.MOD ? "m:" + raw.modId() : "c:" + raw.category());
            if (!key.equals(prevKey)) {
                prevKey = key;
                String title = vkbm
                    ? I18n.get("controlflex.vkbm.section_title")
                    : BindingRegistry.getLocalizedCategory(raw.category());
                boolean modSection = raw.sectionKind() == SectionKind.MOD;
                lines.add(new BindingSectionLine(0, title, modSection, vkbm));
            }
            lines.add(new BindingActionLine(raw.actionId(), raw.displayName(), rr.match()));
        }
        return lines;
    }

    /**
     * Joins display names with " / " in the set's iteration order, so two ids give "A / B". An
     * empty set gives an empty string, because the separator is only added once the builder
     * already holds text.
     */
    private static String joinButtonNamesForI18n(Set<String> buttonIds) {
        StringBuilder sb = new StringBuilder();
        for (String id : buttonIds) {
            if (!sb.isEmpty()) sb.append(" / ");
            sb.append(ButtonFilterCatalog.displayNameForFilterId(id));
        }
        return sb.toString();
    }

    /**
     * One background box sits behind both the toolbar and the column header, 34 + 18 = 52 px tall.
     * It is inset by RIGHT_PADDING on each side and does not move with horizontal scroll.
     */
    private void drawToolbarChrome(GuiGraphicsExtractor g) {
        int chromeX = x + RIGHT_PADDING;
        int chromeW = w - RIGHT_PADDING * 2;
        int chromeH = TOOLBAR_RESERVE_PX + COLUMN_HEADER_BLOCK_PX;
        GuiHelper.drawRoundedFillWithBorder(g, chromeX, y, chromeW, chromeH, 0, 0xFF16171C, 0xFF22232A, 1);
    }

    /**
     * Header labels follow the scrolled column positions, while the two rules span the unscrolled
     * chrome width. Only the action, controller and mode columns get titles; the action title is
     * left-aligned and clipped to the action column minus its padding, and the other two are
     * centered.
     */
    private void drawColumnHeaderStrip(
        GuiGraphicsExtractor g, int headerTop, int colActionX, int colButtonX, int colTriggerX
    ) {
        Font font = Minecraft.getInstance().font;
        int chromeLeft = x + RIGHT_PADDING;
        int chromeRight = x + w - RIGHT_PADDING;
        drawGridHLine(g, chromeLeft + 1, chromeRight - 1, headerTop);
        int textY = headerTop + (COLUMN_HEADER_BLOCK_PX - font.lineHeight) / 2;
        int color = 0xFFAAAAAA;
        String actionHeader = I18n.get("controlflex.column.action");
        g.text(font, font.plainSubstrByWidth(actionHeader, Math.max(0, actionColW - ACTION_TEXT_PAD_X - 2)), colActionX + COL_GAP, textY, color);
        drawCenteredHeader(g, font, I18n.get("controlflex.column.controller"), colButtonX, textY, buttonColW, color);
        drawCenteredHeader(g, font, I18n.get("controlflex.column.mode"), colTriggerX, textY, COL_TRIGGER_W, color);
        drawGridHLine(g, chromeLeft + 1, chromeRight - 1, headerTop + COLUMN_HEADER_BLOCK_PX);
    }

    /**
     * Clips the text to w - 2, then centers it. The max(0, ...) keeps the text from starting left
     * of x.
     */
    private static void drawCenteredHeader(GuiGraphicsExtractor g, Font font, String text, int x, int y, int w, int color) {
        String clipped = font.plainSubstrByWidth(text, Math.max(0, w - 2));
        int tw = font.width(clipped);
        g.text(font, clipped, x + Math.max(0, (w - tw) / 2), y, color);
    }

    /**
     * A 1 px horizontal line, drawn as a gradient with identical end colors.
     */
    private static void drawGridHLine(GuiGraphicsExtractor g, int left, int right, int y) {
        g.fillGradient(left, y, right, y + 1, GRID_COLOR, GRID_COLOR);
    }


    /** 自适配页入口（「GUI 界面」「Overlay 叠加层」子层可见）。 */
    private boolean showsAdaptLinks() {
        return "gui".equals(layer) || "overlay".equals(layer);
    }

    /** 当前层可见的自适配页入口（受筛选状态影响）。 */
    private List<AdaptedPageLinks.Link> visibleAdaptLinks() {
        // Other layers get an empty list without the filter being consulted. The overlay flag
        // selects which link set AdaptedPageLinks.visible filters.
        if (!showsAdaptLinks()) return List.of();
        return AdaptedPageLinks.visible("overlay".equals(layer), filterState);
    }

    /** 列表末尾的映射区：内置页卡片（仅 gui 层）与自适配页卡片。 */
    private int renderAdaptLinkSection(
        GuiGraphicsExtractor g, int lineY, int tableLeft, int tableRight, int mouseX, int mouseY
    ) {
        // Returns the y just below the last item drawn. The gui layer always gets the built-in
        // block, even when the filter hides every adaptive link, while other layers with no links
        // return lineY unchanged. Each card is 34 px tall on a 38 px step, and its rectangle is
        // recorded for the click handler.
        List<AdaptedPageLinks.Link> links = visibleAdaptLinks();
        boolean gui = "gui".equals(layer);
        if (!gui && links.isEmpty()) return lineY;
        Font font = Minecraft.getInstance().font;
        int cardW = Math.max(8, tableRight - tableLeft);
        if (gui) {
            // 20 px of space above the heading, separating it from the last binding row.
            lineY += 20;
            lineY = renderMappingSectionHeader(g, font, tableLeft, tableRight, lineY,
                I18n.get("controlflex.binding.section_minecraft_builtin"));
            for (BuiltinCard card : BUILTIN_CARDS) {
                CompatEntryListRenderer.renderNavCard(g, font, tableLeft, cardW, lineY, mouseX, mouseY,
                    I18n.get(card.titleKey()), card.fqn(), false, false, parent::setHoveredTipText);
                // Rectangles are appended in BUILTIN_CARDS order, so a hit index maps straight
                // back to its card.
                builtinHitRects.add(new int[]{tableLeft, lineY, cardW, 34});
                lineY += 38;
            }
        }
        if (links.isEmpty()) return lineY;
        lineY += 20;
        lineY = renderMappingSectionHeader(g, font, tableLeft, tableRight, lineY,
            I18n.get("overlay".equals(layer) ? "controlflex.binding.section_specific_overlays"
                                            : "controlflex.binding.section_specific_screens"));
        for (AdaptedPageLinks.Link link : links) {
            CompatEntryListRenderer.renderNavCard(g, font, tableLeft, cardW, lineY, mouseX, mouseY,
                link.titleLine(), link.className(), link.userDiff(), link.disabled(), parent::setHoveredTipText);
            // adaptHits and adaptHitRects grow in lockstep. The click handler reads both with the
            // same index, so they must never be filled separately.
            adaptHits.add(link);
            adaptHitRects.add(new int[]{tableLeft, lineY, cardW, 34});
            lineY += 38;
        }
        return lineY;
    }

    /** 映射区块头：`--- 标题 ---` 加右侧分隔线。 */
    private int renderMappingSectionHeader(GuiGraphicsExtractor g, Font font, int tableLeft, int tableRight,
                                           int lineY, String titleText) {
        // The rule starts 4 px to the right of the title and is skipped when the title already
        // reaches tableRight. The method returns lineY + 20 whatever the font height is.
        String title = "--- " + titleText + " ---";
        g.text(font, title, tableLeft, lineY + 2, 0xFFC070FF);
        int ruleLeft = tableLeft + font.width(title) + 4;
        if (ruleLeft < tableRight) g.fill(ruleLeft, lineY + 6, tableRight, lineY + 7, 0xFF333355);
        return lineY + 20;
    }

    /** 自适配页映射卡片：本帧绘制时收集的命中区，点击打开对应配置页。 */
    private final List<AdaptedPageLinks.Link> adaptHits = new ArrayList<>();
    private final List<int[]> adaptHitRects = new ArrayList<>();

    /** 内置页映射（固定项，排在自适配页之前），不受绑定筛选影响。 */
    private final List<int[]> builtinHitRects = new ArrayList<>();
    /**
     * chatSettings selects the dedicated chat settings screen. Any other card opens
     * EntryConfigScreen.vanilla for the class named in fqn.
     */
    private record BuiltinCard(String titleKey, String fqn, boolean chatSettings) {}
    /**
     * The order matters, because builtinHitRects is matched to this list by position.
     */
    private static final List<BuiltinCard> BUILTIN_CARDS = List.of(
        new BuiltinCard("controlflex.chat_settings.title", "net.minecraft.client.gui.screens.ChatScreen", true),
        new BuiltinCard("controlflex.screen_settings.inventory", "net.minecraft.client.gui.screens.inventory.InventoryScreen", false),
        new BuiltinCard("controlflex.screen_settings.inventory_creative", "net.minecraft.client.gui.screens.inventory.CreativeModeInventoryScreen", false)
    );

    /**
     * Chooses the message by priority: a non-empty query wins, then button and mod filters both
     * restricting, then the mod filter alone, then the button filter alone (naming the selected
     * buttons), and otherwise a generic message. The clear link takes its hover color only while
     * list hover is not masked, and it uses the same hit box that tryClickFilteredEmptyClear
     * tests. This path also sets its own vertical scroll limit.
     */
    private void renderFilteredEmptyState(GuiGraphicsExtractor g, int contentTop, int mouseX, int listHoverMy) {
        Font f = Minecraft.getInstance().font;
        int msgY = contentTop + 8;
        String msg;
        if (!filterState.query().isEmpty()) {
            msg = I18n.get("controlflex.binding_panel.search.empty_query", filterState.query());
        } else if (BindingFilterSelection.isButtonFilterRestricting(filterState)
                && BindingFilterSelection.isModFilterRestricting(filterState)) {
            msg = I18n.get("controlflex.binding_panel.search.empty");
        } else if (BindingFilterSelection.isModFilterRestricting(filterState)) {
            msg = I18n.get("controlflex.binding_panel.search.empty_mod");
        } else if (BindingFilterSelection.isButtonFilterRestricting(filterState)) {
            msg = I18n.get("controlflex.binding_panel.search.empty_button",
                joinButtonNamesForI18n(filterState.buttonIds()));
        } else {
            msg = I18n.get("controlflex.binding_panel.search.empty");
        }
        g.text(f, msg, x + RIGHT_PADDING, msgY, 0xFFAAAAAA);
        String clear = I18n.get("controlflex.binding_panel.search.clear");
        int clearY = msgY + f.lineHeight + 6;
        int clearColor = 0xFF55AAFF;
        if (listHoverMy != Integer.MIN_VALUE) {
            int cw = f.width(clear);
            if (mouseX >= x + RIGHT_PADDING && mouseX < x + RIGHT_PADDING + cw + 4
                    && listHoverMy >= clearY && listHoverMy < clearY + f.lineHeight + 2) {
                clearColor = 0xFF88CCFF;
            }
        }
        g.text(f, clear, x + RIGHT_PADDING, clearY, clearColor);
        // The limit is the link's bottom plus 20 px below the panel's bottom edge; for example,
        // clearY 300, line height 9 and a bottom of 310 give max(0, 329 - 310) = 19.
        maxScrollOffset = Math.max(0, (clearY + f.lineHeight + 20) - (y + h));
        this.scrollOffset = Math.min(this.scrollOffset, maxScrollOffset);
        renderHorizontalOverflowFades(g, contentTop, y + h - contentTop);
    }

    public String getLayer() { return layer; }
    public int getScrollOffset() { return scrollOffset; }
    public void setScrollOffset(int v) { this.scrollOffset = v; }
    public int getMaxScrollOffset() { return maxScrollOffset; }

    @Override
    public int getPanelScrollAmount() {
        return scrollOffset;
    }

    @Override
    public int getPanelScrollMax() {
        return maxScrollOffset;
    }

    /**
     * Unlike setScrollOffset, this clamps to [0, maxScrollOffset], using the limit from the last
     * render.
     */
    @Override
    public void setPanelScrollAmount(int value) {
        scrollOffset = Math.max(0, Math.min(maxScrollOffset, value));
    }

    /** 查询 mod 是否已声明某动作维持 Phase。 */
    private boolean isPhasePersistentAction(String actionId) {
        return ModCompatManager.getInstance().isPhasePersistentAction(actionId);
    }

    /** 自动派生槽位：面板中只读显示。 */
    private boolean isAutoDerivedLayerMain(String actionId) {
        return BindingRegistry.isAutoDerivedSlot(actionId, layer);
    }

    /**
     * 固定 HOLD 行：main 层内置层切换槽位（layer_shift1~4），模式不可改。
     */
    private boolean isFixedHoldLayerSwitch(String actionId) {
        // Only the main layer treats these four ids as fixed; on any other layer they are ordinary
        // rows.
        if (!"main".equals(layer)) return false;
        return "layer_shift1".equals(actionId) || "layer_shift2".equals(actionId)
            || "layer_shift3".equals(actionId) || "layer_shift4".equals(actionId);
    }

    /**
     * 行为语义持有槽位锁模式——见 {@link ModCompatManager#isSuppressLayerSwitchAction}。
     * 仅当已存绑定为 HOLD 时才锁定模式。
     */
    private boolean isBehaviorHoldLocked(String actionId, BindingRegistry registry) {
        // The stored binding is checked, not the effective one. A suppress-layer-switch action
        // that is stored as anything other than HOLD stays editable.
        if (!ModCompatManager.getInstance().isSuppressLayerSwitchAction(actionId)) return false;
        return registry.getStoredBinding(actionId, layer).getTriggerMode() == TriggerMode.HOLD;
    }

    /**
     * Starts at the 120 px minimum and is recomputed on every setBounds.
     */
    private int actionColW = COL_ACTION_W;

    /**
     * Owned by this panel. While it is open it takes all clicks and scroll events, masks row
     * hover, and is drawn instead of the toolbar floaters.
     */
    private final RemoveConfirmModal removeConfirmModal = new RemoveConfirmModal();

    /** 删除行二次确认模态是否打开。 */
    public boolean isRemoveModalOpen() {
        return removeConfirmModal.isOpen();
    }

    public void closeRemoveModal() {
        removeConfirmModal.close();
    }
    /**
     * 120 px in the shown code; computeColumnWidths writes the same value again.
     */
    private int buttonColW = 120;

    @Override
    public void setBounds(int x, int y, int w, int h) {
        super.setBounds(x, y, w, h);
        // Column widths depend on w, so they are recomputed after every bounds change.
        computeColumnWidths();
    }

    /**
     * The fixed part is 120 + 92 + 36 + 36 + 36 + 24 + 6 × 4 + 2 × 10 = 388. A 600 px panel gives
     * an action column of 212 and a table exactly 600 wide. A 400 px panel leaves 12, so the
     * column stays at its 120 minimum and the table overflows by 108, which becomes the horizontal
     * scroll range.
     */
    private void computeColumnWidths() {
        int buttonW = 120;
        int fixedW = buttonW + COL_TRIGGER_W + COL_RESET_W + COL_CLEAR_W + COL_REMOVE_W
            + COL_TIP_W + COL_GAP * 6 + RIGHT_PADDING * 2;
        int remaining = Math.max(0, w - fixedW);
        actionColW = Math.max(COL_ACTION_W, remaining);
        buttonColW = buttonW;
    }

    /**
     * Equals actionColW + 388, the same sum as the fixed width in computeColumnWidths. It
     * therefore matches w exactly whenever the action column is above its minimum, and the
     * horizontal range is 0 in that case.
     */
    private int totalContentWidth() {
        return RIGHT_PADDING + actionColW + COL_GAP + buttonColW + COL_GAP
            + COL_TRIGGER_W + COL_GAP + COL_RESET_W + COL_GAP
            + COL_CLEAR_W + COL_GAP + COL_REMOVE_W + COL_GAP
            + COL_TIP_W + RIGHT_PADDING;
    }

    /**
     * Marker base class for layout entries. The render and click loops dispatch on the subclass
     * with instanceof, and each entry advances lineY by ENTRY_HEIGHT.
     */
    private abstract static class BindingLayoutLine {}

    /**
     * Header entry for a group. Its title color is taken from the vkbm flag first and the mod flag
     * second.
     */
    private static final class BindingSectionLine extends BindingLayoutLine {
        final int leadingGap;
        final String title;
        final boolean modSection;
        final boolean vkbmSection;

        BindingSectionLine(int leadingGap, String title, boolean modSection, boolean vkbmSection) {
            this.leadingGap = leadingGap;
            this.title = title;
            this.modSection = modSection;
            this.vkbmSection = vkbmSection;
        }
    }

    /**
     * Action entry. Its match is passed to the name renderer, which tolerates null.
     */
    private static final class BindingActionLine extends BindingLayoutLine {
        final String actionId;
        final String displayName;
        final MatchResult match;

        BindingActionLine(String actionId, String displayName, MatchResult match) {
            this.actionId = actionId;
            this.displayName = displayName;
            this.match = match;
        }
    }

    /**
     * Opening the panel starts at the top-left corner; the filter state is kept.
     */
    @Override
    public void onActivated() {
        scrollOffset = 0;
        horizontalScrollOffset = 0;
    }

    /**
     * Clears the host's hover tip and closes every toolbar popup, so nothing lingers once another
     * panel takes over.
     */
    @Override
    public void onDeactivated() {
        parent.setHoveredTipText(null);
        bindingToolbar.closeAll();
    }

    /**
     * Draws one frame and, as side effects, recomputes both scroll limits, refills the mapping
     * card hit lists and sets the host's hover tip. The order is fixed: per-frame state is cleared
     * first, rows are drawn inside a scissor, deferred tooltips are drawn after the scissor is
     * disabled, and the vertical limit is derived from where the last line ended.
     */
    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY) {
        BindingRegistry registry = ControlFlex.getBindingRegistry();
        // Without a registry only an error line is drawn. The scroll limits and hit lists keep
        // whatever values they had before.
        if (registry == null) {
            parent.setHoveredTipText(null);
            g.text(Minecraft.getInstance().font, I18n.get("controlflex.binding.not_available"), x + RIGHT_PADDING, y + 5, 0xFFFF5555);
            return;
        }

        // Per-frame outputs are reset here, before any row can set them again during this frame.
        parent.setHoveredTipText(null);
        pendingLockTipLines = null;
        pendingConflictTipLines = null;
        adaptHits.clear();
        adaptHitRects.clear();
        builtinHitRects.clear();
        // Integer.MIN_VALUE is the shared "no pointer" value. Every hover test below treats it as
        // outside, so a blocking modal turns off all list hover at once.
        if (parent.shouldBlockUnderlyingHover()) {
            mouseX = Integer.MIN_VALUE;
            mouseY = Integer.MIN_VALUE;
        }

        Map<String, ActionBinding> bindings = registry.getActionBindingsForLayer(layer);
        // Maps each binding key to the actions bound to it in this layer. A row whose key lists
        // two or more actions gets the conflict highlight.
        Map<String, List<String>> buttonConflicts = BindingRegistry.buttonToActionsForLayer(bindings);

        // Clamped here because a resize can shrink the range below the current offset.
        maxHorizontalScrollOffset = Math.max(0, totalContentWidth() - w);
        if (horizontalScrollOffset > maxHorizontalScrollOffset) {
            horizontalScrollOffset = maxHorizontalScrollOffset;
        }
        // Column left edges are chained from left to right and shifted by the horizontal scroll.
        // handleBindingPanelInteraction and the getColXxx getters repeat the same chain and must
        // stay in step with it.
        int colActionX = x + RIGHT_PADDING - horizontalScrollOffset;
        int colButtonX = colActionX + actionColW + COL_GAP;
        int colTriggerX = colButtonX + buttonColW + COL_GAP;
        int colResetX = colTriggerX + COL_TRIGGER_W + COL_GAP;
        int colClearX = colResetX + COL_RESET_W + COL_GAP;
        int colRemoveX = colClearX + COL_CLEAR_W + COL_GAP;
        int colTipX = colRemoveX + COL_REMOVE_W + COL_GAP;

        BindingViewPrep prep = prepareBindingView(registry, bindings);
        // The same cached list the view used, fetched again for the toolbar, which works on the
        // unfiltered rows.
        List<RawRow> rawForToolbar = buildRawRowsCached(registry, bindings);

        // When the toolbar asks for list hover to be masked, only the list's y is replaced. The
        // toolbar itself still receives the real mouseY.
        int listHoverMy = bindingToolbar.shouldMaskBindingListHover() ? Integer.MIN_VALUE : mouseY;

        if (prep.toolbar()) {
            drawToolbarChrome(g);
        }

        // This branch returns early, so the scissor, the deferred tooltips and the list-based
        // scroll limit are skipped; renderFilteredEmptyState sets its own limit.
        if (prep.kind() == BindingViewKind.FILTERED_EMPTY) {
            if (prep.toolbar()) {
                bindingToolbar.renderMainRow(g, rawForToolbar, mouseX, mouseY);
                drawColumnHeaderStrip(g, prep.contentTop(), colActionX, colButtonX, colTriggerX);
            }
            renderFilteredEmptyState(g, prep.contentTop() + COLUMN_HEADER_BLOCK_PX, mouseX, listHoverMy);
            return;
        }

        int ct = prep.contentTop();

        if (prep.toolbar()) {
            // Toolbar row (search / column / button-filter) + column header strip
            bindingToolbar.renderMainRow(g, rawForToolbar, mouseX, mouseY);
            drawColumnHeaderStrip(g, ct, colActionX, colButtonX, colTriggerX);
        } else {
            // No entries → no toolbar; flat column header at contentTop (always visible, even when empty).
            Font font = Minecraft.getInstance().font;
            g.text(font, I18n.get("controlflex.column.action"), colActionX, ct, 0xFFAAAAAA);
            g.text(font, I18n.get("controlflex.column.controller"), colButtonX, ct, 0xFFAAAAAA);
            g.text(font, I18n.get("controlflex.column.mode"), colTriggerX, ct, 0xFFAAAAAA);
        }

        // The list always starts 18 px below contentTop, for both header styles.
        int listStart = ct + COLUMN_HEADER_BLOCK_PX;

        // Body list, clipped below the column header
        int listClipH = y + h - listStart;
        // lineY walks the content in layout order, shifted up by scrollOffset.
        int lineY = listStart - scrollOffset;

        if (listClipH > 0) {
            parent.enableScaledScissor(g, x, listStart, w, listClipH);
        }
        // try/finally disables the scissor even when drawing a row throws.
        try {
            int tableLeft = colActionX;
            int tableRight = colTipX + COL_TIP_W;
            Font font = Minecraft.getInstance().font;
            for (BindingLayoutLine bl : prep.layout()) {
                if (bl instanceof BindingSectionLine sec) {
                    lineY += sec.leadingGap;
                    // A header is drawn only while it lies between one row above the panel top and
                    // the panel bottom, but lineY always advances, so the rows after it keep their
                    // positions.
                    if (lineY >= y - ENTRY_HEIGHT && lineY < y + h) {
                        int secTextY = lineY + (ENTRY_HEIGHT - font.lineHeight) / 2;
                        int titleColor = sec.vkbmSection ? 0xFF55D4C0 : (sec.modSection ? 0xFF55AAFF : 0xFFE8A84A);
                        g.text(font, sec.title, tableLeft + COL_GAP, secTextY, titleColor);
                        drawGridHLine(g, tableLeft, tableRight, lineY + ENTRY_HEIGHT - 1);
                    }
                    lineY += ENTRY_HEIGHT;
                } else if (bl instanceof BindingActionLine act) {
                    // renderBindingRow returns the y of the next row whether or not it drew
                    // anything.
                    lineY = renderBindingRow(g, lineY, act.actionId, act.displayName, act.match,
                        registry, bindings, buttonConflicts,
                        colActionX, colButtonX, colTriggerX, colResetX, colClearX, colRemoveX, colTipX,
                        mouseX, listHoverMy, listStart);
                }
            }
            // 列表末尾：映射页入口
            lineY = renderAdaptLinkSection(g, lineY, tableLeft, tableRight, mouseX, listHoverMy);
        } finally {
            if (listClipH > 0) g.disableScissor();
        }

        // 后置渲染本帧收集的 tooltip（锁定提示优先，否则按键冲突详情），画在 scissor 外。
        Font tipFont = Minecraft.getInstance().font;
        if (pendingLockTipLines != null && !pendingLockTipLines.isEmpty()) {
            GuiHelper.renderTooltip(g, tipFont, pendingLockTipLines, pendingLockTipX, pendingLockTipY);
            pendingLockTipLines = null;
        } else if (pendingConflictTipLines != null && !pendingConflictTipLines.isEmpty()) {
            GuiHelper.renderComponentTooltip(g, tipFont, pendingConflictTipLines, pendingLockTipX, pendingLockTipY);
            pendingConflictTipLines = null;
        }

        // Adding scrollOffset back gives the full content height whatever the scroll, mapping
        // cards included. For example, one header and ten rows end 264 px below listStart; with
        // 200 px visible the limit is 64.
        int totalListPixels = lineY - listStart + scrollOffset;
        int visibleListPx = Math.max(0, y + h - listStart);
        maxScrollOffset = Math.max(0, totalListPixels - visibleListPx);
        // Clamping after the limit update pulls the view back when filtering has shortened the
        // list.
        this.scrollOffset = Math.min(this.scrollOffset, maxScrollOffset);
        renderHorizontalOverflowFades(g, prep.contentTop(), y + h - prep.contentTop());
    }

    /**
     * Draws 20 px dark gradients at the panel edges: the right one while content remains to the
     * right, the left one once the view has scrolled away from 0. Nothing is drawn when the table
     * fits.
     */
    private void renderHorizontalOverflowFades(GuiGraphicsExtractor g, int yOffset, int height) {
        if (maxHorizontalScrollOffset <= 0) return;
        int fadeWidth = 20;

        if (horizontalScrollOffset < maxHorizontalScrollOffset) {
            int fadeX = x + w - fadeWidth;
            g.fillGradient(fadeX, yOffset, x + w, yOffset + height, 0x00000000, 0xCC000000);
        }

        if (horizontalScrollOffset > 0) {
            g.fillGradient(x, yOffset, x + fadeWidth, yOffset + height, 0xCC000000, 0x00000000);
        }
    }

    /**
     * Draws one action row and returns lineY + ENTRY_HEIGHT in every case. Flags are derived
     * first: VKBM rows skip the auto-derived, phase-persistent and behavior-lock checks, and lock
     * state comes from the registry's lock reason. Hover uses masked coordinates, so any modal, or
     * a pointer above the list top (behind the header), turns off every hover effect in the row.
     */
    private int renderBindingRow(
        GuiGraphicsExtractor g, int lineY,
        String actionId, String displayName, MatchResult nameMatch,
        BindingRegistry registry,
        Map<String, ActionBinding> bindings,
        Map<String, List<String>> buttonConflicts,
        int colActionX, int colButtonX, int colTriggerX,
        int colResetX, int colClearX, int colRemoveX, int colTipX,
        int mouseX, int mouseY, int listClipTop
    ) {
        boolean isVkbm = isVkbmRow(actionId);
        boolean isAutoDerived = !isVkbm && isAutoDerivedLayerMain(actionId);
        boolean isFixedHold = isFixedHoldLayerSwitch(actionId);
        boolean isPpa = !isVkbm && isPhasePersistentAction(actionId);
        boolean isBehaviorHoldLocked = !isVkbm && isBehaviorHoldLocked(actionId, registry);
        // 自动派生或锁定行显示有效绑定；其余行显示本层存储的绑定。
        boolean isLocked = registry.lockReasonOf(actionId, layer) != null;

        // VKBM rows read the live manager entry. Editable rows show the layer's stored binding and
        // fall back to an empty PRESS binding when the map has none. Auto-derived and locked rows
        // show the registry's effective binding instead.
        ActionBinding binding;
        if (isVkbm) {
            binding = liveVkbmBinding(actionId);
        } else if (!isAutoDerived && !isLocked) {
            binding = bindings.get(actionId);
            if (binding == null) {
                binding = new ActionBinding(actionId, new ArrayList<>(), TriggerMode.PRESS);
            }
        } else {
            binding = registry.getEffectiveBinding(actionId, layer);
        }

        // True only when the host is capturing for this action on this layer and no modal blocks
        // hover.
        boolean isAwaiting = isBindingListRowAwaiting(actionId, layer,
            parent.getAwaitingActionId(), parent.getAwaitingLayer(), parent.shouldBlockUnderlyingHover());

        // 模态打开时：行高亮 / 按钮列 hover 一律屏蔽
        boolean modalBlocked = parent.shouldBlockUnderlyingHover() || removeConfirmModal.isOpen();
        int hoverMx = modalBlocked ? Integer.MIN_VALUE : mouseX;
        // Pointer positions above listClipTop are behind the header. Treating them as no hover
        // keeps the clipped part of a row from highlighting.
        int hoverMy = modalBlocked ? Integer.MIN_VALUE : ((mouseY < listClipTop) ? Integer.MIN_VALUE : mouseY);

        int tableLeft = colActionX;
        int tableRight = colTipX + COL_TIP_W;
        Font font = Minecraft.getInstance().font;
        int textY = lineY + (ENTRY_HEIGHT - font.lineHeight) / 2;

        // Rows more than one row above the panel top, or at or below its bottom, are not drawn but
        // still advance lineY.
        if (lineY < y - ENTRY_HEIGHT || lineY >= y + h) return lineY + ENTRY_HEIGHT;

        boolean hovered = hoverMy != Integer.MIN_VALUE
            && GuiHelper.isMouseInRect(tableLeft, lineY, tableRight - tableLeft, ENTRY_HEIGHT, hoverMx, hoverMy);

        // The capture background wins over hover, and auto-derived rows never get the hover
        // background.
        if (isAwaiting) {
            g.fill(tableLeft, lineY, tableRight, lineY + ENTRY_HEIGHT, AWAITING_ROW_BG);
        } else if (hovered && !isAutoDerived) {
            g.fill(tableLeft, lineY, tableRight, lineY + ENTRY_HEIGHT, ROW_HOVER_BG);
        }

        // 交互元素 1: 动作名。自有动作若有键盘绑定，在动作列右侧附键盘提示，动作名按剩余宽度截断。
        int actionColor = isAwaiting ? 0xFF55FF55 : (isAutoDerived ? 0xFF777777 : 0xFFCCCCCC);
        // Only ControlFlex's own actions can have a keyboard mapping shown here. Other rows leave
        // kbKm null and give the full column to the name.
        KeyMapping kbKm = ActionId.isControlFlexOwnAction(actionId)
            ? CustomKeyMappings.keyMappingFor(actionId) : null;
        String kbHint = null;
        boolean kbConflict = false;
        int nameColW = actionColW;
        if (kbKm != null) {
            // An unbound mapping shows an em dash. The settings-opening action also gets a
            // shift-gate note unless the loader is Forge.
            kbHint = kbKm.isUnbound() ? "\u2014"
                : kbKm.getTranslatedKeyMessage().getString()
                    + ("controlflex:key.controlflex.open_settings".equals(actionId)
                        && !CustomKeyMappings.isForgeLoader()
                        ? " \u00b7 " + I18n.get("controlflex.binding.keyboard.shift_gate") : "");
            // A conflict reported by CustomKeyMappings only changes the hint color; the name and
            // the pad cell are unaffected.
            kbConflict = CustomKeyMappings.findKeyConflict(kbKm) != null;
            // hintW is the scaled hint width plus two gaps and 2 px. A 30 px hint gives 24 + 10 =
            // 34, which leaves a 212 px action column with 178 px for the name; the name never
            // gets less than 40.
            int hintW = Math.round(font.width(kbHint) * ACTION_CHIP_TEXT_SCALE) + COL_GAP * 2 + 2;
            nameColW = Math.max(40, actionColW - hintW);
        }
        drawTruncatedActionName(g, font, displayName, colActionX, lineY, nameColW, hoverMx, hoverMy, actionColor, nameMatch);
        if (kbHint != null) drawKeyboardBindingHint(g, font, kbHint, kbConflict, colActionX, actionColW, lineY);

        // 交互元素 2: 按键绑定格（点击→进入捕获模式；自动派生/锁定行只读）
        boolean compatTipShown = false;
        // Auto-derived and locked rows get the read-only frame without chevrons. The awaiting row
        // keeps the editable frame, drawn in its capturing style.
        boolean padEditable = !isAutoDerived && !isLocked;
        // The hover area starts 2 px left of the column, matching the click area in
        // handleBindingRowClick.
        boolean padHovered = hoverMy != Integer.MIN_VALUE
            && GuiHelper.isMouseInRect(colButtonX - 2, lineY, buttonColW + 2, ENTRY_HEIGHT, hoverMx, hoverMy);
        // 按键绑定冲突：本层有多个动作绑定同一按键时高亮该单元
        boolean buttonConflict = false;
        List<String> conflictActions = List.of();
        // While this row is capturing, its stored combo is ignored, so no conflict is shown for
        // it. The size check counts the row itself.
        if (!isAwaiting && binding.isBound()) {
            conflictActions = buttonConflicts.getOrDefault(BindingRegistry.bindingKey(binding), List.of());
            buttonConflict = conflictActions.size() > 1; // 含本行（至少 2 方才冲突）
        }
        // Editable frames reserve a 10 px gutter on each side for the chevrons, leaving 120 - 20 =
        // 100 px of content.
        int padContentX = colButtonX + (padEditable || isAwaiting ? EDIT_CHEVRON_GUTTER : 0);
        int padContentW = buttonColW - (padEditable || isAwaiting ? EDIT_CHEVRON_GUTTER * 2 : 0);
        if (padEditable || isAwaiting) {
            drawEditableCellChrome(g, font, colButtonX, lineY, buttonColW, textY, padHovered, isAwaiting);
        } else if (!isAwaiting) {
            drawReadonlyCellChrome(g, colButtonX, lineY, buttonColW);
        }
        if (buttonConflict) {
            g.fill(colButtonX + 1, lineY + EDIT_CELL_INSET_Y, colButtonX + buttonColW - 1,
                lineY + ENTRY_HEIGHT - EDIT_CELL_INSET_Y, CONFLICT_CELL_BG);
        }
        List<String> comboButtons = parent.getComboButtons();
        // During capture the cell shows the last button pressed so far followed by " + ...", or a
        // press prompt when nothing has been pressed yet.
        if (isAwaiting) {
            String btnText = comboButtons.isEmpty()
                ? I18n.get("controlflex.binding_panel.press_button")
                : ActionBinding.getButtonDisplayName(comboButtons.get(comboButtons.size() - 1)) + " + ...";
            drawScaledCenteredCellText(g, font, btnText, padContentX, lineY, padContentW, ENTRY_HEIGHT, 0xFF55FF55, ACTION_CHIP_TEXT_SCALE);
        } else if (binding.isBound()) {
            // Glyphs are tried first. Text is only drawn when drawPadGlyphs reports that there is
            // nothing to draw or no glyph mapper.
            if (!drawPadGlyphs(g, font, binding, padContentX, lineY, padContentW)) {
                int btnColor = isAutoDerived ? 0xFFAAAA55 : 0xFFCCCCCC;
                drawCenteredCellText(g, font, binding.getButtonsDisplayString(), padContentX, textY, padContentW, btnColor);
            }
        } else {
            drawSmallCenteredGlyph(g, font, "\u2014", padContentX, lineY, padContentW, ENTRY_HEIGHT, EMPTY_UNBOUND_COLOR);
        }
        // 锁定行：按键列覆盖锁图标，hover 时显示锁定提示
        if (isLocked) {
            int lockBoxX = colButtonX + 1;
            int lockBoxY = lineY + EDIT_CELL_INSET_Y;
            int lockBoxW = buttonColW - 2;
            int lockBoxH = ENTRY_HEIGHT - EDIT_CELL_INSET_Y * 2;
            // The lock overlay is hover-tested with the masked coordinates, so it is inert while a
            // modal is open. When hovered, the host tip is cleared so only the deferred lock
            // tooltip shows.
            boolean lockHovered = LockChrome.hitListLock(hoverMx, hoverMy, lockBoxX, lockBoxY, lockBoxW, lockBoxH);
            LockChrome.drawListLock(g, lockBoxX, lockBoxY, lockBoxW, lockBoxH, lockHovered);
            if (lockHovered) {
                parent.setHoveredTipText(null);
                String tip = I18n.get("controlflex.lock.phase_persistent.tip");
                pendingLockTipLines = LockChrome.tipLines(font, tip, 220);
                pendingLockTipX = hoverMx;
                pendingLockTipY = hoverMy;
            }
        }
        // Pad tips appear only when no lock tip has been queued. A conflict lists the other
        // actions; otherwise the plain combo text is offered only when it does not fit the cell.
        if (!isAwaiting && binding.isBound() && padHovered && pendingLockTipLines == null) {
            if (buttonConflict) {
                parent.setHoveredTipText(null);
                pendingConflictTipLines = padConflictHoverTip(actionId, binding, conflictActions);
                pendingLockTipX = hoverMx;
                pendingLockTipY = hoverMy;
            } else if (padBindingOverflows(font, binding, padContentW)) {
                parent.setHoveredTipText(binding.getButtonsDisplayString());
            }
        }

        // 交互元素 3: 触发模式格。固定 HOLD 行、PPA 与行为锁定行显示 HOLD 且不可改
        TriggerMode effectiveMode = binding.getTriggerMode();
        // The displayed mode is forced to HOLD for fixed-hold, phase-persistent and
        // behavior-locked rows, whatever the stored mode is.
        if (isFixedHold || isPpa || isBehaviorHoldLocked) {
            effectiveMode = TriggerMode.HOLD;
        }
        // 捕获中、自动派生、固定 HOLD、PPA、VKBM 与行为锁定行的模式不可在列表内切换
        boolean modeEditable = !isAwaiting && !isAutoDerived && !isFixedHold && !isPpa && !isVkbm && !isBehaviorHoldLocked;
        boolean modeHovered = hoverMy != Integer.MIN_VALUE && GuiHelper.isMouseInRect(colTriggerX - 2, lineY, COL_TRIGGER_W + 2, ENTRY_HEIGHT, hoverMx, hoverMy);
        int modeContentX = colTriggerX + (modeEditable ? EDIT_CHEVRON_GUTTER : 0);
        int modeContentW = COL_TRIGGER_W - (modeEditable ? EDIT_CHEVRON_GUTTER * 2 : 0);
        if (modeEditable) {
            drawEditableCellChrome(g, font, colTriggerX, lineY, COL_TRIGGER_W, textY, modeHovered, false);
        } else if (!isAwaiting) {
            drawReadonlyCellChrome(g, colTriggerX, lineY, COL_TRIGGER_W);
        }
        // 各触发模式配色；不可编辑时统一灰色
        int modeColor;
        // Auto-derived rows get their own color before the generic non-editable grey. Only
        // editable rows are colored by their mode.
        if (isAutoDerived) {
            modeColor = 0xFFFFAA55;
        } else if (!modeEditable) {
            modeColor = 0xFF7A7A88; // 不可改 → 哑灰
        } else {
            modeColor = switch (effectiveMode) {
                case HOLD, DOUBLE_HOLD      -> 0xFF55AAFF;
                case DELAY_HOLD             -> 0xFF55CCFF;
                case LONG_HOLD              -> 0xFFFF66CC;
                case RELEASE                -> 0xFFFFAA55;
                case DELAY_PRESS            -> 0xFFFF9955;
                case TAP, DOUBLE_TAP        -> 0xFF55FF55;
                case TOGGLE, DOUBLE_TOGGLE  -> 0xFFAA55FF;
                case LONG_PRESS             -> 0xFFFF55FF;
                case DOUBLE_PRESS           -> 0xFFCCCCCC;
                default                     -> 0xFFCCCCCC;
            };
        }
        // The content is 72 px wide when editable (92 minus two gutters). At 0.8 scale the label
        // is clipped to (72 - 2) / 0.8 = 87 unscaled pixels.
        drawScaledCenteredCellText(g, font, effectiveMode.getDisplayName(), modeContentX, lineY, modeContentW, ENTRY_HEIGHT, modeColor, ACTION_CHIP_TEXT_SCALE);
        // PPA / 行为锁定：hover 模式格时说明为何不可改
        if (isPpa && modeHovered) {
            parent.setHoveredTipText(I18n.get("controlflex.binding.trigger_mode.disabled.tooltip"));
        } else if (isBehaviorHoldLocked && modeHovered) {
            parent.setHoveredTipText(I18n.get("controlflex.binding.trigger_mode.behavior_locked.tooltip"));
        }

        // 恢复 / 清空：自动派生或锁定行显示为禁用
        if (!isAwaiting) {
            // Disabled chips ignore hover. The reset and clear click branches are never reached
            // for these rows anyway, because handleBindingRowClick returns earlier for
            // auto-derived and locked rows.
            drawActionChip(g, font, I18n.get("controlflex.column.reset"), colResetX, lineY, COL_RESET_W, textY, hoverMx, hoverMy, isAutoDerived || isLocked);
            drawActionChip(g, font, I18n.get("controlflex.column.clear"), colClearX, lineY, COL_CLEAR_W, textY, hoverMx, hoverMy, isAutoDerived || isLocked);
        }

        // 交互元素 5: 移除按钮（Modal 二次确认）；锁定行与层切换动作不显示
        if (!isAwaiting && !isLocked && !ActionId.isLayerSwitch(actionId)) {
            // The same conditions as the remove click branch: the chip is hidden while capturing,
            // on locked rows and on layer-switch actions.
            drawActionChip(g, font, I18n.get("controlflex.key_mapping.row.remove"), colRemoveX, lineY, COL_REMOVE_W, textY, hoverMx, hoverMy, false);
        }


        // 交互元素 6: Tip 列 "?"：
        // 锁定行 → 锁定提示；自动派生 / 固定 HOLD → 说明；其余按动作类型显示对应提示，无提示则不画。
        if (isLocked) {
            // The same lock tip as the pad overlay, so hovering either the lock box or the "?"
            // queues it.
            if (drawTipIcon(g, font, colTipX, textY, lineY, hoverMx, hoverMy)) {
                parent.setHoveredTipText(null);
                String tip = I18n.get("controlflex.lock.phase_persistent.tip");
                pendingLockTipLines = LockChrome.tipLines(font, tip, 220);
                pendingLockTipX = hoverMx;
                pendingLockTipY = hoverMy;
                compatTipShown = true;
            }
        } else if (!isAutoDerived && !isFixedHold) {
            // The first applicable tip in this chain wins: radial menu, scroll-hotbar overlap,
            // sneak toggle (only while Minecraft's sneak is set to toggle), sprint toggle
            // (likewise), then a mod-declared tip for dynamic actions. A row that matches none of
            // these draws no "?".
            if (ActionId.isRadialMenuOpen(actionId)) {
                if (drawTipIcon(g, font, colTipX, textY, lineY, hoverMx, hoverMy)) {
                    parent.setHoveredTipText(I18n.get("controlflex.tip.radial_menu_open.desc"));
                    compatTipShown = true;
                }
            } else {
                // 滚轮热键栏重叠提示
                String scrollHotbarTip = ActionId.scrollHotbarOverlapTipKey(actionId);
                if (scrollHotbarTip != null) {
                    if (drawTipIcon(g, font, colTipX, textY, lineY, hoverMx, hoverMy)) {
                        parent.setHoveredTipText(I18n.get(scrollHotbarTip));
                        compatTipShown = true;
                    }
                } else {
                    // 原版潜行设为切换时的提示
                    String sneakToggleTip = ActionId.sneakToggleTipKey(actionId);
                    if (sneakToggleTip != null
                            && MCCompat.isMcToggleSneak(Minecraft.getInstance())) {
                        if (drawTipIcon(g, font, colTipX, textY, lineY, hoverMx, hoverMy)) {
                            parent.setHoveredTipText(I18n.get(sneakToggleTip));
                            compatTipShown = true;
                        }
                    } else {
                        // 原版疾跑设为切换时的提示
                        String sprintToggleTip = ActionId.sprintToggleTipKey(actionId);
                        if (sprintToggleTip != null
                                && MCCompat.isMcToggleSprint(Minecraft.getInstance())) {
                            if (drawTipIcon(g, font, colTipX, textY, lineY, hoverMx, hoverMy)) {
                                parent.setHoveredTipText(I18n.get(sprintToggleTip));
                                compatTipShown = true;
                            }
                        } else if (BindingRegistry.isDynamicAction(actionId)) {
                            ModCompatManager mcm = ModCompatManager.getInstance();
                            // hasTip is checked before drawTipIcon, so a dynamic action without a
                            // tip draws no icon at all.
                            if (mcm.hasTip(actionId) && drawTipIcon(g, font, colTipX, textY, lineY, hoverMx, hoverMy)) {
                                parent.setHoveredTipText(mcm.getTipText(actionId));
                                compatTipShown = true;
                            }
                        }
                    }
                }
            }
        } else {
            // 自动派生 / 固定HOLD："?" 说明
            if (drawTipIcon(g, font, colTipX, textY, lineY, hoverMx, hoverMy)) {
                parent.setHoveredTipText(I18n.get(isAutoDerived ? "controlflex.tip.auto_derived.desc" : "controlflex.tip.fixed_hold.desc"));
                compatTipShown = true;
            }
        }

        // 底部分隔线
        drawGridHLine(g, tableLeft, tableRight, lineY + ENTRY_HEIGHT - 1);

        return lineY + ENTRY_HEIGHT;
    }

    /**
     * VKBM 行的实时绑定：从 Manager 读本层绑定，
     * 无条目→未绑定占位（绑定列显"—"，mode HOLD）。
     */
    private ActionBinding liveVkbmBinding(String actionId) {
        VirtualKbmManager vkbm = ControlFlex.getVirtualKbmManager();
        // actionId is a VKBM row id; the manager is queried with the key definition that follows
        // the prefix.
        String keyDef = vkbmKeyDefOf(actionId);
        VkbmKeyEntry entry = vkbm != null ? vkbm.getEntry(keyDef) : null;
        ActionBinding b = entry != null ? entry.layerBinding(layer) : null;
        return b != null ? b : new ActionBinding(actionId, new ArrayList<>(), TriggerMode.HOLD);
    }

    /** 可编辑格框：两侧画 chevron；hover/捕获中换色，捕获中不画 chevron。 */
    private static void drawEditableCellChrome(GuiGraphicsExtractor g, Font font, int colX, int rowY, int colW,
                                               int textY, boolean hovered, boolean capturing) {
        // The frame is inset 1 px horizontally and 3 px vertically, so a 120 px column in a 24 px
        // row gives a 118 × 18 box. Capture state overrides hover for both fill and border.
        int x = colX + EDIT_CELL_INSET_X;
        int y = rowY + EDIT_CELL_INSET_Y;
        int w = Math.max(4, colW - EDIT_CELL_INSET_X * 2);
        int h = Math.max(4, ENTRY_HEIGHT - EDIT_CELL_INSET_Y * 2);
        int fill = capturing ? AWAITING_ROW_BG : hovered ? EDIT_FIELD_FILL_HOVER : EDIT_FIELD_FILL;
        int border = capturing ? EDIT_CELL_ACTIVE_BORDER : hovered ? EDIT_CELL_BORDER_HOVER : EDIT_CELL_BORDER;
        GuiHelper.drawRoundedFillWithBorder(g, x, y, w, h, 0, fill, border, 1);
        if (capturing) return; // 捕获中由 text 行提示，chevron 让位
        int chevronColor = hovered ? EDIT_CHEVRON_HOVER : EDIT_CHEVRON_COLOR;
        String left = "<";
        String right = ">";
        g.text(font, left, x + 3, textY, chevronColor);
        // The right chevron is placed by its own measured width, 3 px inside the frame's right
        // edge.
        g.text(font, right, x + w - 3 - font.width(right), textY, chevronColor);
    }

    /** 只读格框（自动派生 / 锁定等）：无 chevron、无 hover 反色。 */
    private static void drawReadonlyCellChrome(GuiGraphicsExtractor g, int colX, int rowY, int colW) {
        // Uses the same inset box as the editable frame but fixed colors, so read-only cells line
        // up with editable ones.
        int x = colX + EDIT_CELL_INSET_X;
        int y = rowY + EDIT_CELL_INSET_Y;
        int w = Math.max(4, colW - EDIT_CELL_INSET_X * 2);
        int h = Math.max(4, ENTRY_HEIGHT - EDIT_CELL_INSET_Y * 2);
        GuiHelper.drawRoundedFillWithBorder(g, x, y, w, h, 0, ROW_HOVER_BG, 0xFF28282E, 1);
    }

    /** 绑定按钮内容是否溢出格子可用宽度（决定 hover 预览）。 */
    private static boolean padBindingOverflows(Font font, ActionBinding binding, int contentW) {
        // Measures the same way drawPadGlyphs draws: with glyphs when a glyph mapper exists,
        // otherwise the display string. Overflow means wider than the content width minus 2 px.
        List<String> buttons = binding.getControllerButtons();
        if (buttons == null || buttons.isEmpty()) return false;
        int contentPx;
        GuideEntryResolver.GlyphContext ctx = GuideManager.getInstance().createDisplayGlyphContext();
        if (ctx.glyphMapper() != null) {
            contentPx = ControllerGlyphRenderer.measure(font, ctx.skin(), buttons, ctx.glyphMapper());
        } else {
            contentPx = font.width(binding.getButtonsDisplayString());
        }
        return contentPx > Math.max(0, contentW - 2);
    }

    /** 按键绑定冲突 hover 预览：标题行（暖黄警示） + 同键绑定的其他动作列表。 */
    private List<Component> padConflictHoverTip(
        String actionId, ActionBinding binding, List<String> actionIds) {
        // The gui layer is labeled SCREEN. Other layer names are upper-cased with the root locale,
        // so the label does not depend on the user's locale.
        String layerLabel = "gui".equals(layer) ? "SCREEN" : layer.toUpperCase(Locale.ROOT);
        List<Component> lines = new ArrayList<>();
        lines.add(Component.literal(I18n.get(
            "controlflex.binding_panel.dispatch.pad_conflict_prefix", binding.getButtonsDisplayString(), layerLabel))
            .withStyle(Style.EMPTY.withColor(CONFLICT_TIP_BODY)));
        for (String id : actionIds) {
            // The row's own action is skipped, so the list names only the other actions that share
            // the combo.
            if (id.equals(actionId)) continue;
            lines.add(Component.literal("\u00b7 " + BindingRegistry.getActionLocalizedName(id))
                .withStyle(Style.EMPTY.withColor(CONFLICT_TIP_BODY)));
        }
        return lines;
    }

    /** 绑定按钮列走贴图图标。空组合或无贴图映射时返回 false，由调用方画文字。 */
    private boolean drawPadGlyphs(
        GuiGraphicsExtractor g, Font font, ActionBinding binding, int colX, int rowY, int colW
    ) {
        List<String> buttons = binding.getControllerButtons();
        if (buttons == null || buttons.isEmpty()) return false;

        GuideEntryResolver.GlyphContext ctx = GuideManager.getInstance().createDisplayGlyphContext();
        if (ctx.glyphMapper() == null) return false;

        int glyphW = ControllerGlyphRenderer.measure(font, ctx.skin(), buttons, ctx.glyphMapper());
        // The slot is at least 16 px wide and centered in the cell; 40 px of glyphs in a 100 px
        // cell start 30 px in. The vertical position comes from centeredSlotY with a 16 px slot.
        int slotW = Math.max(16, glyphW);
        int gx = colX + Math.max(0, (colW - slotW) / 2);
        int gy = ControllerGlyphRenderer.centeredSlotY(rowY, ENTRY_HEIGHT, 16);
        ControllerGlyphRenderer.drawInSlot(g, font, gx, gy, 0xFFFFFFFF, ctx.skin(), buttons, ctx.glyphMapper(), 1.0f);
        return true;
    }

    /** 普通字号居中（非缩放）。 */
    private static void drawCenteredCellText(GuiGraphicsExtractor g, Font font, String text, int x, int textY, int w, int color) {
        // Unscaled text clipped to w - 2 and centered; the pad cell falls back to this when no
        // glyphs are drawn.
        String clipped = font.plainSubstrByWidth(text, Math.max(0, w - 2));
        int tw = font.width(clipped);
        g.text(font, clipped, x + Math.max(0, (w - tw) / 2), textY, color);
    }

    /** cell 文字居中 + 缩放（按键捕获提示/mode 共用）。 */
    private static void drawScaledCenteredCellText(
        GuiGraphicsExtractor g, Font font, String text, int x, int rowY, int w, int h, int color, float scale
    ) {
        // The width budget is converted to unscaled font pixels before clipping. The text is drawn
        // around the cell center after translate and scale, offset by minus half its size, and the
        // push/pop pair restores the pose for later drawing.
        int maxUnscaled = Math.max(0, (int) ((w - 2) / scale));
        String clipped = font.plainSubstrByWidth(text, maxUnscaled);
        int tw = font.width(clipped);
        int th = font.lineHeight;
        float cx = x + w / 2f;
        float cy = rowY + h / 2f;
        g.pose().pushMatrix();
        g.pose().translate(cx, cy);
        g.pose().scale(scale, scale);
        g.text(font, clipped, Math.round(-tw / 2f), Math.round(-th / 2f), color, false);
        g.pose().popMatrix();
    }

    /** 列内小字居中（未绑定占位字形）。 */
    private static void drawSmallCenteredGlyph(GuiGraphicsExtractor g, Font font, String glyph, int x, int y, int w, int h, int color) {
        // Unlike drawScaledCenteredCellText, the glyph is not clipped to the cell.
        int tw = font.width(glyph);
        int th = font.lineHeight;
        float cx = x + w / 2f;
        float cy = y + h / 2f;
        g.pose().pushMatrix();
        g.pose().translate(cx, cy);
        g.pose().scale(EMPTY_GLYPH_SCALE, EMPTY_GLYPH_SCALE);
        g.text(font, glyph, Math.round(-tw / 2f), Math.round(-th / 2f), color, false);
        g.pose().popMatrix();
    }

    /**
     * 动作 chip（恢复 / 清空 / 移除）。
     * 禁用时为暗灰且不响应 hover。
     *
     * @return 是否 hovered（disabled 恒 false）
     */
    private static boolean drawActionChip(
        GuiGraphicsExtractor g, Font font, String text,
        int colX, int lineY, int colW, int textY, int hoverMx, int hoverMy, boolean disabled
    ) {
        // The hover box covers the whole column from lineY + 2 with a height of 18, slightly
        // larger than the 16 px chip drawn from lineY + 4.
        boolean hovered = !disabled && hoverMy != Integer.MIN_VALUE
            && GuiHelper.isMouseInRect(colX, lineY + 2,
            colW, 18, hoverMx, hoverMy);
        int x = colX + ACTION_CHIP_INSET_X;
        int y = lineY + ACTION_CHIP_INSET_Y;
        int w = Math.max(4, colW - ACTION_CHIP_INSET_X * 2);
        int h = Math.max(4, 16);
        int fill, border, color;
        if (disabled) {
            fill = ROW_HOVER_BG;
            border = 0xFF28282E;
            color = 0xFF3E3E48; // 暗灰
        } else if (hovered) {
            fill = ACTION_CHIP_FILL_HOVER;
            border = ACTION_CHIP_BORDER_HOVER;
            color = ACTION_CHIP_TEXT_HOVER;
        } else {
            fill = ACTION_CHIP_FILL;
            border = ACTION_CHIP_BORDER;
            color = ACTION_CHIP_TEXT;
        }
        GuiHelper.drawRoundedFillWithBorder(g, x, y, w, h, 0, fill, border, 1);
        // 缩放居中绘字
        float scale = ACTION_CHIP_TEXT_SCALE;
        // The text budget keeps 2 px on each side inside the chip and is converted to unscaled
        // pixels, as in drawScaledCenteredCellText.
        int maxUnscaled = Math.max(0, (int) ((w - 4) / scale));
        String clipped = font.plainSubstrByWidth(text, maxUnscaled);
        int tw = font.width(clipped);
        int th = font.lineHeight;
        float cx = x + w / 2f;
        float cy = y + h / 2f;
        g.pose().pushMatrix();
        g.pose().translate(cx, cy);
        g.pose().scale(scale, scale);
        g.text(font, clipped, Math.round(-tw / 2f), Math.round(-th / 2f), color, false);
        g.pose().popMatrix();
        return hovered;
    }

    /** Tip 列 "?" 图标；返回是否 hover（需要显示 tooltip）。 */
    private boolean drawTipIcon(
        GuiGraphicsExtractor g, Font font, int colTipX, int textY, int lineY, int hoverMx, int hoverMy
    ) {
        // The hover box is the full 24 px tip column from lineY + 2, 18 px tall. The icon is drawn
        // 6 px in.
        boolean tipHovered = hoverMy != Integer.MIN_VALUE
            && GuiHelper.isMouseInRect(colTipX, lineY + 2,
            COL_TIP_W, 18, hoverMx, hoverMy);
        int tipColor = tipHovered ? 0xFF88AACC : 0xFF6A6A78;
        g.text(font, "?", colTipX + 6, textY, tipColor);
        return tipHovered;
    }

    /**
     * List clicks reach this panel through handleBindingPanelInteraction instead; this override
     * never consumes an event.
     */
    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean isBeforeDrag) { return false; }

    @Override
    public void tick() {
        // Forwards the tick to the toolbar.
        bindingToolbar.tick();
    }

    /** 叠加层：移除确认模态，或工具条的浮动筛选层。 */
    @Override
    public void renderOverlays(GuiGraphicsExtractor g, int mouseX, int mouseY) {
        // An open remove modal is drawn alone, and then neither the toolbar floaters nor anything
        // else is drawn.
        if (removeConfirmModal.isOpen()) {
            removeConfirmModal.render(g, parent.getScreenWidth(), parent.getScreenHeight(), mouseX, mouseY);
            return;
        }
        // 其他模态遮挡时不画浮动层
        if (parent.shouldBlockUnderlyingHover()) return;
        BindingRegistry registry = ControlFlex.getBindingRegistry();
        if (registry == null || !isToolbarVisible()) return;
        Map<String, ActionBinding> bindings = registry.getActionBindingsForLayer(layer);
        List<RawRow> raw = buildRawRowsCached(registry, bindings);
        bindingToolbar.renderFloatingLayers(g, raw, mouseX, mouseY);
    }

    @Override
    public boolean hitTestOverlay(double mouseX, double mouseY) {
        // Only the toolbar floaters are tested here.
        return bindingToolbar.hitTestOverlay(mouseX, mouseY);
    }

    @Override
    public boolean handleOverlayClick(MouseButtonEvent event, boolean isBeforeDrag) {
        // Returns false without a registry. Otherwise the toolbar resolves the click against the
        // current raw rows.
        BindingRegistry registry = ControlFlex.getBindingRegistry();
        if (registry == null) return false;
        List<RawRow> raw = buildRawRowsCached(registry, registry.getActionBindingsForLayer(layer));
        return bindingToolbar.handleOverlayClick(event, isBeforeDrag, raw);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        double delta = scrollY;
        if (removeConfirmModal.isOpen()) return true;

        BindingRegistry reg = ControlFlex.getBindingRegistry();
        if (reg != null && isToolbarVisible()) {
            List<RawRow> raw = buildRawRowsCached(reg, reg.getActionBindingsForLayer(layer));
            bindingToolbar.prepareLayout(raw);
            if (bindingToolbar.isFilterModalOpen()) {
                if (!bindingToolbar.isPointerOverFloatingFilterContent(mouseX, mouseY)) {
                    bindingToolbar.closeFloatingOnly();
                    return true;
                }
                // Both outcomes return true, so the list underneath never scrolls while the filter
                // modal is open.
                if (bindingToolbar.handleToolbarScroll(mouseX, mouseY, delta, raw)) return true;
                return true;
            } else if (bindingToolbar.handleToolbarScroll(mouseX, mouseY, delta, raw)) {
                return true;
            }
        }

        boolean canScrollVertically = maxScrollOffset > 0;
        boolean canScrollHorizontally = maxHorizontalScrollOffset > 0;

        // Returning false lets the host handle the wheel when the table fits in both directions.
        if (!canScrollVertically && !canScrollHorizontally) return false;

        // 1. Shift + 滚轮：强制水平滚动
        if (Minecraft.getInstance().hasShiftDown() && canScrollHorizontally) {
            applyHorizontalScroll(delta);
            return true;
        }

        // 2. 仅在一个轴可滚动时，优先走唯一可滚方向
        if (canScrollHorizontally && !canScrollVertically) {
            applyHorizontalScroll(delta);
            return true;
        }
        if (canScrollVertically && !canScrollHorizontally) {
            applyVerticalScroll(delta);
            return true;
        }

        // 3. 双轴可滚：主方向为水平时用横向增量，否则垂直
        if (ScrollHelper.isPrimaryHorizontal()) {
            applyHorizontalScroll(ScrollHelper.lastScrollXOffset);
            return true;
        }
        applyVerticalScroll(delta);
        return true;
    }

    /**
     * 30 px per unit; a positive delta moves toward the left edge. The cast truncates toward zero,
     * so delta 0.5 moves 15 px and 0.02 moves nothing, and the result is clamped to [0, max].
     */
    private void applyHorizontalScroll(double delta) {
        horizontalScrollOffset = Math.max(0, Math.min(maxHorizontalScrollOffset,
            horizontalScrollOffset - (int) (delta * 30)));
    }

    /**
     * 24 px per unit, one row per whole notch; delta 0.5 moves 12 px. The result is clamped to the
     * limit from the last render.
     */
    private void applyVerticalScroll(double delta) {
        scrollOffset = Math.max(0, Math.min(maxScrollOffset,
            scrollOffset - (int) (delta * 24)));
    }

    /** 键盘绑定提示：动作列内右对齐、0.8 缩放，冲突时红色显示。 */
    private void drawKeyboardBindingHint(GuiGraphicsExtractor g, Font font, String hint, boolean conflict,
                                          int cellX, int colW, int lineY) {
        if (hint == null || hint.isEmpty()) return;
        float scale = 0.8f;
        // The budget is in unscaled pixels: (colW - 4 - 2) / 0.8. The hint is right-aligned 2 px
        // inside the action column and vertically centered on the row.
        int maxW = Math.max(0, (int) ((colW - COL_GAP - 2) / scale));
        String displayed = font.width(hint) <= maxW ? hint
            : truncateToWidth(font, hint, maxW);
        int drawColor = conflict ? 0xFFFF5555 : 0xFF888888;
        int rightX = cellX + colW - 2 - Math.round(font.width(displayed) * scale);
        g.pose().pushMatrix();
        g.pose().translate(rightX, lineY + ENTRY_HEIGHT / 2f);
        g.pose().scale(scale, scale);
        int th = font.lineHeight;
        g.text(font, displayed, 0, Math.round(-th / 2f), drawColor, false);
        g.pose().popMatrix();
    }

    /**
     * 动作名运行时截断（0.8 缩放绘制）：
     * 溢出追加 `...`；hover 且被截 → 浮出完整名称 tooltip。
     */
    private void drawTruncatedActionName(GuiGraphicsExtractor g, Font font, String text,
                                          int cellX, int lineY, int colW, int mouseX, int mouseY,
                                          int color, MatchResult mr) {
        // The hover test uses the width passed in, which is the shortened name width when a
        // keyboard hint shares the column.
        if (text == null || text.isEmpty()) return;
        float scale = ACTION_NAME_SCALE;
        int textX = cellX + ACTION_TEXT_PAD_X;
        int availW = Math.max(0, colW - ACTION_TEXT_PAD_X - 2);
        boolean hovered = mouseX >= cellX && mouseX < cellX + colW
            && mouseY >= lineY && mouseY < lineY + ENTRY_HEIGHT;
        int maxUnscaled = Math.max(0, (int) (availW / scale));
        // The 0.5 px tolerance absorbs rounding. With availW 100, a 125 px name (100 scaled) fits,
        // while 126 px (100.8) is truncated.
        boolean truncated = font.width(text) * scale > availW + 0.5f;
        String displayed = truncated ? truncateToWidth(font, text, maxUnscaled) : text;
        // 仅显示名命中时高亮；拼音命中偏移不对应显示文字，跳过高亮
        boolean drawHighlight = mr != null
            && (mr.source() == MatchSource.DISPLAY || mr.source() == MatchSource.DISPLAY_EN)
            && (!truncated || mr.matchEnd() <= displayed.length());
        int drawColor = hovered ? 0xFFFFFFAA : color;
        int tw = font.width(displayed);
        int th = font.lineHeight;
        float cy = lineY + ENTRY_HEIGHT / 2f;
        g.pose().pushMatrix();
        g.pose().translate(textX, cy);
        g.pose().scale(scale, scale);
        // The highlight is drawn before the text, in the same scaled pose and from the full name.
        // It is left out when truncation cut the name before the match end.
        if (drawHighlight) {
            MatchHighlighter.drawActionNameHighlight(g, font, text, 0, Math.round(-th / 2f), 0, mr);
        }
        g.text(font, displayed, 0, Math.round(-th / 2f), drawColor, false);
        g.pose().popMatrix();
        // Initials or full-pinyin matches cannot be located in the shown text, so a small hint is
        // drawn 3 px after the name's scaled width instead.
        if (mr != null && (mr.source() == MatchSource.INITIALS || mr.source() == MatchSource.FULL_PINYIN)) {
            String hint = I18n.get("controlflex.binding_panel.search.match_pinyin_hint");
            int hx = textX + Math.round(tw * scale) + 3;
            g.pose().pushMatrix();
            g.pose().translate(hx, cy);
            g.pose().scale(scale, scale);
            g.text(font, hint, 0, Math.round(-th / 2f), 0xFF888888, false);
            g.pose().popMatrix();
        }
        // The full name goes to the host tip only when the name was actually shortened.
        if (hovered && truncated) {
            parent.setHoveredTipText(text);
        }
    }

    /** 字符串截到指定像素宽（追加 `...`）；无需截断原样返回。 */
    private static String truncateToWidth(Font font, String text, int maxPx) {
        // When the limit is no wider than "...", the text is cut without an ellipsis. Otherwise
        // the ellipsis width is reserved first; if "..." measures 9 px, a 50 px limit keeps up to
        // 41 px of text.
        if (text == null || text.isEmpty()) return "";
        if (font.width(text) <= maxPx) return text;
        String ell = "...";
        int ellW = font.width(ell);
        if (maxPx <= ellW) return font.plainSubstrByWidth(text, maxPx);
        int budget = maxPx - ellW;
        return font.plainSubstrByWidth(text, budget) + ell;
    }

    /** 「无匹配绑定」空态里点 `清空筛选` 文字区域清除筛选。 */
    private boolean tryClickFilteredEmptyClear(double mouseX, double mouseY, int glfwButton, int contentTop) {
        // Uses the same message and link offsets as renderFilteredEmptyState, and only button
        // value 1 is handled. A hit clears the filter state, empties the host's search field and
        // asks the host to resync its edit box.
        if (glfwButton != 1) return false;
        Font f = Minecraft.getInstance().font;
        int msgY = contentTop + 8;
        int clearY = msgY + f.lineHeight + 6;
        String clear = I18n.get("controlflex.binding_panel.search.clear");
        int cw = f.width(clear);
        if (mouseX >= x + RIGHT_PADDING && mouseX < x + RIGHT_PADDING + cw + 4
                && mouseY >= clearY && mouseY < clearY + f.lineHeight + 2) {
            filterState.clear();
            parent.bindingSearchField().setText("");
            parent.syncBindingSearchEditBoxFromFilterPanel();
            return true;
        }
        return false;
    }

    /**
     * 处理绑定面板内的点击；移除确认模态打开时只交给模态处理。
     *
     * @return CLICK_* 常量
     */
    public int handleBindingPanelInteraction(
        double mouseX, double mouseY, int glfwButton, BindingRegistry registry
    ) {
        // The order is: remove modal, toolbar, empty-filter link, rows from top to bottom (the
        // action-name click before the cell clicks), then mapping cards. Each stage that handles
        // the click returns at once.
        if (removeConfirmModal.isOpen()) {
            removeConfirmModal.handleClick(mouseX, mouseY, glfwButton);
            return CLICK_OTHER_AREA;
        }

        Map<String, ActionBinding> bindings = registry.getActionBindingsForLayer(layer);
        List<RawRow> rawList = buildRawRowsCached(registry, bindings);

        if (isToolbarVisible() && bindingToolbar.handleMainClick(mouseX, mouseY, glfwButton, rawList)) {
            return CLICK_OTHER_AREA;
        }

        // The horizontal range is recomputed the same way render computes it, so a click after a
        // resize uses valid column positions.
        maxHorizontalScrollOffset = Math.max(0, totalContentWidth() - w);
        if (horizontalScrollOffset > maxHorizontalScrollOffset) {
            horizontalScrollOffset = maxHorizontalScrollOffset;
        }
        int colActionX = x + RIGHT_PADDING - horizontalScrollOffset;
        int colButtonX = colActionX + actionColW + COL_GAP;
        int colTriggerX = colButtonX + buttonColW + COL_GAP;
        int colResetX = colTriggerX + COL_TRIGGER_W + COL_GAP;
        int colClearX = colResetX + COL_RESET_W + COL_GAP;
        int colRemoveX = colClearX + COL_CLEAR_W + COL_GAP;
        int colTipX = colRemoveX + COL_REMOVE_W + COL_GAP;

        BindingViewPrep prep = prepareBindingView(registry, bindings);
        if (prep.kind() == BindingViewKind.FILTERED_EMPTY) {
            int emptyTop = prep.toolbar() ? prep.contentTop() + COLUMN_HEADER_BLOCK_PX : prep.contentTop();
            tryClickFilteredEmptyClear(mouseX, mouseY, glfwButton, emptyTop);
            return CLICK_OTHER_AREA;
        }

        // The set of visible action ids, built only when a filter is active; null means every
        // layout row is allowed.
        Set<String> allowed = null;
        if (!filterState.isEmpty()) {
            allowed = new HashSet<>();
            for (RenderRow rr : prep.viewRows()) {
                allowed.add(rr.raw().actionId());
            }
        }

        // 行布局与 extractRenderState 一致
        int ct = prep.contentTop();
        int listStart = ct + COLUMN_HEADER_BLOCK_PX;
        int lineY = listStart - scrollOffset;
        for (BindingLayoutLine bl : prep.layout()) {
            if (bl instanceof BindingSectionLine sec) {
                lineY += sec.leadingGap;
                lineY += ENTRY_HEIGHT;
            } else if (bl instanceof BindingActionLine act) {
                if (allowed != null && !allowed.contains(act.actionId)) {
                    lineY += ENTRY_HEIGHT;
                    continue;
                }
                // visibleTop excludes the part of a row that is scrolled under the column header.
                int visibleTop = Math.max(lineY, listStart);
                // Clicking the name opens the VKBM edit modal for virtual keyboard rows and the
                // action detail for other rows. It takes priority over every cell in the row.
                if (glfwButton == 1 && mouseX >= colActionX && mouseX < colActionX + actionColW
                        && mouseY >= visibleTop && mouseY < lineY + ENTRY_HEIGHT) {
                    if (isVkbmRow(act.actionId)) {
                        parent.openVirtualKbmEditModal(vkbmKeyDefOf(act.actionId));
                    } else {
                        parent.openActionDetail(act.actionId);
                    }
                    return CLICK_OTHER_AREA;
                }
                int r = handleBindingRowClick(mouseX, mouseY, lineY, listStart, act.actionId, registry, glfwButton,
                    colButtonX, colTriggerX, colResetX, colClearX, colRemoveX, colTipX);
                // CLICK_NONE lets the loop move on to later rows; any other result ends the
                // search.
                if (r != CLICK_NONE) return r;
                lineY += ENTRY_HEIGHT;
            }
        }
        // 映射卡片点击：内置页 → 对应设置页；自适配页 → 自适配配置页
        if (glfwButton == 1 && mouseY >= listStart) {
            int builtinIdx = CompatEntryListRenderer.hitIndex(builtinHitRects, (int) mouseX, (int) mouseY);
            // The bounds check guards against more recorded rectangles than defined cards.
            if (builtinIdx >= 0 && builtinIdx < BUILTIN_CARDS.size()) {
                BuiltinCard card = BUILTIN_CARDS.get(builtinIdx);
                parent.dismissCaptureIfCapturing();
                Minecraft mc = Minecraft.getInstance();
                Screen current = MCCompat.getScreen(mc);
                MCCompat.setScreen(mc,
                    card.chatSettings()
                        ? new ChatScreenSettingsScreen(current)
                        : EntryConfigScreen.vanilla(current, card.fqn(), I18n.get(card.titleKey())));
                return CLICK_OTHER_AREA;
            }
            int idx = CompatEntryListRenderer.hitIndex(adaptHitRects, (int) mouseX, (int) mouseY);
            if (idx >= 0 && idx < adaptHits.size()) {
                AdaptedPageLinks.Link link = adaptHits.get(idx);
                parent.dismissCaptureIfCapturing();
                Minecraft mc = Minecraft.getInstance();
                Screen current = MCCompat.getScreen(mc);
                MCCompat.setScreen(mc,
                    new EntryConfigScreen(current, link.modId(), link.className(), "gui".equals(layer)));
                return CLICK_OTHER_AREA;
            }
        }
        return CLICK_NONE;
    }

    /**
     * Resolves a click inside one row. After the visibility test, VKBM rows go to
     * handleVkbmRowClick. For other rows the checks run in this order: a shift-click on the button
     * cell adds the effective combo's buttons to the filter; auto-derived rows only open the
     * detail; locked rows unlock when the lock box is hit and open the detail otherwise; then, for
     * button value 1 only, capture, mode cycle, reset, clear or remove confirmation. Any other
     * point inside the row is consumed.
     */
    public int handleBindingRowClick(
        double mouseX, double mouseY, int lineY, int listClipTop, String actionId,
        BindingRegistry registry, int glfwButton,
        int colButtonX, int colTriggerX, int colResetX, int colClearX, int colRemoveX, int colTipX
    ) {
        // Only handle clicks within the visible (clipped) portion of the row
        int visibleTop = Math.max(lineY, listClipTop);
        // With lineY 90 and the list starting at 100, only y 100 to 113 counts as this row.
        if (mouseY < visibleTop || mouseY >= lineY + ENTRY_HEIGHT) return CLICK_NONE;

        boolean isAutoDerived = isAutoDerivedLayerMain(actionId);
        boolean isFixedHold = isFixedHoldLayerSwitch(actionId);
        boolean isBehaviorHoldLocked = !isVkbmRow(actionId) && isBehaviorHoldLocked(actionId, registry);
        // Compares the id and layer directly with the host's capture target.
        boolean isAwaiting = actionId.equals(parent.getAwaitingActionId()) && layer.equals(parent.getAwaitingLayer());

        if (isVkbmRow(actionId)) {
            return handleVkbmRowClick(mouseX, mouseY, lineY, actionId, glfwButton,
                colButtonX, colTriggerX, colResetX, colClearX, colRemoveX);
        }

        // 按钮列：
        // - Shift+点击 = 把当前绑定按钮加入筛选 set
        // - 点击 = 进入绑定模式
        boolean onButtonColumn = mouseX >= colButtonX - COL_GAP / 2 && mouseX < colButtonX + buttonColW;
        // This test comes before the auto-derived and lock checks, so shift-clicks on those rows
        // also add to the filter. An unbound or missing binding adds nothing, but the click is
        // still consumed.
        if (glfwButton == 1 && Minecraft.getInstance().hasShiftDown() && onButtonColumn) {
            ActionBinding eff = registry.getEffectiveBinding(actionId, layer);
            if (eff != null && eff.isBound()) {
                for (String b : eff.getControllerButtons()) filterState.addButton(b);
            }
            return CLICK_OTHER_AREA;
        }

        // 自动派生槽位：只打开动作配置 Modal
        if (isAutoDerived) {
            if (glfwButton == 1) parent.openActionDetail(actionId);
            return CLICK_OTHER_AREA;
        }

        // 锁定行：点锁图标 → 解锁；其余点击 → 打开动作配置 Modal
        boolean isLocked = registry.lockReasonOf(actionId, layer) != null;
        if (isLocked) {
            int lockBoxX = colButtonX + 1;
            int lockBoxY = lineY + EDIT_CELL_INSET_Y;
            int lockBoxW = buttonColW - 2;
            int lockBoxH = ENTRY_HEIGHT - EDIT_CELL_INSET_Y * 2;
            // The lock box uses the same geometry as the lock drawn in renderBindingRow.
            if (glfwButton == 1 && LockChrome.hitListLock(mouseX, mouseY, lockBoxX, lockBoxY, lockBoxW, lockBoxH)) {
                registry.unlockAction(actionId, layer);
                return CLICK_OTHER_AREA;
            }
            if (glfwButton == 1) {
                parent.openActionDetail(actionId);
            }
            return CLICK_OTHER_AREA;
        }

        if (glfwButton != 1) return CLICK_NONE;

        // 按钮列 → 进入绑定模式
        if (onButtonColumn) {
            parent.startBindingCapture(actionId, layer);
            return CLICK_BINDING_BUTTON;
        }

        // 模式列：切换触发模式；固定 HOLD / PPA / 行为锁定行改为打开配置 Modal
        if (!isAwaiting && mouseX >= colTriggerX - COL_GAP / 2 && mouseX < colTriggerX + COL_TRIGGER_W) {
            if (isFixedHold || isPhasePersistentAction(actionId) || isBehaviorHoldLocked) {
                parent.openActionDetail(actionId);
            } else {
                registry.cycleTriggerMode(actionId, layer);
                registry.saveBindings();
            }
            return CLICK_OTHER_AREA;
        }
        // 恢复列：还原到默认值
        if (!isAwaiting && mouseX >= colResetX && mouseX < colResetX + COL_RESET_W) {
            registry.resetActionBinding(actionId, layer);
            return CLICK_OTHER_AREA;
        }
        // 清空列：清空所有绑定
        if (!isAwaiting && mouseX >= colClearX && mouseX < colClearX + COL_CLEAR_W) {
            registry.clearActionBinding(actionId, layer);
            registry.saveBindings();
            return CLICK_OTHER_AREA;
        }
        // 移除列：二次确认后从本层移除（层切换动作不可移除）
        if (!isAwaiting && !ActionId.isLayerSwitch(actionId) && mouseX >= colRemoveX && mouseX < colRemoveX + COL_REMOVE_W) {
            // 仅移除出本层并保存，随后使行缓存失效
            removeConfirmModal.setOnConfirm(() -> {
                ModCompatManager mcm = ModCompatManager.getInstance();
                mcm.getLayerMembershipStore().setEnabled(actionId, layer, false);
                mcm.getLayerMembershipStore().save();
                BindingPanelCache.invalidateAllRawRows();
            });
            removeConfirmModal.open(actionId, BindingRegistry.getActionLocalizedName(actionId), layer);
            return CLICK_OTHER_AREA;
        }

        // Tip 列：tooltip 由 hover 显示，无点击动作
        // 其他列：仅消费点击
        return CLICK_OTHER_AREA;
    }

    /**
     * VKBM rows follow their own rules. A missing manager consumes the click with no effect. A
     * shift-click filters by the layer combo. Remove, capture, reset and clear act on the manager
     * for this key definition and layer, while the mode cell and any other point open the edit
     * modal. Every mutation that succeeds ends in afterVkbmMutation.
     */
    private int handleVkbmRowClick(
        double mouseX, double mouseY, int lineY, String actionId, int glfwButton,
        int colButtonX, int colTriggerX, int colResetX, int colClearX, int colRemoveX
    ) {
        String keyDef = vkbmKeyDefOf(actionId);
        VirtualKbmManager vkbm = ControlFlex.getVirtualKbmManager();
        if (vkbm == null) return CLICK_OTHER_AREA;
        VkbmKeyEntry entry = vkbm.getEntry(keyDef);
        boolean onButtonColumn = mouseX >= colButtonX - COL_GAP / 2 && mouseX < colButtonX + buttonColW;

        if (glfwButton == 1 && Minecraft.getInstance().hasShiftDown() && onButtonColumn) {
            ActionBinding b = entry != null ? entry.layerBinding(layer) : null;
            if (b != null && b.isBound()) {
                for (String btn : b.getControllerButtons()) filterState.addButton(btn);
            }
            return CLICK_OTHER_AREA;
        }

        if (glfwButton != 1) return CLICK_NONE;

        // 移除列：打开从本层移除的确认
        if (mouseX >= colRemoveX && mouseX < colRemoveX + COL_REMOVE_W) {
            parent.openVkbmLayerRemoveConfirm(keyDef, layer, ActionListVkbm.rowNameOf(keyDef));
            return CLICK_OTHER_AREA;
        }

        // 按钮列 → 进入虚拟键捕获模式
        if (onButtonColumn) {
            // The callback runs after capture ends and uses the keyDef, layer and manager taken
            // from this click.
            parent.startVirtualKbmCapture(actionId, layer, binding -> {
                if (binding == null) return; // 捕获取消
                // 组合已被占用时提示并放弃
                if (!vkbm.setLayer(keyDef, layer, binding.getControllerButtons())) {
                    parent.showPanelToast(I18n.get("controlflex.vkbm.duplicate_combo"));
                    return;
                }
                parent.afterVkbmMutation();
            });
            return CLICK_BINDING_BUTTON;
        }

        // 恢复列：有模板组合则恢复为模板值，否则清空该层绑定
        if (mouseX >= colResetX && mouseX < colResetX + COL_RESET_W) {
            // Without a template combo, the layer binding is cleared if there is one. With a
            // template, it is applied only when the entry is missing or its current combo differs,
            // so resetting an already-default key changes nothing; a rejected combo shows a toast.
            TemplateManager tm = ControlFlex.getTemplateManager();
            String templateCombo = tm != null ? tm.templateVkbmComboFor(keyDef, layer) : null;
            boolean changed = false;
            if (templateCombo == null) {
                if (entry != null && entry.layerBinding(layer) != null) {
                    vkbm.clearLayerBinding(keyDef, layer);
                    changed = true;
                }
            } else if (entry == null || !java.util.Objects.equals(templateCombo, entry.layerCombo(layer))) {
                // 模板组合被占用：提示并不标记变更
                if (!vkbm.setLayer(keyDef, layer, VirtualKbmManager.parseCombo(templateCombo))) {
                    parent.showPanelToast(I18n.get("controlflex.vkbm.duplicate_combo"));
                    return CLICK_OTHER_AREA;
                }
                changed = true;
            }
            if (changed) parent.afterVkbmMutation();
            return CLICK_OTHER_AREA;
        }

        // 清空列：仅清该层绑定
        if (mouseX >= colClearX && mouseX < colClearX + COL_CLEAR_W) {
            if (entry != null && entry.layerBinding(layer) != null) {
                vkbm.clearLayerBinding(keyDef, layer);
                parent.afterVkbmMutation();
            }
            return CLICK_OTHER_AREA;
        }

        // 模式列 / 其他列：打开编辑 Modal（共用）
        if (mouseX >= colTriggerX - COL_GAP / 2 && mouseX < colTriggerX + COL_TRIGGER_W) {
            parent.openVirtualKbmEditModal(keyDef);
            return CLICK_OTHER_AREA;
        }
        parent.openVirtualKbmEditModal(keyDef);
        return CLICK_OTHER_AREA;
    }

    /**
     * These getters repeat the render chain from the current offset. For example, x 0, actionColW
     * 212 and no scroll give button 226, trigger 350, reset 446, clear 486, remove 526 and tip
     * 566.
     */
    public int getColButtonX() { return x + RIGHT_PADDING + actionColW + COL_GAP - horizontalScrollOffset; }
    public int getColTriggerX() { return getColButtonX() + buttonColW + COL_GAP; }
    public int getColResetX() { return getColTriggerX() + COL_TRIGGER_W + COL_GAP; }
    public int getColClearX() { return getColResetX() + COL_RESET_W + COL_GAP; }
    public int getColRemoveX() { return getColClearX() + COL_CLEAR_W + COL_GAP; }
    public int getColTipX() { return getColRemoveX() + COL_REMOVE_W + COL_GAP; }
    public int getColActionX() { return x + RIGHT_PADDING - horizontalScrollOffset; }
    public int getHorizontalScrollOffset() { return horizontalScrollOffset; }
    /**
     * Not clamped here; the next render or click caps it at the maximum.
     */
    public void setHorizontalScrollOffset(int v) { this.horizontalScrollOffset = v; }

    // === VKBM 绑定行：行 id 形如 "vkbm:<keyDef>" ===

    public static boolean isVkbmRow(String actionId) {
        // Null-safe: a null id is not a VKBM row.
        return actionId != null && actionId.startsWith("vkbm:");
    }

    public static String vkbmKeyDefOf(String actionId) {
        // Precondition: the id starts with "vkbm:", so "vkbm:abc" gives "abc". Every call in this
        // class is guarded by isVkbmRow or runs on a VKBM-only path.
        return actionId.substring("vkbm:".length());
    }

    /** 当前行是否为正在捕获的目标行（动作 id 与层均匹配）；模态打开时恒为 false。 */
    public static boolean isBindingListRowAwaiting(String rowActionId, String rowLayer,
                                                    String awaitingActionId, String awaitingLayer, boolean modalOpen) {
        // A blocking modal hides the capture highlight. Both id and layer must match, and null row
        // values never match.
        if (modalOpen) return false;
        return rowActionId != null && rowActionId.equals(awaitingActionId) && rowLayer != null && rowLayer.equals(awaitingLayer);
    }

    /** @see #isBindingListRowAwaiting */
    public static boolean isVkbmRowAwaiting(String rowActionId, String rowLayer,
                                             String awaitingActionId, String awaitingLayer, boolean modalOpen) {
        // Same rule as for ordinary rows.
        return isBindingListRowAwaiting(rowActionId, rowLayer, awaitingActionId, awaitingLayer, modalOpen);
    }

    /** VKBM 捕获中不显示居中提示。 */
    public static boolean shouldShowVkbmCenterPrompt(boolean vkbmCaptureActive, boolean modalOpen) {
        // Returns false for every input.
        return false;
    }

}
