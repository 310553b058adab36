/*
 * An icon atlas read from JSON that maps icon ids to grid cells in one texture. parseSafe reads
 * the texture id, the cell size and each icon's column and row. It derives the texture size from
 * the largest column and row. getFrame turns a cell into pixel offsets for drawing. Any malformed
 * input gives null plus a logged warning instead of an exception.
 */
package com.peldeto.controlflex.gui.radial;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.peldeto.controlflex.util.ControlFlexLogger;

import java.io.Reader;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.minecraft.resources.Identifier;

/**
 * 图标图集：JSON 描述每个图标在图集纹理中的格子坐标。
 * <pre>{@code
 * {
 *   "texture": "<namespace:path>",
 *   "cell_w": <int>,
 *   "cell_h": <int>,
 *   "icons": {
 *     "<id>": { "col": <int>, "row": <int> }
 *   }
 * }
 * }</pre>
 * 纹理总宽度 = {@code cell_w * (maxCol + 1)}；高度同理。
 */
public final class RadialIconAtlas {
    /**
     * Grid position, counted in cells from the top-left corner.
     */
    public record IconCell(int col, int row) {
    }

    /**
     * Pixel offset of a cell's top-left corner in the texture.
     */
    public record IconFrame(int u, int v) {
    }

    private final Identifier texture;
    private final int cellW;
    private final int cellH;
    private final int texWidth;
    private final int texHeight;
    private final Map<String, IconCell> icons;

    private RadialIconAtlas(Identifier texture, int cellW, int cellH, int texWidth, int texHeight, Map<String, IconCell> icons) {
        this.texture = texture;
        this.cellW = cellW;
        this.cellH = cellH;
        this.texWidth = texWidth;
        this.texHeight = texHeight;
        this.icons = icons;
    }

    public Identifier texture() {
        return texture;
    }

    public int cellW() {
        return cellW;
    }

    public int cellH() {
        return cellH;
    }

    public int texWidth() {
        return texWidth;
    }

    public int texHeight() {
        return texHeight;
    }

    public boolean hasIcon(String iconId) {
        return iconId != null && icons.containsKey(iconId);
    }

    public Set<String> iconIds() {
        // Read-only view of the keys, so callers cannot add or remove icons through it.
        return Collections.unmodifiableSet(icons.keySet());
    }

    public Optional<IconFrame> getFrame(String iconId) {
        IconCell cell = icons.get(iconId);
        if (cell == null) {
            return Optional.empty();
        }
        // Converts cells to pixels: col 3, row 1 with 16×16 cells gives u=48, v=16.
        return Optional.of(new IconFrame(cell.col * cellW, cell.row * cellH));
    }

    public static RadialIconAtlas parseSafe(Reader reader, String sourceLabel) {
        try {
            // A missing key, a value of the wrong type or a non-object root throws here, and the
            // catch below turns that into null.
            JsonObject root = JsonParser.parseReader(reader).getAsJsonObject();
            String textureStr = root.get("texture").getAsString();
            Identifier texture = Identifier.tryParse(textureStr);
            if (texture == null) {
                ControlFlexLogger.logWarning("[RadialIcon] Invalid atlas texture in " + sourceLabel);
                return null;
            }
            int cellW = root.get("cell_w").getAsInt();
            int cellH = root.get("cell_h").getAsInt();
            Map<String, IconCell> icons = new HashMap<>();
            JsonObject iconsObj = root.getAsJsonObject("icons");
            // Both start at 0, so an empty icons object still gives a one-cell texture size.
            int maxCol = 0, maxRow = 0;
            for (Map.Entry<String, JsonElement> entry : iconsObj.entrySet()) {
                JsonObject cell = entry.getValue().getAsJsonObject();
                int col = cell.get("col").getAsInt();
                int row = cell.get("row").getAsInt();
                icons.put(entry.getKey(), new IconCell(col, row));
                maxCol = Math.max(maxCol, col);
                maxRow = Math.max(maxRow, row);
            }
            // Assumes cells are packed from column 0: a largest column of 7 with cell_w 16 gives a
            // width of 128.
            int texWidth = (maxCol + 1) * cellW;
            int texHeight = (maxRow + 1) * cellH;
            return new RadialIconAtlas(texture, cellW, cellH, texWidth, texHeight, icons);
        } catch (Exception e) {
            ControlFlexLogger.logWarning("[RadialIcon] Failed to parse atlas " + sourceLabel + ": " + e.getMessage());
            return null;
        }
    }
}
