/*
 * Draws a compact rounded chip with a heart icon and a translated label, and acts as a button.
 * relayout sizes the chip to fit the current label and places it through SupportMeLayout, so it
 * must run again when the scaled width, the language or the more-menu visibility changes.
 * extractContents paints the background, heart and label using the same padding constants, so the
 * drawn contents line up with the width that relayout computed.
 */
package com.peldeto.controlflex.gui.widget;

import com.peldeto.controlflex.gui.support.SupportMeLayout;
import com.peldeto.controlflex.gui.util.GuiHelper;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.input.MouseButtonInfo;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

public class SupportMeButton extends Button {

    private static final Identifier HEART = Identifier.fromNamespaceAndPath("controlflex", "textures/gui/support/heart.png");
    private static final int HEART_SRC = 16;
    private static final int HEART_PX = 8;
    private static final int PAD_X = 6;
    private static final int HEART_TEXT_GAP = 3;
    private static final int FILL = 0xFF3A1014;
    private static final int FILL_HOVER = 0xFF4A181C;
    private static final int STROKE = 0xFFA8787C;
    private static final int STROKE_HOVER = 0xFFC49A9E;
    private static final int TEXT = 0xFFFFD0D0;

    public SupportMeButton(int x, int y, OnPress onPress) {
        super(x, y, 40, 20, Component.translatable("controlflex.support.chip"), onPress, Button.DEFAULT_NARRATION);
    }

    public void relayout(int scaledWidth, boolean moreMenuVisible) {
        Font font = Minecraft.getInstance().font;
        String label = I18n.get("controlflex.support.chip");
        // Width is 6 + 8 + 3 + label width + 6, so a label 40 pixels wide gives a 63-pixel chip.
        int w = PAD_X + HEART_PX + HEART_TEXT_GAP + font.width(label) + PAD_X;
        this.setWidth(w);
        this.setX(SupportMeLayout.chipX(scaledWidth, w, moreMenuVisible));
        // Only width and position change here; the height stays at the 20 set in the constructor.
        this.setY(4);
    }

    @Override
    protected void extractContents(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        // Hover is recomputed every frame from the current mouse position, so the fill and border
        // colours follow the cursor.
        this.isHovered = this.isMouseOver(mouseX, mouseY);
        int x = this.getX();
        int y = this.getY();
        int w = this.getWidth();
        int h = this.getHeight();

        int fill = this.isHovered() ? FILL_HOVER : FILL;
        int stroke = this.isHovered() ? STROKE_HOVER : STROKE;
        // Caps the corner radius at 8 and at half the height: a 20-pixel chip gets 8, a 12-pixel
        // one gets 6.
        int radius = Math.min(8, h / 2);
        GuiHelper.drawRoundedFillWithBorder(g, x, y, w, h, radius, fill, stroke, 1);

        Font font = Minecraft.getInstance().font;
        String label = I18n.get("controlflex.support.chip");
        // Centres the text vertically with integer division, so height 20 and line height 9 give
        // an offset of 5; the heart shares this top edge.
        int ty = y + (h - font.lineHeight) / 2;

        int hx = x + PAD_X;
        int hy = ty;
        g.blit(RenderPipelines.GUI_TEXTURED, HEART, hx, hy, 0f, 0f, HEART_PX, HEART_PX, HEART_SRC, HEART_SRC, HEART_SRC, HEART_SRC);

        int tx = hx + HEART_PX + HEART_TEXT_GAP;
        g.text(font, label, tx, ty + latinCapNudge(label), TEXT, false);
    }

    // Labels made only of Latin-1 characters are shifted down one pixel; anything beyond is left as is.
    private static int latinCapNudge(String text) {
        // For example "Support" yields 1, while a label holding any character above 0xFF yields 0.
        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            if (ch > 0xFF) {
                return 0;
            }
        }
        return 1;
    }

    @Override
    protected boolean isValidClickButton(MouseButtonInfo buttonInfo) {
        // Only mouse button index 1 activates the press; every other index is rejected.
        return buttonInfo.button() == 1;
    }
}
