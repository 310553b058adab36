package com.peldeto.controlflex.gui.radial;

import net.minecraft.client.gui.GuiGraphicsExtractor;

/**
 * 扇区图标绘制抽象。
 */
@FunctionalInterface
public interface RadialIcon {
    /**
     * 在 (x, y) 处绘制图标，图标为边长 16 px 的正方形。
     *
     * @param delta 当前帧插值浮点 tick（由渲染层传入）。
     */
    void draw(GuiGraphicsExtractor graphics, int x, int y, float delta);
}
