/*
 * An on/off toggle drawn as a fixed 36x18 track with a square thumb that sits at the left when off
 * and at the right when on. It is coloured green when on and dimmed when inactive. A button-1
 * click inside it either flips the state or, when an external handler is set, runs only that
 * handler and leaves any change of state to setOn.
 */
package com.peldeto.controlflex.gui.widget;

import com.mojang.blaze3d.platform.cursor.CursorTypes;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

public class IOSwitchWidget extends AbstractWidget {
    private static final int TRACK_W = 36;
    private static final int TRACK_H = 18;
    private static final int THUMB_D = 14;
    private static final int THUMB_PAD = 2;

    private boolean on;
    /**
     * When it is non-null, it replaces the built-in flip on click.
     */
    private Runnable externalToggleHandler;

    public IOSwitchWidget(int x, int y, boolean initialState) {
        super(x, y, TRACK_W, TRACK_H, Component.empty());
        this.on = initialState;
    }

    public boolean isOn() {
        return on;
    }

    public void setOn(boolean on) {
        this.on = on;
    }

    public void setExternalToggleHandler(Runnable externalToggleHandler) {
        this.externalToggleHandler = externalToggleHandler;
    }

    /**
     * Lets callers draw the switch directly, with the same output as the widget render path.
     */
    public void render(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        extractWidgetRenderState(g, mouseX, mouseY, partialTick);
    }

    @Override
    public void extractWidgetRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        int tx = getX();
        int ty = getY();
        int trackColor;
        int thumbColor;
        if (!isActive()) {
            trackColor = on ? 0xFF2A5A3A : 0xFF444444;
            thumbColor = 0xFF888888;
        } else {
            trackColor = on ? 0xFF33AA55 : 0xFF555555;
            thumbColor = 0xFFFFFFFF;
        }
        g.fill(tx, ty, tx + TRACK_W, ty + TRACK_H, trackColor);
        // Off puts the thumb at tx+2 and on puts it at tx+36-2-14 = tx+20. Either way it keeps a
        // 2-pixel margin at the ends and vertically (2 + 14 + 2 = 18).
        int thumbX = on
                ? tx + TRACK_W - THUMB_PAD - THUMB_D
                : tx + THUMB_PAD;
        int thumbY = ty + THUMB_PAD;
        g.fill(thumbX, thumbY, thumbX + THUMB_D, thumbY + THUMB_D, thumbColor);
        if (this.isMouseOver(mouseX, mouseY)) {
            g.requestCursor(this.isActive() ? CursorTypes.POINTING_HAND : CursorTypes.NOT_ALLOWED);
        }
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean isBeforeDrag) {
        double mouseX = event.x();
        double mouseY = event.y();
        int button = event.button();
        if (isMouseOver(mouseX, mouseY) && button == 1) {
            // The handler runs instead of the toggle, so on stays unchanged unless the handler
            // calls setOn.
            if (externalToggleHandler != null) {
                externalToggleHandler.run();
            } else {
                on = !on;
            }
            return true;
        }
        return false;
    }

    @Override
    protected void updateWidgetNarration(NarrationElementOutput narration) {

    }
}
