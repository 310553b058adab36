/*
 * Holds a stack of sub-views that fill the whole edit surface; the top view is drawn and receives
 * all input. pushView and popView deactivate the outgoing view and activate the incoming one after
 * re-reading the surface size. Popping the last view closes the modal and notifies the surface
 * through onEditModalClosed. Each frame draws the top view first and the title bar over it. A
 * click is offered to the title bar (back button, view actions, header band) before it reaches the
 * view.
 */
package com.peldeto.controlflex.gui.panel.radial;

import java.util.ArrayDeque;
import java.util.Deque;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.network.chat.Component;

/**
 * Fills the edit surface with a stack of sub-views and draws a title bar with a back button.
 */
public class RadialEditModal implements RadialEditHost {
    /**
     * The header starts 4px down and is 20px tall; adding the 4px gap makes TITLE_BAR_H 28.
     */
    private static final int HEADER_TOP = 4;
    private static final int HEADER_H = 20;
    private static final int HEADER_TO_CONTENT_GAP = 4;

    private static final int BACK_BTN_SIZE = 12;
    private static final int BACK_BTN_MARGIN = 4;

    /** Vertical space reserved at the top of modal content (title bar + gap). */
    static final int TITLE_BAR_H = HEADER_TOP + HEADER_H + HEADER_TO_CONTENT_GAP;
    private static final int BG_COLOR = 0xFF000000;
    private static final float FOREGROUND_Z = 2f;

    private final RadialEditSurface surface;
    /**
     * The head of the deque is the active view; isOpen is true whenever the deque is non-empty.
     */
    private final Deque<RadialSubView> viewStack = new ArrayDeque<>();

    /**
     * Cached surface size, refreshed by layout() before pushes, pops, renders and clicks, so view
     * bounds follow surface resizes.
     */
    private int surfaceW;
    private int surfaceH;

    public RadialEditModal(RadialEditSurface surface) {
        this.surface = surface;
    }

    public boolean isOpen() {
        return !viewStack.isEmpty();
    }

    public void open(RadialSubView rootView) {
        // Any existing stack is cleared first, with a close notification if it was non-empty,
        // before the new root is pushed.
        closeModal();
        pushView(rootView);
    }

    @Override
    public void pushView(RadialSubView view) {
        // Order: deactivate the old top, refresh the size, size the new view, push it, then
        // activate it, so onActivated sees final bounds with the view on top.
        if (!viewStack.isEmpty()) {
            viewStack.peek().onDeactivated();
        }
        layout();
        view.setBounds(0, 0, surfaceW, surfaceH);
        viewStack.push(view);
        view.onActivated();
    }

    @Override
    public void popView() {
        // Popping the root closes the modal instead of leaving an empty stack.
        if (viewStack.size() <= 1) {
            closeModal();
            return;
        }
        viewStack.pop().onDeactivated();
        layout();
        viewStack.peek().setBounds(0, 0, surfaceW, surfaceH);
        viewStack.peek().onActivated();
    }

    @Override
    public void closeModal() {
        // Returning early on an empty stack keeps the surface from being notified twice.
        if (viewStack.isEmpty()) {
            return;
        }
        while (!viewStack.isEmpty()) {
            viewStack.pop().onDeactivated();
        }
        surface.onEditModalClosed();
    }

    /** Clear view stack without notifying the surface. */
    public void dismissWithoutNotify() {
        // Each view still gets onDeactivated; only the surface callback is skipped.
        while (!viewStack.isEmpty()) {
            viewStack.pop().onDeactivated();
        }
    }

    @Override
    public void showToast(Component message) {
        surface.showEditToast(message);
    }

    @Override
    public int editSurfaceWidth() {
        return surfaceW;
    }

    @Override
    public int editSurfaceHeight() {
        return surfaceH;
    }

    @Override
    public float ringVisualScaleFactor() {
        // Inverse of the surface UI scale, so a scale of 2 gives 0.5; a zero or negative scale
        // gives 1.
        float uiScale = surface.editUiScale();
        return uiScale > 0f ? 1f / uiScale : 1f;
    }

    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float delta) {
        if (viewStack.isEmpty()) {
            return;
        }
        // Size and bounds are refreshed every frame so the view reflows when the surface resizes.
        layout();

        RadialSubView view = viewStack.peek();
        view.setBounds(0, 0, surfaceW, surfaceH);

        g.pose().pushMatrix();
        g.pose().translate(0f, 0f);

        g.fillGradient(0, 0, surfaceW, surfaceH, BG_COLOR, BG_COLOR);
        if (view.pureBlackChrome()) {
            g.fill(0, 0, surfaceW, surfaceH, BG_COLOR);
        }
        // The view draws before the title bar, so the title bar paints over any view content in
        // the header band.
        view.extractRenderState(g, mouseX, mouseY, delta);

        g.pose().pushMatrix();
        g.pose().translate(0f, 0f);
        renderTitleBar(g, view, mouseX, mouseY);
        g.pose().popMatrix();

        g.pose().popMatrix();
    }

    private void renderTitleBar(GuiGraphicsExtractor g, RadialSubView view, int mx, int my) {
        Font font = Minecraft.getInstance().font;
        int headerY = HEADER_TOP;
        // Vertically centres text in the header: with a 9px line height, 4 + (20 - 9) / 2 = 9.
        int textY = headerY + (HEADER_H - font.lineHeight) / 2;

        int backY = headerBackY(font);
        boolean backHover = mx >= BACK_BTN_MARGIN && mx < BACK_BTN_MARGIN + BACK_BTN_SIZE
                && my >= backY && my < backY + BACK_BTN_SIZE;
        if (backHover) {
            g.fill(BACK_BTN_MARGIN - 2, backY - 2, BACK_BTN_MARGIN + BACK_BTN_SIZE + 2,
                    backY + BACK_BTN_SIZE + 2, 0x40FFFFFF);
        }
        drawBackChevron(g, backY, backHover ? 0xFF55AAFF : 0xFFCCCCCC);

        int titleX = BACK_BTN_MARGIN + BACK_BTN_SIZE + 4;
        g.text(font, I18n.get("controlflex.panel.radial_menu"), titleX, textY, 0xFFDDDDDD);

        g.centeredText(font, view.modalTitle(), surfaceW / 2, textY, 0xFFDDDDDD);

        // This box must match handleTitleBarClick, which recomputes the same 90px area ending 10px
        // from the right edge.
        int actionW = 90;
        int actionX = surfaceW - actionW - 10;
        view.renderModalTitleActions(g, font, actionX, headerY, actionW, HEADER_H, mx, my);

    }

    private int headerBackY(Font font) {
        int headerY = HEADER_TOP;
        int textY = headerY + (HEADER_H - font.lineHeight) / 2;
        // Centres the 12px back button on the text: with textY 9 and a 9px line height, ay = 9 + 4
        // - 1 = 12, so the button spans y 6 to 18 and x 4 to 16.
        int ay = textY + font.lineHeight / 2 - 1;
        return ay - 6;
    }

    private static void drawBackChevron(GuiGraphicsExtractor g, int backY, int arrowColor) {
        // Draws a left-pointing arrowhead: an 8px horizontal stroke starting at x 6, plus three
        // one-pixel steps above and below it that move right, so the tip sits at ax.
        int ax = BACK_BTN_SIZE / 2;
        int ay = backY + BACK_BTN_SIZE / 2;

        g.fill(ax, ay, ax + BACK_BTN_SIZE - 4, ay + 1, arrowColor);
        g.fill(ax, ay, ax + 1, ay + 1, arrowColor);
        for (int i = 1; i <= 3; i++) {
            g.fill(ax + i, ay - i, ax + i + 1, ay - i + 1, arrowColor);
            g.fill(ax + i, ay + i, ax + i + 1, ay + i + 1, arrowColor);
        }
    }

    public boolean mouseClicked(MouseButtonEvent event, boolean isBeforeDrag) {
        double mx = event.x();
        double my = event.y();
        int button = event.button();
        if (viewStack.isEmpty()) {
            return false;
        }
        // The size is refreshed before hit testing so the action box uses the current width.
        layout();
        if (handleTitleBarClick(mx, my, button)) {
            return true;
        }
        return viewStack.peek().mouseClicked(event, isBeforeDrag);
    }

    public boolean mouseReleased(MouseButtonEvent event) {
        event.x();
        event.y();
        event.button();
        if (viewStack.isEmpty()) {
            return false;
        }
        return viewStack.peek().mouseReleased(event);
    }

    public boolean mouseDragged(MouseButtonEvent event, double dx, double dy) {
        event.x();
        event.y();
        event.button();
        if (viewStack.isEmpty()) {
            return false;
        }
        return viewStack.peek().mouseDragged(event, dx, dy);
    }

    public boolean mouseScrolled(double mx, double my, double sx, double sy) {
        if (viewStack.isEmpty()) {
            return false;
        }
        return viewStack.peek().mouseScrolled(mx, my, sx, sy);
    }

    public boolean keyPressed(KeyEvent event) {
        if (viewStack.isEmpty()) {
            return false;
        }
        return viewStack.peek().keyPressed(event);
    }

    public boolean charTyped(CharacterEvent event) {
        if (viewStack.isEmpty()) {
            return false;
        }
        return viewStack.peek().charTyped(event);
    }

    public boolean consumeEscape() {
        if (viewStack.isEmpty()) {
            return false;
        }
        // Escape goes back one level, or closes the modal from the root view.
        popView();
        return true;
    }

    private boolean handleTitleBarClick(double mx, double my, int button) {
        // Only button index 1 is tested here; other buttons go straight to the view.
        if (button != 1) {
            return false;
        }
        Font font = Minecraft.getInstance().font;
        int backY = headerBackY(font);
        if (mx >= BACK_BTN_MARGIN && mx < BACK_BTN_MARGIN + BACK_BTN_SIZE
                && my >= backY && my < backY + BACK_BTN_SIZE) {
            popView();
            return true;
        }

        RadialSubView view = viewStack.peek();
        int headerY = HEADER_TOP;
        int actionW = 90;
        int actionX = surfaceW - actionW - 10;
        if (view.handleModalTitleActionClick(mx, my, actionX, headerY, actionW, HEADER_H)) {
            return true;
        }

        // Any remaining click inside the 28px header band is swallowed, so the view underneath
        // never receives it.
        return my >= 0 && my < TITLE_BAR_H;
    }

    private void layout() {
        surfaceW = surface.editSurfaceWidth();
        surfaceH = surface.editSurfaceHeight();
    }
}
