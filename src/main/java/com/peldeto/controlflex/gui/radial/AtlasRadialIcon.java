/*
 * Draws one cell of an atlas texture as a radial-menu icon by handing the cell's pixel region and
 * the whole texture size to GuiTextureBlit.blitRegion, with a fixed 16×16 target square at the
 * given position.
 */
package com.peldeto.controlflex.gui.radial;

import com.peldeto.controlflex.gui.util.GuiTextureBlit;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.resources.Identifier;

/**
 * 从图集纹理中裁剪一格，绘制为 16×16 图标。
 */
public final class AtlasRadialIcon implements RadialIcon {
    private final Identifier texture;
    private final int u;
    private final int v;
    private final int cellW;
    private final int cellH;
    private final int texW;
    private final int texH;

    /**
     * u and v are the pixel offsets of the cell's top-left corner, while texW and texH are the
     * size of the whole texture.
     */
    public AtlasRadialIcon(Identifier texture, int u, int v, int cellW, int cellH, int texW, int texH) {
        this.texture = texture;
        this.u = u;
        this.v = v;
        this.cellW = cellW;
        this.cellH = cellH;
        this.texW = texW;
        this.texH = texH;
    }

    @Override
    public void draw(GuiGraphicsExtractor g, int x, int y, float delta) {
        GuiTextureBlit.blitRegion(g, texture, x, y, 16, 16, u, v, cellW, cellH, texW, texH);
    }
}
