/*
 * Describes one drawable button glyph. A caller checks isSprite first, then reads the texture id,
 * cell and texture sizes for a sprite, or reads getText for a text label.
 */
package com.peldeto.controlflex.api;

import org.jetbrains.annotations.Nullable;

/**
 * How one bound button is drawn: either a sprite, the (u, v, width, height) cell of a texture of
 * textureWidth×textureHeight pixels, or, when the controller skin has no glyph for it, a short
 * text label.
 */
public interface IControllerGlyph {
    boolean isSprite();

    /** Texture id such as {@code controlflex:textures/gui/controller/controller_xbox.png}; null for text. */
    @Nullable
    String getTextureId();

    int getU();

    int getV();

    int getWidth();

    int getHeight();

    int getTextureWidth();

    int getTextureHeight();

    /** The label of a text glyph; null for a sprite. */
    @Nullable
    String getText();
}
