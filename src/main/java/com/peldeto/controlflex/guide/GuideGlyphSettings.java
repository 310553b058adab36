package com.peldeto.controlflex.guide;

/**
 * Subset of guide settings needed for animated HUD glyphs.
 */
public interface GuideGlyphSettings {

    /**
     * Builds the context for HUD playback; the renderer passes its per-slide animation tick and
     * the frame's partial tick.
     */
    GuideEntryResolver.GlyphContext createHudGlyphContext(int animTick, float partialTick);

    GuideEntryResolver.GlyphContext createDisplayGlyphContext();

    boolean isShowButtonNames();

    float getHudBackgroundOpacity();
}
