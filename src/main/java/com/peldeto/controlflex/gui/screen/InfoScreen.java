/*
 * Shows the info panel as a full settings screen and adds a draggable vertical scrollbar over its
 * content area. Each render pass gives the panel the current content bounds before it draws. A
 * button-1 press on the scrollbar sets draggingScrollbar, and later drag events use that flag to
 * keep mapping the mouse y to a scroll amount until the matching release clears it. Every other
 * click goes to the panel.
 */
package com.peldeto.controlflex.gui.screen;

import com.peldeto.controlflex.gui.panel.InfoPanel;
import com.peldeto.controlflex.gui.util.GuiHelper;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.input.MouseButtonInfo;
import net.minecraft.client.resources.language.I18n;

public final class InfoScreen extends SettingsFullScreenBase {

    private final InfoPanel panel = new InfoPanel(this);
    /**
     * Set only by a button-1 press on the scrollbar and cleared only by a button-1 release; while
     * it is set, drag events move the scroll position.
     */
    private boolean draggingScrollbar = false;

    public InfoScreen(Screen parentScreen) {
        super(parentScreen);
        panel.onActivated();
    }

    @Override
    protected String backLabel() {
        return I18n.get("controlflex.panel.other");
    }

    @Override
    protected String panelTitle() {
        return I18n.get("controlflex.panel.info");
    }

    @Override
    protected void renderContent(GuiGraphicsExtractor g, int sMouseX, int sMouseY) {
        // Bounds are set again each frame so the panel follows any change to contentX, contentY,
        // contentW or contentH.
        panel.setBounds(contentX, contentY, contentW, contentH);
        panel.extractRenderState(g, sMouseX, sMouseY);
    }

    @Override
    protected void renderOverlays(GuiGraphicsExtractor g, int sMouseX, int sMouseY) {
        // A maximum of 0 means the content fits, so no scrollbar is drawn.
        if (panel.getPanelScrollMax() > 0) {
            GuiHelper.drawPanelVerticalScrollbar(g, contentX, contentY, contentW, contentH,
                    panel.getPanelScrollAmount(), panel.getPanelScrollMax());
        }
    }

    @Override
    protected boolean onClickContent(double sx, double sy, int button) {
        if (button == 1) {
            int maxS = panel.getPanelScrollMax();
            if (maxS > 0
                && GuiHelper.isMouseOverPanelVerticalScrollbar(sx, sy, contentX, contentY, contentW, contentH, maxS)) {
                draggingScrollbar = true;
                // Jumps straight to the scroll position under the cursor, so a press on the track
                // scrolls there before any drag.
                panel.setPanelScrollAmount(GuiHelper.panelVerticalScrollbarScrollForMouseY(sy, contentY, contentH, maxS));
                return true;
            }
        }
        // Button-1 presses also end up here when there is nothing to scroll or the cursor is off
        // the scrollbar.
        return panel.mouseClicked(new MouseButtonEvent(sx, sy, new MouseButtonInfo(button, 0)), false);
    }

    @Override
    protected boolean onDragContent(double sx, double sy, int button, double dragX, double dragY) {
        if (draggingScrollbar && button == 1) {
            int maxS = panel.getPanelScrollMax();
            panel.setPanelScrollAmount(GuiHelper.panelVerticalScrollbarScrollForMouseY(sy, contentY, contentH, maxS));
            return true;
        }
        return false;
    }

    @Override
    protected boolean onReleaseContent(double sx, double sy, int button) {
        if (draggingScrollbar && button == 1) {
            draggingScrollbar = false;
            return true;
        }
        return false;
    }

    @Override
    protected boolean onScrollContent(double sx, double sy, double delta) {
        // The wheel delta is passed as the vertical amount, with horizontal scroll fixed at 0.0.
        return panel.mouseScrolled(sx, sy, 0.0, delta);
    }

}
