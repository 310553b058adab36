package com.peldeto.controlflex.gui.screenmenu;

import com.peldeto.controlflex.gui.util.ControllerButtonHintRenderer;
import com.peldeto.controlflex.gui.util.GuiHelper;
import com.peldeto.controlflex.guide.font.ControllerGlyphRenderer;

import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;

/**
 * Pure stateless renderer for the generic Screen Menu panel.
 * Maps inputs to draw calls only and owns no session state.
 *
 * Layout, in unscaled base px, placed at a free anchor:
 *   +--------+
 *   | Title  |
 *   |--------|
 *   | 1 rowA |
 *   | 2 rowB |
 *   |--------|
 *   | hints  |
 *   +--------+
 */
public final class ScreenMenuPainter {

    /** Interior padding between the panel edge and every text block, in base px. */
    private static final int PAD = 6;

    /** Height of the title band. */
    private static final int TITLE_H = 22;

    /** Height of one slot row. */
    private static final int ROW_H = 16;

    /** Height of the footer hint strip. */
    private static final int FOOTER_H = 18;

    /** Narrow gap around the slot list. */
    private static final int LIST_GAP = 4;

    /** Corner radius of the floating panel card. */
    private static final int RADIUS = 5;

    /** Corner radius of each slot-row hover/highlight surface. */
    private static final int ROW_RADIUS = 4;

    /** Corner radius of the slot-index badge. */
    private static final int BADGE_RADIUS = 2;

    /** Horizontal inset of the slot-row surface from the menu edges. */
    private static final int ROW_INSET_X = 3;

    /** Inset of the slot-index badge from the row surface's left edge. */
    private static final int ROW_PAD_X = 5;

    /** Side length of the square slot-index badge. */
    private static final int BADGE = 12;

    /** Gap between the index badge and the slot label. */
    private static final int BADGE_GAP = 4;

    /** X of the slot label text origin: badge left edge plus badge size plus badge gap. */
    private static final int LABEL_X = ROW_INSET_X + ROW_PAD_X + BADGE + BADGE_GAP;

    /** Multiplicative text scale applied to the panel title. */
    private static final float TITLE_SCALE = 1.1F;

    /** Multiplicative text scale applied to the slot-index badge digits. */
    private static final float BADGE_TEXT_SCALE = 0.7F;

    /** Extra right margin kept free after the footer hint row. */
    private static final int HINT_RIGHT_EXTRA = 10;

    /** Gap between neighbouring footer hints. */
    private static final int HINT_GAP = 8;

    /**
     * Footer glyph/text scale; ensures text and icons fit narrow scaled menus.
     */
    private static final float HINT_SCALE = 0.7F;

    /** Color of the horizontal divider lines below the title and above the footer. */
    private static final int DIVIDER = 0xFF2C2C33;

    /** Color of the flat title-band fill drawn above the horizontal divider. */
    private static final int TITLE_BG = 0xFF15151D;

    /** Background color of the highlighted slot row. */
    private static final int ROW_HIGHLIGHT_FILL = 0x2A55AAFF;

    /** Border color of the highlighted slot row. */
    private static final int ROW_HIGHLIGHT_BORDER = 0x5755AAFF;

    /** Background color of the hovered slot row. */
    private static final int ROW_HOVER_FILL = 0x14FFFFFF;

    /** Border color of the hovered slot row. */
    private static final int ROW_HOVER_BORDER = 0x24FFFFFF;

    /** Color of an un-highlighted slot label. */
    private static final int TEXT = 0xFFC9C9D2;

    /** Color of the highlighted slot label and the title text. */
    private static final int TEXT_HIGHLIGHT = 0xFFF4F8FF;

    /** Color of the footer hint text. */
    private static final int TEXT_DIM = 0xFFA9ADBD;

    /** Fill color of the slot-index badge. */
    private static final int BADGE_FILL = 0xFF14141A;

    /** Border color of an un-highlighted slot-index badge. */
    private static final int BADGE_BORDER = 0xFF33333C;

    /** Border color of the highlighted slot-index badge. */
    private static final int BADGE_BORDER_ON = 0xFF4A6280;

    /** Color of the digits on an un-highlighted badge. */
    private static final int INDEX_OFF = 0xFF8A8A96;

    /** Color of the digits on the highlighted badge. */
    private static final int INDEX_ON = 0xFFCFE2FF;

    /** Accent color of the panel. */
    private static final int ACCENT = 0xFF55AAFF;

    /** Color of the 1 px lines separating the footer hint buttons. */
    private static final int HINT_SEP = 0x1FFFFFFF;

    /** Track fill of the slot-list scrollbar, drawn only when the list is clipped. */
    private static final int SCROLL_TRACK = 0x14FFFFFF;

    /** Thumb fill of the slot-list scrollbar. */
    private static final int SCROLL_THUMB = 0x40FFFFFF;

    /** Full-screen dim drawn under the menu so it stays readable. */
    private static final int BACKDROP = 0x33000000;

    /** Translation keys of the footer hints, in display order. */
    private static final List<String> HINT_KEYS = List.of(
            "controlflex.screen_menu.hint_select",
            "controlflex.screen_menu.hint_confirm",
            "controlflex.screen_menu.hint_cancel");

    /** Dpad up/down glyph for the select hint. */
    private static final String GLYPH_DPAD_UPDOWN = "dpadUpDown";

    /** Per-row composite button layout, parallel to {@link #HINT_KEYS}. */
    private static final List<List<String>> HINT_BUTTONS = List.of(
            List.of(GLYPH_DPAD_UPDOWN),
            List.of("buttonA"),
            List.of("buttonB"));

    private ScreenMenuPainter() {
    }

    /** Frame + scale to render one menu instance; base coords are unscaled. */
    public record Frame(int x, int y, int w, int h, float scale, int baseW, int baseH, int rows) {
    }

    /** Data-only payload painted by {@link #render}; contains all session-derived inputs. */
    public record Content(
            String title,
            List<String> labels,
            int highlighted,
            int hovered) {
    }

    /**
     * Base width of the panel: wide enough for the widest label and the footer
     * hint row, fitted to the GUI width.
     */
    public static int baseWidth(Font font, int guiW, List<String> labels) {
        int widest = 0;
        if (labels != null) {
            for (String label : labels) {
                widest = Math.max(widest, font.width(label));
            }
        }
        // The label starts at LABEL_X, so this is the width needed for the widest label plus right
        // padding.
        int contentW = LABEL_X + widest + PAD;
        // The footer hints plus their left inset (PAD + 1) and right margin set a floor, so the
        // hint row fits even when labels are short.
        int minW = hintRowWidth(font) + PAD + 1 + PAD + HINT_RIGHT_EXTRA;
        return ScreenMenuPlacement.fitWidth(guiW, Math.max(contentW, minW));
    }

    /** Scaled width of the full footer hint row, in base px. */
    private static int hintRowWidth(Font font) {
        return ScreenMenuPlacement.scaledRowWidth(hintWidths(font), HINT_GAP, HINT_SCALE);
    }

    /** Unscaled per-hint widths consumed by both row sizing and render fitting. */
    private static int[] hintWidths(Font font) {
        int[] widths = new int[HINT_KEYS.size()];
        for (int i = 0;
                i < widths.length;
                i++) {
            widths[i] = ControllerButtonHintRenderer.measure(font, HINT_KEYS.get(i),
                    HINT_BUTTONS.get(i)).width();
        }
        return widths;
    }

    /** Natural menu height for {@code rows} slot rows, in base px. */
    public static int baseHeight(int rows) {
        return ScreenMenuPlacement.baseHeight(rows);
    }

    /**
     * Returns the slot index under the pointer, or {@code -1}; {@code renderedHighlight}
     * must match the highlight used by {@link #render} for the same scroll window.
     */
    public static int slotAt(Frame f, int mouseX, int mouseY, int totalSlots, int renderedHighlight) {
        if (f == null || totalSlots <= 0) {
            return -1;
        }
        // Undo the frame's translate and scale so the hit test runs in base px, the same space as
        // the painted layout.
        float localX = (mouseX - f.x()) / f.scale();
        float localY = (mouseY - f.y()) / f.scale();
        if (localX < 0 || localX >= f.baseW() || localY < 0 || localY >= f.baseH()) {
            return -1;
        }
        // A fixed height may give more rows than there are slots; only the filled rows can be hit.
        int shown = Math.min(f.rows(), totalSlots);
        int rowsTop = TITLE_H + LIST_GAP;
        float vy = localY - rowsTop;
        if (vy < 0) {
            return -1;
        }
        // With rowsTop = 26 and ROW_H = 16, localY 50 gives vy 24 and row 1.
        int row = (int) (vy / ROW_H);
        if (row < 0 || row >= shown) {
            return -1;
        }
        // The visible window scrolls with the highlight, so the row offset is shifted by the
        // window start.
        int first = ScreenMenuPlacement.windowStart(renderedHighlight, totalSlots, shown);
        return first + row;
    }

    /** Screen center of the slot-index badge at {@code index}, or null when not shown. */
    public static int[] badgeCenter(Frame f, int index, int total) {
        if (f == null || total <= 0 || index < 0 || index >= total) {
            return null;
        }
        int shown = Math.min(f.rows(), total);
        // The window is computed as if this index were highlighted, so its own row is always
        // inside it.
        int first = ScreenMenuPlacement.windowStart(index, total, shown);
        int row = index - first;
        if (row < 0 || row >= shown) {
            // Scrolled out of the visible window.
            return null;
        }
        float localX = ROW_INSET_X + ROW_PAD_X + BADGE / 2.0f;
        float localY = TITLE_H + LIST_GAP + row * ROW_H + ROW_H / 2.0f;
        return new int[] { Math.round(f.x() + localX * f.scale()), Math.round(f.y() + localY * f.scale())
        };
    }

    /** Frame anchored at the menu's position within the whole GUI. */
    public static Frame frame(int guiW, int guiH, String pos, double scale, int rows, int baseW) {
        return frameIn(guiW, guiH, guiW, guiH, pos, scale, rows, baseW);
    }

    /** Frame anchored within the GUI, with its scale capped to fit a {@code capW x capH} area. */
    public static Frame frameIn(int guiW, int guiH, int capW, int capH,
            String pos, double scale, int rows, int baseW) {
        int baseH = baseHeight(rows);
        double k = ScreenMenuPlacement.effectiveScale(scale, baseW, baseH, capW, capH);
        // Width and height are at least 1 px even when the scale rounds them down to zero.
        int w = Math.max(1, Math.round(baseW * (float) k));
        int h = Math.max(1, Math.round(baseH * (float) k));
        int[] xy = ScreenMenuPlacement.anchor(pos, guiW, guiH, w, h,
                ScreenMenuPlacement.MARGIN);
        return new Frame(xy[0], xy[1], w, h, (float) k, baseW, baseH, rows);
    }

    /** Draws the full-screen dim that keeps the menu readable over busy backgrounds. */
    public static void renderBackdrop(GuiGraphicsExtractor g, int width, int height) {
        g.fill(0, 0, width, height, BACKDROP);
    }

    /** Paints the menu (panel, title, slots, scrollbar, hints) into {@code g}. */
    public static void render(GuiGraphicsExtractor g, Font font, Content content, Frame f) {
        g.pose().pushMatrix();
        g.pose().translate(f.x(), f.y());
        g.pose().scale(f.scale(), f.scale());

        int bw = f.baseW();
        int bh = f.baseH();
        int rows = f.rows();

        // Floating bordered panel with one shared width across title and slots.
        drawPanel(g, bw, bh);

        // Flat title band with the enlarged title text.
        drawTitleBand(g, bw);
        if (content.title() != null) {
            // 8 is the glyph height used here; at scale 1.1 the text is about 8.8 px tall and sits
            // about 7 px down in the 22 px band.
            int textY = Math.round((TITLE_H - 8 * TITLE_SCALE) / 2.0F);
            int textX = PAD;
            // The available width is divided by the title scale because clip measures unscaled
            // text that is then drawn enlarged.
            int maxW = Math.round((bw - textX - PAD) / TITLE_SCALE);
            g.pose().pushMatrix();
            g.pose().translate(textX, textY);
            g.pose().scale(TITLE_SCALE, TITLE_SCALE);
            g.text(font, clip(font, content.title(), maxW), 0, 0, TEXT_HIGHLIGHT, false);
            g.pose().popMatrix();
        }

        // Divider below the title.
        g.fill(1, TITLE_H - 1, bw - 1, TITLE_H, DIVIDER);

        List<String> labels = content.labels();
        int shown = Math.min(rows, labels.size());
        // The same window start is used by slotAt and badgeCenter, so the painted rows, hit tests
        // and badge positions agree.
        int first = ScreenMenuPlacement.windowStart(content.highlighted(), labels.size(), shown);

        int rowsTop = TITLE_H + LIST_GAP;
        // With 10 or more labels every badge shows two digits, so "01" and "10" are the same
        // width.
        boolean pad = labels.size() >= 10;
        for (int i = 0;
                i < shown;
                i++) {
            int index = first + i;
            int rowY = rowsTop + i * ROW_H;
            boolean on = index == content.highlighted();
            // The highlight wins over hover, so a row is never drawn with both surfaces.
            boolean hover = !on && index == content.hovered();
            if (on) {
                GuiHelper.drawRoundedFillWithBorder(g, ROW_INSET_X, rowY, bw - ROW_INSET_X * 2, ROW_H, ROW_RADIUS,
                        ROW_HIGHLIGHT_FILL, ROW_HIGHLIGHT_BORDER, 1);
            } else if (hover) {
                GuiHelper.drawRoundedFillWithBorder(g, ROW_INSET_X, rowY, bw - ROW_INSET_X * 2, ROW_H, ROW_RADIUS,
                        ROW_HOVER_FILL, ROW_HOVER_BORDER, 1);
            }

            // Rounded square badge carrying the 1-based slot index, zero-padded to two digits for 10+ slots.
            drawBadge(g, font, rowY, index + 1, pad, on);

            int textY = rowY + Math.round((ROW_H - 8) / 2.0F);
            int color = on ? TEXT_HIGHLIGHT : TEXT;
            g.text(font, clip(font, labels.get(index), bw - LABEL_X - PAD), LABEL_X, textY, color, false);
        }

        // The track spans all configured rows, not just the filled ones, so its height stays
        // fixed.
        drawScrollbar(g, bw, rowsTop, rows * ROW_H, labels.size(), shown, first);

        g.fill(ROW_PAD_X, bh - FOOTER_H, bw - PAD + 1,
                bh - FOOTER_H + 1, DIVIDER);

        // Footer row of translated hints with controller glyphs.
        drawHints(g, font, bw, bh);

        g.pose().popMatrix();
    }

    /** Draws the title-band backing, flat at its bottom edge. */
    private static void drawTitleBand(GuiGraphicsExtractor g, int bw) {
        int h = TITLE_H - 1;
        int w = bw - 2;
        int r = Math.max(0, RADIUS - 1);
        GuiHelper.drawRoundedFill(g, 1, 1, w, h, r, TITLE_BG);
        // A rounded fill also rounds the bottom corners; this strip squares off the bottom so the
        // band meets the divider flat.
        g.fill(1, 1 + h - r, 1 + w, 1 + h, TITLE_BG);
    }

    /** Draws the rounded square slot-index badge; brighter border when highlighted. */
    private static void drawBadge(GuiGraphicsExtractor g, Font font, int rowY, int number, boolean pad,
            boolean on) {
        int x = ROW_INSET_X + ROW_PAD_X;
        int y = rowY + (ROW_H - BADGE) / 2;
        GuiHelper.drawRoundedFillWithBorder(g, x, y, BADGE, BADGE, BADGE_RADIUS, BADGE_FILL,
                on ? BADGE_BORDER_ON : BADGE_BORDER, 1);
        String text = pad ? (number < 10 ? "0" + number : String.valueOf(number)) : String.valueOf(number);
        g.pose().pushMatrix();
        g.pose().translate(x + BADGE / 2.0f, y + BADGE / 2.0f);
        g.pose().scale(BADGE_TEXT_SCALE, BADGE_TEXT_SCALE);
        g.text(font, text, Math.round(-font.width(text) / 2.0f), -font.lineHeight / 2,
                on ? INDEX_ON : INDEX_OFF, false);
        g.pose().popMatrix();
    }

    /** Shared floating-panel chrome: drawn on the outer base-sized surface. */
    private static void drawPanel(GuiGraphicsExtractor g, int bw, int bh) {
        GuiHelper.drawFloatingCard(g, 0, 0, bw, bh, RADIUS);
    }

    /**
     * Draws the slot-list scrollbar: a faint track plus a thumb sized to the
     * visible fraction and offset by the scrolled position. No-ops when every
     * slot already fits, so an unscrolled menu shows no extra strip.
     */
    private static void drawScrollbar(GuiGraphicsExtractor g, int bw, int rowsTop, int rowsH, int total, int shown,
            int first) {
        if (total <= shown || rowsH <= 0) {
            return;
        }
        // Along the list's right edge.
        int x = bw - ROW_INSET_X;
        int trackH = rowsH - 2;
        GuiHelper.drawRoundedFill(g, x, rowsTop + 1, 2, trackH, 1, SCROLL_TRACK);

        // Example: trackH 126, 8 shown of 20 gives a thumb of round(50.4) = 50 px; the 6 px floor
        // keeps very long lists grabbable.
        int thumbH = Math.max(6, Math.round((float) trackH * shown / total));
        int travel = Math.max(0, trackH - thumbH);
        // Floored at 1 so the division never hits zero; this branch only runs when total > shown
        // anyway.
        int maxFirst = Math.max(1, total - shown);
        int thumbY = rowsTop + 1 + Math.round(travel * (first / (float) maxFirst));
        GuiHelper.drawRoundedFill(g, x, thumbY, 2, thumbH, 1, SCROLL_THUMB);
    }

    /** Outlines the frame with a rounded ring in {@code color}. */
    public static void drawFocusRing(GuiGraphicsExtractor g, Frame f, int color) {
        GuiHelper.drawRoundedFillWithBorder(g, f.x(), f.y(), f.w(), f.h(),
                Math.max(2, Math.round(RADIUS * f.scale())), 0, color, 1);
    }

    /**
     * Draws the select/confirm/cancel controller glyph hints in the footer row
     * at a fixed compact scale. Only the leading hints that fit the available
     * width are drawn, separated by thin lines.
     */
    private static void drawHints(GuiGraphicsExtractor g, Font font, int baseW, int baseH) {
        int left = PAD + 1;
        int glyphH = ControllerGlyphRenderer.contentRowHeight(font);
        int y = baseH - FOOTER_H + Math.round((FOOTER_H - glyphH * HINT_SCALE) / 2.0F);
        int usableW = baseW - PAD - HINT_RIGHT_EXTRA - left;
        int[] widths = hintWidths(font);
        // The fitting uses the same per-hint widths as baseWidth, so at the natural width every
        // hint fits.
        int fit = ScreenMenuPlacement.hintsThatFit(usableW, widths, HINT_GAP, HINT_SCALE);
        g.pose().pushMatrix();
        g.pose().translate(left, y);
        g.pose().scale(HINT_SCALE, HINT_SCALE);
        int cursor = 0;
        for (int i = 0; i < fit; i++) {
            int width = ControllerButtonHintRenderer
                    .measure(font, HINT_KEYS.get(i), HINT_BUTTONS.get(i)).width();
            // The first hint gets no gap, and the separator line sits in the middle of the gap
            // before each later hint.
            int gap = cursor == 0 ? 0 : HINT_GAP;
            if (i > 0) {
                int sepX = cursor + gap / 2;
                g.fill(sepX, 2, sepX + 1, glyphH - 2, HINT_SEP);
            }
            cursor += gap;
            ControllerButtonHintRenderer.render(g, font, cursor, 0, TEXT_DIM,
                    HINT_KEYS.get(i), HINT_BUTTONS.get(i));
            cursor += width;
        }
        g.pose().popMatrix();
    }

    /** Clips {@code text} to {@code maxWidth} with an ellipsis. */
    private static String clip(Font font, String text, int maxWidth) {
        if (text == null) {
            return "";
        }
        if (font.width(text) <= maxWidth) {
            return text;
        }
        // Space for the ellipsis is reserved first; a negative budget is clamped to 0, which
        // leaves only the ellipsis.
        String cut = font.plainSubstrByWidth(text, Math.max(0, maxWidth - font.width("…")));
        return cut + "…";
    }
}
