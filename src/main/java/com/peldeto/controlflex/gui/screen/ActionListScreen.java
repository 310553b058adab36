/*
 * Shows a full-screen, scrollable table of the actions that can be bound, together with the
 * virtual keyboard/mouse entries from ActionListVkbm, filtered by the toolbar's layer filter and
 * the search text and grouped into sections, each section opened by a header row. Every frame it
 * builds the visible list again, recomputes the scroll range and draws inside a pose scaled by
 * ScaledGuiLayout, so mouse input is unscaled into the same coordinate space first. Clicks go to
 * the first handler in a fixed order: delete confirm, more menu, back arrow, open modal, toolbar,
 * search box, scrollbar and then table rows. Row hit testing repeats the render loop's row walk
 * over the same list. Closing the screen saves bindings, flushes dirty client config and returns
 * to the parent screen.
 */
package com.peldeto.controlflex.gui.screen;

import com.mojang.blaze3d.platform.InputConstants;
import com.peldeto.controlflex.ControlFlex;
import com.peldeto.controlflex.binding.ActionBinding;
import com.peldeto.controlflex.binding.ActionDispatcher;
import com.peldeto.controlflex.binding.BindingRegistry;
import com.peldeto.controlflex.binding.VirtualKbmManager;
import com.peldeto.controlflex.compat.MCCompat;
import com.peldeto.controlflex.compat.ModCompatManager;
import com.peldeto.controlflex.compat.RegisteredActionRegistry;
import com.peldeto.controlflex.config.TemplateManager;
import com.peldeto.controlflex.gui.menu.ActionDetailModal;
import com.peldeto.controlflex.gui.menu.MoreMenuHandler;
import com.peldeto.controlflex.gui.menu.MoreMenuItem;
import com.peldeto.controlflex.gui.panel.BindingPanelEnvironment;
import com.peldeto.controlflex.gui.panel.BindingPanelKeyboardRouting;
import com.peldeto.controlflex.gui.screen.actionlist.ActionListColumns;
import com.peldeto.controlflex.gui.screen.actionlist.ActionListFilterState;
import com.peldeto.controlflex.gui.screen.actionlist.ActionListFilters;
import com.peldeto.controlflex.gui.screen.actionlist.ActionListLayerSelection;
import com.peldeto.controlflex.gui.screen.actionlist.ActionListToolbar;
import com.peldeto.controlflex.gui.screen.actionlist.ActionListVkbm;
import com.peldeto.controlflex.gui.screen.actionlist.ActionTableRenderer;
import com.peldeto.controlflex.gui.util.GuiHelper;
import com.peldeto.controlflex.gui.util.ScaledGuiLayout;
import com.peldeto.controlflex.gui.widget.EditTextField;
import com.peldeto.controlflex.gui.widget.MoreMenuButton;
import com.peldeto.controlflex.util.pinyin.PinyinIndex;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.network.chat.Component;

/**
 * ControlFlex 按键绑定进入的动作列表全屏界面。
 */
public class ActionListScreen extends Screen {

    /**
     * Screen restored by onClose through MCCompat.setScreen.
     */
    private final Screen parentScreen;
    /**
     * Built over the same scaledLayout instance as this screen, so the search field and modals it
     * owns share this screen's scaled coordinate space.
     */
    private final BindingPanelEnvironment env;

    /**
     * Holds the UI scale for the current window size; every render and input handler calls
     * update(width, height) before it converts coordinates, so no handler works from a stale
     * scale.
     */
    private final ScaledGuiLayout scaledLayout = ScaledGuiLayout.defaults();

    /** 筛选状态（按 Layer + 关键字过滤）。 */
    private final ActionListFilterState filterState = new ActionListFilterState();

    /** 顶部工具栏：筛选、搜索框位置、floating 面板。 */
    private final ActionListToolbar toolbar = new ActionListToolbar(filterState);
    /**
     * Open state of the more menu; while it is open it takes all clicks, scrolls, drags and keys
     * and masks hover everywhere else.
     */
    private final MoreMenuHandler moreMenuHandler = new MoreMenuHandler();
    /**
     * Created again on each init, so the field keeps the previous instance that must be removed
     * first.
     */
    private MoreMenuButton moreMenuButton;

    private static final int HEADER_TOP = 4;
    private static final int HEADER_H = 20;
    private static final int HEADER_TO_CONTENT_GAP = 4;
    private static final int CONTENT_TOP = HEADER_TOP + HEADER_H + HEADER_TO_CONTENT_GAP; // 28
    /**
     * Height of both an action row and a section header row; the scroll range and the click hit
     * test count both kinds in ROW_H steps.
     */
    private static final int ROW_H = 24;

    /**
     * The back arrow is a 12 by 12 square whose left edge sits BACK_BTN_MARGIN from the screen
     * edge, so it spans x 4 to 16 in scaled units.
     */
    private static final int BACK_BTN_SIZE = 12;
    private static final int BACK_BTN_MARGIN = 4;
    private static final int COLUMN_HEADER_H = 18;

    /**
     * Pixels scrolled in scaled space, kept within 0..maxScroll; maxScroll is recomputed only
     * during rendering, so scroll and drag handlers use the value from the last frame.
     */
    private int scrollOffset;
    private int maxScroll;
    /**
     * Top of the row area; set during rendering and set again at the start of row clicks, and
     * always equal to listTop().
     */
    private int panelY;
    /**
     * True from a button 1 press on the scrollbar until that button is released or a modal or the
     * more menu cancels it.
     */
    private boolean draggingScrollbar;

    public ActionListScreen(Screen parentScreen) {
        super(Component.translatable("screen.controlflex.settings"));
        this.parentScreen = parentScreen;
        this.env = new BindingPanelEnvironment(scaledLayout);
    }

    private int scaledWidth() {
        return scaledLayout.scaledWidth();
    }

    private int scaledHeight() {
        return scaledLayout.scaledHeight();
    }

    /**
     * Centers one text line in the header band; with a line height of 9 this gives 4 + (20 - 9) /
     * 2 = 9.
     */
    private int headerTextY() {
        return HEADER_TOP + (HEADER_H - font.lineHeight) / 2;
    }

    /**
     * Places the back arrow so its middle lines up with the middle of the header text; with a line
     * height of 9 this is 9 + 4 - 1 - 6 = 6, so the square covers y 6 to 18.
     */
    private int headerBackY() {
        return headerTextY() + font.lineHeight / 2 - 1 - BACK_BTN_SIZE / 2;
    }

    /**
     * Fixed column header position of 62, below the toolbar band that starts at CONTENT_TOP;
     * listTop() is therefore 62 + 18 = 80.
     */
    private int columnHeaderY() {
        return 56 + 6;
    }

    private int listTop() {
        return columnHeaderY() + COLUMN_HEADER_H;
    }

    @Override
    protected void init() {
        super.init();
        // The layout must hold the current size before scaledWidth() is used to place the more
        // button below.
        scaledLayout.update(width, height);
        env.bindingSearchField().setHint(I18n.get("controlflex.key_mapping.search.placeholder"));

        // init runs again on resize, so the old button is removed to avoid leaving two registered
        // widgets.
        if (moreMenuButton != null) {
            removeWidget(moreMenuButton);
        }
        // Placed 40 scaled units from the right edge at y 4; opening the menu closes any toolbar
        // floating panel first, so only one popup is open at a time.
        moreMenuButton = new MoreMenuButton(
                scaledWidth() - 30 - 10,
                4,
                () -> moreMenuHandler.isOpen(),
                open -> {
                    if (open) {
                        toolbar.closeAll();
                        moreMenuHandler.open();
                    } else {
                        moreMenuHandler.close();
                    }
                });
        addRenderableWidget(moreMenuButton);
    }

    /**
     * Builds the visible action list again on each call, from rendering and from row clicks,
     * starting with the current search text copied into filterState. Stale dynamic actions, screen
     * or overlay only actions and context-scoped actions are dropped, and virtual keyboard/mouse
     * ids are appended when that manager exists. ActionListFilters then applies a section lookup,
     * a per-layer binding test and a search test, and the result is sorted by section.
     */
    private List<String> visibleActions() {
        filterState.setQuery(env.bindingSearchField().getText());
        RegisteredActionRegistry registered = RegisteredActionRegistry.getInstance();
        List<String> all = new ArrayList<>();
        ModCompatManager compat = ModCompatManager.getInstance();
        for (String actionId : BindingRegistry.getActionIds()) {
            if (compat.isStaleDynamicAction(actionId)) {
                continue;
            }
            if (registered.isScreenOrOverlayOnly(actionId) || BindingRegistry.isContextScopedAction(actionId)) {
                continue;
            }
            all.add(actionId);
        }
        VirtualKbmManager vkbm = ControlFlex.getVirtualKbmManager();
        if (vkbm != null) {
            all.addAll(ActionListVkbm.idsOf(vkbm));
        }

        // Lowercase, trimmed copy of the search text for the search test, so "  Jump " is matched
        // as "jump".
        String query = env.bindingSearchField().getText().trim().toLowerCase(Locale.ROOT);
        // 过滤解耦为纯函数：按层判断是否有有效绑定，搜索走本地化名称 + PinyinIndex。
        List<String> filtered = ActionListFilters.filter(all, filterState,
                ActionListVkbm::filterGroupOf,
                (id, layer) -> {
                    // Per-layer binding test: virtual keyboard/mouse ids check their own bindings,
                    // and the keyboard filter only needs a vanilla KeyMapping with a resolved
                    // bound key. Other layers need a registry, the layer enabled for the action in
                    // the membership store and a stored binding that reports itself bound; a
                    // missing registry makes the test false.
                    if (ActionListVkbm.isVkbmId(id)) {
                        return ActionListVkbm.hasValidBinding(vkbm, id, layer);
                    }
                    ModCompatManager mcm = ModCompatManager.getInstance();
                    if (ActionListLayerSelection.isKeyboardFilter(layer)) {
                        KeyMapping km = ActionDispatcher.getMcKeyMapping(id);
                        return km != null && ActionDetailModal.resolveBoundKey(km) != null;
                    }
                    BindingRegistry reg = ControlFlex.getBindingRegistry();
                    if (reg == null) {
                        return false;
                    }
                    if (!mcm.getLayerMembershipStore().isEnabled(id, layer, reg)) {
                        return false;
                    }
                    ActionBinding ab = reg.getStoredBinding(id, layer);
                    return ab != null && ab.isBound();
                },
                id -> {
                    // Search test: virtual keyboard/mouse ids use their own matcher, an empty
                    // query gives false here, and other ids match on a substring of the lowercase
                    // localized name.
                    if (ActionListVkbm.isVkbmId(id)) {
                        return ActionListVkbm.matchesSearch(id, query);
                    }
                    if (query.isEmpty()) {
                        return false;
                    }
                    String name = BindingRegistry.getActionLocalizedName(id).toLowerCase(Locale.ROOT);
                    // Pinyin matching is tried only when the query is all ASCII letters, so a
                    // query like "ab1" can match only by substring.
                    return name.contains(query)
                            || (isPureAsciiLetters(query) && matchesPinyin(id, name, query));
                });
        // The section sort keeps each group's rows together, which the header counting and the row
        // walks rely on.
        return ActionListFilters.sortBySection(filtered, ActionListVkbm::filterGroupOf);
    }

    /**
     * Counts the section header rows the table will draw: one each time a non-null group differs
     * from the last non-null group seen. A null group leaves lastGroup unchanged, so the groups A,
     * A, null, B, A count as 3 headers. The count must follow the same rule as the render and
     * click loops, or the scroll range will not match the drawn height.
     */
    private static int countGroupHeaders(List<String> actions) {
        int headers = 0;
        String lastGroup = null;
        for (String actionId : actions) {
            String group = ActionListVkbm.filterGroupOf(actionId);
            if (group != null && !group.equals(lastGroup)) {
                headers++;
                lastGroup = group;
            }
        }
        return headers;
    }

    /**
     * Looks up the cached pinyin entry for the action, using its lowercase localized and display
     * names. It matches if the query is a substring of the initials or if PinyinIndex accepts it
     * as a syllable prefix sequence.
     */
    private static boolean matchesPinyin(String actionId, String displayLower, String query) {
        PinyinIndex.Entry entry = PinyinIndex.INSTANCE.getForAction(
                actionId, displayLower, BindingRegistry.getActionDisplayName(actionId).toLowerCase(Locale.ROOT));
        return entry.initials().contains(query) || PinyinIndex.matchSyllablePrefix(query, entry.syllables());
    }

    /**
     * True only for a non-empty string made entirely of a to z or A to Z, so "tiao" passes while
     * "jump2", "é" and "" do not.
     */
    private static boolean isPureAsciiLetters(String s) {
        if (s.isEmpty()) {
            return false;
        }
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if ((c < 'a' || c > 'z') && (c < 'A' || c > 'Z')) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        // The scale is refreshed each frame and the mouse is converted into scaled coordinates
        // before any hit test.
        scaledLayout.update(width, height);
        int sMouseX = (int) scaledLayout.unscaleX(mouseX);
        int sMouseY = (int) scaledLayout.unscaleY(mouseY);
        // Integer.MIN_VALUE coordinates hide the mouse from hover checks: everything is masked
        // while a blocking overlay or the more menu is open, and the list is also masked while a
        // toolbar floating panel covers it.
        boolean blockHover = env.shouldBlockUnderlyingHover() || moreMenuHandler.isOpen();
        int hoverX = blockHover ? Integer.MIN_VALUE : sMouseX;
        int hoverY = blockHover ? Integer.MIN_VALUE : sMouseY;
        boolean maskListHover = blockHover || toolbar.isFloatingOpen();
        int listHoverX = maskListHover ? Integer.MIN_VALUE : sMouseX;
        int listHoverY = maskListHover ? Integer.MIN_VALUE : sMouseY;

        // Rows set the tip text through env::setHoveredTipText as they draw, so it is cleared
        // first to drop last frame's tip.
        env.setHoveredTipText(null);
        // Filled before the scale is pushed, using unscaled width and height, so it covers the
        // whole window.
        g.fill(0, 0, width, height, 0xFF000000);

        // Everything up to popMatrix is drawn in scaled units.
        g.pose().pushMatrix();
        g.pose().scale(scaledLayout.getUiScale(), scaledLayout.getUiScale());

        int backY = headerBackY();
        int textY = headerTextY();
        // The back arrow shows no hover while the delete confirm dialog is open, matching
        // mouseClicked, where that dialog takes every click.
        boolean backHover = !env.isVkbmDeleteConfirmOpen()
                && sMouseX >= BACK_BTN_MARGIN && sMouseX < BACK_BTN_MARGIN + BACK_BTN_SIZE
                && sMouseY >= backY && sMouseY < backY + BACK_BTN_SIZE;
        if (backHover) {
            g.fill(BACK_BTN_MARGIN - 2, backY - 2, BACK_BTN_MARGIN + BACK_BTN_SIZE + 2, backY + BACK_BTN_SIZE + 2, 0x40FFFFFF);
        }
        int arrowColor = backHover ? 0xFF55AAFF : 0xFFCCCCCC;
        // Draws a left-pointing arrow: an 8-pixel shaft at the button's middle row, plus three
        // pixels stepping up and three stepping down from its left tip.
        int ax = BACK_BTN_MARGIN + 2;
        int ay = backY + BACK_BTN_SIZE / 2;
        g.fill(ax, ay, ax + BACK_BTN_SIZE - 4, ay + 1, arrowColor);
        g.fill(ax, ay, ax + 1, ay + 1, arrowColor);
        for (int i = 1; i <= 3; i++) {
            g.fill(ax + i, ay - i, ax + i + 1, ay - i + 1, arrowColor);
            g.fill(ax + i, ay + i, ax + i + 1, ay + i + 1, arrowColor);
        }
        // The label starts at x 4 + 12 + 4 = 20, just right of the arrow.
        g.text(font, I18n.get("controlflex.panel.key_mapping"), BACK_BTN_MARGIN + BACK_BTN_SIZE + 4, textY, 0xFFDDDDDD);
        if (moreMenuButton != null) {
            moreMenuButton.extractRenderState(g, hoverX, hoverY, partialTick);
        }
        g.centeredText(font, I18n.get("controlflex.key_mapping.action_list_title"), scaledWidth() / 2, textY, 0xFFDDDDDD);

        int contentX = 10;
        // The content frame is inset 10 units on each side.
        int contentW = scaledWidth() - contentX * 2;

        // The toolbar must be laid out before renderMainRow and before its search box position is
        // read; mouseClicked repeats this call with the same arguments.
        toolbar.prepareLayout(contentX, contentW, CONTENT_TOP, font);

        int headerY = columnHeaderY();
        panelY = listTop();
        // Height of the framed band above the rows, 80 - 28 = 52, which holds the toolbar row and
        // the column headers.
        int chromeH = panelY - CONTENT_TOP;

        GuiHelper.drawRoundedFillWithBorder(
                g, contentX, CONTENT_TOP, contentW, chromeH,
                0, 0xFF16171C, 0xFF22232A, 1);

        boolean searchEmpty = env.bindingSearchField().getText().isEmpty();
        toolbar.renderMainRow(g, font, env, hoverX, hoverY, searchEmpty);

        int searchX = toolbar.searchBoxLeft();
        int searchW = toolbar.searchBoxWidth();
        int searchY = toolbar.barY();
        // The 18 height and the 24 argument are repeated in searchBoxHit and mouseClicked;
        // changing one place without the others shifts the click area away from the drawn box.
        env.bindingSearchField().extractRenderState(
                g, font, searchX, searchY, searchW, 18,
                I18n.get("controlflex.radial.edit.clear_search"),
                24,
                hoverX, hoverY);

        ActionTableRenderer.drawGridHLine(g, contentX + 1, contentX + contentW - 1, headerY);
        // Columns fill the panel width minus 20, starting 10 units in; panelX is 0, so the first
        // column starts at x 10.
        ActionListColumns.Layout cols = ActionListColumns.layout(panelW() - 20, panelX() + 10);
        drawColumnHeaders(g, headerY + (COLUMN_HEADER_H - font.lineHeight) / 2, cols);
        drawColumnDividers(g, cols, headerY, headerY + COLUMN_HEADER_H);
        ActionTableRenderer.drawGridHLine(g, contentX + 1, contentX + contentW - 1, panelY);

        List<String> actions = visibleActions();
        int rows = actions.size();
        // The content height counts header rows as well as action rows; for example 10 actions in
        // 2 sections give 12 rows of 24 = 288, and a 200-unit panel gives maxScroll 88.
        maxScroll = Math.max(0, (rows + countGroupHeaders(actions)) * ROW_H - panelH());
        // A shorter list, for example after typing a filter, can leave the old offset past the
        // end, so it is clamped here.
        if (scrollOffset > maxScroll) {
            scrollOffset = maxScroll;
        }

        // Clips rows to the panel so rows that are only partly scrolled into view are cut at its
        // edges.
        env.enableScaledScissor(g, panelX(), panelY, panelW(), panelH());
        ActionTableRenderer.beginFrame();
        if (actions.isEmpty()) {
            String empty = I18n.get("controlflex.key_mapping.action_list.empty");
            // Vertically centered message; max(0, ...) keeps it at or below panelY when the panel
            // is shorter than a text line.
            int ey = panelY + Math.max(0, panelH() / 2 - font.lineHeight / 2);
            g.centeredText(font, empty, panelX() + panelW() / 2, ey, 0xFF888888);
        } else {
            int tableLeft = cols.actionX();
            int tableRight = cols.keyboardX() + cols.keyboardW();
            // The first row starts scrollOffset units above the panel top.
            int rowY = panelY - scrollOffset;
            String lastGroup = null;
            for (String actionId : actions) {
                String group = ActionListVkbm.filterGroupOf(actionId);
                // A header row advances rowY even when it is off screen, so row positions stay in
                // step with countGroupHeaders and the click walk.
                if (group != null && !group.equals(lastGroup)) {
                    if (rowY + ROW_H >= panelY && rowY < panelY + panelH()) {
                        int secTextY = rowY + (ROW_H - font.lineHeight) / 2;
                        g.text(font, BindingRegistry.getFilterGroupDisplayName(group), tableLeft + 4, secTextY,
                                BindingRegistry.getFilterGroupColor(group));
                        drawRowBottomLine(g, tableLeft, tableRight, rowY);
                    }
                    rowY += ROW_H;
                    lastGroup = group;
                }
                // Rows entirely above or below the panel are skipped but still advance rowY; rows
                // partly visible are drawn and left to the scissor.
                if (rowY + ROW_H < panelY || rowY > panelY + panelH()) {
                    rowY += ROW_H;
                    continue;
                }
                if (ActionListVkbm.isVkbmId(actionId)) {
                    renderVkbmRow(g, actionId, rowY, cols, listHoverX, listHoverY);
                } else {
                    renderRow(g, actionId, rowY, cols, listHoverX, listHoverY);
                }
                drawColumnDividers(g, cols, rowY, rowY + ROW_H);
                drawRowBottomLine(g, tableLeft, tableRight, rowY);
                rowY += ROW_H;
            }
        }
        // Turned off before the scrollbar and overlays so they are not clipped to the row panel.
        g.disableScissor();

        if (maxScroll > 0) {
            GuiHelper.drawPanelVerticalScrollbar(g, panelX(), panelY, panelW(), panelH(), scrollOffset, maxScroll);
        }

        // Floating 面板渲染：删除确认弹窗打开时屏蔽 hover。
        int floaterHoverX = env.isVkbmDeleteConfirmOpen() ? Integer.MIN_VALUE : sMouseX;
        int floaterHoverY = env.isVkbmDeleteConfirmOpen() ? Integer.MIN_VALUE : sMouseY;
        toolbar.renderFloating(g, font, env, floaterHoverX, floaterHoverY, scaledWidth(), scaledHeight());

        // Drawing order sets stacking: action detail modal, virtual keyboard/mouse modal, delete
        // confirm dialog, tooltip, and the more menu last and topmost.
        BindingRegistry registry = ControlFlex.getBindingRegistry();
        if (registry != null) {
            env.getActionDetailModal().render(g, width, height, sMouseX, sMouseY, registry, scaledLayout.getUiScale());
        }
        boolean deleteConfirmOpen = env.isVkbmDeleteConfirmOpen();
        int vkbmHoverX = deleteConfirmOpen ? Integer.MIN_VALUE : sMouseX;
        int vkbmHoverY = deleteConfirmOpen ? Integer.MIN_VALUE : sMouseY;
        if (env.getVirtualKbmModal().isOpen()) {
            env.getVirtualKbmModal().render(g, width, height, vkbmHoverX, vkbmHoverY, scaledLayout.getUiScale());
        }
        if (deleteConfirmOpen) {
            env.getVkbmDeleteConfirmModal().render(g, scaledWidth(), scaledHeight(), sMouseX, sMouseY);
        }

        // The tooltip is drawn only when hover is not blocked.
        if (!blockHover) {
            env.tipTooltip().extractRenderState(g, sMouseX, sMouseY, scaledWidth(), scaledHeight());
        }
        if (moreMenuButton != null) {
            // Items are rebuilt each frame and the menu is anchored at the button's bottom-right
            // corner.
            moreMenuHandler.setItems(buildMoreMenuItems());
            moreMenuHandler.setMenuPosition(
                    moreMenuButton.getX() + moreMenuButton.getWidth(),
                    moreMenuButton.getY() + moreMenuButton.getHeight());
            moreMenuHandler.extractRenderState(g, scaledWidth(), scaledHeight(), sMouseX, sMouseY);
        }
        g.pose().popMatrix();
    }

    private int panelX() {
        return 0;
    }

    private int panelW() {
        return scaledWidth();
    }

    /**
     * Row area height with a 15-unit bottom margin, never negative; a scaled height of 240 with
     * panelY 80 gives 145.
     */
    private int panelH() {
        return Math.max(0, scaledHeight() - panelY - 15);
    }

    private void drawColumnHeaders(GuiGraphicsExtractor g, int headerY, ActionListColumns.Layout cols) {
        ActionTableRenderer.renderHeaders(g, font, headerY, cols);
    }

    private void renderRow(GuiGraphicsExtractor g, String actionId, int rowY,
                           ActionListColumns.Layout cols, int mx, int my) {
        // Rows report hover tips back through env::setHoveredTipText.
        ActionTableRenderer.renderRow(g, font, actionId, panelX(), rowY, panelW(), cols, mx, my,
                env::setHoveredTipText);
    }

    private void renderVkbmRow(GuiGraphicsExtractor g, String actionId, int rowY,
                               ActionListColumns.Layout cols, int mx, int my) {
        ActionTableRenderer.renderVkbmRow(g, font, actionId, panelX(), rowY, panelW(), cols, mx, my,
                env::setHoveredTipText);
    }

    private void drawColumnDividers(GuiGraphicsExtractor g, ActionListColumns.Layout cols, int top, int bottom) {
        ActionTableRenderer.renderDividers(g, cols, top, bottom);
    }

    private void drawRowBottomLine(GuiGraphicsExtractor g, int left, int right, int rowY) {
        ActionTableRenderer.drawRowBottomLine(g, left, right, rowY);
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        scaledLayout.update(width, height);
        double sx = scaledLayout.unscaleX(event.x());
        double sy = scaledLayout.unscaleY(event.y());
        // While the delete confirm dialog is open it takes every click, even outside its box.
        if (env.isVkbmDeleteConfirmOpen()) {
            env.getVkbmDeleteConfirmModal().handleClick(sx, sy, event.button());
            return true;
        }
        // Any click while the more menu is open goes to the menu and is consumed.
        if (moreMenuHandler.isOpen()) {
            moreMenuHandler.handleClick(sx, sy);
            return true;
        }
        int backY = headerBackY();
        // The back arrow reacts only to button 1 and uses the same square as the hover check in
        // rendering.
        if (event.button() == 1
                && sx >= BACK_BTN_MARGIN && sx < BACK_BTN_MARGIN + BACK_BTN_SIZE
                && sy >= backY && sy < backY + BACK_BTN_SIZE) {
            onClose();
            return true;
        }
        // With a modal open, the virtual keyboard/mouse modal gets the click if it is open;
        // otherwise an unhandled click closes the detail modal. The click is consumed in every
        // case, including when no registry exists.
        if (env.isModalOpen()) {
            BindingRegistry registry = ControlFlex.getBindingRegistry();
            if (registry != null) {
                if (env.isVirtualKbmModalOpen()) {
                    env.getVirtualKbmModal().handleClick(sx, sy, event.button(), width, height);
                    return true;
                }
                if (env.getActionDetailModal().handleClick(
                        sx, sy, event.button(), registry, width, height)) {
                    return true;
                }
                env.getActionDetailModal().close();
            }
            return true;
        }

        // 处理点击前先重算布局，避免与上一帧残留的位置错位。
        panelY = listTop();
        toolbar.prepareLayout(10, scaledWidth() - 10 * 2, CONTENT_TOP, font);
        boolean searchEmpty = env.bindingSearchField().getText().isEmpty();
        // The callback clears the search text when the toolbar's click has returned the filter to
        // its default state.
        if (toolbar.handleClick(sx, sy, event.button(), env,
                () -> {
                    // 筛选复位到默认时一并清空搜索框。
                    if (filterState.isDefault()) {
                        env.bindingSearchField().setText("");
                    }
                }, searchEmpty)) {
            return true;
        }

        // A click on the search box closes floating panels, then tries the field's action area
        // before the usual focus and caret handling.
        if (searchBoxHit(sx, sy)) {
            toolbar.closeAll();
            int searchX = toolbar.searchBoxLeft();
            int searchW = toolbar.searchBoxWidth();
            int searchY = toolbar.barY();
            int searchH = 18;
            if (env.bindingSearchField().handleActionClick(sx, sy, searchX, searchY, searchW, searchH, 24)) {
                return true;
            }
            env.bindingSearchField().mouseClicked(sx, sy, searchX, searchY, searchW, searchH, 24);
            return true;
        }

        // Only button 1 starts a scrollbar drag, and only when there is something to scroll; the
        // offset jumps to the clicked position at once.
        if (event.button() == 1
                && maxScroll > 0
                && GuiHelper.isMouseOverPanelVerticalScrollbar(sx, sy, panelX(), panelY, panelW(), panelH(), maxScroll)) {
            draggingScrollbar = true;
            applyScrollbarFromMouseY(sy);
            return true;
        }
        // Walks the rows as rendering does; a click on a header row matches no action because rowY
        // has already moved past it, so such a click falls through to super.
        if (sy >= panelY && sy < panelY + panelH()) {
            int rowY = panelY - scrollOffset;
            String lastGroup = null;
            for (String actionId : visibleActions()) {
                String group = ActionListVkbm.filterGroupOf(actionId);
                if (group != null && !group.equals(lastGroup)) {
                    rowY += ROW_H;
                    lastGroup = group;
                }
                if (sy >= rowY && sy < rowY + ROW_H) {
                    if (ActionListVkbm.isVkbmId(actionId)) {
                        // Virtual keyboard/mouse rows open the edit modal for their key
                        // definition; other rows open the action detail.
                        env.openVirtualKbmEditModal(ActionListVkbm.keyDefOf(actionId));
                    } else {
                        env.openActionDetail(actionId);
                    }
                    return true;
                }
                rowY += ROW_H;
            }
        }
        // Unhandled clicks go to the vanilla widgets in scaled coordinates, with the modifier bits
        // set to 0.
        return super.mouseClicked(
                new net.minecraft.client.input.MouseButtonEvent(sx, sy, new net.minecraft.client.input.MouseButtonInfo(event.button(), 0)),
                doubleClick);
    }

    /** 与 {@link #extractRenderState} 中 {@code bindingSearchField().extractRenderState(...)} 使用相同矩形的点中检测。 */
    private boolean searchBoxHit(double sx, double sy) {
        int searchX = toolbar.searchBoxLeft();
        int searchW = toolbar.searchBoxWidth();
        int searchY = toolbar.barY();
        int searchH = 18;
        return sx >= searchX && sx < searchX + searchW && sy >= searchY && sy < searchY + searchH;
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double horizontalScroll, double verticalScroll) {
        scaledLayout.update(width, height);
        if (env.isVkbmDeleteConfirmOpen()) {
            return true;
        }
        if (moreMenuHandler.isOpen()) {
            return true;
        }
        double sx = scaledLayout.unscaleX(mouseX);
        double sy = scaledLayout.unscaleY(mouseY);
        if (env.isModalOpen()) {
            if (env.isVirtualKbmModalOpen()) {
                env.getVirtualKbmModal().handleScroll(sx, sy, verticalScroll, width, height);
                return true;
            }
            env.getActionDetailModal().handleScroll(sx, sy, verticalScroll, width, height);
            return true;
        }
        if (toolbar.handleScroll(sx, sy, verticalScroll)) {
            return true;
        }
        if (maxScroll > 0) {
            scrollOffset = Math.max(0, Math.min(maxScroll, scrollOffset - (int) (verticalScroll * ROW_H)));
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, horizontalScroll, verticalScroll);
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent event, double dragX, double dragY) {
        scaledLayout.update(width, height);
        if (moreMenuHandler.isOpen()) {
            draggingScrollbar = false;
            return true;
        }
        if (env.isModalOpen()) {
            draggingScrollbar = false;
            return true;
        }
        if (draggingScrollbar && event.button() == 1) {
            applyScrollbarFromMouseY(scaledLayout.unscaleY(event.y()));
        }
        return super.mouseDragged(
                new net.minecraft.client.input.MouseButtonEvent(scaledLayout.unscaleX(event.x()), scaledLayout.unscaleY(event.y()), new net.minecraft.client.input.MouseButtonInfo(event.button(), 0)),
                dragX / scaledLayout.getUiScale(), dragY / scaledLayout.getUiScale());
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        // Only button 1 ends a scrollbar drag, matching the button that starts it.
        if (draggingScrollbar && event.button() == 1) {
            draggingScrollbar = false;
        }
        scaledLayout.update(width, height);
        return super.mouseReleased(
                new net.minecraft.client.input.MouseButtonEvent(scaledLayout.unscaleX(event.x()), scaledLayout.unscaleY(event.y()), new net.minecraft.client.input.MouseButtonInfo(event.button(), 0)));
    }

    /**
     * With nothing to scroll the offset is left as is; otherwise GuiHelper maps the scaled mouse Y
     * within the panel to an offset in 0..maxScroll.
     */
    private void applyScrollbarFromMouseY(double sy) {
        if (maxScroll <= 0) {
            return;
        }
        scrollOffset = GuiHelper.panelVerticalScrollbarScrollForMouseY(sy, panelY, panelH(), maxScroll);
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        if (moreMenuHandler.isOpen()) {
            if (event.key() == InputConstants.KEY_ESCAPE) {
                moreMenuHandler.close();
            }
            return true;
        }
        if (event.key() == InputConstants.KEY_ESCAPE) {
            if (toolbar.closeOnEscape()) {
                return true;
            }
            if (env.handleEscape()) {
                return true;
            }
            EditTextField search = env.bindingSearchField();
            if (search.isFocused()) {
                if (!search.getText().isEmpty()) {
                    search.setText("");
                    return true;
                }
                search.blur();
                return true;
            }
            onClose();
            return true;
        }
        // Other keys go to env first, then the toolbar, and then the search field only when the
        // routing rule allows it for the current modal and focus state.
        if (env.handleKeyPressed(event.key(), event.key())) {
            return true;
        }
        if (toolbar.keyPressed(event)) {
            return true;
        }
        if (BindingPanelKeyboardRouting.searchReceivesKeyboard(env.isModalOpen(), env.bindingSearchField().isFocused())) {
            if (env.bindingSearchField().keyPressed(event.key())) {
                return true;
            }
        }
        return super.keyPressed(event);
    }

    @Override
    public boolean keyReleased(KeyEvent event) {
        // Key releases are offered to env before the default handling.
        if (env.handleKeyReleased(event.key(), event.key())) {
            return true;
        }
        return super.keyReleased(event);
    }

    @Override
    public boolean charTyped(CharacterEvent event) {
        // An open modal takes typed characters so they do not reach the search field.
        if (BindingPanelKeyboardRouting.overlaySwallowsKeyboard(env.isModalOpen())) {
            return true;
        }
        // 单一 floating 面板：有 floating 打开时优先转发给 toolbar。
        if (toolbar.charTyped((char) event.codepoint(), 0)) {
            return true;
        }
        if (env.handleCharTyped((char) event.codepoint())) {
            return true;
        }
        return super.charTyped(event);
    }

    @Override
    public void tick() {
        // Advances per-tick state in the environment and the toolbar.
        env.tick();
        toolbar.tick();
    }

    @Override
    public void onClose() {
        env.finalizeBeforeClose();
        BindingRegistry registry = ControlFlex.getBindingRegistry();
        if (registry != null) {
            registry.saveBindings();
        }
        TemplateManager tm = ControlFlex.getTemplateManager();
        if (tm != null) {
            tm.flushClientConfigIfDirty();
        }
        MCCompat.setScreen(minecraft, parentScreen);
    }

    private List<MoreMenuItem> buildMoreMenuItems() {
        // The more menu has one entry, which opens the virtual keyboard/mouse add modal with null
        // as its argument.
        return List.of(
                new MoreMenuItem(I18n.get("controlflex.vkbm.add_binding"), true, () -> env.openVirtualKbmAddModal(null))
        );
    }
}
