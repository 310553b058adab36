/*
 * Maps a controller's vendor and product ids to a glyph skin using an optional bundled JSON
 * resource. lookup loads the resource lazily on first use, then reads an in-memory map keyed by
 * lowercase hex. resetForTest clears the map and the loaded flag so the next lookup reads the
 * resource again.
 */
package com.peldeto.controlflex.guide.glyph;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.peldeto.controlflex.util.ControlFlexLogger;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

/**
 * Vendor/product overrides for known controller families (optional JSON).
 */
final class GuideGlyphSkinOverrides {

    private static final String RESOURCE = "/assets/controlflex/guide/glyph_skin_overrides.json";
    private static final Map<String, GuideGlyphSkin> OVERRIDES = new HashMap<>();
    private static boolean loaded;

    private GuideGlyphSkinOverrides() {}

    static @Nullable GuideGlyphSkin lookup(short vendorId, short productId) {
        ensureLoaded();
        // Masking with 0xFFFF turns negative shorts into unsigned values with four lowercase hex
        // digits; e.g. vendor 0x1234 and product (short) 0xABCD give "1234_abcd".
        String key = String.format(Locale.ROOT, "%04x_%04x", vendorId & 0xFFFF, productId & 0xFFFF);
        return OVERRIDES.get(key);
    }

    private static void ensureLoaded() {
        if (loaded) {
            return;
        }
        // The flag is set before reading, so a missing or broken resource is tried only once, and
        // later lookups use whatever was stored.
        loaded = true;
        try (InputStream is = GuideGlyphSkinOverrides.class.getResourceAsStream(RESOURCE)) {
            if (is == null) {
                return;
            }
            try (InputStreamReader reader = new InputStreamReader(is, StandardCharsets.UTF_8)) {
                JsonObject root = JsonParser.parseReader(reader).getAsJsonObject();
                if (!root.has("vendor_product")) {
                    return;
                }
                JsonObject map = root.getAsJsonObject("vendor_product");
                for (Map.Entry<String, JsonElement> entry : map.entrySet()) {
                    GuideGlyphSkin skin = parseSkinId(entry.getValue().getAsString());
                    if (skin != null) {
                        // Keys are lowercased to match lookup's lowercase hex; unknown skin names
                        // are skipped, while a non-string value throws and ends the load with a
                        // warning, keeping earlier entries.
                        OVERRIDES.put(entry.getKey().toLowerCase(Locale.ROOT), skin);
                    }
                }
            }
        } catch (Exception e) {
            ControlFlexLogger.logWarning("[GuideGlyph] Failed to load skin overrides: " + e.getMessage());
        }
    }

    private static @Nullable GuideGlyphSkin parseSkinId(String raw) {
        if (raw == null) {
            return null;
        }
        return switch (raw.toLowerCase(Locale.ROOT)) {
            case "xbox" -> GuideGlyphSkin.XBOX;
            case "playstation", "ps" -> GuideGlyphSkin.PLAYSTATION;
            case "nintendo", "switch" -> GuideGlyphSkin.SWITCH;
            default -> null;
        };
    }

    static void resetForTest() {
        OVERRIDES.clear();
        loaded = false;
    }
}
