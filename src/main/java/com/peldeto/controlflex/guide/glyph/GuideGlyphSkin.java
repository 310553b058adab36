/*
 * Lists controller glyph families, each with a string id, and parses settings strings into them;
 * GENERIC reuses the "xbox" id.
 */
package com.peldeto.controlflex.guide.glyph;

import org.jetbrains.annotations.Nullable;

/**
 * Controller glyph family for guide / HUD cards.
 */
public enum GuideGlyphSkin {
    XBOX("xbox"),
    PLAYSTATION("playstation"),
    SWITCH("switch"),
    GENERIC("xbox");

    private final String id;

    GuideGlyphSkin(String id) {
        this.id = id;
    }

    public String id() {
        return id;
    }

    /**
     * Matching ignores case; empty or unrecognized styles fall back to XBOX, and only "auto"
     * yields null.
     */
    public static @Nullable GuideGlyphSkin parseManual(String glyphStyle) {
        if (glyphStyle == null || glyphStyle.isEmpty()) {
            return XBOX;
        }
        return switch (glyphStyle.toLowerCase()) {
            case "auto" -> null;
            case "xbox" -> XBOX;
            case "playstation", "ps" -> PLAYSTATION;
            case "nintendo", "switch" -> SWITCH;
            default -> XBOX;
        };
    }

    /**
     * Unlike parseManual, empty or unrecognized values, including "auto", give null instead of
     * XBOX.
     */
    public static @Nullable GuideGlyphSkin parseLastResolved(String raw) {
        if (raw == null || raw.isEmpty()) {
            return null;
        }
        return switch (raw.toLowerCase()) {
            case "xbox" -> XBOX;
            case "playstation", "ps" -> PLAYSTATION;
            case "nintendo", "switch" -> SWITCH;
            default -> null;
        };
    }
}
