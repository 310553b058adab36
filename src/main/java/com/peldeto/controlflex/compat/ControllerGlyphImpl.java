/*
 * Holds either an atlas sprite or a text label behind the glyph interface. The two static
 * factories are the only way to build one, and each leaves the other kind's fields null. Every
 * sprite query keys off rect, so a text glyph answers false and zeros.
 */
package com.peldeto.controlflex.compat;

import com.peldeto.controlflex.api.IControllerGlyph;
import com.peldeto.controlflex.guide.font.ControllerGlyphRenderer;

/**
 * Internal immutable {@link IControllerGlyph} used by {@link ActionBindingProviderImpl}: a cell of
 * the controller glyph atlas, or a text label for a button the skin has no glyph for.
 */
final class ControllerGlyphImpl implements IControllerGlyph {

    private final String textureId;
    private final ControllerGlyphRenderer.AtlasRect rect;
    private final String text;

    private ControllerGlyphImpl(String textureId, ControllerGlyphRenderer.AtlasRect rect, String text) {
        this.textureId = textureId;
        this.rect = rect;
        this.text = text;
    }

    /**
     * The label stays null here, so getText returns null for a sprite.
     */
    static IControllerGlyph sprite(String textureId, ControllerGlyphRenderer.AtlasRect rect) {
        return new ControllerGlyphImpl(textureId, rect, null);
    }

    static IControllerGlyph text(String label) {
        return new ControllerGlyphImpl(null, null, label);
    }

    /**
     * Tests rect, not textureId, so sprite(id, null) reports false and answers zeros like a text
     * glyph.
     */
    @Override public boolean isSprite() { return rect != null; }
    @Override public String getTextureId() { return textureId; }
    @Override public int getU() { return rect != null ? rect.u() : 0; }
    @Override public int getV() { return rect != null ? rect.v() : 0; }
    @Override public int getWidth() { return rect != null ? rect.width() : 0; }
    @Override public int getHeight() { return rect != null ? rect.height() : 0; }
    /**
     * The atlas size is read from ControllerGlyphRenderer on each call rather than stored.
     */
    @Override public int getTextureWidth() { return rect != null ? ControllerGlyphRenderer.atlasWidth() : 0; }
    @Override public int getTextureHeight() { return rect != null ? ControllerGlyphRenderer.atlasHeight() : 0; }
    @Override public String getText() { return text; }
}
