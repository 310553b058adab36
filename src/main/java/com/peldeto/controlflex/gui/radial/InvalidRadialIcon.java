/*
 * A singleton icon that draws the missing-texture sprite. It tries the GUI atlas first and then
 * the blocks atlas, and stops at the first one that draws.
 */
package com.peldeto.controlflex.gui.radial;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.data.AtlasIds;
import net.minecraft.resources.Identifier;

/**
 * 无效图标占位：使用 Minecraft 缺失纹理精灵（与原版纹理缺失显示一致）。
 */
public final class InvalidRadialIcon implements RadialIcon {
    public static final InvalidRadialIcon INSTANCE = new InvalidRadialIcon();

    /**
     * Order matters: the blocks atlas is used only if the GUI atlas lookup or blit throws.
     */
    private static final Identifier[] FALLBACK_ATLAS_IDS = {Identifier.withDefaultNamespace("gui"), AtlasIds.BLOCKS};

    private InvalidRadialIcon() {
    }

    @Override
    public void draw(GuiGraphicsExtractor graphics, int x, int y, float tickDelta) {
        Minecraft mc = Minecraft.getInstance();
        if (mc == null) {
            return;
        }
        // If every atlas fails, nothing is drawn and no error leaves this method.
        for (Identifier atlasId : FALLBACK_ATLAS_IDS) {
            try {
                TextureAtlasSprite sprite = mc.getAtlasManager().getAtlasOrThrow(atlasId).missingSprite();
                graphics.blitSprite(RenderPipelines.GUI_TEXTURED, sprite, x, y, 16, 16);
                return;
            } catch (Throwable ignored) {
                // try next atlas
            }
        }
    }
}
