/*
 * Holds one guide entry's glyph parts with a combo flag; isEmpty looks only at parts, never at the
 * flag.
 */
package com.peldeto.controlflex.guide.glyph;

import java.util.List;

/**
 * Ordered glyph parts for one guide entry.
 */
public record GuideGlyphSequence(List<GuideGlyphSpec> parts, boolean comboSeparated) {

    public static GuideGlyphSequence empty() {
        return new GuideGlyphSequence(List.of(), false);
    }

    public boolean isEmpty() {
        return parts.isEmpty();
    }
}
