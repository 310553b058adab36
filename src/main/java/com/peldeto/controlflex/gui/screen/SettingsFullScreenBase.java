package com.peldeto.controlflex.gui.screen;

import com.mojang.blaze3d.platform.InputConstants;
import com.peldeto.controlflex.compat.MCCompat;
import com.peldeto.controlflex.gui.panel.BindingPanelHost;
import com.peldeto.controlflex.gui.tip.TipTooltip;
import com.peldeto.controlflex.gui.util.GuiHelper;
import com.peldeto.controlflex.gui.util.ScaledGuiLayout;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

/**
 * Shared base for settings full screens: scaled rendering, back header, content scissor, bottom toast and hover tips.
 *
 * <p>Subclasses receive scaled coordinates in their content callbacks.</p>
 */
public abstract class SettingsFullScreenBase extends Screen implements BindingPanelHost {

    /** Header and content metrics constants. */
    protected static final int HEADER_TOP = 4;
    protected static final int HEADER_H = 20;
    protected static final int HEADER_TO_CONTENT_GAP = 4;
    /**
     * 4 + 20 + 4 = 28: the content starts below the header band.
     */
    protected static final int CONTENT_TOP = HEADER_TOP + HEADER_H + HEADER_TO_CONTENT_GAP;
    protected static final int BACK_BTN_SIZE = 12;
    protected static final int BACK_BTN_MARGIN = 4;
    protected static final int CONTENT_BOTTOM_MARGIN = 15;

    protected final Screen parentScreen;
    protected final ScaledGuiLayout scaledLayout = ScaledGuiLayout.defaults();

    protected int contentX;
    protected int contentY;
    protected int contentW;
    protected int contentH;

    /** Last back label drawn by {@link #renderBackHeader} (for hit detection). */
    private String lastBackLabel = "";

    private final TipTooltip hoverTip = new TipTooltip();
    private static final long TOAST_MS = 3200L;
    private String toastText;
    private long toastUntilMs;

    protected SettingsFullScreenBase(Screen parentScreen) {
        super(Component.translatable("screen.controlflex.settings"));
        this.parentScreen = parentScreen;
        hoverTip.setLineGap(3);
    }

    /** Update scale according to current window size; call at the start of each frame/event. */
    protected void computeScale() {
        scaledLayout.update(this.width, this.height);
    }

    protected int scaledWidth() { return scaledLayout.scaledWidth(); }

    protected int scaledHeight() { return scaledLayout.scaledHeight(); }

    protected double unscaleX(double mx) { return scaledLayout.unscaleX(mx); }

    protected double unscaleY(double my) { return scaledLayout.unscaleY(my); }

    // ───────── Header metrics ─────────

    /** Header label y coordinate (scaled). */
    protected int headerTextY() {
        // Centers one line of text vertically within the 20 px header.
        return HEADER_TOP + (HEADER_H - this.minecraft.font.lineHeight) / 2;
    }

    // ───────── Back button (top-left arrow + label) ─────────

    protected int headerBackY() {
        int headerTextY = headerTextY();
        int ay = headerTextY + this.minecraft.font.lineHeight / 2 - 1;
        // Back button top: 6 px above the arrow's center line, so the 12 px button is centered on
        // the text.
        return ay - 6;
    }

    protected boolean isBackHovered(double sx, double sy) {
        int backY = headerBackY();
        // Arrow area is 12 px wide; the label and a 4 px gap are added only when a label was
        // drawn.
        int right = BACK_BTN_MARGIN + 12;
        if (lastBackLabel != null && !lastBackLabel.isEmpty()) {
            right += 4 + this.minecraft.font.width(lastBackLabel);
        }
        // The hit box extends 2 px above and below the 12 px button.
        return sx >= BACK_BTN_MARGIN && sx < right
            && sy >= backY - 2 && sy < backY + 12 + 2;
    }

    // ───────── Content area ─────────

    /** Compute the usable area rectangle for the current frame (between header and bottom, full scaled width). */
    protected void computeContentArea() {
        this.contentX = 0;
        this.contentY = CONTENT_TOP;
        this.contentW = scaledWidth();
        // Height drops the header and a 15 px bottom margin; it can go negative on very short
        // windows.
        this.contentH = scaledHeight() - CONTENT_TOP - CONTENT_BOTTOM_MARGIN;
    }

    // ───────── BindingPanelHost ─────────

    @Override
    public void setHoveredTipText(String text) {
        hoverTip.setTip(text);
    }

    /** Short-lived feedback bar near the bottom. */
    protected void showBottomToast(String message) {
        if (message == null || message.isBlank()) {
            toastText = null;
        } else {
            toastText = message;
            // Each new message restarts the 3.2 s timer; blank input clears the toast at once.
            toastUntilMs = System.currentTimeMillis() + TOAST_MS;
        }
    }

    @Override
    public void enableScaledScissor(GuiGraphicsExtractor g, int x, int y, int w, int h) {
        scaledLayout.enableScaledScissor(g, x, y, w, h);
    }

    @Override
    public int getScreenWidth() {
        return scaledLayout.scaledWidth();
    }

    @Override
    public int getScreenHeight() {
        return scaledLayout.scaledHeight();
    }

    /** These screens have no right panel, so added widgets are ignored. */
    @Override
    public void addRightPanelWidget(AbstractWidget w) {
        // no right panel
    }

    // ───────── Rendering ─────────

    /**
     * Draw the back header: back arrow (+ optional left text label) + centered title. Override
     * {@link #backLabel()} / {@link #panelTitle()}.
     *
     * @return whether the back arrow is hovered (scaled-coordinate hit detection).
     */
    protected boolean renderBackHeader(GuiGraphicsExtractor g, String leftLabel, String title,
                                       int sMouseX, int sMouseY) {
        // Stored before the hit test because isBackHovered reads it; clicks use the label from the
        // last frame.
        lastBackLabel = leftLabel == null ? "" : leftLabel;

        int backY = headerBackY();
        int textY = headerTextY();

        boolean backHover = isBackHovered(sMouseX, sMouseY);
        if (backHover) {
            // Highlight is 2 px wider than the hit box on the right, matching the 2 px padding on
            // the left.
            int hlRight = BACK_BTN_MARGIN + 14
                + (lastBackLabel.isEmpty() ? 0 : 4 + this.minecraft.font.width(lastBackLabel));
            g.fill(BACK_BTN_MARGIN - 2, backY - 2, hlRight, backY + 12 + 2, 0x40FFFFFF);
        }

        int arrowColor = backHover ? 0xFF55AAFF : 0xFFCCCCCC;
        int ax = BACK_BTN_MARGIN + 2;
        int ay = backY + 6;
        // The arrow shaft is 8 px; the loop draws a three-step diagonal head up and down from the
        // tip.
        g.fill(ax, ay, ax + 12 - 4, ay + 1, arrowColor);
        g.fill(ax, ay, ax + 1, ay + 1, arrowColor);
        for (int i = 1; i <= 3; i++) {
            g.fill(ax + i, ay - i, ax + i + 1, ay - i + 1, arrowColor);
            g.fill(ax + i, ay + i, ax + i + 1, ay + i + 1, arrowColor);
        }
        if (leftLabel != null && !leftLabel.isEmpty()) {
            g.text(this.minecraft.font, leftLabel, BACK_BTN_MARGIN + 16, textY, 0xFFDDDDDD);
        }
        g.centeredText(this.minecraft.font, title, scaledWidth() / 2, textY, 0xFFDDDDDD);
        return backHover;
    }

    /** Left-side back-label text (may be empty). */
    protected abstract String backLabel();

    /** Title text at the top center. */
    protected abstract String panelTitle();

    /** Render content inside the scaled content region; subclass can read {@link #contentX}/Y/W/H. */
    protected abstract void renderContent(GuiGraphicsExtractor g, int sMouseX, int sMouseY);

    /** Higher-layer overlays such as popups/dialogs after content is drawn; defaults to nothing. */
    protected void renderOverlays(GuiGraphicsExtractor g, int sMouseX, int sMouseY) {
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        computeScale();
        // From here on, the mouse and every drawing call use scaled coordinates.
        int sMouseX = (int) unscaleX(mouseX);
        int sMouseY = (int) unscaleY(mouseY);

        // The tip is cleared every frame; content must set it again while it is hovered.
        hoverTip.clear();

        // Drawn before scaling, so the black fill covers the full unscaled window.
        g.fill(0, 0, this.width, this.height, 0xFF000000);

        g.pose().pushMatrix();
        g.pose().scale(scaledLayout.getUiScale(), scaledLayout.getUiScale());
        // super draws child widgets under the scaled pose with scaled mouse coordinates.
        super.extractRenderState(g, sMouseX, sMouseY, partialTick);

        renderBackHeader(g, backLabel(), panelTitle(), sMouseX, sMouseY);

        computeContentArea();
        // Only content is clipped; overlays, toast and tip draw after the scissor is turned off.
        scaledLayout.enableScaledScissor(g, contentX, contentY, contentW, contentH);
        renderContent(g, sMouseX, sMouseY);
        g.disableScissor();

        renderOverlays(g, sMouseX, sMouseY);

        if (toastText != null) {
            if (System.currentTimeMillis() < toastUntilMs) {
                GuiHelper.drawBottomToast(g, this.minecraft.font, toastText, getScreenWidth(), getScreenHeight());
            } else {
                // An expired toast is cleared when next drawn, not on a timer.
                toastText = null;
            }
        }

        hoverTip.extractRenderState(g, sMouseX, sMouseY, getScreenWidth(), getScreenHeight());

        // Must match pushMatrix above, or later drawing keeps this scale.
        g.pose().popMatrix();
    }

    // ───────── Input ─────────

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        // Scale is refreshed before every event, since a resize may come between frames.
        computeScale();
        double sx = unscaleX(event.x());
        double sy = unscaleY(event.y());
        // Back navigation reacts only to button 1, as in the test screen.
        if (event.button() == 1 && handleBackClick(sx, sy)) return true;
        return onClickContent(sx, sy, event.button())
                || super.mouseClicked(scaledLayout.toLogicalEvent(event), doubleClick);
    }

    /** Handle only the back arrow; subclasses may override. */
    protected boolean handleBackClick(double sx, double sy) {
        if (isBackHovered(sx, sy)) {
            onClose();
            return true;
        }
        return false;
    }

    /**
     * Content-area click (already scaled coordinates); defaults to swallowing nothing.
     *
     * @return true if fully handled, without further dispatching to children.
     */
    protected boolean onClickContent(double sx, double sy, int button) {
        return false;
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double horizontalScroll, double verticalScroll) {
        computeScale();
        // Both the subclass and super receive scaled coordinates.
        return onScrollContent(unscaleX(mouseX), unscaleY(mouseY), verticalScroll)
                || super.mouseScrolled(unscaleX(mouseX), unscaleY(mouseY), horizontalScroll, verticalScroll);
    }

    protected boolean onScrollContent(double sx, double sy, double delta) {
        return false;
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent event, double dragX, double dragY) {
        computeScale();
        // Drag deltas are divided by the UI scale, so they are in the same units as the scaled
        // positions.
        double sDragX = dragX / scaledLayout.getUiScale();
        double sDragY = dragY / scaledLayout.getUiScale();
        return onDragContent(unscaleX(event.x()), unscaleY(event.y()), event.button(), sDragX, sDragY)
                || super.mouseDragged(scaledLayout.toLogicalEvent(event), sDragX, sDragY);
    }

    protected boolean onDragContent(double sx, double sy, int button, double dragX, double dragY) {
        return false;
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        computeScale();
        return onReleaseContent(unscaleX(event.x()), unscaleY(event.y()), event.button())
                || super.mouseReleased(scaledLayout.toLogicalEvent(event));
    }

    protected boolean onReleaseContent(double sx, double sy, int button) {
        return false;
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        // Key 41 closes the screen before children or subclasses can handle it.
        if (event.key() == InputConstants.KEY_ESCAPE) {
            onClose();
            return true;
        }
        return super.keyPressed(event);
    }

    @Override
    public void onClose() {
        MCCompat.setScreen(this.minecraft, parentScreen);
    }
}
