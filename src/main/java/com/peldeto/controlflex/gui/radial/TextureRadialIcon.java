/*
 * Radial icon that draws one texture, named by its resource identifier, into a 16×16 box at the
 * given position.
 */
package com.peldeto.controlflex.gui.radial;

import com.peldeto.controlflex.gui.util.GuiTextureBlit;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.resources.Identifier;

public class TextureRadialIcon implements RadialIcon {
    private final Identifier textureId;
    private final int width;
    private final int height;

    public TextureRadialIcon(Identifier textureId, int width, int height) {
        this.textureId = textureId;
        this.width = width;
        this.height = height;
    }

    @Override
    public void draw(GuiGraphicsExtractor graphics, int x, int y, float tickDelta) {
        // The stored width and height are passed both as the region size and as the texture size,
        // with the region offset at 0,0. tickDelta is not used.
        GuiTextureBlit.blitRegion(graphics, textureId, x, y, 16, 16, 0.0F, 0.0F, width, height, width, height);
    }
}
