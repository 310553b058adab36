package com.peldeto.controlflex.guide.glyph;

import org.jetbrains.annotations.Nullable;

/**
 * 已解析的引导字形。
 * <ul>
 *   <li>{@code glyphKey}：基础帧资源 key</li>
 *   <li>{@code animKey}：可选的动画资源 key</li>
 * </ul>
 */
public record GuideGlyphSpec(String glyphKey, @Nullable String animKey) {

    /**
     * Null when the glyph has no animation resource.
     */
    @Nullable
    public String animKey() {
        return animKey;
    }
}
