/*
 * Draws a list of controller button ids as one horizontal run. Each id becomes either an icon cut
 * from a per-skin 512×128 atlas of 32-px cells, or a scaled text label when the mapper has no
 * glyph for it, and neighbours are joined by "+" signs. Measuring and drawing use the same per-id
 * choice (textFallbackLabel) and the same width rules. A width measured beforehand therefore
 * matches the drawn width when the same font, ids and text scale are passed. Badge methods put a
 * rounded translucent capsule of fixed 16-px height behind the run. Slot methods draw without a
 * background at a caller-chosen height. Overloads without a text scale use FN_LABEL_SCALE.
 * Everything is static, and nothing is cached between calls.
 */
package com.peldeto.controlflex.guide.font;

import com.peldeto.controlflex.binding.BindingKeyboardIds;
import com.peldeto.controlflex.gui.util.GuiHelper;
import com.peldeto.controlflex.gui.util.GuiTextureBlit;
import com.peldeto.controlflex.guide.glyph.GuideGlyphSkin;

import java.util.List;
import java.util.Objects;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.resources.Identifier;

/**
 * 手柄图标渲染（无字体 GUI）。单槽 512×128 雪碧图，单图 32×32 px，行内显示 16px、角标 16px。
 */
public final class ControllerGlyphRenderer {

    /**
     * Icon edge in GUI pixels when drawn inline; each 32-px atlas cell is scaled down to this
     * size.
     */
    public static final int GLYPH_DISPLAY_SIZE = 16;
    /**
     * Badge height, and also the minimum badge width, so a one-icon badge is square.
     */
    public static final int GLYPH_BADGE_SIZE = 16;

    /** 角标胶囊圆角半径。 */
    private static final int GLYPH_BADGE_RADIUS = 3;
    /** 胶囊底色（近黑半透明）。 */
    private static final int GLYPH_BADGE_FILL_COLOR = 0x33000000;
    /** 胶囊描边色（浅灰）。 */
    private static final int GLYPH_BADGE_BORDER_COLOR = 0xFFE0E0E0;
    /** 描边粗细（gui-px）。 */
    private static final int GLYPH_BADGE_BORDER_WIDTH = 1;
    /** 文本组合标签的缩放系数。 */
    public static final float FN_LABEL_SCALE = 0.8f;

    @Deprecated
    public static final int HUD_GLYPH_HEIGHT = 16;
    @Deprecated
    public static final int LIST_GLYPH_HEIGHT = 16;
    @Deprecated
    public static final int HINT_GLYPH_HEIGHT = 16;

    /**
     * 16 columns of 32 px make up the 512-px width, and 128 px of height holds 4 rows, so
     * character values 0–63 index cells inside the atlas.
     */
    private static final int ATLAS_COLS = 16;
    private static final int ATLAS_W = 512;
    private static final int ATLAS_H = 128;
    private static final int ATLAS_CELL = 32;

    private ControllerGlyphRenderer() {}

    public record AtlasRect(int u, int v, int width, int height) {}

    /**
     * Example: char 35 gives col 3 and row 2, so u=96, v=64 and the size is 32×32.
     */
    public static AtlasRect atlasRect(char c) {
        int col = c % ATLAS_COLS;
        int row = c / ATLAS_COLS;
        return new AtlasRect(col * ATLAS_CELL, row * ATLAS_CELL, ATLAS_CELL, ATLAS_CELL);
    }

    public static int atlasWidth() { return ATLAS_W; }
    public static int atlasHeight() { return ATLAS_H; }

    /**
     * Names the same texture as atlasTexture, as a namespaced string.
     */
    public static String atlasTextureId(GuideGlyphSkin skin) {
        return "controlflex:textures/gui/controller/controller_" + skin.id() + ".png";
    }

    public static int measureBadgeWidth(Font font, GuideGlyphSkin skin, List<String> buttonIds,
                                        ControllerGlyphMapper mapper) {
        // Example: a single text label 10 px wide still gives a 16-px badge.
        return Math.max(GLYPH_BADGE_SIZE, measureWidth(font, skin, buttonIds, mapper, GLYPH_BADGE_SIZE));
    }

    @Deprecated
    public static int measureSlotWidth(Font font, GuideGlyphSkin skin, List<String> buttonIds,
                                       ControllerGlyphMapper mapper) {
        // Same result as measureBadgeWidth, including the 16-px minimum.
        return measureBadgeWidth(font, skin, buttonIds, mapper);
    }

    public static int measureBadgeHeight() {
        return GLYPH_BADGE_SIZE;
    }

    @Deprecated
    public static int measureSlotHeight() {
        return GLYPH_BADGE_SIZE;
    }

    public static int contentRowHeight(Font font) {
        // Tall enough for both a 16-px icon and a line of text, whichever is larger.
        return Math.max(GLYPH_DISPLAY_SIZE, font.lineHeight);
    }

    public static int drawBadgedGlyph(GuiGraphicsExtractor g, Font font, int badgeX, int badgeY, int color,
                                      GuideGlyphSkin skin, List<String> buttonIds,
                                      ControllerGlyphMapper mapper, float alpha) {
        // Returns the badge width so the caller can advance x. Icon height equals badge height, so
        // icons fill the badge vertically.
        int badgeW = measureBadgeWidth(font, skin, buttonIds, mapper);
        drawBadgeBackground(g, badgeX, badgeY, badgeW, alpha);
        drawCenteredInBox(g, font, badgeX, badgeY, badgeW, GLYPH_BADGE_SIZE, color,
                skin, buttonIds, mapper, alpha, GLYPH_DISPLAY_SIZE);
        return badgeW;
    }

    public static void drawBadgeBackground(GuiGraphicsExtractor g, int x, int y, int badgeW, float alpha) {
        // Both the fill and the border have their alpha byte scaled by alpha, so fading applies to
        // the capsule as well as its contents.
        GuiHelper.drawRoundedFillWithBorder(g,
                x, y, badgeW, GLYPH_BADGE_SIZE, GLYPH_BADGE_RADIUS,
                withAlpha(GLYPH_BADGE_FILL_COLOR, alpha),
                withAlpha(GLYPH_BADGE_BORDER_COLOR, alpha),
                GLYPH_BADGE_BORDER_WIDTH);
    }

    public static int drawInSlot(GuiGraphicsExtractor g, Font font, int slotX, int slotY, int color,
                                 GuideGlyphSkin skin, List<String> buttonIds,
                                 ControllerGlyphMapper mapper, float alpha) {
        return drawInSlot(g, font, slotX, slotY, color, skin, buttonIds, mapper, alpha, GLYPH_DISPLAY_SIZE);
    }

    public static int drawInSlot(GuiGraphicsExtractor g, Font font, int slotX, int slotY, int color,
                                 GuideGlyphSkin skin, List<String> buttonIds,
                                 ControllerGlyphMapper mapper, float alpha, int displayHeight) {
        return drawInSlot(g, font, slotX, slotY, color, skin, buttonIds, mapper, alpha,
                displayHeight, FN_LABEL_SCALE);
    }

    public static int drawInSlot(GuiGraphicsExtractor g, Font font, int slotX, int slotY, int color,
                                 GuideGlyphSkin skin, List<String> buttonIds,
                                 ControllerGlyphMapper mapper, float alpha, int displayHeight,
                                 float textScale) {
        // Clamping to at least 1 keeps the slot width and draw size positive for zero or negative
        // heights.
        int runH = Math.max(1, displayHeight);
        int glyphW = measureWidth(font, skin, buttonIds, mapper, runH, textScale);
        // The slot is at least square. Example: runH 16 with a 10-px label gives slotW 16, with
        // the label centered inside.
        int slotW = Math.max(runH, glyphW);
        drawCenteredInBox(g, font, slotX, slotY, slotW, runH, color,
                skin, buttonIds, mapper, alpha, runH, textScale);
        return slotW;
    }

    public static int measureWidth(Font font, GuideGlyphSkin skin, List<String> buttonIds,
                                   ControllerGlyphMapper mapper, int displayHeight) {
        return measureBlitWidth(font, skin, buttonIds, mapper, displayHeight);
    }

    public static int measureWidth(Font font, GuideGlyphSkin skin, List<String> buttonIds,
                                   ControllerGlyphMapper mapper, int displayHeight, float textScale) {
        return measureBlitWidth(font, skin, buttonIds, mapper, displayHeight, textScale);
    }

    public static int measure(Font vanillaFont, GuideGlyphSkin skin, List<String> buttonIds,
                              ControllerGlyphMapper mapper) {
        return measureWidth(vanillaFont, skin, buttonIds, mapper, GLYPH_DISPLAY_SIZE);
    }

    public static int centeredTextY(Font font, int rowY, int rowHeight) {
        return rowY + (rowHeight - font.lineHeight) / 2 + 2;
    }

    public static int centeredSlotY(int rowY, int rowHeight, int slotSize) {
        // Example: rowY 100, rowHeight 20, slotSize 16 gives 102. A slot taller than the row gets
        // a y above rowY.
        return rowY + (rowHeight - slotSize) / 2;
    }

    public static int centeredBadgeY(int rowY, int rowHeight) {
        return centeredSlotY(rowY, rowHeight, GLYPH_BADGE_SIZE);
    }

    private static void drawCenteredInBox(GuiGraphicsExtractor g, Font font, int boxX, int boxY, int boxW, int boxH,
                                          int color, GuideGlyphSkin skin, List<String> buttonIds,
                                          ControllerGlyphMapper mapper, float alpha, int displayHeight) {
        drawCenteredInBox(g, font, boxX, boxY, boxW, boxH, color, skin, buttonIds, mapper, alpha, displayHeight, FN_LABEL_SCALE);
    }

    private static void drawCenteredInBox(GuiGraphicsExtractor g, Font font, int boxX, int boxY, int boxW, int boxH,
                                          int color, GuideGlyphSkin skin, List<String> buttonIds,
                                          ControllerGlyphMapper mapper, float alpha, int displayHeight,
                                          float textScale) {
        // Centering uses integer midpoints. Example: box x=10, w=40 gives cx=30; a run width of 21
        // gives startX=20 and an end at 41, so the odd pixel lands in the left margin.
        int cx = boxX + boxW / 2;
        int cy = boxY + boxH / 2;
        // The run is measured again here instead of using boxW, because the box can be wider than
        // its content (the badge minimum); the run is then centered inside it.
        int totalW = measureBlitWidth(font, skin, buttonIds, mapper, displayHeight, textScale);
        int startX = cx - totalW / 2;
        int startY = cy - displayHeight / 2;
        blitButtonIds(g, font, startX, startY, skin, buttonIds, mapper, alpha, displayHeight, color, textScale);
    }

    private static int measureBlitWidth(Font font, GuideGlyphSkin skin, List<String> buttonIds,
                                        ControllerGlyphMapper mapper, int glyphPx) {
        return measureBlitWidth(font, skin, buttonIds, mapper, glyphPx, FN_LABEL_SCALE);
    }

    private static int measureBlitWidth(Font font, GuideGlyphSkin skin, List<String> buttonIds,
                                        ControllerGlyphMapper mapper, int glyphPx, float textScale) {
        // A null or empty list measures 0, and the badge and slot callers widen that to their
        // minimum size.
        if (buttonIds == null || buttonIds.isEmpty()) return 0;
        int w = 0;
        for (int i = 0; i < buttonIds.size(); i++) {
            // The "+" separator is measured at full font scale, matching blitButtonIds, which
            // draws it unscaled.
            if (i > 0) w += font.width("+");
            String label = textFallbackLabel(mapper, skin, buttonIds.get(i));
            if (label != null) {
                // 按 textScale 折算标签宽度，让槽位宽度跟实际绘制宽度一致。
                w += Math.round(font.width(label) * textScale);
            } else {
                // An icon takes exactly glyphPx, the same size it is drawn at.
                w += glyphPx;
            }
        }
        return w;
    }

    private static void blitButtonIds(GuiGraphicsExtractor g, Font font, int x, int y, GuideGlyphSkin skin,
                                      List<String> buttonIds, ControllerGlyphMapper mapper,
                                      float alpha, int size, int color) {
        blitButtonIds(g, font, x, y, skin, buttonIds, mapper, alpha, size, color, FN_LABEL_SCALE);
    }

    private static void blitButtonIds(GuiGraphicsExtractor g, Font font, int x, int y, GuideGlyphSkin skin,
                                      List<String> buttonIds, ControllerGlyphMapper mapper,
                                      float alpha, int size, int color, float textScale) {
        if (buttonIds == null || buttonIds.isEmpty()) return;
        int px = x;
        for (int i = 0; i < buttonIds.size(); i++) {
            if (i > 0) {
                String plus = "+";
                // The "+" is centered against the icon height. Example: size 16 and lineHeight 9
                // give an offset of 3.
                int plusY = y + (size - font.lineHeight) / 2;
                g.text(font, plus, px, plusY, withAlpha(color, alpha), false);
                px += font.width(plus);
            }
            String buttonId = buttonIds.get(i);
            String label = textFallbackLabel(mapper, skin, buttonId);
            if (label != null) {
                // 文本回退标签：以槽位垂直中心为原点，按 textScale 缩放绘制。
                int tw = font.width(label);
                int th = font.lineHeight;
                int drawW = Math.round(tw * textScale);
                g.pose().pushMatrix();
                // Translating to the run's vertical middle and then drawing at -th/2 in scaled
                // space centers the label on that line. Example: th 9 gives Math.round(-4.5f) =
                // -4, which becomes -3.2 px after 0.8 scaling.
                g.pose().translate(px, y + size / 2.0f);
                g.pose().scale(textScale, textScale);
                g.text(font, label, 0, Math.round(-th / 2.0f), withAlpha(color, alpha), false);
                // Popping restores the pose, so later "+" signs and icons draw without the
                // translation and scale.
                g.pose().popMatrix();
                // Advances by the same Math.round of the scaled width that measureBlitWidth adds,
                // so the drawn run matches the measured one.
                px += drawW;
            } else {
                // When the label is null because hasGlyph was true, this returns the mapped
                // character, not the unknown fallback.
                char ch = mapper.resolveChar(skin, buttonId);
                blitGlyphChar(g, px, y, ch, skin, size, alpha);
                px += size;
            }
        }
    }

    private static String textFallbackLabel(ControllerGlyphMapper mapper, GuideGlyphSkin skin, String buttonId) {
        // 配置文本中的手柄 id 一律先查 glyph mapper。
        // glyph_mappings 缺失/数据异常时由 hasGlyph 返回 false，自然回退为文本标签。
        if (mapper != null && mapper.hasGlyph(skin, buttonId)) return null;
        return BindingKeyboardIds.keyboardDisplayLabel(buttonId);
    }

    private static void blitGlyphChar(GuiGraphicsExtractor g, int x, int y, char ch, GuideGlyphSkin skin,
                                                    int size, float alpha) {
        int slot = ch; // 按 16 列网格定位字符所在格。
        int col = slot % ATLAS_COLS;
        int row = slot / ATLAS_COLS;
        int u = col * ATLAS_CELL;
        int v = row * ATLAS_CELL;
        // Copies the 32×32 source cell out of the 512×128 texture, scaled into a size×size square
        // at (x, y).
        GuiTextureBlit.blitRegion(g, atlasTexture(skin), x, y, size, size,
                u, v, ATLAS_CELL, ATLAS_CELL, ATLAS_W, ATLAS_H, alpha);
    }

    private static Identifier atlasTexture(GuideGlyphSkin skin) {
        return Identifier.fromNamespaceAndPath("controlflex",
                "textures/gui/controller/controller_" + skin.id() + ".png");
    }

    private static int withAlpha(int argb, float alpha) {
        // Only the alpha byte changes, and the RGB bits are kept. Example: the badge fill's 0x33
        // (51) with alpha 0.5 becomes 25, giving 0x19000000.
        int a = (int) (((argb >>> 24) & 0xFF) * alpha) & 0xFF;
        return (a << 24) | (argb & 0x00FFFFFF);
    }
}
