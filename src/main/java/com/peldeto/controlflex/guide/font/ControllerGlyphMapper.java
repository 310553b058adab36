/*
 * Reads per-skin JSON objects that map button ids to single characters, and answers lookups from
 * them. reload clears all state, loads one file per GuideGlyphSkin value plus default.json, and
 * then fills the GENERIC entry from XBOX or from default when GENERIC has no file of its own. get
 * falls back from a missing skin to GENERIC, and from GENERIC to the default map. resolveChar and
 * hasGlyph both go through get, so they share that fallback chain. The maps are mutable instance
 * state rebuilt on each reload.
 */
package com.peldeto.controlflex.guide.font;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.peldeto.controlflex.guide.glyph.GuideGlyphSkin;

import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;

import org.jetbrains.annotations.Nullable;

/**
 * 加载并查询手柄字形映射表（JSON → per-skin char 矩阵）。
 *
 * <p>路径：{@code assets/controlflex/controllers/glyph_mappings/<skin>.json}，
 * 兜底为同目录下的 {@code default.json}。</p>
 */
public final class ControllerGlyphMapper {

    private static final Gson GSON = new Gson();
    /**
     * The TypeToken keeps the generic Map<String, String> type so Gson yields string values
     * instead of a raw map.
     */
    private static final Type MAPPING_TYPE =
            new TypeToken<Map<String, String>>(){}.getType();
    private static final String MAPPING_PATH = "controllers/glyph_mappings";

    /** per-skin 映射。{@code buttonToChar} 中的 key 是 buttonId，value 是单字符。 */
    public record GlyphMap(GuideGlyphSkin skin, char unknown, Map<String, Character> buttonToChar) {}

    /**
     * Holds only skins whose own file loaded, plus the GENERIC fill-in; hasSkin reports on this
     * map alone.
     */
    private final Map<GuideGlyphSkin, GlyphMap> maps = new HashMap<>();

    /** default.json 中的兜底 map。 */
    private GlyphMap defaultMap;

    @Nullable
    public GlyphMap get(GuideGlyphSkin skin) {
        GlyphMap m = maps.get(skin);
        if (m != null) return m;
        // A missing non-GENERIC skin takes the GENERIC entry, which may be the XBOX map; only a
        // request for GENERIC itself reaches defaultMap.
        if (skin != GuideGlyphSkin.GENERIC) return maps.get(GuideGlyphSkin.GENERIC);
        return defaultMap;
    }

    /** 解析某个 buttonId 的字符；找不到返回 {@code unknown}（无 map 时返回 0x0000）。 */
    public char resolveChar(GuideGlyphSkin skin, String buttonId) {
        GlyphMap gm = get(skin);
        // With no map at all the result is char 0 rather than an exception.
        if (gm == null) return 0;
        Character c = gm.buttonToChar.get(buttonId);
        // gm.unknown is char 0 when the JSON had no non-empty "unknown" key.
        return c != null ? c : gm.unknown;
    }

    /** 该 buttonId 在映射中是否有对应字符。 */
    public boolean hasGlyph(GuideGlyphSkin skin, String buttonId) {
        GlyphMap gm = get(skin);
        // A null buttonId counts as having no glyph, so callers take the text-label path.
        return gm != null && buttonId != null && gm.buttonToChar.containsKey(buttonId);
    }

    /** 该 skin 是否有真实 JSON 覆盖。 */
    public boolean hasSkin(GuideGlyphSkin skin) {
        return maps.containsKey(skin);
    }

    public void reload(ResourceManager manager) {
        // Both are reset so that a mapping from an earlier reload cannot survive once its file is
        // no longer present.
        maps.clear();
        defaultMap = null;

        for (GuideGlyphSkin skin : GuideGlyphSkin.values()) {
            GlyphMap gm = loadSkin(manager, skin);
            if (gm != null) maps.put(skin, gm);
        }
        // default.json is tagged with the GENERIC skin because it serves as the generic fallback.
        GlyphMap d = loadFile(manager, MAPPING_PATH + "/default.json", GuideGlyphSkin.GENERIC);
        if (d != null) defaultMap = d;

        // 未单独提供 generic 时，继承 xbox 映射，否则退回 default。
        if (!maps.containsKey(GuideGlyphSkin.GENERIC)) {
            GlyphMap xboxMap = maps.get(GuideGlyphSkin.XBOX);
            // The XBOX record is shared, so GENERIC lookups return a GlyphMap whose skin field is
            // XBOX.
            if (xboxMap != null) maps.put(GuideGlyphSkin.GENERIC, xboxMap);
            else if (defaultMap != null) maps.put(GuideGlyphSkin.GENERIC, defaultMap);
        }
    }

    @Nullable
    private GlyphMap loadSkin(ResourceManager manager, GuideGlyphSkin skin) {
        return loadFile(manager, MAPPING_PATH + "/" + skin.id() + ".json", skin);
    }

    @Nullable
    private GlyphMap loadFile(ResourceManager manager, String path, GuideGlyphSkin skin) {
        // For example, a skin whose id is "<id>" resolves to
        // controlflex:controllers/glyph_mappings/<id>.json.
        Identifier loc = Identifier.fromNamespaceAndPath("controlflex", path);
        Optional<Resource> resOpt = manager.getResource(loc);
        if (resOpt.isEmpty()) return null;
        try (Reader reader = new InputStreamReader(resOpt.get().open(),
                StandardCharsets.UTF_8)) {
            Map<String, String> raw = GSON.fromJson(reader, MAPPING_TYPE);
            // An empty or null JSON object counts as absent, so the fallback chain takes over.
            if (raw == null || raw.isEmpty()) return null;
            char unknown = 0;
            String u = raw.get("unknown");
            // Only the first character of each value is kept; for example, "AB" maps to 'A'.
            if (u != null && !u.isEmpty()) unknown = u.charAt(0);
            Map<String, Character> m = new HashMap<>();
            // The "unknown" key is copied into the button map like any other key, so
            // hasGlyph(skin, "unknown") is true whenever it is set.
            for (var e : raw.entrySet()) {
                if (e.getValue() != null && !e.getValue().isEmpty()) {
                    m.put(e.getKey(), e.getValue().charAt(0));
                }
            }
            return new GlyphMap(skin, unknown, m);
        } catch (Exception ignored) {
            return null;
        }
    }
}
