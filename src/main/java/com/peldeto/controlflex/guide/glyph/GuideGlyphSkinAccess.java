/*
 * Keeps the current glyph skin and PS5 flag in static fields that set and reset overwrite and the
 * getters read back.
 */
package com.peldeto.controlflex.guide.glyph;

/**
 * Holds the current client-side glyph skin.
 */
public final class GuideGlyphSkinAccess {

    private static GuideGlyphSkin current = GuideGlyphSkin.GENERIC;
    private static boolean playstation5;

    private GuideGlyphSkinAccess() {}

    public static GuideGlyphSkin current() {
        return current;
    }

    public static boolean isPlaystation5() {
        return playstation5;
    }

    public static void set(GuideGlyphSkin skin) {
        set(skin, false);
    }

    public static void set(GuideGlyphSkin skin, boolean playstation5) {
        current = skin != null ? skin : GuideGlyphSkin.GENERIC;
        // A null skin becomes GENERIC, and the PS5 flag is cleared unless the stored skin is
        // PLAYSTATION.
        GuideGlyphSkinAccess.playstation5 =
                current == GuideGlyphSkin.PLAYSTATION && playstation5;
    }

    public static void reset() {
        current = GuideGlyphSkin.GENERIC;
        playstation5 = false;
    }
}
