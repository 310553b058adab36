package com.peldeto.controlflex.guide.glyph;

/** Fallback when a glyph is missing. */
public enum GlyphFallback {
    /** Generic family glyph (e.g. leftStick, dpad). */
    GLYPH,
    /** Short text label. */
    TEXT
}
