/*
 * Holds one hover tip (text, optional ARGB color and a line gap) that callers set or clear between
 * frames, and draws it on each render call. Rendering splits the text into wrapped lines and hands
 * them, with the resolved color and gap, to GuiHelper.renderTooltip next to the mouse. The bounds
 * passed through limit placement, and zero bounds are what the three-argument overload sends.
 */
package com.peldeto.controlflex.gui.tip;

import com.peldeto.controlflex.gui.util.GuiHelper;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

/**
 * Hover tip text, wrapped into lines and drawn as a tooltip.
 */
public class TipTooltip {
    public static final int MAX_TEXT_WIDTH = 180;
    public static final int CONFLICT_TIP_COLOR = 0xFFFFAA55;

    private String hoveredTipText = null;
    private int tipColorArgb = 0;
    private int lineGap = 0;

    public void setLineGap(int lineGap) {
        // Negative gaps are clamped to 0, so the renderer never gets a negative spacing.
        this.lineGap = Math.max(0, lineGap);
    }

    public void setTip(String text) {
        setTip(text, 0);
    }

    public void setTip(String text, int colorArgb) {
        hoveredTipText = text;
        tipColorArgb = colorArgb;
    }

    public void clear() {
        hoveredTipText = null;
        tipColorArgb = 0;
    }

    public boolean isShowing() {
        return hoveredTipText != null;
    }

    public String getText() {
        return hoveredTipText;
    }

    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY) {
        extractRenderState(g, mouseX, mouseY, 0, 0);
    }

    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY,
                                         int boundsW, int boundsH) {
        // Null and empty text both mean nothing is drawn, although only null makes isShowing
        // false.
        if (hoveredTipText == null || hoveredTipText.isEmpty()) {
            return;
        }

        Font font = Minecraft.getInstance().font;
        List<FormattedCharSequence> lines = wrapTipText(font, hoveredTipText);
        if (lines.isEmpty()) {
            return;
        }

        // A color of 0 means no color was given, so opaque white is used instead; fully
        // transparent black cannot be requested.
        int color = tipColorArgb != 0 ? tipColorArgb : 0xFFFFFFFF;
        GuiHelper.renderTooltip(g, font, lines, color, mouseX, mouseY, boundsW, boundsH, lineGap);
    }

    private static List<FormattedCharSequence> wrapTipText(Font font, String text) {
        List<FormattedCharSequence> out = new ArrayList<>();
        // Each newline and each " — " separator starts a new line, and empty pieces are dropped,
        // so "Jump — Space\n\nSneak" gives three chunks and no blank rows; each chunk is then
        // wrapped to at most 180 px.
        for (String line : text.split("\n", -1)) {
            if (line.isEmpty()) {
                continue;
            }
            for (String chunk : line.split(" — ", -1)) {
                if (chunk.isEmpty()) {
                    continue;
                }
                out.addAll(font.split(Component.literal(chunk), MAX_TEXT_WIDTH));
            }
        }
        return out;
    }
}
