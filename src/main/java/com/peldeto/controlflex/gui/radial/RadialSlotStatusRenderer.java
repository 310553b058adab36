/*
 * Shades the lower part of a slot while it is on cooldown, with a translucent fill whose height is
 * the remaining fraction of the slot size. Example: size 16 and fraction 0.25 give a fill from
 * y+12 down to y+16.
 */
package com.peldeto.controlflex.gui.radial;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.util.Mth;

/**
 * Status overlays drawn on radial slots.
 */
public final class RadialSlotStatusRenderer {
    private static final int COOLDOWN_OVERLAY_COLOR = 0x7FFFFFFF;

    private RadialSlotStatusRenderer() {
    }

    public static void drawCooldownOverlay(GuiGraphicsExtractor graphics, int x, int y, int size, float remainingFraction) {
        // A fraction of zero or less, or a non-positive size, draws nothing; fractions above 1 are
        // clamped to cover the whole slot.
        if (remainingFraction <= 0.0f || size <= 0) {
            return;
        }
        float fraction = Mth.clamp(remainingFraction, 0.0f, 1.0f);
        int height = overlayHeight(size, fraction);
        if (height <= 0) {
            return;
        }
        int top = overlayTop(y, size, fraction);
        graphics.fill(x, top, x + size, top + height, COOLDOWN_OVERLAY_COLOR);
    }

    static int overlayTop(int y, int size, float remainingFraction) {
        float fraction = Mth.clamp(remainingFraction, 0.0f, 1.0f);
        // The top is floored and the height ceiled, and size·(1−f) plus size·f is the whole number
        // size, so the fill always ends exactly at y+size.
        return y + Mth.floor(size * (1.0f - fraction));
    }

    static int overlayHeight(int size, float remainingFraction) {
        float fraction = Mth.clamp(remainingFraction, 0.0f, 1.0f);
        return Mth.ceil(size * fraction);
    }
}
