/*
 * A horizontal slider widget that holds a float between min and max and can be marked with one or
 * two red zones. A button-1 click on the widget starts a drag, and from then on each drag event
 * maps the mouse X to a value until a button-1 release ends it. Drawing is delegated to GuiHelper,
 * which picks its overload by which red zones are non-empty.
 */
package com.peldeto.controlflex.gui.widget;

import com.peldeto.controlflex.gui.util.GuiHelper;
import com.mojang.blaze3d.platform.cursor.CursorTypes;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

public class CustomSlider extends AbstractWidget {

    /**
     * Current value; setValue and mouse input both keep it within [min, max].
     */
    private float value;
    private final float min;
    private final float max;
    /**
     * Zone bounds. A zone counts only when its min is strictly below its max, so the constructor's
     * defaults, which are all equal to min, mean there is no zone.
     */
    private float red1Min;
    private float red1Max;
    private float red2Min;
    private float red2Max;

    /**
     * Set by a button-1 press on the slider and cleared by a button-1 release. While it is set,
     * drag events update the value even if the pointer has left the widget.
     */
    private boolean dragging = false;

    /** 不含红区 红区上下限都设为 min */
    public CustomSlider(int x, int y, int width, int height, float value, float min, float max) {
        super(x, y, width, height, Component.empty());
        this.value = value;
        this.min = min;
        this.max = max;
        this.red1Max = min;
        this.red1Min = min;
        this.red2Max = min;
        this.red2Min = min;
    }

    /** 单段红区 red1Min red1Max */
    public CustomSlider withRedZone(float redMin, float redMax) {
        this.red1Min = redMin;
        this.red1Max = redMax;
        // Empties the second zone so that a zone set by an earlier withRedZones call is no longer
        // drawn.
        this.red2Min = this.red2Max = min;
        return this;
    }

    /** 双段红区 一段 red1Min red1Max 二段 red2Min red2Max */
    public CustomSlider withRedZones(float red1Min, float red1Max, float red2Min, float red2Max) {
        this.red1Min = red1Min;
        this.red1Max = red1Max;
        this.red2Min = red2Min;
        this.red2Max = red2Max;
        return this;
    }

    public float getValue() {
        return value;
    }

    public void setValue(float value) {
        // Clamps into range, e.g. with range 0..2, 3.5 becomes 2 and -1 becomes 0.
        this.value = Math.max(min, Math.min(max, value));
    }

    @Override
    public void extractWidgetRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        // The second zone is drawn only together with a non-empty first zone; a second zone on its
        // own falls through to the plain slider.
        if (red1Min < red1Max && red2Min < red2Max) {
            GuiHelper.drawSliderWithRedZone(g, getX(), getY(), getWidth(), value, min, max, red1Min, red1Max, red2Min, red2Max);
        } else if (red1Min < red1Max) {
            GuiHelper.drawSliderWithRedZone(g, getX(), getY(), getWidth(), value, min, max, red1Min, red1Max);
        } else {
            GuiHelper.drawSlider(g, getX(), getY(), getWidth(), value, min, max);
        }
        if (this.isMouseOver(mouseX, mouseY)){
            g.requestCursor(this.isActive() ? CursorTypes.POINTING_HAND : CursorTypes.NOT_ALLOWED);
        }
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean isBeforeDrag) {
        double mouseX = event.x();
        double mouseY = event.y();
        int button = event.button();

        // Only button 1 inside the widget starts a drag. The value updates at once, so a click
        // without any movement still sets it.
        if (isMouseOver(mouseX, mouseY) && button == 1) {
            dragging = true;
            updateValueFromMouse(mouseX);
            return true;
        }
        return false;
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent event, double dragX, double dragY) {
        double mouseX = event.x();
        if (dragging) {
            updateValueFromMouse(mouseX);
            return true;
        }
        return false;
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        int button = event.button();
        if (dragging && button == 1) {
            dragging = false;
            return true;
        }
        return false;
    }

    private void updateValueFromMouse(double mouseX) {
        // Example: with x 10, width 100 and range 0..2, a mouse at 60 gives pct 0.5 and value 1.0,
        // while a mouse at 150 gives 1.4, which is clamped to 1 for value 2.0.
        float pct = (float) (mouseX - getX()) / getWidth();
        pct = Math.max(0, Math.min(1, pct));
        value = min + pct * (max - min);
    }

    @Override
    protected void updateWidgetNarration(NarrationElementOutput narration) {

    }
}
