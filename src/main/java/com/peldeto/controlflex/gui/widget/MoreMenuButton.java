/*
 * A 30x20 button showing a vertical-ellipsis glyph that opens a menu whose open state is kept
 * elsewhere, read through isMenuOpen and written through setMenuOpen. A button-1 click opens the
 * menu and plays the click sound only when the menu was closed, and it never closes the menu. The
 * Button press action does nothing, since mouseClicked handles clicks.
 */
package com.peldeto.controlflex.gui.widget;

import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.input.MouseButtonInfo;
import net.minecraft.network.chat.Component;

public class MoreMenuButton extends Button {
    private static final int MORE_BTN_W = 30;
    private static final int MORE_BTN_H = 20;
    private final BooleanSupplier isMenuOpen;
    private final Consumer<Boolean> setMenuOpen;

    public MoreMenuButton(int x, int y, BooleanSupplier isMenuOpen, Consumer<Boolean> setMenuOpen) {
        super(x, y, MORE_BTN_W, MORE_BTN_H, Component.literal("⋮"), btn -> { }, Button.DEFAULT_NARRATION);
        this.isMenuOpen = isMenuOpen;
        this.setMenuOpen = setMenuOpen;
    }

    @Override
    public void extractContents(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        Font font = Minecraft.getInstance().font;
        // The glyph sits 14 px from the right edge, centred vertically on the font line height; it
        // is blue when hovered and grey otherwise.
        int iconX = getX() + getWidth() - 14;
        int iconY = getY() + (getHeight() - font.lineHeight) / 2;
        int color = isHovered() ? 0xFF55AAFF : 0xFF888888;
        g.text(font, "⋮", iconX, iconY, color);
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean isBeforeDrag) {
        double mouseX = event.x();
        double mouseY = event.y();
        int button = event.button();
        if (isMouseOver(mouseX, mouseY) && isValidClickButton(event.buttonInfo())) {
            // A click while the menu is already open is still consumed but does nothing.
            if (!isMenuOpen.getAsBoolean()) {
                setMenuOpen.accept(true);
                playDownSound(Minecraft.getInstance().getSoundManager());
            }
            return true;
        }
        return false;
    }

    @Override
    protected boolean isValidClickButton(MouseButtonInfo buttonInfo) {
        // Only button 1 counts as a valid click.
        return buttonInfo.button() == 1;
    }
}
