/*
 * Draws and drives a right-click menu for one binding row, plus two modal dialogs: one shows
 * details of the action, the other confirms moving its binding between the game and GUI layers. A
 * single View field works as a state machine. open() shows the menu, menu items switch to the
 * detail or confirm view, and close() returns to CLOSED and clears pending state. Layouts are
 * never stored: each render, click and scroll rebuilds them from the font, screen size and fields,
 * so drawing and hit-testing share one geometry. Callers pass in render, click and scroll events
 * with the registry and screen size, and clicks and scrolls return true when consumed.
 */
package com.peldeto.controlflex.gui.menu;

import com.peldeto.controlflex.ControlFlex;
import com.peldeto.controlflex.binding.ActionBinding;
import com.peldeto.controlflex.binding.ActionCategory;
import com.peldeto.controlflex.binding.ActionDispatcher;
import com.peldeto.controlflex.binding.BindingMapper;
import com.peldeto.controlflex.binding.BindingRegistry;
import com.peldeto.controlflex.compat.BindingLayerTransfer;
import com.peldeto.controlflex.compat.MCCompat;
import com.peldeto.controlflex.compat.ModCompatManager;
import com.peldeto.controlflex.gui.SettingsScreen;
import com.peldeto.controlflex.gui.panel.BindingPanel;
import com.peldeto.controlflex.gui.util.GuiHelper;
import com.mojang.blaze3d.platform.cursor.CursorTypes;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;

/**
 * 绑定列表行右键上下文菜单 — 渲染与交互。
 * 右键菜单、详情模态框、层迁移确认模态框。
 */
public class BindingRowContextMenu {

    /**
     * Wrap width in pixels for the menu title and each item label; it also caps the menu's text
     * column in computeContextMenuLayout.
     */
    private static final int MENU_MAX_TEXT_WIDTH = 200;
    /**
     * Modals may use up to this fraction of the screen width and height, minus the border, with
     * floors of 120 and 80 pixels in computeModalLayout.
     */
    private static final float MODAL_MAX_SCREEN_WIDTH_RATIO = 0.8f;
    private static final float MODAL_MAX_SCREEN_HEIGHT_RATIO = 0.8f;

    /**
     * Added to each item's height, with half of it above the text; it is also the space between
     * the title rule and the first item.
     */
    private static final int MENU_ITEM_V_PAD = 4;
    private static final int MENU_ITEM_GAP = 2;
    /**
     * Space between body sections of a modal; modalBodyHeight counts it only between sections.
     */
    private static final int MODAL_SECTION_GAP = 4;

    /**
     * The button row is BTN_ROW_PAD * 2 + BTN_H = 28 pixels tall, with the buttons centered
     * vertically in it.
     */
    private static final int BTN_ROW_PAD = 6;
    private static final int BTN_GAP = 8;
    private static final int BTN_ROW_BG = 0xFF2A2A2A;
    private static final int BTN_W = 48;
    private static final int BTN_H = 16;

    /**
     * Offset from the click point to the menu's top-left corner, applied in open before any
     * clamping to the screen.
     */
    private static final int MENU_OPEN_OFFSET_X = 8;
    private static final int MENU_OPEN_OFFSET_Y = 6;

    /**
     * Colors are ARGB; the hover highlight is translucent, so the item text and frame show through
     * it.
     */
    private static final int HOVER_HIGHLIGHT = 0x50335577;
    private static final int TITLE_COLOR = 0xFFFFFFFF;
    private static final int DISABLED_COLOR = 0xFF666666;
    private static final int SEPARATOR_PAD = 3;

    /**
     * Current visible state. open moves CLOSED to CONTEXT_MENU, menu items move on to DETAIL or
     * TRANSFER_CONFIRM, and close returns to CLOSED from any state.
     */
    private enum View {
        CLOSED,
        CONTEXT_MENU,
        DETAIL,
        TRANSFER_CONFIRM
    }

    /**
     * Tells handleMenuClick which action a clicked item triggers.
     */
    private enum MenuItemKind {
        DETAILS,
        TRANSFER
    }

    private View view = View.CLOSED;
    /**
     * Requested menu origin with the open offsets already added; the drawn position is clamped
     * again on every frame.
     */
    private int menuX, menuY;

    /**
     * Set by open and read by every layout and transfer step, so all of them describe the row the
     * menu was opened on.
     */
    private String actionId;
    private String displayName;
    /**
     * Holds "gui" or "main" while a transfer awaits confirmation and null otherwise;
     * executeTransfer does nothing for any other value.
     */
    private String pendingTargetLayer;
    /**
     * Pixel scroll positions of the two modal bodies, kept between 0 and the layout's maxScroll;
     * close and the view-entering methods reset them to 0.
     */
    private int confirmScrollOffset;
    private int detailScrollOffset;

    public boolean isOpen() {
        return view != View.CLOSED;
    }

    public boolean isConfirmOpen() {
        return view == View.TRANSFER_CONFIRM;
    }

    /**
     * True for the two full-screen modals but not for the small context menu.
     */
    public boolean isModalOpen() {
        return view == View.DETAIL || view == View.TRANSFER_CONFIRM;
    }

    /**
     * Scroll offsets are left alone here; they are zeroed when a modal view is entered or by
     * close.
     */
    public void open(int x, int y, String actionId, String displayName) {
        this.view = View.CONTEXT_MENU;
        this.menuX = x + MENU_OPEN_OFFSET_X;
        this.menuY = y + MENU_OPEN_OFFSET_Y;
        this.actionId = actionId;
        this.displayName = displayName;
        this.pendingTargetLayer = null;
    }

    public void close() {
        this.view = View.CLOSED;
        this.pendingTargetLayer = null;
        this.confirmScrollOffset = 0;
        this.detailScrollOffset = 0;
    }

    /**
     * Scrolls whichever modal is open and returns whether the event was consumed; the context menu
     * view never scrolls.
     */
    public boolean handleScroll(double mouseX, double mouseY, double scrollDelta,
            BindingRegistry registry, int screenWidth, int screenHeight) {
        if (scrollDelta == 0
                || (view != View.TRANSFER_CONFIRM && view != View.DETAIL)) {
            return false;
        }
        // The confirm layout reads bindings from the registry when the target is not "gui", so no
        // confirm layout can be built without one.
        if (view == View.TRANSFER_CONFIRM && registry == null) {
            return false;
        }

        Font font = Minecraft.getInstance().font;
        ModalLayout layout = view == View.TRANSFER_CONFIRM
                ? computeConfirmLayout(font, registry, screenWidth, screenHeight)
                : computeDetailLayout(font, screenWidth, screenHeight);
        // A modal whose body fits has nothing to scroll, but it still reports wheel events over
        // its frame as consumed.
        if (layout.maxScroll() <= 0) {
            return mouseX >= layout.outerX() && mouseX < layout.outerX() + layout.outerW()
                    && mouseY >= layout.outerY() && mouseY < layout.outerY() + layout.outerH();
        }
        if (mouseX < layout.outerX() || mouseX >= layout.outerX() + layout.outerW()
                || mouseY < layout.outerY() || mouseY >= layout.outerY() + layout.outerH()) {
            return false;
        }

        // One notch moves about one text line. At a 9-pixel line height, a delta of 1.0 gives 9
        // pixels, and a delta of 0.1 rounds to 1, so small deltas still move.
        int step = (int) Math.max(1, Math.round(Math.abs(scrollDelta) * font.lineHeight));
        if (view == View.TRANSFER_CONFIRM) {
            // A positive delta scrolls up toward offset 0; a negative one moves down, capped at
            // maxScroll.
            if (scrollDelta > 0) {
                confirmScrollOffset = Math.max(0, confirmScrollOffset - step);
            } else {
                confirmScrollOffset = Math.min(layout.maxScroll(), confirmScrollOffset + step);
            }
        } else {
            if (scrollDelta > 0) {
                detailScrollOffset = Math.max(0, detailScrollOffset - step);
            } else {
                detailScrollOffset = Math.min(layout.maxScroll(), detailScrollOffset + step);
            }
        }
        return true;
    }

    /**
     * Draws only the current view; nothing is drawn while closed or when no registry is given.
     */
    public void extractRenderState(GuiGraphicsExtractor g, int screenWidth, int screenHeight,
            int mouseX, int mouseY, BindingRegistry registry) {
        if (!isOpen() || registry == null)
            return;

        switch (view) {
            case CONTEXT_MENU -> renderContextMenu(g, screenWidth, screenHeight, mouseX, mouseY);
            case DETAIL -> renderDetailModal(g, screenWidth, screenHeight, mouseX, mouseY);
            case TRANSFER_CONFIRM -> renderConfirmModal(g, screenWidth, screenHeight, mouseX, mouseY, registry);
            default -> {}
        }
    }

    /**
     * Only button 1 is handled, in every view; other buttons, or a missing registry, leave the
     * event unconsumed.
     */
    public boolean handleClick(double mouseX, double mouseY, int button,
            BindingRegistry registry, int screenWidth, int screenHeight) {
        if (!isOpen())
            return false;
        if (button != 1)
            return false;
        if (registry == null)
            return false;

        return switch (view) {
            case CONTEXT_MENU -> handleMenuClick(mouseX, mouseY, registry, screenWidth, screenHeight);
            case DETAIL -> handleDetailClick(mouseX, mouseY, screenWidth, screenHeight);
            case TRANSFER_CONFIRM -> handleConfirmClick(mouseX, mouseY, registry, screenWidth, screenHeight);
            default -> false;
        };
    }

    private void renderContextMenu(GuiGraphicsExtractor g, int screenWidth, int screenHeight, int mouseX, int mouseY) {
        Font font = Minecraft.getInstance().font;
        // Uses the same layout call as handleMenuClick, so hit areas line up with what is drawn.
        ContextMenuLayout layout = computeContextMenuLayout(font, screenWidth, screenHeight);

        g.pose().pushMatrix();
        g.pose().translate(0, 0);
        GuiHelper.drawTooltipChrome(g, layout.outerX(), layout.outerY(), layout.boxW(), layout.boxH());

        // Text starts inside the border and padding. itemW is the box width minus both horizontal
        // paddings and also sets the width of the hover band.
        int textX = layout.outerX() + layout.border() + layout.padX();
        int y = layout.outerY() + layout.border() + layout.padY();
        int itemW = layout.boxW() - layout.padX() * 2;

        for (FormattedCharSequence line : layout.titleLines()) {
            g.text(font, line, textX, y, TITLE_COLOR);
            y += font.lineHeight;
        }
        // The title block ends with SEPARATOR_PAD, a 1-pixel rule, then MENU_ITEM_V_PAD, so items
        // start 7 pixels below the titles. This matches titleEndY in handleMenuClick (3 + 1 + 3).
        y += SEPARATOR_PAD;
        g.fill(textX, y, textX + itemW, y + 1, 0xFF555555);
        y += MENU_ITEM_V_PAD;

        for (ContextMenuItem item : layout.items()) {
            drawMenuItem(g, font, textX, y, itemW, item.lines(),
                    mouseX, mouseY, item.enabled());
            // Advances by the same itemH and gap that computeContextMenuLayout summed for the box
            // height.
            y += item.itemH() + MENU_ITEM_GAP;
        }
        g.pose().popMatrix();
    }

    private void renderDetailModal(GuiGraphicsExtractor g, int screenWidth, int screenHeight, int mouseX, int mouseY) {
        Font font = Minecraft.getInstance().font;
        ModalLayout layout = computeDetailLayout(font, screenWidth, screenHeight);
        // The layout is rebuilt every frame from the screen size, so a stored offset can exceed a
        // smaller new maxScroll; clamping keeps the body from being drawn past its end.
        detailScrollOffset = Math.min(detailScrollOffset, layout.maxScroll());

        // The detail modal has one close button; passing -1 and a null label suppresses the second
        // button.
        renderStyledModal(g, font, screenWidth, screenHeight, mouseX, mouseY, layout,
                I18n.get("controlflex.binding_panel.detail.title"),
                detailScrollOffset,
                layout.primaryBtnX(), -1,
                I18n.get("controlflex.binding_panel.detail.close"),
                null,
                0xFF555555, 0);
    }

    private void renderConfirmModal(GuiGraphicsExtractor g, int screenWidth, int screenHeight,
            int mouseX, int mouseY, BindingRegistry registry) {
        Font font = Minecraft.getInstance().font;
        ModalLayout layout = computeConfirmLayout(font, registry, screenWidth, screenHeight);
        confirmScrollOffset = Math.min(confirmScrollOffset, layout.maxScroll());

        // Primary confirms and secondary cancels, with green and red hover fills respectively.
        renderStyledModal(g, font, screenWidth, screenHeight, mouseX, mouseY, layout,
                I18n.get("controlflex.binding_panel.layer_transfer.confirm_title"),
                confirmScrollOffset,
                layout.primaryBtnX(), layout.secondaryBtnX(),
                I18n.get("controlflex.binding_panel.layer_transfer.confirm"),
                I18n.get("controlflex.binding_panel.layer_transfer.cancel"),
                0xFF44AA44, 0xFFAA4444);
    }

    /**
     * Shared drawing for both modals, in order: dim the whole screen, draw the frame and header,
     * draw the body clipped to its viewport, then the scrollbar, the button row and the buttons.
     */
    private void renderStyledModal(GuiGraphicsExtractor g, Font font, int screenWidth, int screenHeight,
            int mouseX, int mouseY,
            ModalLayout layout,
            String title,
            int scrollOffset,
            int primaryBtnX, int secondaryBtnX,
            String primaryLabel, String secondaryLabel,
            int primaryHoverColor, int secondaryHoverColor) {
        g.pose().pushMatrix();
        g.pose().translate(0, 0);
        g.fill(0, 0, screenWidth, screenHeight, 0x66000000);
        GuiHelper.drawTooltipChrome(g, layout.outerX(), layout.outerY(), layout.innerW(), layout.innerH());
        renderModalHeader(g, font, title, layout);

        // The scissor limits body text to the viewport between bodyTop and bodyBottom. Lines are
        // shifted up by scrollOffset, so lines scrolled out of view are cut off instead of
        // covering the header or buttons.
        g.enableScissor(layout.textX(), layout.bodyTop(),
                layout.textX() + layout.contentW(), layout.bodyBottom());
        int bodyY = layout.bodyTop() - scrollOffset;
        for (ModalBodyLine line : layout.bodyLines()) {
            bodyY = drawWrappedLines(g, font, layout.textX(), bodyY, line.lines(), line.color());
            bodyY += MODAL_SECTION_GAP;
        }
        g.disableScissor();

        if (layout.maxScroll() > 0) {
            drawModalScrollbar(g, layout, scrollOffset);
        }

        // The button row background spans the full inner width, from btnRowTop to the inner bottom
        // edge.
        g.fill(layout.outerX() + layout.border(), layout.btnRowTop(),
                layout.outerX() + layout.border() + layout.innerW(),
                layout.outerY() + layout.border() + layout.innerH(),
                BTN_ROW_BG);

        drawButton(g, font, primaryBtnX, layout.btnY(), primaryLabel, mouseX, mouseY, primaryHoverColor);
        // A second button is drawn only when both a non-negative x and a label are given.
        if (secondaryBtnX >= 0 && secondaryLabel != null) {
            drawButton(g, font, secondaryBtnX, layout.btnY(), secondaryLabel, mouseX, mouseY, secondaryHoverColor);
        }

        g.pose().popMatrix();
    }

    private static void renderModalHeader(GuiGraphicsExtractor g, Font font, String title, ModalLayout layout) {
        drawModalTitle(g, font, title, layout.textX(), layout.textY());
        // The rule sits SEPARATOR_PAD below the title line; modalHeaderBlockHeight adds one more
        // line height after this 1-pixel rule before the body begins.
        int sepY = layout.textY() + font.lineHeight + SEPARATOR_PAD;
        g.fill(layout.textX(), sepY, layout.textX() + layout.contentW(), sepY + 1, 0xFF555555);
    }

    private static void drawModalTitle(GuiGraphicsExtractor g, Font font, String title, int x, int y) {
        g.text(font, modalTitleComponent(title), x, y, TITLE_COLOR);
    }

    private static Component modalTitleComponent(String title) {
        // modalTitleWidth measures this same bold component, so the extra width of bold glyphs is
        // counted when sizing the modal.
        return Component.literal(title).withStyle(Style.EMPTY.withBold(true));
    }

    private static int modalTitleWidth(Font font, String title) {
        return font.width(modalTitleComponent(title));
    }

    /**
     * Draws a 2-pixel track 4 pixels in from the inner right edge, with a thumb sized by the
     * visible share of the body.
     */
    private static void drawModalScrollbar(GuiGraphicsExtractor g, ModalLayout layout, int scrollOffset) {
        int trackX = layout.outerX() + layout.border() + layout.innerW() - 4;
        int trackTop = layout.bodyTop();
        int trackBottom = layout.bodyBottom();
        int trackH = trackBottom - trackTop;
        // Tracks of 4 pixels or less are skipped as too short to hold a thumb.
        if (trackH <= 4)
            return;

        g.fill(trackX, trackTop, trackX + 2, trackBottom, 0xFF444444);
        // Thumb height is the viewport's share of the natural height times the track, at least 8
        // pixels. Example: viewport 134, natural 200 and track 134 give 89, leaving 45 of travel,
        // so an offset of 33 out of maxScroll 66 places the thumb 22 pixels down. The products use
        // long so they cannot overflow int.
        int thumbH = Math.max(8, (int) ((long) layout.bodyViewportH() * trackH / layout.bodyNaturalH()));
        int thumbTravel = trackH - thumbH;
        int thumbY = trackTop;
        if (layout.maxScroll() > 0 && thumbTravel > 0) {
            thumbY += (int) ((long) scrollOffset * thumbTravel / layout.maxScroll());
        }
        g.fill(trackX, thumbY, trackX + 2, thumbY + thumbH, 0xFF888888);
    }

    /**
     * A click outside the box closes the menu, a click on the title area does nothing, and a click
     * on an item acts. Any other click inside the box closes it, and every path reports the click
     * as consumed.
     */
    private boolean handleMenuClick(double mouseX, double mouseY, BindingRegistry registry,
            int screenWidth, int screenHeight) {
        ContextMenuLayout layout = computeContextMenuLayout(Minecraft.getInstance().font, screenWidth, screenHeight);

        if (mouseX < layout.outerX() || mouseX >= layout.outerX() + layout.outerW()
                || mouseY < layout.outerY() || mouseY >= layout.outerY() + layout.outerH()) {
            close();
            return true;
        }

        int itemX = layout.outerX() + layout.border() + layout.padX();
        int itemW = layout.boxW() - layout.padX() * 2;
        Font font = Minecraft.getInstance().font;
        // Must match where renderContextMenu starts the items, or clicks would land on a different
        // item than the one drawn under the cursor.
        int titleEndY = layout.outerY() + layout.border() + layout.padY()
                + layout.titleLines().size() * font.lineHeight
                + SEPARATOR_PAD + 1 + SEPARATOR_PAD;

        if (mouseY < titleEndY)
            return true;

        int itemY = titleEndY;
        for (ContextMenuItem item : layout.items()) {
            // Walks the items with the same heights and gaps used for drawing; a click in a gap
            // between items falls through to the close below.
            if (hitItem(mouseX, mouseY, itemX, itemY, itemW, item.itemH())) {
                if (item.kind() == MenuItemKind.DETAILS) {
                    openDetailView();
                } else if (item.kind() == MenuItemKind.TRANSFER && item.enabled()
                        && item.targetLayer() != null) {
                    beginTransfer(item.targetLayer(), registry);
                }
                return true;
            }
            itemY += item.itemH() + MENU_ITEM_GAP;
        }

        close();
        return true;
    }

    private boolean handleDetailClick(double mouseX, double mouseY, int screenWidth, int screenHeight) {
        ModalLayout layout = computeDetailLayout(Minecraft.getInstance().font, screenWidth, screenHeight);
        return handleModalClick(mouseX, mouseY, layout,
                layout.primaryBtnX(), -1, false, null);
    }

    private boolean handleConfirmClick(double mouseX, double mouseY, BindingRegistry registry,
            int screenWidth, int screenHeight) {
        ModalLayout layout = computeConfirmLayout(Minecraft.getInstance().font, registry, screenWidth, screenHeight);
        return handleModalClick(mouseX, mouseY, layout,
                layout.primaryBtnX(), layout.secondaryBtnX(), true, registry);
    }

    /**
     * Shared click handling for both dialogs. A click outside the frame closes it, a button hit
     * acts, and any other click inside is consumed without change.
     */
    private boolean handleModalClick(double mouseX, double mouseY, ModalLayout layout,
            int primaryBtnX, int secondaryBtnX,
            boolean confirmAction, BindingRegistry registry) {
        if (mouseX < layout.outerX() || mouseX >= layout.outerX() + layout.outerW()
                || mouseY < layout.outerY() || mouseY >= layout.outerY() + layout.outerH()) {
            close();
            return true;
        }

        if (mouseX >= primaryBtnX && mouseX < primaryBtnX + BTN_W
                && mouseY >= layout.btnY() && mouseY < layout.btnY() + BTN_H) {
            // executeTransfer must run before close, because close clears pendingTargetLayer,
            // which executeTransfer reads to choose a direction.
            if (confirmAction && registry != null) {
                executeTransfer(registry);
            }
            close();
            return true;
        }
        if (secondaryBtnX >= 0 && mouseX >= secondaryBtnX && mouseX < secondaryBtnX + BTN_W
                && mouseY >= layout.btnY() && mouseY < layout.btnY() + BTN_H) {
            close();
            return true;
        }
        return true;
    }

    /**
     * Sizes and places the menu: the wrapped title, a DETAILS item, then one TRANSFER item whose
     * label and enabled state come from resolveTransferOption.
     */
    private ContextMenuLayout computeContextMenuLayout(Font font, int screenWidth, int screenHeight) {
        int border = 1;
        int padX = 6;
        int padY = 4;

        List<FormattedCharSequence> titleLines = wrapText(font,
                I18n.get("controlflex.binding_panel.context.action_title", displayName),
                MENU_MAX_TEXT_WIDTH);
        List<ContextMenuItem> items = new ArrayList<>();
        items.add(buildMenuItem(font, I18n.get("controlflex.binding_panel.context.details"),
                MenuItemKind.DETAILS, true, null));

        TransferOption transfer = resolveTransferOption(actionId);
        items.add(buildMenuItem(font, transfer.label(), MenuItemKind.TRANSFER,
                transfer.enabled(), transfer.targetLayer()));

        int maxLineW = maxLineWidth(font, titleLines);
        // Example at a 9-pixel line height: one title line and two one-line items give 9 + 7 + 13
        // + 2 + 13 = 44, so boxH is 52 and outerH is 54.
        int contentH = titleLines.size() * font.lineHeight + SEPARATOR_PAD + 1 + SEPARATOR_PAD;
        for (int i = 0; i < items.size(); i++) {
            ContextMenuItem item = items.get(i);
            maxLineW = Math.max(maxLineW, item.contentW());
            contentH += item.itemH();
            if (i < items.size() - 1) {
                contentH += MENU_ITEM_GAP;
            }
        }

        // The min keeps the text column at most MENU_MAX_TEXT_WIDTH wide, and horizontal padding
        // is then added on both sides.
        int boxW = Math.min(maxLineW, MENU_MAX_TEXT_WIDTH) + padX * 2;
        int boxH = contentH + padY * 2;
        int outerW = boxW + border * 2;
        int outerH = boxH + border * 2;

        // Clamped so the whole menu stays at least 5 pixels inside the screen edges.
        int outerX = clampX(menuX, outerW, screenWidth);
        int outerY = clampY(menuY, outerH, screenHeight);

        return new ContextMenuLayout(outerX, outerY, boxW, boxH, outerW, outerH,
                border, padX, padY, titleLines, items);
    }

    /**
     * Builds the detail rows: id, localized name, category and layer, plus a tip only when the
     * compat manager reports one. The result is laid out with one button.
     */
    private ModalLayout computeDetailLayout(Font font, int screenWidth, int screenHeight) {
        ModCompatManager mcm = ModCompatManager.getInstance();
        List<ModalBodyLine> bodyLines = new ArrayList<>();
        bodyLines.add(detailField(font, I18n.get("controlflex.binding_panel.detail.id"),
                resolveDetailId(actionId), screenWidth));
        bodyLines.add(detailField(font, I18n.get("controlflex.binding_panel.detail.action"),
                BindingRegistry.getActionLocalizedName(actionId), screenWidth));
        bodyLines.add(detailField(font, I18n.get("controlflex.binding_panel.detail.category"),
                resolveCategoryLabel(actionId), screenWidth));
        bodyLines.add(detailField(font, I18n.get("controlflex.binding_panel.detail.layer"),
                resolveLayerLabel(actionId), screenWidth));
        if (mcm.hasTip(actionId)) {
            bodyLines.add(detailField(font, I18n.get("controlflex.binding_panel.detail.tip"),
                    mcm.getTipText(actionId), screenWidth));
        }

        return computeModalLayout(font, screenWidth, screenHeight,
                I18n.get("controlflex.binding_panel.detail.title"),
                bodyLines, 1);
    }

    /**
     * Repeats computeModalLayout's width math, so each field wraps to the same text width the
     * modal will use; on a 320-pixel screen that is 254 - 16 = 238. Label and value are joined
     * with nothing inserted between them.
     */
    private static ModalBodyLine detailField(Font font, String label, String value, int screenWidth) {
        int border = 1;
        int padX = 8;
        int maxInnerW = Math.max(120, (int) (screenWidth * MODAL_MAX_SCREEN_WIDTH_RATIO) - border * 2);
        int textWrapWidth = maxInnerW - padX * 2;
        String text = label + value;
        return new ModalBodyLine(wrapText(font, text, textWrapWidth), TITLE_COLOR);
    }

    /**
     * Measures the wrapped label. itemH is the line count times the line height plus
     * MENU_ITEM_V_PAD, for example 13 for one line at height 9.
     */
    private static ContextMenuItem buildMenuItem(Font font, String label,
            MenuItemKind kind, boolean enabled, String targetLayer) {
        List<FormattedCharSequence> lines = wrapText(font, label, MENU_MAX_TEXT_WIDTH);
        int contentW = 0;
        for (FormattedCharSequence line : lines) {
            contentW = Math.max(contentW, font.width(line));
        }
        int itemH = lines.size() * font.lineHeight + MENU_ITEM_V_PAD;
        return new ContextMenuItem(lines, contentW, itemH, kind, enabled, targetLayer);
    }

    /**
     * Enters the detail view at the top of its body, and clears the settings screen's hovered tip
     * text when that screen is showing.
     */
    private void openDetailView() {
        this.detailScrollOffset = 0;
        this.view = View.DETAIL;
        if (MCCompat.getScreen(Minecraft.getInstance()) instanceof SettingsScreen ss) {
            ss.setHoveredTipText(null);
        }
    }

    /**
     * Records the target layer that the confirm modal and executeTransfer will read; the registry
     * parameter is not used here.
     */
    private void beginTransfer(String targetLayer, BindingRegistry registry) {
        this.pendingTargetLayer = targetLayer;
        this.confirmScrollOffset = 0;
        this.view = View.TRANSFER_CONFIRM;
        if (MCCompat.getScreen(Minecraft.getInstance()) instanceof SettingsScreen ss) {
            ss.setHoveredTipText(null);
        }
    }

    /**
     * Carries out the confirmed move: "gui" moves the action to the GUI layer and "main" to the
     * game layer, while any other value changes nothing. Toolbar floaters on the binding panel are
     * then dismissed when that panel is current.
     */
    private void executeTransfer(BindingRegistry registry) {
        if ("gui".equals(pendingTargetLayer)) {
            BindingLayerTransfer.transferToGui(actionId, registry);
        } else if ("main".equals(pendingTargetLayer)) {
            BindingLayerTransfer.transferToGame(actionId, registry);
        }
        if (MCCompat.getScreen(Minecraft.getInstance()) instanceof SettingsScreen ss
                && ss.getCurrentPanel() instanceof BindingPanel bp) {
            bp.dismissBindingToolbarFloaters();
        }
    }

    /**
     * Builds three body sections: a summary (bound or unbound variant), an impact note for the
     * direction, and a restore note. Each is wrapped to the same width computeModalLayout uses.
     */
    private ModalLayout computeConfirmLayout(Font font, BindingRegistry registry, int screenWidth, int screenHeight) {
        // Any target other than "gui", including null, is described as the game layer.
        String targetLabel = "gui".equals(pendingTargetLayer)
                ? I18n.get("controlflex.binding_panel.layer_transfer.target_gui")
                : I18n.get("controlflex.binding_panel.layer_transfer.target_game");

        String bindingLabel = bindingDisplayForConfirm(registry);
        // An empty binding label selects the unbound summary, which takes no button text.
        String summary = bindingLabel.isEmpty()
                ? I18n.get("controlflex.binding_panel.layer_transfer.confirm_summary_unbound",
                        displayName, targetLabel)
                : I18n.get("controlflex.binding_panel.layer_transfer.confirm_summary_bound",
                        displayName, targetLabel, bindingLabel);
        String impact = "gui".equals(pendingTargetLayer)
                ? I18n.get("controlflex.binding_panel.layer_transfer.confirm_impact_gui")
                : I18n.get("controlflex.binding_panel.layer_transfer.confirm_impact_game");
        String restore = I18n.get("controlflex.binding_panel.layer_transfer.confirm_restore");

        int border = 1;
        int padX = 8;
        int maxInnerW = Math.max(120, (int) (screenWidth * MODAL_MAX_SCREEN_WIDTH_RATIO) - border * 2);
        int textWrapWidth = maxInnerW - padX * 2;

        List<ModalBodyLine> bodyLines = List.of(
                new ModalBodyLine(wrapText(font, summary, textWrapWidth), TITLE_COLOR),
                new ModalBodyLine(wrapText(font, impact, textWrapWidth), 0xFFFFCC88),
                new ModalBodyLine(wrapText(font, restore, textWrapWidth), 0xFFAAAAAA));

        return computeModalLayout(font, screenWidth, screenHeight,
                I18n.get("controlflex.binding_panel.layer_transfer.confirm_title"),
                bodyLines, 2);
    }

    /**
     * Computes the full modal geometry once, so drawing and clicks share it. Example at 320x240
     * with line height 9: maxInnerW 254, maxInnerH 190, header 22 and button row 28, so the body
     * viewport is capped at 190 - 6 - 22 - 28 = 134. A 200-pixel body then scrolls by up to 66.
     */
    private static ModalLayout computeModalLayout(Font font, int screenWidth, int screenHeight,
            String title,
            List<ModalBodyLine> bodyLines,
            int btnCount) {
        int border = 1;
        int padX = 8;
        int padY = 6;

        int maxInnerW = Math.max(120, (int) (screenWidth * MODAL_MAX_SCREEN_WIDTH_RATIO) - border * 2);
        int maxInnerH = Math.max(80, (int) (screenHeight * MODAL_MAX_SCREEN_HEIGHT_RATIO) - border * 2);
        int textWrapWidth = maxInnerW - padX * 2;

        int titleW = modalTitleWidth(font, title);
        int maxLineW = titleW;
        for (ModalBodyLine line : bodyLines) {
            maxLineW = Math.max(maxLineW, maxLineWidth(font, line.lines()));
        }

        // contentW is the widest of the title and body lines, capped at the wrap width.
        int contentW = Math.min(textWrapWidth, maxLineW);
        int headerBlockH = modalHeaderBlockHeight(font);
        int bodyNaturalH = modalBodyHeight(font, bodyLines);
        int btnRowH = BTN_ROW_PAD * 2 + BTN_H;
        // The body viewport never drops below one line height, even on very small screens.
        int maxBodyViewportH = Math.max(font.lineHeight, maxInnerH - padY - headerBlockH - btnRowH);
        int bodyViewportH = Math.min(bodyNaturalH, maxBodyViewportH);
        int maxScroll = Math.max(0, bodyNaturalH - bodyViewportH);

        int innerW = Math.min(maxInnerW, contentW + padX * 2);
        // Only top padding is added; the button row closes off the bottom of the box.
        int innerH = padY + headerBlockH + bodyViewportH + btnRowH;
        int outerW = innerW + border * 2;
        int outerH = innerH + border * 2;
        // Centered on screen, but never closer than 5 pixels to the top or left edge.
        int outerX = Math.max(5, (screenWidth - outerW) / 2);
        int outerY = Math.max(5, (screenHeight - outerH) / 2);

        int textX = outerX + border + padX;
        int textY = outerY + border + padY;
        int bodyTop = textY + headerBlockH;
        int bodyBottom = bodyTop + bodyViewportH;
        int btnRowTop = outerY + border + innerH - btnRowH;
        // Buttons are centered vertically in the row, (28 - 16) / 2 = 6 pixels below its top.
        int btnY = btnRowTop + (btnRowH - BTN_H) / 2;

        // Buttons are right-aligned padX inside the inner edge. With two, secondary is rightmost
        // and primary sits BTN_GAP to its left: for btnRight 280, secondary is at 232 and primary
        // at 176. With one, primary takes the rightmost slot and secondaryBtnX stays -1.
        int secondaryBtnX = -1;
        int btnRight = outerX + border + innerW - padX;
        int primaryBtnX;
        if (btnCount >= 2) {
            secondaryBtnX = btnRight - BTN_W;
            primaryBtnX = secondaryBtnX - BTN_GAP - BTN_W;
        } else {
            primaryBtnX = btnRight - BTN_W;
        }

        return new ModalLayout(outerX, outerY, innerW, innerH, outerW, outerH,
                border, contentW, textX, textY, bodyTop, bodyBottom,
                bodyViewportH, bodyNaturalH, maxScroll, bodyLines,
                btnRowTop, btnY, primaryBtnX, secondaryBtnX);
    }

    private static int modalHeaderBlockHeight(Font font) {
        // Title line, separator padding and the 1-pixel rule, then one line height of space before
        // the body.
        return font.lineHeight + SEPARATOR_PAD + 1 + font.lineHeight;
    }

    /**
     * Sums the wrapped line heights, adding MODAL_SECTION_GAP only between sections; an empty list
     * yields 0.
     */
    private static int modalBodyHeight(Font font, List<ModalBodyLine> lines) {
        int h = 0;
        for (int i = 0; i < lines.size(); i++) {
            h += lines.get(i).lines().size() * font.lineHeight;
            if (i < lines.size() - 1) {
                h += MODAL_SECTION_GAP;
            }
        }
        return h;
    }

    /**
     * Prefers a key mapping from the compat manager, then the dispatcher's (tried only when a
     * binding mapper exists), and shows that mapping's name. Otherwise it strips the namespace:
     * "mod:jump" gives "jump", while ":jump" or "jump" is returned whole, since the colon must be
     * past index 0.
     */
    private static String resolveDetailId(String actionId) {
        KeyMapping keyMapping = ModCompatManager.getInstance().getKeyMappingForAction(actionId);
        if (keyMapping != null) {
            return keyMapping.getName();
        }
        BindingMapper mapper = ControlFlex.getBindingMapper();
        if (mapper != null) {
            keyMapping = ActionDispatcher.getMcKeyMapping(actionId);
            if (keyMapping != null) {
                return keyMapping.getName();
            }
        }
        int colon = actionId.indexOf(':');
        return colon > 0 ? actionId.substring(colon + 1) : actionId;
    }

    /**
     * Only mod-compat dynamic actions get an enabled item: non-GUI ones move to "gui" and GUI ones
     * to "main". Other actions get a disabled item whose label is picked from the effective layer
     * or the category.
     */
    private static TransferOption resolveTransferOption(String actionId) {
        ModCompatManager mcm = ModCompatManager.getInstance();
        if (mcm.isModCompatDynamicAction(actionId) && !mcm.isGuiAction(actionId)) {
            return new TransferOption(I18n.get("controlflex.binding_panel.layer_menu.move_to_gui"), true, "gui");
        }
        if (mcm.isModCompatDynamicAction(actionId) && mcm.isGuiAction(actionId)) {
            return new TransferOption(I18n.get("controlflex.binding_panel.layer_menu.move_to_game"), true, "main");
        }
        String disabledLabel;
        if (mcm.isModCompatDynamicAction(actionId)) {
            disabledLabel = "gui".equals(mcm.getEffectiveLayer(actionId))
                    ? I18n.get("controlflex.binding_panel.layer_menu.move_to_game")
                    : I18n.get("controlflex.binding_panel.layer_menu.move_to_gui");
        } else if (!ActionCategory.isGuiCategory(BindingRegistry.getActionCategory(actionId))) {
            disabledLabel = I18n.get("controlflex.binding_panel.layer_menu.move_to_gui");
        } else {
            disabledLabel = I18n.get("controlflex.binding_panel.layer_menu.move_to_game");
        }
        return new TransferOption(disabledLabel, false, null);
    }

    /**
     * Dynamic actions are grouped by the namespace before the first colon (empty when there is
     * none); other actions by their registry category.
     */
    private static String resolveCategoryLabel(String actionId) {
        ModCompatManager mcm = ModCompatManager.getInstance();
        if (mcm.isModCompatDynamicAction(actionId)) {
            int colon = actionId.indexOf(':');
            String modId = colon > 0 ? actionId.substring(0, colon) : "";
            return BindingRegistry.getFilterGroupDisplayName(modId);
        }
        return BindingRegistry.getLocalizedCategory(BindingRegistry.getActionCategory(actionId));
    }

    /**
     * Dynamic actions show their effective layer, with the customized suffix appended when an
     * explicit "gui" override is stored. Other actions derive their layer from whether their
     * category is a GUI category.
     */
    private static String resolveLayerLabel(String actionId) {
        ModCompatManager mcm = ModCompatManager.getInstance();
        String game = I18n.get("controlflex.binding_panel.layer_transfer.target_game");
        String gui = I18n.get("controlflex.binding_panel.layer_transfer.target_gui");
        String customized = I18n.get("controlflex.binding_panel.detail.layer_customized");

        if (mcm.isModCompatDynamicAction(actionId)) {
            String base = "gui".equals(mcm.getEffectiveLayer(actionId)) ? gui : game;
            return mcm.getLayerMembershipStore().hasExplicitOverride(actionId, "gui")
                    ? base + customized
                    : base;
        }
        return ActionCategory.isGuiCategory(BindingRegistry.getActionCategory(actionId)) ? gui : game;
    }

    /**
     * Keeps a 5-pixel margin. Example: with screen width 320, x 300 and width 50, the box reaches
     * 350, past 315, so x becomes 265. The far-edge check is tested before the near-edge one.
     */
    private static int clampX(int x, int w, int screenWidth) {
        if (x + w > screenWidth - 5)
            return screenWidth - w - 5;
        return Math.max(5, x);
    }

    private static int clampY(int y, int h, int screenHeight) {
        if (y + h > screenHeight - 5)
            return screenHeight - h - 5;
        return Math.max(5, y);
    }

    /**
     * Picks the binding named in the confirm text. For a move to the GUI layer it uses the one
     * pickBindingForMigration chooses; otherwise it uses the action's current GUI-layer binding.
     * Returns "" when there is none or it is unbound.
     */
    private String bindingDisplayForConfirm(BindingRegistry registry) {
        ActionBinding b;
        if ("gui".equals(pendingTargetLayer)) {
            b = BindingLayerTransfer.pickBindingForMigration(actionId, registry);
        } else {
            b = registry.getGuiActionBindings().get(actionId);
        }
        return (b != null && b.isBound()) ? b.getButtonsDisplayString() : "";
    }

    /**
     * Wraps text to maxWidth; if splitting yields no lines, the text is used as one line. Every
     * list thus has at least one line, so no section's height collapses to zero.
     */
    private static List<FormattedCharSequence> wrapText(Font font, String text, int maxWidth) {
        List<FormattedCharSequence> lines = font.split(Component.literal(text), maxWidth);
        if (lines.isEmpty()) {
            return List.of(Component.literal(text).getVisualOrderText());
        }
        return lines;
    }

    private static int maxLineWidth(Font font, List<FormattedCharSequence> lines) {
        int max = 0;
        for (FormattedCharSequence line : lines) {
            max = Math.max(max, font.width(line));
        }
        return max;
    }

    /**
     * Draws each line one line height apart and returns the y just below the last line, so
     * sections can be stacked.
     */
    private static int drawWrappedLines(GuiGraphicsExtractor g, Font font, int x, int y,
            List<FormattedCharSequence> lines, int color) {
        for (FormattedCharSequence line : lines) {
            g.text(font, line, x, y, color);
            y += font.lineHeight;
        }
        return y;
    }

    /**
     * Recomputes itemH the same way buildMenuItem does. Disabled items are drawn grey and get no
     * hover highlight or pointer cursor.
     */
    private static void drawMenuItem(GuiGraphicsExtractor g, Font font, int itemX, int itemY, int itemW,
            List<FormattedCharSequence> lines, int mouseX, int mouseY, boolean enabled) {
        int itemH = lines.size() * font.lineHeight + MENU_ITEM_V_PAD;
        int color = enabled ? TITLE_COLOR : DISABLED_COLOR;
        if (enabled && hitItem(mouseX, mouseY, itemX, itemY, itemW, itemH)) {
            g.fill(itemX, itemY, itemX + itemW, itemY + itemH, HOVER_HIGHLIGHT);
            g.requestCursor(CursorTypes.POINTING_HAND);
        }
        // Text starts half of MENU_ITEM_V_PAD below the item top, which centers it within the
        // padded height.
        int textY = itemY + MENU_ITEM_V_PAD / 2;
        for (FormattedCharSequence line : lines) {
            g.text(font, line, itemX, textY, color);
            textY += font.lineHeight;
        }
    }

    /**
     * Half-open rectangle test: the right and bottom edges are outside, so adjacent areas never
     * both match one point.
     */
    private static boolean hitItem(double mouseX, double mouseY, int itemX, int itemY, int itemW, int itemH) {
        return mouseX >= itemX && mouseX < itemX + itemW
                && mouseY >= itemY && mouseY < itemY + itemH;
    }

    /**
     * Highlights the button and requests a pointer on hover, using the same bounds
     * handleModalClick tests. The label is centered in the 48x16 button.
     */
    private static void drawButton(GuiGraphicsExtractor g, Font font, int x, int y,
            String label, int mouseX, int mouseY, int hoverColor) {
        boolean hover = mouseX >= x && mouseX < x + BTN_W
                && mouseY >= y && mouseY < y + BTN_H;
        if (hover) {
            g.fill(x, y, x + BTN_W, y + BTN_H, hoverColor);
            g.requestCursor(CursorTypes.POINTING_HAND);
        }
        int textW = font.width(label);
        int textX = x + (BTN_W - textW) / 2;
        int textY = y + (BTN_H - font.lineHeight) / 2;
        g.text(font, label, textX, textY, TITLE_COLOR);
    }

    /**
     * targetLayer is "gui" or "main" when enabled, and null when disabled.
     */
    private record TransferOption(String label, boolean enabled,
            String targetLayer) {
    }

    /**
     * contentW is the widest wrapped line and itemH the padded height; both feed the box size and
     * the hit-testing.
     */
    private record ContextMenuItem(List<FormattedCharSequence> lines, int contentW, int itemH, MenuItemKind kind,
            boolean enabled, String targetLayer) {
    }

    /**
     * boxW and boxH exclude the border; outerW and outerH include it and are used for
     * outside-click tests.
     */
    private record ContextMenuLayout(int outerX, int outerY, int boxW, int boxH, int outerW, int outerH,
            int border, int padX, int padY, List<FormattedCharSequence> titleLines,
            List<ContextMenuItem> items) {
    }

    private record ModalBodyLine(List<FormattedCharSequence> lines, int color) {
    }

    /**
     * All coordinates are screen pixels. maxScroll is bodyNaturalH minus bodyViewportH, and
     * secondaryBtnX is -1 for single-button modals.
     */
    private record ModalLayout(int outerX, int outerY, int innerW, int innerH, int outerW, int outerH,
            int border, int contentW, int textX, int textY, int bodyTop, int bodyBottom,
            int bodyViewportH, int bodyNaturalH, int maxScroll, List<ModalBodyLine> bodyLines,
            int btnRowTop, int btnY, int primaryBtnX, int secondaryBtnX) {
    }
}
