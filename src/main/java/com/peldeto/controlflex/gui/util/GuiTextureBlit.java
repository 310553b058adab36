/*
 * Thin wrappers over GuiGraphicsExtractor.blit with the GUI_TEXTURED pipeline that let callers
 * pass the destination rectangle first and the source region after it. The second overload does
 * the same draw but also passes a colour whose only variable part is the alpha byte.
 */
package com.peldeto.controlflex.gui.util;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.resources.Identifier;

/**
 * Draws the (u, v, regionWidth, regionHeight) region of a textureWidth×textureHeight texture
 * scaled into the (x, y, width, height) rectangle.
 */
public final class GuiTextureBlit {

    private GuiTextureBlit() {}

    public static void blitRegion(GuiGraphicsExtractor g, Identifier texture, int x, int y, int width, int height,
                                  float u, float v, int regionWidth, int regionHeight,
                                  int textureWidth, int textureHeight) {
        // blit takes u and v before the destination width and height, so the arguments are
        // reordered here.
        g.blit(RenderPipelines.GUI_TEXTURED, texture, x, y, u, v, width, height,
                regionWidth, regionHeight, textureWidth, textureHeight);
    }

    /** The same draw with its opacity multiplied by {@code alpha} (clamped to 0..1). */
    public static void blitRegion(GuiGraphicsExtractor g, Identifier texture, int x, int y, int width, int height,
                                  float u, float v, int regionWidth, int regionHeight,
                                  int textureWidth, int textureHeight, float alpha) {
        // alpha is scaled to 0..255 and clamped, so 0.5 gives round(127.5) = 128, and values below
        // 0 or above 1 become 0 or 255.
        int a = Math.max(0, Math.min(255, Math.round(255f * alpha)));
        // The colour has white RGB with a in the top byte; for a = 128 it is 0x80FFFFFF.
        g.blit(RenderPipelines.GUI_TEXTURED, texture, x, y, u, v, width, height,
                regionWidth, regionHeight, textureWidth, textureHeight, (a << 24) | 0x00FFFFFF);
    }
}
