/*
 * Hosts the key detection panel as a full settings screen and forwards content mouse events, ticks
 * and lifecycle calls to it. The panel registers its widgets through addRightPanelWidget, which
 * adds each one to the screen and records it in contentWidgets. Each render pass removes all
 * recorded widgets before the panel draws and adds them again, so the screen holds only the
 * current pass's set. Floating tooltips are drawn in the overlay pass, after the content.
 */
package com.peldeto.controlflex.gui.screen;

import com.peldeto.controlflex.gui.panel.detection.KeyDetectionPanel;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.input.MouseButtonInfo;
import net.minecraft.client.resources.language.I18n;

public final class KeyDetectionScreen extends SettingsFullScreenBase {

    private final KeyDetectionPanel panel;
    /**
     * Widgets added during the latest render pass, kept so they can be taken off the screen before
     * the next pass.
     */
    private final List<AbstractWidget> contentWidgets = new ArrayList<>();

    public KeyDetectionScreen(Screen parentScreen) {
        super(parentScreen);
        this.panel = new KeyDetectionPanel(this);
        this.panel.onActivated();
    }

    @Override
    protected String backLabel() {
        return I18n.get("controlflex.panel.other");
    }

    @Override
    protected String panelTitle() {
        return I18n.get("controlflex.panel.key_detection");
    }

    @Override
    protected void renderContent(GuiGraphicsExtractor g, int sMouseX, int sMouseY) {
        // The panel re-adds its widgets on every render pass
        clearContentWidgets();
        panel.setBounds(contentX, contentY, contentW, contentH);
        panel.extractRenderState(g, sMouseX, sMouseY);
    }

    @Override
    protected void renderOverlays(GuiGraphicsExtractor g, int sMouseX, int sMouseY) {
        panel.renderFloatingTooltips(g);
    }

    @Override
    protected boolean onClickContent(double sx, double sy, int button) {
        return panel.mouseClicked(new MouseButtonEvent(sx, sy, new MouseButtonInfo(button, 0)), false);
    }

    @Override
    protected boolean onScrollContent(double sx, double sy, double delta) {
        return panel.mouseScrolled(sx, sy, 0.0, delta);
    }

    @Override
    protected boolean onDragContent(double sx, double sy, int button, double dragX, double dragY) {
        return panel.mouseDragged(new MouseButtonEvent(sx, sy, new MouseButtonInfo(button, 0)), dragX, dragY);
    }

    @Override
    protected boolean onReleaseContent(double sx, double sy, int button) {
        return panel.mouseReleased(new MouseButtonEvent(sx, sy, new MouseButtonInfo(button, 0)));
    }

    @Override
    public void tick() {
        panel.tick();
    }

    @Override
    public void onClose() {
        // Deactivates the panel before the base close logic runs; removed() does the same, so the
        // panel is deactivated on either exit path.
        panel.onDeactivated();
        super.onClose();
    }

    @Override
    public void removed() {
        panel.onDeactivated();
        super.removed();
    }

    @Override
    public void addRightPanelWidget(AbstractWidget widget) {
        addRenderableWidget(widget);
        // Recording the widget lets clearContentWidgets remove it on the next render; a widget
        // added only to the screen would stay there.
        contentWidgets.add(widget);
    }

    private void clearContentWidgets() {
        for (AbstractWidget w : contentWidgets) {
            // Each widget is removed from the screen before the list is emptied, so a widget from
            // an earlier pass no longer receives input.
            removeWidget(w);
        }
        contentWidgets.clear();
    }

}
