/*
 * Maps cursor style names to per-state texture identifiers. Two fixed styles exist, each covering
 * all six CursorState values. fromName turns a stored style name into one of these instances, and
 * getTexture returns the identifier the renderer draws.
 */
package com.peldeto.controlflex.input;

import java.util.Collections;
import java.util.Map;

import net.minecraft.resources.Identifier;

/**
 * 光标样式：所有风格纹理位于 {@code textures/gui/cursors/}，风格子文件夹仅作分组。
 * 每个风格通过 {@link CursorState} → Identifier 映射覆盖全部光标状态。
 * 缺失贴图在渲染期由 CursorRenderer 的 try/catch 处理。
 */
public class CursorStyle {

    /**
     * Example: id("hand/ibeam.png") gives controlflex:textures/gui/cursors/hand/ibeam.png.
     */
    private static final String NS = "controlflex";
    private static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath(NS, "textures/gui/cursors/" + path);
    }

    /** 基岩版风格 */
    public static final CursorStyle BEDROCK = new CursorStyle("bedrock", Map.of(
            CursorState.DEFAULT, id("bedrock/default.png"),
            CursorState.POINTER_HAND, id("bedrock/pointing_hand.png"),
            CursorState.GRABBING, id("bedrock/grabbing.png"),
            CursorState.CROSSHAIR, id("bedrock/crosshair.png"),
            CursorState.IBEAM, id("bedrock/ibeam.png"),
            CursorState.NOT_ALLOWED, id("bedrock/not_allowed.png")
    ));

    /** 手掌风格 */
    public static final CursorStyle HAND = new CursorStyle("hand", Map.of(
            CursorState.DEFAULT, id("hand/default.png"),
            CursorState.POINTER_HAND, id("hand/pointing_hand.png"),
            CursorState.GRABBING, id("hand/grabbing.png"),
            CursorState.CROSSHAIR, id("hand/crosshair.png"),
            CursorState.IBEAM, id("hand/ibeam.png"),
            CursorState.NOT_ALLOWED, id("hand/not_allowed.png")
    ));

    private final String name;
    private final Map<CursorState, Identifier> textures;

    private CursorStyle(String name, Map<CursorState, Identifier> textures) {
        this.name = name;
        // Callers get a read-only view of the state-to-texture map.
        this.textures = Collections.unmodifiableMap(textures);
    }

    public String getName() { return name; }

    public Identifier getTexture(CursorState state) {
        // A state missing from the map gets the DEFAULT texture; both built-in styles list every
        // state, so this only matters for maps that leave one out.
        return textures.getOrDefault(state, textures.get(CursorState.DEFAULT));
    }

    /** 风格名称→实例；未知名称（如 "system"）返回 null。 */
    public static CursorStyle fromName(String name) {
        // Matching is exact and case-sensitive; "system" and every other unknown name return null,
        // which the renderer treats as the operating system cursor.
        return switch (name) {
            case "bedrock" -> BEDROCK;
            case "hand" -> HAND;
            default -> null;
        };
    }

    /** 可用风格名称列表 */
    public static final String[] STYLE_NAMES = {"system", "bedrock", "hand"};
}
