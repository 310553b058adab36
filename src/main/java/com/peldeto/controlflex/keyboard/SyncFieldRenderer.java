package com.peldeto.controlflex.keyboard;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;

/**
 * Paints the sync-code field's text, scaled down, over its panel rect, with a one-pixel caret at
 * {@code cursor}. Reuses {@link EditBoxCursorView}'s caret math for scrolling the visible slice.
 */
public final class SyncFieldRenderer {

    private static final int TEXT_INSET_X = 4;
    /** Px the caret is inset from the field top and bottom. */
    private static final int CARET_INSET_Y = 3;

    private static final float TEXT_SCALE = 0.85f;
    private static final int TEXT_COLOR = 0xFF9A9AA4;
    private static final int CARET_COLOR = 0xFFBBBBC0;

    private SyncFieldRenderer() {
    }

    public static void render(GuiGraphicsExtractor g, Font font, String value, int cursor,
                              int x, int y, int w, int h) {
        // Floored at 1 so a field narrower than both insets still yields a positive width.
        int inner = Math.max(1, w - TEXT_INSET_X * 2);
        int logical = EditBoxCursorView.visualInnerWidth(inner, TEXT_SCALE);
        // Extra room is reserved for the caret only when it sits at the end of the text.
        int reserve = EditBoxCursorView.caretReserve(cursor >= value.length(), 1);
        int displayPos = EditBoxCursorView.displayPos(value, cursor, logical, reserve, font::width);
        // Clamp the caret into [displayPos, length] so the substring below stays valid.
        int caretIndex = Math.max(displayPos, Math.min(cursor, value.length()));
        String visible = font.plainSubstrByWidth(value.substring(displayPos), logical);
        int textX = x + TEXT_INSET_X;
        // Centres the scaled line height vertically; negative space is clamped so text never
        // starts above the field top.
        int textY = y + Math.max(0, Math.round((h - font.lineHeight * TEXT_SCALE) / 2f));

        g.pose().pushMatrix();
        g.pose().translate(textX, textY);
        g.pose().scale(TEXT_SCALE, TEXT_SCALE);
        g.text(font, visible, 0, 0, TEXT_COLOR);
        g.pose().popMatrix();

        // Caret x is measured from the unscaled width of the visible prefix, then scaled to match
        // the drawn text.
        int caretX = textX + Math.round(font.width(value.substring(displayPos, caretIndex)) * TEXT_SCALE);
        g.fill(caretX, y + CARET_INSET_Y, caretX + 1, y + h - CARET_INSET_Y, CARET_COLOR);
    }
}
