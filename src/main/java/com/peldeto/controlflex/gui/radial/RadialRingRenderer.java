/*
 * Draws the radial menu backdrop as one translucent dark fill across the given screen width and
 * height.
 */
package com.peldeto.controlflex.gui.radial;

import net.minecraft.client.gui.GuiGraphicsExtractor;

/**
 * Full-screen translucent overlay for the radial menu.
 */
public final class RadialRingRenderer {
    private static final int OVERLAY_COLOR = 0x78101010;

    private RadialRingRenderer() {
    }

    public static void render(
        GuiGraphicsExtractor graphics,
        int screenW,
        int screenH,
        int centerX,
        int centerY,
        float innerRadius,
        float outerRadius,
        int slotCount,
        int selectedIndex
    ) {
        graphics.fill(0, 0, screenW, screenH, OVERLAY_COLOR);
    }
}
