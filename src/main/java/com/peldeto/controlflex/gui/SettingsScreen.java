/*
 * Draws a two-column settings UI: a sidebar of category entries on the left and, on the right, one
 * panel per category index, all laid out in logical coordinates that ScaledGuiLayout maps onto the
 * real window through a uniform UI scale. init() reconciles mod actions and profile keys, rebuilds
 * the sidebar and header buttons, creates each category panel once and activates the selected one.
 * Each frame draws the sidebar, the clipped right panel, the title, tooltips, the more-menu and a
 * disabled-controller toast inside a scaled pose, then the cursor, row context menu and rejection
 * toast in physical coordinates. Mouse, key and char input go first to open overlays, then the
 * sidebar, the search box, the filter modal, the scrollbar and the binding panel, and only then to
 * the current panel and super. Closing saves bindings and client config, copies the rumble toggle
 * into the manager and returns to the parent screen.
 */
package com.peldeto.controlflex.gui;

import com.google.gson.JsonObject;
import com.mojang.blaze3d.platform.InputConstants;
import com.peldeto.controlflex.ControlFlex;
import com.peldeto.controlflex.binding.BindingMapper;
import com.peldeto.controlflex.binding.BindingRegistry;
import com.peldeto.controlflex.compat.MCCompat;
import com.peldeto.controlflex.compat.ModCatalog;
import com.peldeto.controlflex.compat.ModCompatManager;
import com.peldeto.controlflex.config.TemplateInfo;
import com.peldeto.controlflex.config.TemplateManager;
import com.peldeto.controlflex.gui.handler.BindingCaptureHandler;
import com.peldeto.controlflex.gui.menu.BindingRowContextMenu;
import com.peldeto.controlflex.gui.menu.MoreMenuHandler;
import com.peldeto.controlflex.gui.menu.MoreMenuItem;
import com.peldeto.controlflex.gui.panel.AbstractPanel;
import com.peldeto.controlflex.gui.panel.BindingPanel;
import com.peldeto.controlflex.gui.panel.BindingPanelHost;
import com.peldeto.controlflex.gui.panel.CameraPanel;
import com.peldeto.controlflex.gui.panel.CursorPanel;
import com.peldeto.controlflex.gui.panel.GamepadSelectionPanel;
import com.peldeto.controlflex.gui.panel.KeyMappingOverviewPanel;
import com.peldeto.controlflex.gui.panel.ModListPanel;
import com.peldeto.controlflex.gui.panel.OtherPanel;
import com.peldeto.controlflex.gui.panel.RadialMenuPanel;
import com.peldeto.controlflex.gui.panel.RumblePanel;
import com.peldeto.controlflex.gui.screen.ActionListScreen;
import com.peldeto.controlflex.gui.screen.AnalogMovementScreen;
import com.peldeto.controlflex.gui.screen.BackButtonAdaptScreen;
import com.peldeto.controlflex.gui.screen.InfoScreen;
import com.peldeto.controlflex.gui.screen.KeyDetectionScreen;
import com.peldeto.controlflex.gui.screen.KeyMappingScreen;
import com.peldeto.controlflex.gui.screen.ModDetailScreen;
import com.peldeto.controlflex.gui.screen.OnScreenKeyboardSettingsScreen;
import com.peldeto.controlflex.gui.screen.ThresholdScreen;
import com.peldeto.controlflex.gui.screen.TipsScreen;
import com.peldeto.controlflex.gui.sidebar.SidebarRenderer;
import com.peldeto.controlflex.gui.support.SupportLinks;
import com.peldeto.controlflex.gui.support.SupportMeLayout;
import com.peldeto.controlflex.gui.tip.TipTooltip;
import com.peldeto.controlflex.gui.util.GuiHelper;
import com.peldeto.controlflex.gui.util.ScaledGuiLayout;
import com.peldeto.controlflex.gui.widget.EditTextField;
import com.peldeto.controlflex.gui.widget.MoreMenuButton;
import com.peldeto.controlflex.gui.widget.SupportMeButton;
import com.peldeto.controlflex.input.CursorRenderer;
import com.peldeto.controlflex.input.RumbleManager;
import com.peldeto.controlflex.util.ControlFlexLogger;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.network.chat.Component;

/**
 * Acts as both the sidebar's callback target and the host that panels call back into for toasts,
 * hover tips, extra widgets, search-box sync and scaled scissoring.
 */
public final class SettingsScreen extends Screen implements SidebarRenderer.SidebarCallback, BindingPanelHost {
    private final Screen parentScreen;

    /**
     * Only its length is read here, as the modulus for wrapping keyboard category navigation, so
     * it must match the number of category indices used by ensurePanels and getPanelTitle.
     */
    private static final String[] CATEGORY_NAMES = GuiHelper.CATEGORY_I18N_KEYS;

    /**
     * Kept across repeated init() calls (resize or reloadScreen), so a rebuilt screen reopens on
     * the same category.
     */
    private int selectedCategory = 0;
    /**
     * Category index to panel; filled once by ensurePanels and reused across init() runs, so panel
     * state survives a re-init.
     */
    private final Map<Integer, AbstractPanel> panels = new LinkedHashMap<>();
    /**
     * Null when the selected index has no panel; every caller null-checks it.
     */
    private AbstractPanel currentPanel = null;

    public AbstractPanel getCurrentPanel() { return currentPanel; }

    private static final int HEADER_TOP = 4;
    private static final int HEADER_H = 20;
    private static final int HEADER_TO_CONTENT_GAP = 4;

    /**
     * 4 + 20 + 4 = 28 logical pixels; the right panel, the search box (one pixel higher, at 27)
     * and the scrollbar mapping all start from this y.
     */
    private static final int RIGHT_PANEL_CONTENT_Y = HEADER_TOP + HEADER_H + HEADER_TO_CONTENT_GAP;
    private static final int PANEL_TITLE_Y = 20;
    private static final int BACKGROUND_COLOR = 0x1A000000;
    private static final int BOTTOM_TOAST_MARGIN = 4;

    /**
     * Applied after translating to the toast's top-centre, so the box shrinks toward that point
     * rather than toward the window origin.
     */
    private static final float DISABLED_CONTROLLER_TOAST_SCALE = 0.9f;

    private static final float KEYBOARD_REJECT_TOAST_SCALE = 0.85f;

    /**
     * Top inset of the toasts.
     */
    private static final int RIGHT_PANEL_TOP_TOAST_Y = 1;

    /**
     * How long, in milliseconds, a message passed to showPanelToast stays visible; checked against
     * wall-clock time each frame.
     */
    private static final int KEYBOARD_REJECT_BANNER_MS = 3200;
    /**
     * Shared by the keyboard-rejection listener and every showPanelToast call; a new message
     * replaces the old one and restarts its timer.
     */
    private String keyboardBindRejectBanner;
    private long keyboardBindRejectBannerUntilMs;

    /**
     * Handles category list, back button and template selector clicks, and reports its width,
     * which is the right panel's x.
     */
    private final SidebarRenderer sidebar;
    private final TipTooltip tipTooltip;

    // ======================== Handlers ========================
    private final MoreMenuHandler moreMenuHandler = new MoreMenuHandler();

    // ======================== Buttons ========================
    private MoreMenuButton moreMenuButton = null;
    private SupportMeButton supportMeButton = null;

    /**
     * Tracks a pending binding capture or filter-button pick; clicks elsewhere on the screen
     * cancel a pending capture.
     */
    private final BindingCaptureHandler captureHandler;
    private final BindingRowContextMenu bindingRowContextMenu = new BindingRowContextMenu();

    /**
     * Not registered as a widget: this screen draws it, hit-tests it and forwards keys to it, with
     * its rectangle copied from the binding panel's toolbar every frame.
     */
    private final EditTextField bindingSearchField = new EditTextField(64);
    /**
     * Reset to false at the start of every frame and set only while a BindingPanel shows its
     * toolbar, so clicks and keys never reach the field while it is hidden.
     */
    private boolean bindingSearchVisible;
    private int bindingSearchX;
    private int bindingSearchY;
    private int bindingSearchW;
    private int bindingSearchH;
    private static final int BINDING_SEARCH_CLEAR_BTN_W = 24;

    /**
     * Widgets that panels register while drawing; renderRightPanel removes them all before each
     * panel draw, so a panel must re-add its widgets every frame.
     */
    private final List<AbstractWidget> rightPanelWidgets = new ArrayList<>();

    /**
     * Physical (unscaled) pointer position, used by the row context menu, which is drawn and
     * scrolled outside the scaled pose.
     */
    private int lastMouseX;
    private int lastMouseY;

    /**
     * Set when button 1 is pressed on the right panel's scrollbar; cleared on button 1 release or
     * when the panel changes.
     */
    private boolean draggingRightPanelScrollbar;

    /**
     * Converts between window pixels and logical layout units; every method that reads sizes or
     * pointer positions first calls computeScale so this matches the current window size.
     */
    private final ScaledGuiLayout scaledLayout = ScaledGuiLayout.defaults();

    // ======================== Constructor ========================
    protected SettingsScreen(Component title, Screen parentScreen) {
        super(title);
        this.parentScreen = parentScreen;
        this.sidebar = new SidebarRenderer(this);
        this.tipTooltip = new TipTooltip();
        this.captureHandler = new BindingCaptureHandler();
        // Routes the capture handler's keyboard-rejection messages into the same toast used by
        // showPanelToast.
        this.captureHandler.setKeyboardRejectListener(this::showKeyboardBindRejectBanner);
        // Sets the search field's hint text once; the field object lives as long as the screen.
        initBindingSearchField();
    }

    // ======================== Factory Method ========================
    public static SettingsScreen create(Screen parentScreen) {
        // The constructor is protected, so this is the public way to build the screen with its
        // translated title.
        return new SettingsScreen(Component.translatable("screen.controlflex.settings"), parentScreen);
    }

    private void computeScale() {
        // Must run before scaledWidth, scaledHeight or any unscale call, since the window can
        // resize between frames and between input events.
        scaledLayout.update(this.width, this.height);
    }

    private int scaledWidth() {
        return scaledLayout.scaledWidth();
    }

    private int scaledHeight() {
        return scaledLayout.scaledHeight();
    }

    private double unscaleX(double mouseX) {
        return scaledLayout.unscaleX(mouseX);
    }

    private double unscaleY(double mouseY) {
        return scaledLayout.unscaleY(mouseY);
    }

    /**
     * Returns the event with its position converted to logical coordinates, so panels and super
     * hit-test against the same layout they draw.
     */
    private MouseButtonEvent logicalMouseEvent(MouseButtonEvent event) {
        return scaledLayout.toLogicalEvent(event);
    }

    @Override
    public void enableScaledScissor(GuiGraphicsExtractor g, int x, int y, int w, int h) {
        scaledLayout.enableScaledScissor(g, x, y, w, h);
    }

    public float getUiScale() {
        return scaledLayout.getUiScale();
    }

    @Override
    protected void init() {
        super.init();
        ModCompatManager mcm = ModCompatManager.getInstance();
        BindingRegistry registry = ControlFlex.getBindingRegistry();
        // Only when reconcile() returns true and a registry exists are dynamic mod actions added
        // to the registry and the bindings saved.
        if (mcm.reconcile() && registry != null) {
            mcm.ensureDynamicActionsInRegistry(registry);
            registry.saveBindings();
        }
        // Refreshed on every init; onClose releases the catalog's icons again.
        ModCatalog.getInstance().refresh();

        TemplateManager tm = ControlFlex.getTemplateManager();
        if (tm != null && registry != null) {
            // When missing built-in keys were added to the current profile, its effective config
            // is reloaded into the registry so in-memory bindings match the stored profile.
            if (tm.ensureProfileHasBuiltInKeys(tm.getCurrentProfileName())) {
                JsonObject config = tm.loadEffectiveConfig(tm.getCurrentProfileName());
                registry.loadFromJson(config);
                ControlFlexLogger.logInfo("[SettingsScreen] Reloaded profile after adding missing built-in keys");
            }
        }

        // The scale must be computed before the sidebar is given the scale and the logical width
        // and height for its layout.
        computeScale();
        sidebar.setSelectedCategory(selectedCategory);
        sidebar.setUiScale(scaledLayout.getUiScale());
        sidebar.init(scaledWidth(), scaledHeight());

        // Both buttons are rebuilt on each init, and each method first removes the previous
        // instance so a repeated init() does not stack duplicates.
        addMoreMenuButton();
        addSupportMeButton();

        // Panels are created only once; updateCurrentPanel then deactivates and reactivates the
        // selected panel, so a re-init also refreshes it.
        ensurePanels();
        updateCurrentPanel();
        sidebar.ensureCategoryVisible(selectedCategory);
    }

    private void ensurePanels() {
        // The index-to-panel pairs here must agree with getPanelTitle, buildMoreMenuItems (6 is
        // cast to ModListPanel) and the rumble checks that use index 4; the call order only sets
        // the map's iteration order.
        ensurePanel(5, () -> new GamepadSelectionPanel(this));
        ensurePanel(0, () -> new KeyMappingOverviewPanel(this));
        ensurePanel(4, () -> new RumblePanel(this));
        ensurePanel(3, () -> new CameraPanel(this));
        ensurePanel(2, () -> new CursorPanel(this));
        ensurePanel(7, () -> new OtherPanel(this));
        ensurePanel(6, () -> new ModListPanel(this));
        ensurePanel(1, () -> new RadialMenuPanel(this));
    }

    private void ensurePanel(int category, Supplier<AbstractPanel> factory) {
        // Existing panels are kept, so a re-init does not discard a panel's state.
        if (!panels.containsKey(category)) {
            panels.put(category, factory.get());
        }
    }

    private void initBindingSearchField() {
        bindingSearchField.setHint(I18n.get("controlflex.binding_panel.search.placeholder"));
    }

    private void syncBindingSearchToFilterPanel() {
        // Pushes the field text into the binding panel's filter query; called after each accepted
        // key, char or clear-button click. Other panel types are left untouched.
        if (currentPanel instanceof BindingPanel bp) {
            bp.getFilterState().setQuery(bindingSearchField.getText());
        }
    }

    @Override
    public void syncBindingSearchEditBoxFromFilterPanel() {
        // The opposite direction: copies the panel's stored query into the field after a panel
        // switch or after a filter pick adds a button.
        if (currentPanel instanceof BindingPanel bp) {
            bindingSearchField.setText(bp.getFilterState().query());
        }
    }

    public boolean isBindingSearchEditVisible() {
        return bindingSearchVisible;
    }

    @Override
    public void blurBindingSearchIfFocused() {
        bindingSearchField.blur();
    }

    private boolean isSearchFocused() {
        return bindingSearchField.isFocused();
    }

    private boolean isMouseOverBindingSearch(double mx, double my) {
        // Half-open rectangle test in logical coordinates; always false while the field is hidden.
        return bindingSearchVisible && mx >= bindingSearchX && mx < bindingSearchX + bindingSearchW
                && my >= bindingSearchY && my < bindingSearchY + bindingSearchH;
    }

    @Override
    public void startToolbarFilterPick() {
        // The callback ignores a null or empty button and does nothing if the current panel is no
        // longer a BindingPanel when the pick completes.
        captureHandler.startFilterPick(btn -> {
            if (currentPanel instanceof BindingPanel bp && btn != null && !btn.isEmpty()) {
                bp.getFilterState().addButton(btn);
                syncBindingSearchEditBoxFromFilterPanel();
            }
        });
    }

    private void updateCurrentPanel() {
        // Stops a scrollbar drag and drops search focus before switching, deactivates the old
        // panel before activating the new one, then loads the new panel's query into the search
        // field.
        draggingRightPanelScrollbar = false;
        blurBindingSearchIfFocused();
        if (currentPanel != null) currentPanel.onDeactivated();
        currentPanel = panels.get(selectedCategory);
        if (currentPanel != null) {
            currentPanel.onActivated();
        }
        syncBindingSearchEditBoxFromFilterPanel();
    }

    // ======================== More Menu ========================
    private void addMoreMenuButton() {
        if (moreMenuButton != null) this.removeWidget(moreMenuButton);
        // Initial x is 30 + 10 in from the right edge; each frame then moves it to exactly 10 from
        // the right using its real width. The toggle callback opens or closes the menu handler.
        moreMenuButton = new MoreMenuButton(
                scaledWidth() - 30 - 10, 4,
                () -> moreMenuHandler.isOpen(),
                open -> { if (open) moreMenuHandler.open(); else moreMenuHandler.close(); });
        // Which categories show the more-menu is decided by GuiHelper; render updates this flag
        // every frame.
        moreMenuButton.visible = GuiHelper.shouldShowMoreMenu(selectedCategory);
        addRenderableWidget(moreMenuButton);
    }

    private void addSupportMeButton() {
        if (supportMeButton != null) this.removeWidget(supportMeButton);
        // This position is not final: render calls relayout on every frame the button is visible.
        supportMeButton = new SupportMeButton(0, 20,
                btn -> SupportLinks.open(SupportLinks.supportMeUrl()));
        addRenderableWidget(supportMeButton);
    }

    // ======================== Render ========================
    @Override
    public void extractBackground(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        // Blurs the world, tints the whole window, then lets MCCompat draw deferred subtitles on
        // top of that tint.
        extractBlurredBackground(g);
        g.fill(0, 0, this.width, this.height, BACKGROUND_COLOR);
        MCCompat.extractDeferredSubtitles(this.minecraft);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        // Recomputed every frame so a window resize changes the layout on the next draw.
        computeScale();
        sidebar.setUiScale(scaledLayout.getUiScale());

        // Pointer converted to logical units to match the scaled pose pushed below.
        int sMouseX = (int) scaledLayout.unscaleX(mouseX);
        int sMouseY = (int) scaledLayout.unscaleY(mouseY);
        // While the underlying content is covered, hover coordinates become Integer.MIN_VALUE so
        // no widget, sidebar row or panel row sees the pointer, and any stale tip is cleared.
        boolean blockUnderlyingHover = shouldBlockUnderlyingHover();
        int hoverMouseX = blockUnderlyingHover ? Integer.MIN_VALUE : sMouseX;
        int hoverMouseY = blockUnderlyingHover ? Integer.MIN_VALUE : sMouseY;
        if (blockUnderlyingHover) {
            tipTooltip.clear();
        }
        int listWidth = sidebar.getListWidth();

        bindingSearchVisible = false;
        // The search box rectangle is taken from the toolbar layout each frame: y = 28 - 1 = 27,
        // height 18, with x and width from the toolbar.
        if (currentPanel instanceof BindingPanel bp && bp.isToolbarVisible()) {
            bp.layoutToolbarForScreen();
            bindingSearchX = bp.bindingToolbar().bindingSearchBoxLeft();
            bindingSearchY = RIGHT_PANEL_CONTENT_Y - 1;
            bindingSearchW = bp.bindingToolbar().bindingSearchBoxWidth();
            bindingSearchH = 18;
            bindingSearchVisible = true;
        } else {
            // A hidden field would otherwise keep keyboard focus and swallow typing.
            blurBindingSearchIfFocused();
        }

        g.fill(0, 0, this.width, this.height, 0xFF000000);
        // Automatic cursor drawing is turned off during the scaled pass; it is turned back on
        // after popMatrix and the cursor is then drawn explicitly, so it sits above the settings
        // UI in window coordinates.
        if (ControlFlex.getCursorController() != null) {
            ControlFlex.getCursorController().setAutoRenderSuppressed(true);
        }

        // Everything until popMatrix is drawn in logical units scaled up by the UI scale.
        g.pose().pushMatrix();
        g.pose().scale(scaledLayout.getUiScale(), scaledLayout.getUiScale());

        // Draws the registered widgets (header buttons and panel widgets) with the possibly
        // blocked hover position.
        super.extractRenderState(g, hoverMouseX, hoverMouseY, partialTick);

        if (bindingSearchVisible) {
            bindingSearchField.extractRenderState(g, this.minecraft.font, bindingSearchX, bindingSearchY,
                    bindingSearchW, bindingSearchH,
                    I18n.get("controlflex.radial.edit.clear_search"),
                    BINDING_SEARCH_CLEAR_BTN_W, hoverMouseX, hoverMouseY);
        }

        boolean showMoreMenu = GuiHelper.shouldShowMoreMenu(selectedCategory);
        // Support-me is also hidden while underlying hover is blocked; relayout is told whether
        // the more-menu button takes the corner so the two do not overlap.
        boolean showSupportMe = GuiHelper.shouldShowSupportMe(selectedCategory);
        if (supportMeButton != null) {
            supportMeButton.visible = showSupportMe && !blockUnderlyingHover;
            if (supportMeButton.visible) {
                supportMeButton.relayout(scaledWidth(), showMoreMenu);
            }
        }
        if (showMoreMenu && moreMenuButton != null) {
            moreMenuButton.setPosition(scaledWidth() - moreMenuButton.getWidth() - 10, 4);
            moreMenuButton.visible = true;
        } else if (moreMenuButton != null) {
            moreMenuButton.visible = false;
        }

        // Right panel geometry: x = list width, y = 28, height = scaled height - 28 - 15. For a
        // 480x270 logical screen and a 120-wide list, that is a 360x227 area at (120, 28).
        sidebar.extractRenderState(g, hoverMouseX, hoverMouseY, scaledWidth(), scaledHeight());
        renderRightPanel(g, listWidth, RIGHT_PANEL_CONTENT_Y,
                scaledWidth() - listWidth, scaledHeight() - RIGHT_PANEL_CONTENT_Y - 15,
                hoverMouseX, hoverMouseY);

        String panelTitle = getPanelTitle();
        // The title is centred between the sidebar and the left edge of the support chip, or the
        // screen's right edge when the chip is hidden.
        int chipX = supportMeButton != null && supportMeButton.visible
                ? supportMeButton.getX()
                : scaledWidth();
        int panelCenterX = SupportMeLayout.titleCenterX(listWidth, chipX);
        // Vertically centred in the header: 4 + (20 - lineHeight) / 2, so a 9-pixel font gives y =
        // 4 + 5 = 9 with integer division.
        g.centeredText(this.minecraft.font, panelTitle, panelCenterX,
                HEADER_TOP + (HEADER_H - this.minecraft.font.lineHeight) / 2, 0xFFDDDDDD);

        if (currentPanel != null) {
            // Drawn after the title so panel tooltips stay on top of the header.
            currentPanel.renderFloatingTooltips(g);
        }
        if (!blockUnderlyingHover) {
            tipTooltip.extractRenderState(g, sMouseX, sMouseY, scaledWidth(), scaledHeight());
        }

        if (moreMenuButton != null && moreMenuButton.visible) {
            // Items are rebuilt every frame so the reset entry's enabled state follows the current
            // page; the menu hangs from the button's bottom-right corner and is drawn last in the
            // scaled pass.
            moreMenuHandler.setItems(buildMoreMenuItems());
            moreMenuHandler.setMenuPosition(moreMenuButton.getX() + moreMenuButton.getWidth(),
                    moreMenuButton.getY() + moreMenuButton.getHeight());
            moreMenuHandler.extractRenderState(g, scaledWidth(), scaledHeight(), sMouseX, sMouseY);
        }

        renderDisabledControllerToast(g, listWidth);

        g.pose().popMatrix();

        if (ControlFlex.getCursorController() != null) {
            ControlFlex.getCursorController().setAutoRenderSuppressed(false);
        }
        CursorRenderer cursorRenderer = ControlFlex.getCursorRenderer();
        if (cursorRenderer != null) {
            cursorRenderer.render(g);
        }
        // Drawn in window coordinates with the physical width, height and last physical pointer
        // position, outside the scaled pose.
        BindingRegistry registry = ControlFlex.getBindingRegistry();
        if (registry != null) {
            bindingRowContextMenu.extractRenderState(g, this.width, this.height,
                    lastMouseX, lastMouseY, registry);
        }
        // Also drawn outside the scaled pose, which is why it converts the list width to pixels
        // itself.
        renderKeyboardBindRejectBanner(g, listWidth);
    }

    private void renderDisabledControllerToast(GuiGraphicsExtractor g, int listWidth) {
        BindingMapper mapper = ControlFlex.getBindingMapper();
        // Shown only while a mapper exists and reports the controller as disabled.
        if (mapper == null || mapper.isControllerEnabled()) {
            return;
        }
        String text = I18n.get("controlflex.other.allow_controller_banner");
        var font = this.minecraft.font;
        int padX = 10;
        int padY = 4;
        // Box is text width plus 20 by line height plus 8; e.g. a 100-pixel string gives a
        // 120-wide box whose left edge hx is -60 relative to the translated centre.
        int boxW = font.width(text) + padX * 2;
        int boxH = font.lineHeight + padY * 2;
        // Horizontal centre of the right panel in logical units; the box hangs from y =
        // RIGHT_PANEL_TOP_TOAST_Y at the top.
        int cx = listWidth + (scaledWidth() - listWidth) / 2;
        int cy = scaledHeight() - BOTTOM_TOAST_MARGIN - boxH;
        var pose = g.pose();
        pose.pushMatrix();
        pose.translate(cx, RIGHT_PANEL_TOP_TOAST_Y);
        pose.scale(DISABLED_CONTROLLER_TOAST_SCALE, DISABLED_CONTROLLER_TOAST_SCALE);
        int hx = -boxW / 2;
        g.fill(hx, 0, hx + boxW, boxH, 0xE0332200);
        // Four one-pixel fills draw the top, bottom, left and right edges of the border over the
        // background fill.
        g.fill(hx, 0, hx + boxW, 1, 0xFF8B6914);
        g.fill(hx, boxH - 1, hx + boxW, boxH, 0xFF8B6914);
        g.fill(hx, 0, hx + 1, boxH, 0xFF8B6914);
        g.fill(hx + boxW - 1, 0, hx + boxW, boxH, 0xFF8B6914);
        g.text(font, text, hx + padX, padY, 0xFFFFDD00, false);
        pose.popMatrix();
    }

    private void showKeyboardBindRejectBanner(String message) {
        // Keyboard rejections use the same message and timer as panel toasts.
        showPanelToast(message);
    }

    @Override
    public void showPanelToast(String message) {
        keyboardBindRejectBanner = message;
        // Expiry is absolute wall-clock time, so the toast disappears after 3.2 s regardless of
        // frame rate.
        keyboardBindRejectBannerUntilMs = System.currentTimeMillis() + KEYBOARD_REJECT_BANNER_MS;
    }

    @Override
    public void showPanelToast(Component message) {
        // The Component is flattened to plain text with getString before being stored.
        showPanelToast(message.getString());
    }

    private void renderKeyboardBindRejectBanner(GuiGraphicsExtractor g, int listWidth) {
        if (keyboardBindRejectBanner == null || keyboardBindRejectBanner.isEmpty()) {
            return;
        }
        // The message is not cleared on expiry; drawing simply stops until a new message resets
        // the deadline.
        if (System.currentTimeMillis() >= keyboardBindRejectBannerUntilMs) {
            return;
        }
        var font = this.minecraft.font;
        int padX = 10;
        int padY = 4;
        int lineH = font.lineHeight;
        int boxW = font.width(keyboardBindRejectBanner) + padX * 2;
        int boxH = lineH + padY * 2;
        // Converts the logical list width to pixels; e.g. a 120-wide list at scale 1.5 becomes
        // 180, and in a 960-wide window the centre is 180 + (960 - 180) / 2 = 570.
        int physicalListWidth = (int) (listWidth * scaledLayout.getUiScale());
        int cx = physicalListWidth + (this.width - physicalListWidth) / 2;

        var pose = g.pose();
        pose.pushMatrix();
        pose.translate(cx, RIGHT_PANEL_TOP_TOAST_Y);
        pose.scale(KEYBOARD_REJECT_TOAST_SCALE, KEYBOARD_REJECT_TOAST_SCALE);
        int hx = -boxW / 2;
        g.fill(hx, 0, hx + boxW, boxH, 0xE0222218);
        g.fill(hx, 0, hx + boxW, 1, 0xFFAA6633);
        g.fill(hx, boxH - 1, hx + boxW, boxH, 0xFFAA6633);
        g.fill(hx, 0, hx + 1, boxH, 0xFFAA6633);
        g.fill(hx + boxW - 1, 0, hx + boxW, boxH, 0xFFAA6633);
        g.text(font, keyboardBindRejectBanner, hx + padX, padY, 0xFFFFCC88, false);
        pose.popMatrix();
    }

    /**
     * Uses the same index mapping as ensurePanels; an unknown index gives an empty title.
     */
    private String getPanelTitle() {
        return switch (selectedCategory) {
            case 0 -> I18n.get("controlflex.panel.key_mapping");
            case 1 -> I18n.get("controlflex.panel.radial_menu");
            case 2 -> I18n.get("controlflex.panel.cursor");
            case 3 -> I18n.get("controlflex.panel.camera");
            case 4 -> I18n.get("controlflex.panel.rumble");
            case 5 -> I18n.get("controlflex.panel.gamepad");
            case 6 -> I18n.get("controlflex.panel.mod_adapt");
            case 7 -> I18n.get("controlflex.panel.other");
            default -> "";
        };
    }

    private void renderRightPanel(GuiGraphicsExtractor g, int x, int y, int w, int h, int mouseX, int mouseY) {
        // Removes the previous frame's panel widgets before the panel draws and re-adds its own.
        clearRightPanelWidgets();
        g.fill(x, y, x + 1, y + h, 0xFF444444);
        // Clips panel content to its rectangle; the scissor is switched off before renderOverlays
        // so overlays can draw beyond the panel.
        enableScaledScissor(g, x, y, w, h);
        if (currentPanel != null) {
            // Bounds are set every frame, so a panel always lays out against the current scaled
            // size.
            currentPanel.setBounds(x, y, w, h);
            currentPanel.extractRenderState(g, mouseX, mouseY);
        }
        g.disableScissor();
        if (currentPanel != null) {
            currentPanel.renderOverlays(g, mouseX, mouseY);
        }
        // The scrollbar is drawn only when the panel has something to scroll.
        if (currentPanel != null && currentPanel.getPanelScrollMax() > 0) {
            GuiHelper.drawPanelVerticalScrollbar(g, x, y, w, h,
                    currentPanel.getPanelScrollAmount(), currentPanel.getPanelScrollMax());
        }
    }

    /**
     * These three repeat the geometry passed to renderRightPanel during render; hit-testing the
     * scrollbar relies on them matching.
     */
    private int rightPanelContentX() {
        return sidebar.getListWidth();
    }

    private int rightPanelContentW() {
        return scaledWidth() - sidebar.getListWidth();
    }

    private int rightPanelContentH() {
        return scaledHeight() - RIGHT_PANEL_CONTENT_Y - 15;
    }

    /**
     * Maps a logical pointer y onto a scroll amount within the panel's content area; does nothing
     * without a panel or when the maximum scroll is 0 or less.
     */
    private void applyRightPanelScrollbarFromMouseY(double logicalMouseY) {
        if (currentPanel == null) {
            return;
        }
        int maxScroll = currentPanel.getPanelScrollMax();
        if (maxScroll <= 0) {
            return;
        }
        int scroll = GuiHelper.panelVerticalScrollbarScrollForMouseY(
                logicalMouseY, RIGHT_PANEL_CONTENT_Y, rightPanelContentH(), maxScroll);
        currentPanel.setPanelScrollAmount(scroll);
    }

    // ======================== Panel Callbacks ========================
    @Override public void onBackClicked() { onClose(); }

    @Override
    public void onCategorySelected(int categoryIndex) {
        selectedCategory = categoryIndex;
        sidebar.setSelectedCategory(selectedCategory);
        sidebar.ensureCategoryVisible(selectedCategory);
        updateCurrentPanel();
    }

    @Override
    public void onTemplateSwitch(boolean next) {
        TemplateManager tm = ControlFlex.getTemplateManager();
        BindingRegistry registry = ControlFlex.getBindingRegistry();
        if (tm == null || registry == null) return;
        List<TemplateInfo> templates = tm.getAvailableTemplates();
        if (templates.size() <= 1) return;
        String currentName = tm.getCurrentProfileName();
        int currentIdx = -1;
        for (int i = 0; i < templates.size(); i++) {
            if (templates.get(i).getName().equals(currentName)) { currentIdx = i; break; }
        }
        if (currentIdx < 0) return;
        int newIdx;
        if (!next) newIdx = (currentIdx - 1 + templates.size()) % templates.size();
        else newIdx = (currentIdx + 1) % templates.size();
        tm.switchProfile(templates.get(newIdx).getName(), registry);
        updateCurrentPanel();
    }

    @Override public int getScreenWidth() { return scaledWidth(); }
    @Override public int getScreenHeight() { return scaledHeight(); }

    private List<MoreMenuItem> buildMoreMenuItems() {
        // The mod category gets two repository actions on ModListPanel; the cast relies on
        // ensurePanels putting a ModListPanel at index 6.
        if (selectedCategory == 6) {
            ModListPanel modPanel = (ModListPanel) panels.get(6);
            return List.of(
                    new MoreMenuItem(I18n.get("controlflex.repo.menu.more_edit_sources"), true, modPanel::openSourceListModal),
                    new MoreMenuItem(I18n.get("controlflex.repo.menu.more_sync"), true, modPanel::openSyncProgressModal));
        }
        // Every other category gets a single reset entry whose enabled state comes from
        // canResetCurrentPage.
        return List.of(new MoreMenuItem(resetPageLabel(), canResetCurrentPage(), this::resetCurrentPage));
    }

    private String resetPageLabel() {
        if (selectedCategory == 4) {
            return I18n.get("controlflex.menu.reset_rumble");
        }
        return I18n.get("controlflex.menu.reset_page");
    }

    private boolean canResetCurrentPage() {
        // Only the rumble page (4) can be reset, and only when its manager reports user changes;
        // every other page, or missing managers, leaves the entry disabled.
        TemplateManager tm = ControlFlex.getTemplateManager();
        BindingRegistry registry = ControlFlex.getBindingRegistry();
        if (tm == null || registry == null) {
            return false;
        }
        if (selectedCategory == 4) {
            RumbleManager rm = ControlFlex.getRumbleManager();
            return rm != null && rm.hasUserModifications();
        }
        return false;
    }

    private void resetCurrentPage() {
        TemplateManager tm = ControlFlex.getTemplateManager();
        BindingRegistry registry = ControlFlex.getBindingRegistry();
        if (tm == null || registry == null) {
            return;
        }
        if (selectedCategory == 4) {
            RumbleManager rm = ControlFlex.getRumbleManager();
            if (rm != null) {
                // After resetting rumble, rumbleEnabled is stored as true and flushed, and an
                // active RumblePanel is reactivated so it reloads the reset values.
                rm.resetAll();
                tm.saveClientConfigField("rumbleEnabled", true);
                tm.flushClientConfigIfDirty();
                if (currentPanel instanceof RumblePanel rp) {
                    rp.onActivated();
                }
            }
        }
    }

    // ======================== Input Handling ========================
    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean isBeforeDrag) {
        double mouseX = event.x(); double mouseY = event.y(); int button = event.button();
        computeScale();
        // The physical position is kept for the context menu; all routing below uses the logical
        // sX and sY.
        lastMouseX = (int) mouseX; lastMouseY = (int) mouseY;
        double sX = unscaleX(mouseX); double sY = unscaleY(mouseY);
        // While the more-menu is open it receives every click, and nothing behind it does.
        if (moreMenuHandler.isOpen()) { moreMenuHandler.handleClick(sX, sY); return true; }
        // An open repository modal on the mod list panel takes every click, given as a logical
        // event.
        if (currentPanel instanceof ModListPanel mp && mp.isRepoModalOpen()) return mp.mouseClicked(logicalMouseEvent(event), isBeforeDrag);
        if (sidebar.handleCategoryListClick(sX, sY, button)) return true;
        if (sidebar.handleBackButtonClick(sX, sY)) return true;
        if (sidebar.handleTemplateSelectorClick(sX, sY, button)) return true;

        // Recorded before any branch so that branches can cancel a capture that was pending when
        // the click arrived.
        boolean wasAwaiting = captureHandler.isCapturing();
        // A click on the search box closes toolbar floaters and cancels a pending capture; the
        // clear button is checked first, otherwise the field handles focus and caret. Either way
        // the click is consumed.
        if (isMouseOverBindingSearch(sX, sY)) {
            if (currentPanel instanceof BindingPanel bp) {
                bp.dismissBindingToolbarFloaters();
            }
            if (wasAwaiting) {
                captureHandler.dismissCapture();
            }
            if (bindingSearchField.handleActionClick(sX, sY, bindingSearchX, bindingSearchY,
                    bindingSearchW, bindingSearchH, BINDING_SEARCH_CLEAR_BTN_W)) {
                syncBindingSearchToFilterPanel();
                return true;
            }
            bindingSearchField.mouseClicked(sX, sY, bindingSearchX, bindingSearchY, bindingSearchW,
                    bindingSearchH, BINDING_SEARCH_CLEAR_BTN_W);
            return true;
        }
        // While the filter modal is open, a click outside its targets only closes the floaters,
        // and a click on the floating layer cancels any capture and goes to the overlay.
        if (currentPanel instanceof BindingPanel bp && bp.isFilterModalOpen()) {
            if (!bp.isMouseOverFilterModalClickTarget(sX, sY)) {
                bp.dismissBindingToolbarFloaters();
                return true;
            }
            if (bp.isMouseOverFilterFloatingLayer(sX, sY)) {
                if (wasAwaiting) {
                    captureHandler.dismissCapture();
                }
                bp.handleOverlayClick(logicalMouseEvent(event), isBeforeDrag);
                return true;
            }
        }
        // Button 1 on the scrollbar, with no row context menu open, starts a drag and jumps the
        // scroll to the pointer at once.
        if (button == 1 && currentPanel != null && !bindingRowContextMenu.isModalOpen()) {
            int maxS = currentPanel.getPanelScrollMax();
            if (maxS > 0) {
                int px = rightPanelContentX();
                int py = RIGHT_PANEL_CONTENT_Y;
                int pw = rightPanelContentW();
                int ph = rightPanelContentH();
                if (GuiHelper.isMouseOverPanelVerticalScrollbar(
                        sX, sY, px, py, pw, ph, maxS)) {
                    draggingRightPanelScrollbar = true;
                    applyRightPanelScrollbarFromMouseY(sY);
                    return true;
                }
            }
        }
        boolean clickedBindingButtonArea = false;
        BindingRegistry registry = ControlFlex.getBindingRegistry();
        if (currentPanel instanceof BindingPanel bp && registry != null) {
            // Result 1 means the click hit a binding button and any capture stays pending; 2 means
            // handled and a pending capture is cancelled; any other value falls through.
            int clickResult = bp.handleBindingPanelInteraction(sX, sY, button, registry);
            if (clickResult == 1) { clickedBindingButtonArea = true; return true; }
            if (clickResult == 2) {
                if (wasAwaiting) {
                    captureHandler.dismissCapture();
                }
                return true;
            }
        }
        // Any click not consumed above cancels a pending capture.
        if (wasAwaiting && !clickedBindingButtonArea) {
            captureHandler.dismissCapture();
        }
        MouseButtonEvent logicalEvent = logicalMouseEvent(event);
        // BindingPanel input is handled only through the calls above; other panels get the logical
        // click here.
        if (currentPanel != null && !(currentPanel instanceof BindingPanel)) {
            if (currentPanel.mouseClicked(logicalEvent, isBeforeDrag)) return true;
        }
        // super receives the logical event so registered widgets are hit-tested in the same units
        // they are drawn in.
        return super.mouseClicked(logicalEvent, isBeforeDrag);
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent event, double dragX, double dragY) {
        double mouseX = event.x(); double mouseY = event.y(); int button = event.button();
        computeScale();
        lastMouseX = (int) mouseX; lastMouseY = (int) mouseY;
        unscaleX(mouseX); double sY = unscaleY(mouseY);
        // While dragging the scrollbar with button 1, the scroll follows the pointer and the event
        // still falls through to super below.
        if (draggingRightPanelScrollbar && button == 1) {
            applyRightPanelScrollbarFromMouseY(sY);
        } else if (currentPanel != null) {
            MouseButtonEvent logicalEvent = logicalMouseEvent(event);
            // Drag deltas are divided by the UI scale; e.g. a 10-pixel drag at scale 2 is 5
            // logical units.
            double logicalDragX = dragX / scaledLayout.getUiScale();
            double logicalDragY = dragY / scaledLayout.getUiScale();
            if (currentPanel.mouseDragged(logicalEvent, logicalDragX, logicalDragY)) return true;
        }
        MouseButtonEvent logicalEvent = logicalMouseEvent(event);
        return super.mouseDragged(logicalEvent, dragX / scaledLayout.getUiScale(), dragY / scaledLayout.getUiScale());
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        int button = event.button();
        computeScale();
        // Releasing the left button (1) ends scrollbar dragging. The release is still forwarded to
        // the panel and to super.
        if (draggingRightPanelScrollbar && button == 1) {
            draggingRightPanelScrollbar = false;
        }
        MouseButtonEvent logicalEvent = logicalMouseEvent(event);
        if (currentPanel != null && currentPanel.mouseReleased(logicalEvent)) return true;
        return super.mouseReleased(logicalEvent);
    }

    public void mouseMoved(double mouseX, double mouseY) {
        // Only records the physical pointer for the row context menu; hover is read from render's
        // arguments.
        lastMouseX = (int) mouseX; lastMouseY = (int) mouseY;
    }

    // ======================== Keyboard Handling ========================
    /** @param next true = forward, false = backward */
    public void switchCategoryTab(boolean next) {
        navigateSidebarCategory(next ? 1 : -1);
    }

    private void navigateSidebarCategory(int delta) {
        int n = CATEGORY_NAMES.length;
        // floorMod keeps the index in range both ways; e.g. with 8 categories, moving back from 0
        // gives 7.
        selectedCategory = Math.floorMod(selectedCategory + delta, n);
        sidebar.setSelectedCategory(selectedCategory);
        sidebar.ensureCategoryVisible(selectedCategory);
        updateCurrentPanel();
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        double delta = scrollY;
        computeScale();
        BindingRegistry registry = ControlFlex.getBindingRegistry();
        // An open row context menu takes the scroll in physical coordinates; otherwise the
        // more-menu is closed and the scroll goes in logical units to the sidebar, then the panel,
        // then super.
        if (bindingRowContextMenu.isModalOpen()) {
            bindingRowContextMenu.handleScroll(mouseX, mouseY, delta, registry, width, height);
            return true;
        }
        moreMenuHandler.close();
        double sX = unscaleX(mouseX); double sY = unscaleY(mouseY);
        if (sidebar.mouseScrolled(sX, sY, delta)) return true;
        if (currentPanel != null && currentPanel.mouseScrolled(sX, sY, scrollX, scrollY)) return true;
        return super.mouseScrolled(sX, sY, scrollX, scrollY);
    }

    @Override
    public void tick() {
        // Only the visible panel is ticked; inactive panels do not advance.
        if (currentPanel != null) { currentPanel.tick(); }
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        int keyCode = event.key();
        // Escape first closes the more-menu, then lets the panel consume it, and otherwise closes
        // the screen; it is never passed to the capture handler.
        if (keyCode == InputConstants.KEY_ESCAPE) {
            if (moreMenuHandler.isOpen()) { moreMenuHandler.close(); return true; }
            if (currentPanel != null && currentPanel.consumeEscape()) return true;
            onClose(); return true;
        }
        // During a capture or filter pick, the capture handler sees keys before the search box and
        // the panel.
        if (captureHandler.isCapturing() || captureHandler.isFilterPickActive()) {
            if (captureHandler.handleKeyPressed(keyCode)) return true;
        }
        // Only a visible, focused search field gets keys, and each accepted key updates the filter
        // query.
        if (bindingSearchVisible && bindingSearchField.isFocused() && bindingSearchField.keyPressed(event.key())) {
            syncBindingSearchToFilterPanel();
            return true;
        }
        if (currentPanel instanceof BindingPanel bp && bp.bindingToolbarKeyPressed(event)) {
            return true;
        }
        // Non-binding panels get keys only while the search field is unfocused.
        if (currentPanel != null && !(currentPanel instanceof BindingPanel) && !isSearchFocused()) {
            if (currentPanel.keyPressed(event)) return true;
        }
        return super.keyPressed(event);
    }

    @Override
    public boolean charTyped(CharacterEvent event) {
        // Mirrors keyPressed: a focused visible search field takes typed characters first, then
        // the binding toolbar, then other panels.
        if (bindingSearchVisible && bindingSearchField.isFocused()
                && bindingSearchField.charTyped((char) event.codepoint())) {
            syncBindingSearchToFilterPanel();
            return true;
        }
        if (currentPanel instanceof BindingPanel bp && bp.bindingToolbarCharTyped(event)) {
            return true;
        }
        if (currentPanel != null && !(currentPanel instanceof BindingPanel) && !isSearchFocused()) {
            if (currentPanel.charTyped(event)) return true;
        }
        return super.charTyped(event);
    }

    // ======================== Screen Lifecycle ========================
    @Override
    public void onClose() {
        // Saves bindings and flushes client config, copies the rumble page's toggle into the
        // manager even if another page is showing, releases catalog icons, then returns to the
        // parent screen.
        if (currentPanel != null) currentPanel.onDeactivated();
        BindingRegistry registry = ControlFlex.getBindingRegistry();
        if (registry != null) registry.saveBindings();
        TemplateManager tmClose = ControlFlex.getTemplateManager();
        if (tmClose != null) {
            tmClose.flushClientConfigIfDirty();
        }
        RumbleManager rm = ControlFlex.getRumbleManager();
        if (rm != null) {
            var rumblePanel = panels.get(4);
            if (rumblePanel instanceof RumblePanel rp) {
                rm.setRumbleEnabled(rp.isRumbleEnabled());
            }
        }
        ModCatalog.getInstance().releaseIcons();
        MCCompat.setScreen(this.minecraft, parentScreen);
    }

    @Override
    public void removed() {
        // Deactivates the current panel whenever the screen is removed, including when a
        // sub-screen replaces it.
        if (currentPanel != null) currentPanel.onDeactivated();
        super.removed();
    }

    // ======================== Getters ========================
    public int getListWidth() { return sidebar.getListWidth(); }

    /**
     * Re-runs the whole init sequence: mod reconcile, profile key check, sidebar and button
     * rebuild, and panel reactivation; existing panels are kept.
     */
    public void reloadScreen() {
        init();
    }

    /**
     * Colour 0 is passed as the default colour.
     */
    @Override public void setHoveredTipText(String text) { setHoveredTipText(text, 0); }

    @Override
    public void setHoveredTipText(String text, int colorArgb) {
        // Null clears the tip, so panels can clear it by passing null.
        if (text != null)
            tipTooltip.setTip(text, colorArgb);
        else
            tipTooltip.clear();
    }

    public void openKeyMappingScreen(String layer) {
        // Each sub-screen gets this instance as its parent.
        MCCompat.setScreen(this.minecraft, new KeyMappingScreen(this, layer));
    }

    public void openActionListScreen() {
        MCCompat.setScreen(this.minecraft, new ActionListScreen(this));
    }

    public void openModDetailScreen(String modId) {
        MCCompat.setScreen(this.minecraft, new ModDetailScreen(this, modId));
    }

    public void openTipsScreen() {
        MCCompat.setScreen(this.minecraft, new TipsScreen(this));
    }

    public void openAnalogMovementScreen() {
        MCCompat.setScreen(this.minecraft, new AnalogMovementScreen(this));
    }

    public void openOnScreenKeyboardScreen() {
        MCCompat.setScreen(this.minecraft, new OnScreenKeyboardSettingsScreen(this));
    }

    public void openThresholdScreen() {
        MCCompat.setScreen(this.minecraft, new ThresholdScreen(this));
    }

    public void openKeyDetectionScreen() {
        MCCompat.setScreen(this.minecraft, new KeyDetectionScreen(this));
    }

    public void openBackButtonAdaptScreen() {
        MCCompat.setScreen(this.minecraft, new BackButtonAdaptScreen(this));
    }

    public void openInfoScreen() {
        MCCompat.setScreen(this.minecraft, new InfoScreen(this));
    }

    public void clearRightPanelWidgets() {
        // Removes the widgets from the screen's lists as well as from the tracking list.
        for (AbstractWidget w : rightPanelWidgets) removeWidget(w);
        rightPanelWidgets.clear();
    }

    @Override
    public void addRightPanelWidget(AbstractWidget widget) {
        // Registered for rendering and tracked so the next renderRightPanel removes it.
        addRenderableWidget(widget);
        rightPanelWidgets.add(widget);
    }
}
