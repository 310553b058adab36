/*
 * Draws a translated message whose template may hold one "{button}" marker, putting a controller
 * button combo where the marker is. When the guide manager supplies a glyph mapper, the combo is
 * drawn as pad glyphs; otherwise it is drawn as bracketed display names joined by "+". measure and
 * render use the same template split, block width and gap rules, so the width that measure reports
 * matches how far render advances. A template without the marker has all its text in the before
 * part, so the button block follows the whole message.
 */
package com.peldeto.controlflex.gui.util;

import com.peldeto.controlflex.binding.ActionBinding;
import com.peldeto.controlflex.guide.GuideEntryResolver;
import com.peldeto.controlflex.guide.GuideManager;
import com.peldeto.controlflex.guide.font.ControllerGlyphRenderer;

import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.resources.language.I18n;

/** Splits locale text around {@code {button}} and draws the placeholder with the active pad font when available. */
public final class ControllerButtonHintRenderer {
    public static final String BUTTON_PLACEHOLDER = "{button}";

    private static final int GLYPH_SIZE = 16;
    private static final int GLYPH_TEXT_GAP = 2;

    private ControllerButtonHintRenderer() {
    }

    public record Layout(int width, int height) {
    }

    /**
     * Width is before + block + after, with a 2 px gap only between non-empty neighbours: before
     * 30, block 20, after 0 gives 30 + 2 + 20 = 52.
     */
    public static Layout measure(Font font, String messageKey, List<String> buttonIds) {
        TextParts parts = parseMessage(messageKey);
        int beforeW = font.width(parts.before());
        int afterW = font.width(parts.after());
        int buttonW = measureButtonBlock(font, buttonIds);

        int width = beforeW;
        // With no button block, no gap is added even when both text parts are present, which
        // matches render.
        if (buttonW > 0) {
            if (width > 0) {
                width += GLYPH_TEXT_GAP;
            }
            width += buttonW;
            if (afterW > 0) {
                width += GLYPH_TEXT_GAP;
            }
        }
        width += afterW;

        // Height is always the glyph row height, even when no buttons are drawn.
        int height = ControllerGlyphRenderer.contentRowHeight(font);
        return new Layout(width, height);
    }

    public static void render(
            GuiGraphicsExtractor g,
            Font font,
            int x,
            int y,
            int color,
            String messageKey,
            List<String> buttonIds) {
        TextParts parts = parseMessage(messageKey);
        int lineH = ControllerGlyphRenderer.contentRowHeight(font);
        // Text and glyphs are centered in the same row height, so mixed rows line up.
        int textY = ControllerGlyphRenderer.centeredTextY(font, y, lineH);
        int cursorX = x;

        if (!parts.before().isEmpty()) {
            g.text(font, parts.before(), cursorX, textY, color);
            cursorX += font.width(parts.before());
        }

        int buttonW = measureButtonBlock(font, buttonIds);
        if (buttonW > 0) {
            // The cursor has moved only if the before text had width, which is the same test
            // measure uses for its first gap.
            if (cursorX > x) {
                cursorX += GLYPH_TEXT_GAP;
            }
            // renderButtonBlock returns the width it drew, so the after text starts right after
            // the glyphs or fallback text.
            cursorX += renderButtonBlock(g, font, cursorX, y, lineH, color, buttonIds);
            if (!parts.after().isEmpty()) {
                cursorX += GLYPH_TEXT_GAP;
            }
        }

        if (!parts.after().isEmpty()) {
            g.text(font, parts.after(), cursorX, textY, color);
        }
    }

    public static void renderForBinding(
            GuiGraphicsExtractor g,
            Font font,
            int x,
            int y,
            int color,
            String messageKey,
            ActionBinding binding) {
        // A null or unbound binding prints the whole translated template at y as plain text, with
        // no marker split and no row centering.
        if (binding == null || !binding.isBound()) {
            g.text(font, I18n.get(messageKey), x, y, color);
            return;
        }
        render(g, font, x, y, color, messageKey, binding.getControllerButtons());
    }

    private static int measureButtonBlock(Font font, List<String> buttonIds) {
        // A zero width here makes both measure and render skip the button block and its gaps.
        if (buttonIds == null || buttonIds.isEmpty()) {
            return 0;
        }
        GuideEntryResolver.GlyphContext ctx = glyphContext();
        if (ctx.glyphMapper() != null) {
            return ControllerGlyphRenderer.measureBadgeWidth(font, ctx.skin(), buttonIds, ctx.glyphMapper());
        }
        return font.width(formatButtonFallback(buttonIds));
    }

    private static int renderButtonBlock(
            GuiGraphicsExtractor g,
            Font font,
            int x,
            int y,
            int lineH,
            int color,
            List<String> buttonIds) {
        GuideEntryResolver.GlyphContext ctx = glyphContext();
        if (ctx.glyphMapper() != null) {
            // The 16 px glyph slot is centered vertically in the row.
            int slotY = ControllerGlyphRenderer.centeredSlotY(y, lineH, GLYPH_SIZE);
            return ControllerGlyphRenderer.drawInSlot(
                    g, font, x, slotY, color, ctx.skin(), buttonIds, ctx.glyphMapper(), 1f);
        }
        String fallback = formatButtonFallback(buttonIds);
        int textY = ControllerGlyphRenderer.centeredTextY(font, y, lineH);
        g.text(font, fallback, x, textY, color);
        return font.width(fallback);
    }

    private static GuideEntryResolver.GlyphContext glyphContext() {
        return GuideManager.getInstance().createDisplayGlyphContext();
    }

    private static TextParts parseMessage(String messageKey) {
        String template = I18n.get(messageKey);
        // Only the first marker is split on; any later marker stays in the after text as written.
        int idx = template.indexOf(BUTTON_PLACEHOLDER);
        if (idx < 0) {
            return new TextParts(template, "");
        }
        return new TextParts(
                template.substring(0, idx),
                template.substring(idx + BUTTON_PLACEHOLDER.length()));
    }

    private static String formatButtonFallback(List<String> buttonIds) {
        StringBuilder sb = new StringBuilder();
        // Each button becomes "[name]" and buttons are joined by "+", so two buttons give
        // "[first]+[second]".
        for (int i = 0; i < buttonIds.size(); i++) {
            if (i > 0) {
                sb.append('+');
            }
            sb.append('[')
                    .append(ActionBinding.getButtonDisplayName(buttonIds.get(i)))
                    .append(']');
        }
        return sb.toString();
    }

    private record TextParts(String before, String after) {
    }
}
