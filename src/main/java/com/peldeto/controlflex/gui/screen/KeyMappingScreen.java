/*
 * Shows one binding layer as a full-screen, scaled panel where key mappings can be browsed,
 * searched, added and reset. The render pass and each mouse handler first refresh the shared
 * scaled layout, then convert real mouse positions into logical units before passing them to the
 * panel, overlays and modals. Clicks, scrolls and keys are routed by priority: the delete
 * confirmation first, then the remove modal, the more menu, the add overlay, environment modals,
 * the search box, the filter floaters, the scrollbar, the binding panel, and finally the base
 * screen. Panel bounds and search visibility are written during rendering and read by later input
 * handlers. Closing saves bindings and dirty client config, then returns to the parent screen.
 */
package com.peldeto.controlflex.gui.screen;

import com.mojang.blaze3d.platform.InputConstants;
import com.peldeto.controlflex.ControlFlex;
import com.peldeto.controlflex.binding.BindingRegistry;
import com.peldeto.controlflex.compat.MCCompat;
import com.peldeto.controlflex.config.TemplateManager;
import com.peldeto.controlflex.gui.panel.BindingPanel;
import com.peldeto.controlflex.gui.panel.BindingPanelEnvironment;
import com.peldeto.controlflex.gui.panel.BindingPanelKeyboardRouting;
import com.peldeto.controlflex.gui.panel.KeyMappingAddOverlay;
import com.peldeto.controlflex.gui.panel.filter.BindingPanelCache;
import com.peldeto.controlflex.gui.util.GuiHelper;
import com.peldeto.controlflex.gui.widget.MoreMenuButton;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.input.MouseButtonInfo;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.network.chat.Component;

/**
 * 按键绑定界面，以全屏面板形式展示某一层的绑定列表，供玩家自定义绑定规则。
 */
public class KeyMappingScreen extends Screen {
    /**
     * Screen that onClose switches back to.
     */
    private final Screen parentScreen;
    /**
     * Layer key that picks the title and is handed to the panel, the add overlay, the virtual
     * keyboard/mouse add modal and both reset actions.
     */
    private final String layer;
    private final BindingPanelEnvironment env;
    /**
     * Shared with the environment and updated by computeScale; everything drawn after the pose is
     * scaled is in its logical units.
     */
    private final com.peldeto.controlflex.gui.util.ScaledGuiLayout scaledLayout =
            com.peldeto.controlflex.gui.util.ScaledGuiLayout.defaults();
    /**
     * When this menu is open it takes every click and key and masks hover for everything beneath
     * it.
     */
    private final com.peldeto.controlflex.gui.menu.MoreMenuHandler moreMenuHandler = new com.peldeto.controlflex.gui.menu.MoreMenuHandler();
    private final BindingPanel bindingPanel;
    private MoreMenuButton moreMenuButton;
    /**
     * Null while the add overlay is closed; when set, it gets first claim on clicks, scrolls,
     * typed characters and most keys.
     */
    private KeyMappingAddOverlay addOverlay;

    /**
     * Set on every frame in extractRenderState and read by the scrollbar hit test and drag logic,
     * so they hold zero until the first render.
     */
    private int panelX;
    private int panelY;
    private int panelW;
    private int panelH;
    /**
     * Set when a button 1 click lands on the scrollbar; cleared on release of that button or when
     * a modal opens during a drag.
     */
    private boolean draggingScrollbar;
    /**
     * Copied from the toolbar's visibility each frame; gates search hit testing, search keyboard
     * input and search typing.
     */
    private boolean searchVisible;
    private static final int HEADER_TOP = 4;
    private static final int HEADER_H = 20;
    private static final int HEADER_TO_CONTENT_GAP = 4;
    /**
     * Content starts at 4 + 20 + 4 = 28 logical units from the top.
     */
    private static final int CONTENT_TOP = HEADER_TOP + HEADER_H + HEADER_TO_CONTENT_GAP;
    private static final int BACK_BTN_SIZE = 12;
    private static final int BACK_BTN_MARGIN = 4;

    /**
     * The environment is built around the shared layout before the panel, because the panel takes
     * the environment.
     */
    public KeyMappingScreen(Screen parentScreen, String layer) {
        super(Component.translatable("screen.controlflex.settings"));
        this.parentScreen = parentScreen;
        this.layer = layer;
        this.env = new BindingPanelEnvironment(this.scaledLayout);
        this.bindingPanel = new BindingPanel(this.env, layer);
    }

    /**
     * Must run before any scaled size or unscale call, since the real width and height change when
     * the window is resized.
     */
    private void computeScale() {
        this.scaledLayout.update(this.width, this.height);
    }

    private int scaledWidth() {
        return this.scaledLayout.scaledWidth();
    }

    private int scaledHeight() {
        return this.scaledLayout.scaledHeight();
    }

    private double unscaleX(double mx) {
        return this.scaledLayout.unscaleX(mx);
    }

    private double unscaleY(double my) {
        return this.scaledLayout.unscaleY(my);
    }

    /**
     * Any layer key not listed gives an empty string, so the centred title draws nothing.
     */
    private String panelTitle() {
        return switch (this.layer) {
            case "main" -> I18n.get("controlflex.panel.main_layer");
            case "shift1" -> I18n.get("controlflex.panel.shift1_layer");
            case "shift2" -> I18n.get("controlflex.panel.shift2_layer");
            case "shift3" -> I18n.get("controlflex.panel.shift3_layer");
            case "shift4" -> I18n.get("controlflex.panel.shift4_layer");
            case "gui" -> I18n.get("controlflex.panel.gui_layer");
            case "overlay" -> I18n.get("controlflex.panel.overlay_layer");
            default -> "";
        };
    }

    @Override
    protected void init() {
        // Runs when the screen opens and again on resize, so the old button is removed first to
        // avoid stacking duplicates.
        super.init();
        computeScale();
        this.env.bindingSearchField().setHint(I18n.get("controlflex.key_mapping.search.placeholder"));
        if (this.moreMenuButton != null) removeWidget(this.moreMenuButton);
        // The starting x assumes a 30-unit width plus a 10-unit margin; rendering moves the button
        // using its real width.
        this.moreMenuButton = new MoreMenuButton(
                scaledWidth() - 30 - 10,
                HEADER_TOP,
                () -> this.moreMenuHandler.isOpen(),
                open -> {
                    if (open) {
                        // Toolbar floaters are dismissed before the menu opens, so only one
                        // floating layer is open at a time.
                        this.bindingPanel.dismissBindingToolbarFloaters();
                        this.moreMenuHandler.open();
                    } else {
                        this.moreMenuHandler.close();
                    }
                }
        );
        addRenderableWidget(this.moreMenuButton);
    }

    /**
     * Centres one text line vertically in the 20-unit header: with a line height of 9, the result
     * is 4 + (20 - 9) / 2 = 9.
     */
    private int headerTextY() {
        return HEADER_TOP + (HEADER_H - this.minecraft.font.lineHeight) / 2;
    }

    /**
     * Top of the 12-unit back button, centred on the arrow's middle row: with line height 9, textY
     * is 9, arrowCy is 9 + 4 - 1 = 12, and the result is 6.
     */
    private int headerBackY() {
        int textY = headerTextY();
        int arrowCy = textY + this.minecraft.font.lineHeight / 2 - 1;
        return arrowCy - 6;
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        // Recomputed on every frame so a resize between frames is picked up before anything is
        // laid out.
        computeScale();
        int sMouseX = (int) unscaleX(mouseX);
        int sMouseY = (int) unscaleY(mouseY);
        boolean blockHover = this.env.shouldBlockUnderlyingHover()
                || this.bindingPanel.isRemoveModalOpen()
                || this.moreMenuHandler.isOpen();
        // An off-screen hover position suppresses hover effects beneath open modals/menus
        int hoverX = blockHover ? Integer.MIN_VALUE : sMouseX;
        int hoverY = blockHover ? Integer.MIN_VALUE : sMouseY;
        // The black backdrop is filled before scaling, because width and height are real screen
        // sizes.
        g.fill(0, 0, this.width, this.height, 0xFF000000);
        g.pose().pushMatrix();
        g.pose().scale(this.scaledLayout.getUiScale(), this.scaledLayout.getUiScale());

        int backY = headerBackY();
        int textY = headerTextY();

        if (this.moreMenuButton != null) {
            // The button is re-anchored so its right edge sits 10 units from the right of the
            // logical width.
            this.moreMenuButton.setPosition(scaledWidth() - this.moreMenuButton.getWidth() - 10, HEADER_TOP);
        }

        // Uses the unmasked logical mouse position, so the back button still highlights under the
        // more menu or the remove modal but not under the delete confirmation.
        boolean backHover = !this.env.isVkbmDeleteConfirmOpen()
                && sMouseX >= BACK_BTN_MARGIN && sMouseX < BACK_BTN_MARGIN + BACK_BTN_SIZE
                && sMouseY >= backY && sMouseY < backY + BACK_BTN_SIZE;
        if (backHover) {
            // The highlight reaches 2 units past the button on each side.
            g.fill(BACK_BTN_MARGIN - 2, backY - 2,
                    BACK_BTN_MARGIN + BACK_BTN_SIZE + 2, backY + BACK_BTN_SIZE + 2,
                    0x40FFFFFF);
        }
        int arrowColor = backHover ? 0xFF55AAFF : 0xFFCCCCCC;
        // Draws a left-pointing arrow: an 8-unit shaft (12 - 4) from ax, and two 3-step diagonals
        // that fan out from the tip.
        int ax = BACK_BTN_MARGIN + 2;
        int ay = backY + BACK_BTN_SIZE / 2;
        g.fill(ax, ay, ax + BACK_BTN_SIZE - 4, ay + 1, arrowColor);
        g.fill(ax, ay, ax + 1, ay + 1, arrowColor);
        for (int i = 1; i <= 3; i++) {
            g.fill(ax + i, ay - i, ax + i + 1, ay - i + 1, arrowColor);
            g.fill(ax + i, ay + i, ax + i + 1, ay + i + 1, arrowColor);
        }

        // The label starts right of the back button, at 4 + 12 + 4 = 20.
        g.text(this.minecraft.font, I18n.get("controlflex.panel.key_mapping"),
                BACK_BTN_MARGIN + BACK_BTN_SIZE + BACK_BTN_MARGIN, textY, 0xFFDDDDDD);
        // Base widgets such as the more button receive the masked hover position, so they do not
        // highlight under modals.
        super.extractRenderState(g, hoverX, hoverY, partialTick);
        g.centeredText(this.minecraft.font, panelTitle(), scaledWidth() / 2, textY, 0xFFDDDDDD);

        // The panel spans the full logical width from y = 28 to 15 units above the bottom; a
        // scaled height of 240 gives a panel height of 197.
        this.panelX = 0;
        this.panelY = CONTENT_TOP;
        this.panelW = scaledWidth();
        this.panelH = scaledHeight() - CONTENT_TOP - 15;

        // Row drawing is clipped to the panel, and the scissor is turned off before overlays so
        // they can draw outside it.
        this.env.enableScaledScissor(g, this.panelX, this.panelY, this.panelW, this.panelH);
        this.bindingPanel.setBounds(this.panelX, this.panelY, this.panelW, this.panelH);
        this.bindingPanel.extractRenderState(g, hoverX, hoverY);
        g.disableScissor();
        // The remove modal is one of the causes of masking, so it gets the real position to keep
        // its own buttons hoverable.
        this.bindingPanel.renderOverlays(g,
                this.bindingPanel.isRemoveModalOpen() ? sMouseX : hoverX,
                this.bindingPanel.isRemoveModalOpen() ? sMouseY : hoverY);
        // A scrollbar is drawn only when the content is taller than the panel.
        if (this.bindingPanel.getPanelScrollMax() > 0) {
            GuiHelper.drawPanelVerticalScrollbar(g, this.panelX, this.panelY, this.panelW, this.panelH,
                    this.bindingPanel.getPanelScrollAmount(), this.bindingPanel.getPanelScrollMax());
        }

        // Toolbar layout runs after the panel has drawn; the search geometry read here is what
        // click and key handlers use until the next frame.
        this.bindingPanel.layoutToolbarForScreen();
        this.searchVisible = this.bindingPanel.isToolbarVisible();
        int searchX = this.bindingPanel.bindingToolbar().bindingSearchBoxLeft();
        int searchW = this.bindingPanel.bindingToolbar().bindingSearchBoxWidth();
        int searchY = this.bindingPanel.bindingToolbar().barY();
        if (this.searchVisible) {
            this.env.bindingSearchField().extractRenderState(g, this.minecraft.font, searchX, searchY, searchW, 18,
                    I18n.get("controlflex.radial.edit.clear_search"), 24, hoverX, hoverY);
        } else {
            // A hidden search box loses focus so typed characters do not edit text no one can see.
            this.env.blurBindingSearchIfFocused();
        }

        BindingRegistry registry = ControlFlex.getBindingRegistry();
        if (registry != null) {
            // The action detail modal is drawn only when a registry exists; it gets real screen
            // sizes and the UI scale, whereas the delete confirmation below gets logical sizes.
            this.env.getActionDetailModal().render(g, this.width, this.height, sMouseX, sMouseY, registry, this.scaledLayout.getUiScale());
        }
        // While the delete confirmation is open, the virtual keyboard/mouse modal beneath it shows
        // no hover.
        boolean deleteConfirmOpen = this.env.isVkbmDeleteConfirmOpen();
        int vkbmHoverX = deleteConfirmOpen ? Integer.MIN_VALUE : sMouseX;
        int vkbmHoverY = deleteConfirmOpen ? Integer.MIN_VALUE : sMouseY;
        if (this.env.getVirtualKbmModal().isOpen()) {
            this.env.getVirtualKbmModal().render(g, this.width, this.height, vkbmHoverX, vkbmHoverY, this.scaledLayout.getUiScale());
        }
        if (deleteConfirmOpen) {
            this.env.getVkbmDeleteConfirmModal().render(g, scaledWidth(), scaledHeight(), sMouseX, sMouseY);
        }

        if (this.addOverlay != null) {
            // Drawn late so it sits above the panel and modals; it also receives the search box
            // geometry and the header text row.
            this.addOverlay.render(g, scaledWidth(), scaledHeight(), sMouseX, sMouseY, searchX, searchY, searchW, textY);
        }

        if (!blockHover) {
            this.env.tipTooltip().extractRenderState(g, sMouseX, sMouseY, scaledWidth(), scaledHeight());
        }

        if (this.moreMenuButton != null) {
            // Items are rebuilt each frame so the two reset entries are enabled only while the
            // layer has something to reset.
            this.moreMenuHandler.setItems(buildMoreMenuItems());
            this.moreMenuHandler.setMenuPosition(
                    this.moreMenuButton.getX() + this.moreMenuButton.getWidth(),
                    this.moreMenuButton.getY() + this.moreMenuButton.getHeight());
            this.moreMenuHandler.extractRenderState(g, scaledWidth(), scaledHeight(), sMouseX, sMouseY);
        }

        // A toast is drawn only on frames where the environment hands one back.
        String toast = this.env.consumeScreenToast();
        if (toast != null) {
            renderBottomToast(g, toast);
        }

        // Matches the push above, so later drawing by the game is not scaled.
        g.pose().popMatrix();
    }

    private void renderBottomToast(GuiGraphicsExtractor g, String text) {
        GuiHelper.drawBottomToast(g, this.minecraft.font, text, scaledWidth(), scaledHeight());
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        computeScale();
        double sx = unscaleX(event.x());
        double sy = unscaleY(event.y());

        // The delete confirmation swallows every click, even one outside it.
        if (this.env.isVkbmDeleteConfirmOpen()) {
            this.env.getVkbmDeleteConfirmModal().handleClick(sx, sy, event.button());
            return true;
        }

        // While the remove modal is open, clicks go only to the panel, and are swallowed without
        // effect if no registry exists.
        if (this.bindingPanel.isRemoveModalOpen()) {
            BindingRegistry reg = ControlFlex.getBindingRegistry();
            if (reg != null) this.bindingPanel.handleBindingPanelInteraction(sx, sy, event.button(), reg);
            return true;
        }

        if (this.moreMenuHandler.isOpen()) {
            this.moreMenuHandler.handleClick(sx, sy);
            return true;
        }

        // Uses the same box as the hover test in rendering, but only button 1 triggers it.
        int backY = headerBackY();
        if (event.button() == 1
                && sx >= BACK_BTN_MARGIN && sx < BACK_BTN_MARGIN + BACK_BTN_SIZE
                && sy >= backY && sy < backY + BACK_BTN_SIZE) {
            onClose();
            return true;
        }

        if (this.addOverlay != null) {
            // A click the overlay does not handle closes it, and that click is still consumed.
            if (this.addOverlay.handleClick(sx, sy, event.button())) return true;
            this.addOverlay = null;
            return true;
        }

        BindingRegistry registry = ControlFlex.getBindingRegistry();
        // Without a registry, this whole branch is skipped even if a modal is open.
        if (this.env.isModalOpen() && registry != null) {
            if (this.env.isVirtualKbmModalOpen()) {
                this.env.getVirtualKbmModal().handleClick(sx, sy, event.button(), this.width, this.height);
                return true;
            }
            // A click the action detail modal does not handle closes it.
            if (this.env.getActionDetailModal().handleClick(sx, sy, event.button(), registry, this.width, this.height)) {
                return true;
            }
            this.env.getActionDetailModal().close();
            return true;
        }

        // Capture state is read before dispatch so that clicks elsewhere can end an active capture
        // afterwards.
        boolean wasAwaiting = this.env.isCapturing();
        if (searchBoxHit(sx, sy)) {
            this.bindingPanel.dismissBindingToolbarFloaters();
            if (wasAwaiting) this.env.dismissCapture();
            int searchY = searchBoxY();
            // A hit on the 24-unit action area changes the text, so the filter is synced; other
            // clicks go to the field's normal mouse handling without re-filtering.
            if (this.env.bindingSearchField().handleActionClick(sx, sy, searchBoxX(), searchY, searchBoxW(), 18, 24)) {
                syncSearchToFilter();
                return true;
            }
            this.env.bindingSearchField().mouseClicked(sx, sy, searchBoxX(), searchY, searchBoxW(), 18, 24);
            return true;
        }

        if (this.bindingPanel.isFilterModalOpen()) {
            // A click outside every filter target just closes the floaters, while clicks on filter
            // targets that are not the floating layer fall through to later steps.
            if (!this.bindingPanel.isMouseOverFilterModalClickTarget(sx, sy)) {
                this.bindingPanel.dismissBindingToolbarFloaters();
                return true;
            }
            if (this.bindingPanel.isMouseOverFilterFloatingLayer(sx, sy)) {
                if (wasAwaiting) this.env.dismissCapture();
                this.bindingPanel.handleOverlayClick(
                        new MouseButtonEvent(sx, sy, new MouseButtonInfo(event.button(), 0)), false);
                return true;
            }
        }

        // Scrollbar dragging starts only for button 1 and only when the content overflows.
        if (event.button() == 1) {
            int maxS = this.bindingPanel.getPanelScrollMax();
            if (maxS > 0 && GuiHelper.isMouseOverPanelVerticalScrollbar(sx, sy, this.panelX, this.panelY,
                    this.panelW, this.panelH, maxS)) {
                if (wasAwaiting) this.env.dismissCapture();
                this.draggingScrollbar = true;
                applyScrollbarFromMouseY(sy);
                return true;
            }
        }

        if (registry != null) {
            // Result 1 means the click was handled; 2 means it was handled and any capture should
            // end; any other value falls through.
            int r = this.bindingPanel.handleBindingPanelInteraction(sx, sy, event.button(), registry);
            if (r == 1) return true;
            if (r == 2) {
                if (wasAwaiting) this.env.dismissCapture();
                return true;
            }
        }

        if (wasAwaiting) this.env.dismissCapture();
        // The base screen gets logical coordinates, matching the logical positions its widgets
        // were placed at.
        return super.mouseClicked(new MouseButtonEvent(sx, sy, new MouseButtonInfo(event.button(), 0)), doubleClick);
    }

    /**
     * Relies on the visibility and toolbar geometry from the last rendered frame; the height of 18
     * matches the rendered field.
     */
    private boolean searchBoxHit(double sx, double sy) {
        int searchY = searchBoxY();
        return this.searchVisible
                && sx >= searchBoxX() && sx < searchBoxX() + searchBoxW()
                && sy >= searchY && sy < searchY + 18;
    }

    private int searchBoxX() {
        return this.bindingPanel.bindingToolbar().bindingSearchBoxLeft();
    }

    private int searchBoxW() {
        return this.bindingPanel.bindingToolbar().bindingSearchBoxWidth();
    }

    private int searchBoxY() {
        return this.bindingPanel.bindingToolbar().barY();
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double horizontalScroll, double verticalScroll) {
        computeScale();
        // Blocking states consume the scroll so nothing behind them moves.
        if (this.env.isVkbmDeleteConfirmOpen()) return true;
        if (this.bindingPanel.isRemoveModalOpen() || this.moreMenuHandler.isOpen()) return true;
        if (this.addOverlay != null) return this.addOverlay.handleScroll(verticalScroll);
        if (this.env.isModalOpen()) {
            if (this.env.isVirtualKbmModalOpen()) {
                this.env.getVirtualKbmModal().handleScroll(unscaleX(mouseX), unscaleY(mouseY), verticalScroll, this.width, this.height);
                return true;
            }
            // Any other open modal is treated as the action detail modal.
            this.env.getActionDetailModal().handleScroll(unscaleX(mouseX), unscaleY(mouseY), verticalScroll, this.width, this.height);
            return true;
        }
        this.moreMenuHandler.close();
        // Scrolling the list ends a pending key capture before the panel scrolls.
        this.env.exitCaptureOnScroll();
        // The panel gets logical coordinates, while the fallback base screen gets the raw ones.
        return this.bindingPanel.mouseScrolled(
                unscaleX(mouseX), unscaleY(mouseY), horizontalScroll, verticalScroll)
                || super.mouseScrolled(mouseX, mouseY, horizontalScroll, verticalScroll);
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent event, double dragX, double dragY) {
        computeScale();
        // Opening a modal mid-drag cancels the scrollbar drag.
        if (this.env.isModalOpen()) {
            this.draggingScrollbar = false;
            return true;
        }
        if (this.draggingScrollbar && event.button() == 1) {
            applyScrollbarFromMouseY(unscaleY(event.y()));
        } else {
            // Drag deltas are divided by the UI scale to become logical units; at scale 2, a
            // 10-pixel drag becomes 5 units.
            this.bindingPanel.mouseDragged(new MouseButtonEvent(unscaleX(event.x()), unscaleY(event.y()), new MouseButtonInfo(event.button(), 0)), dragX / this.scaledLayout.getUiScale(), dragY / this.scaledLayout.getUiScale());
        }
        // The base screen is always told about the drag as well, whichever branch ran.
        return super.mouseDragged(new MouseButtonEvent(unscaleX(event.x()), unscaleY(event.y()), new MouseButtonInfo(event.button(), 0)), dragX / this.scaledLayout.getUiScale(), dragY / this.scaledLayout.getUiScale());
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        computeScale();
        // Only releasing the button that started the drag ends it.
        if (this.draggingScrollbar && event.button() == 1) this.draggingScrollbar = false;
        MouseButtonEvent logical = new MouseButtonEvent(unscaleX(event.x()), unscaleY(event.y()), new MouseButtonInfo(event.button(), 0));
        this.bindingPanel.mouseReleased(logical);
        return super.mouseReleased(logical);
    }

    /**
     * Maps the pointer's logical y on the track to a scroll amount; with no overflow it does
     * nothing.
     */
    private void applyScrollbarFromMouseY(double sy) {
        int maxScroll = this.bindingPanel.getPanelScrollMax();
        if (maxScroll <= 0) return;
        this.bindingPanel.setPanelScrollAmount(GuiHelper.panelVerticalScrollbarScrollForMouseY(sy, this.panelY, this.panelH, maxScroll));
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        // The remove modal and the more menu take every key; Escape closes them and other keys are
        // dropped.
        if (this.bindingPanel.isRemoveModalOpen()) {
            if (event.key() == InputConstants.KEY_ESCAPE) this.bindingPanel.closeRemoveModal();
            return true;
        }
        if (this.moreMenuHandler.isOpen()) {
            if (event.key() == InputConstants.KEY_ESCAPE) this.moreMenuHandler.close();
            return true;
        }
        // Escape closes the innermost layer first: the add overlay, then environment state, then
        // the panel's own state, and only then the screen. Escape is always consumed.
        if (event.key() == InputConstants.KEY_ESCAPE) {
            if (this.addOverlay != null) {
                this.addOverlay = null;
                return true;
            }
            if (this.env.handleEscape()) return true;
            if (this.bindingPanel.consumeEscape()) return true;
            onClose();
            return true;
        }
        if (this.addOverlay != null && this.addOverlay.handleKeyPressed(event.key())) return true;
        if (this.env.handleKeyPressed(event.key(), event.key())) return true;
        // Keys reach the search field only when it is visible and the routing rule allows it; a
        // consumed key may have changed the text, so the filter is synced.
        if (this.searchVisible
                && BindingPanelKeyboardRouting.searchReceivesKeyboard(
                this.env.isModalOpen(), this.env.bindingSearchField().isFocused())
                && this.env.bindingSearchField().keyPressed(event.key())) {
            syncSearchToFilter();
            return true;
        }
        if (this.bindingPanel.bindingToolbarKeyPressed(event)) return true;
        return super.keyPressed(event);
    }

    @Override
    public boolean keyReleased(KeyEvent event) {
        // Key releases go to the environment first, before the base screen.
        if (this.env.handleKeyReleased(event.key(), event.key())) return true;
        return super.keyReleased(event);
    }

    @Override
    public boolean charTyped(CharacterEvent event) {
        // The add overlay sees characters first; an open environment modal can then swallow them
        // before the search field.
        if (this.addOverlay != null && this.addOverlay.handleCharTyped((char) event.codepoint())) return true;
        if (BindingPanelKeyboardRouting.overlaySwallowsKeyboard(this.env.isModalOpen())) return true;
        if (this.searchVisible && this.env.handleCharTyped((char) event.codepoint())) {
            syncSearchToFilter();
            return true;
        }
        if (this.bindingPanel.bindingToolbarCharTyped(event)) return true;
        return super.charTyped(event);
    }

    /**
     * Copies the search text into the panel's filter query; each path that edits the search field
     * calls this.
     */
    private void syncSearchToFilter() {
        this.bindingPanel.getFilterState().setQuery(this.env.bindingSearchField().getText());
    }

    @Override
    public void tick() {
        this.env.tick();
        this.bindingPanel.tick();
    }

    @Override
    public void onClose() {
        this.bindingPanel.onDeactivated();
        this.env.finalizeBeforeClose();
        BindingRegistry registry = ControlFlex.getBindingRegistry();
        if (registry != null) {
            registry.saveBindings();
        }
        TemplateManager tm = ControlFlex.getTemplateManager();
        if (tm != null) tm.flushClientConfigIfDirty();
        MCCompat.setScreen(this.minecraft, parentScreen);
    }

    /**
     * The two add entries are always enabled; the reset entries are enabled only when the layer
     * has overrides or page changes.
     */
    private java.util.List<com.peldeto.controlflex.gui.menu.MoreMenuItem> buildMoreMenuItems() {
        TemplateManager tm = ControlFlex.getTemplateManager();
        boolean canResetBindings = tm != null && tm.hasPageModifications(this.layer);
        boolean canResetActions = com.peldeto.controlflex.compat.ModCompatManager.getInstance()
                .getLayerMembershipStore().hasOverridesOnLayer(this.layer);
        return java.util.List.of(
                new com.peldeto.controlflex.gui.menu.MoreMenuItem(
                        I18n.get("controlflex.key_mapping.add_binding"), true, this::openAddOverlay),
                new com.peldeto.controlflex.gui.menu.MoreMenuItem(
                        I18n.get("controlflex.vkbm.add_binding"), true,
                        () -> this.env.openVirtualKbmAddModal(this.layer)),
                new com.peldeto.controlflex.gui.menu.MoreMenuItem(
                        I18n.get("controlflex.menu.reset_layer_actions"), canResetActions, this::resetLayerActionList),
                new com.peldeto.controlflex.gui.menu.MoreMenuItem(
                        I18n.get("controlflex.menu.reset_layer_bindings"), canResetBindings, this::resetLayerBindings)
        );
    }

    /**
     * Does nothing unless both managers exist; the list scrolls back to the top because its rows
     * change.
     */
    private void resetLayerBindings() {
        TemplateManager tm = ControlFlex.getTemplateManager();
        BindingRegistry registry = ControlFlex.getBindingRegistry();
        if (tm == null || registry == null) return;
        tm.resetCurrentProfilePage(this.layer, registry);
        this.bindingPanel.setScrollOffset(0);
    }

    private void resetLayerActionList() {
        com.peldeto.controlflex.compat.LayerMembershipStore store =
                com.peldeto.controlflex.compat.ModCompatManager.getInstance().getLayerMembershipStore();
        // When clearLayer returns false, nothing is saved and the row cache is left as is.
        if (!store.clearLayer(this.layer)) return;
        store.save();
        // The cached rows are dropped so the panel rebuilds them from the cleared membership.
        BindingPanelCache.invalidateAllRawRows();
        this.bindingPanel.setScrollOffset(0);
    }

    /**
     * Replaces any overlay already open with a fresh one for this layer.
     */
    public void openAddOverlay() {
        this.addOverlay = new KeyMappingAddOverlay(this.layer);
    }

    /**
     * Gives code outside this screen access to the panel and environment it owns.
     */
    public BindingPanel bindingPanel() {
        return this.bindingPanel;
    }

    public BindingPanelEnvironment environment() {
        return this.env;
    }
}
