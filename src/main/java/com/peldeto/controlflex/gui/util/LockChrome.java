package com.peldeto.controlflex.gui.util;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.FormattedCharSequence;

/**
 * Shared layout, hit-testing, drawing and tip-wrapping helpers for the lock icon used by the
 * picker list row and the editor status cell.
 *
 * <p>Pieces:
 * <ol>
 *   <li><b>Sentence-aware tip split</b> — {@link #splitAtFirstSentence(String)} splits a tip after
 *       the first 。 or ASCII "." (followed by a space or end-of-string, so decimals like "3.14"
 *       are not split). Screens decide whether to draw the tail.
 *   <li><b>Tip wrapping</b> — {@link #wrapPlain} / {@link #tipLines} wrap text to a width, keeping
 *       closing punctuation off the start of a line and list markers attached to their text.
 *   <li><b>Icon geometry</b> — rects, hit tests and blits for the editor cell and the list row,
 *       both using the {@code textures/gui/lock_classic_32.png} / {@code _hover} sprites.
 * </ol>
 */
public final class LockChrome {
    private LockChrome() {}

    /** Full lock icon atlas (single 32×32; hover variant swapped by filename). */
    public static final Identifier TEX_DETAIL = Identifier.fromNamespaceAndPath(
        "controlflex", "textures/gui/lock_classic_32.png");
    public static final Identifier TEX_DETAIL_HOVER = Identifier.fromNamespaceAndPath(
        "controlflex", "textures/gui/lock_classic_32_hover.png");
    /** Back-compat alias: same atlas as {@link #TEX_DETAIL} (list row reuses full icons). */
    @Deprecated public static final Identifier TEX_LIST = TEX_DETAIL;
    @Deprecated public static final Identifier TEX_LIST_HOVER = TEX_DETAIL_HOVER;

    /** Source atlas resolution on disk (both picker + editor sprites share 32×32). */
    public static final int DETAIL_TEX_W = 32;
    public static final int DETAIL_TEX_H = 32;

    /** On-screen size for the editor status-cell icon (logical px). */
    public static final int DETAIL_DISPLAY_W = 12;
    public static final int DETAIL_DISPLAY_H = 12;
    /** Gap from cell's right edge to the icon's right edge. */
    public static final int DETAIL_MARGIN_RIGHT = 0;

    /** On-screen size for the picker list-row indicator (logical px). */
    public static final int LIST_W = 8;
    public static final int LIST_H = 8;
    /** Gap from row's right and bottom edges to the indicator. */
    public static final int LIST_MARGIN = 0;
    /** Horizontal nudge for the list-row icon. */
    public static final int LIST_NUDGE_X = 1;
    /** List-row icon vertical nudge (0 = bottom flush). */
    public static final int LIST_NUDGE_Y = 0;

    /** Lock-tip panel width cap (logical px). */
    public static final int TIP_MAX_WIDTH = 220;

    /** Compatibility aliases; new code should use the role-specific sizes above. */
    @Deprecated public static final int LOCK_SIZE = DETAIL_DISPLAY_W;
    @Deprecated public static final int DETAIL_W = DETAIL_DISPLAY_W;
    @Deprecated public static final int DETAIL_H = DETAIL_DISPLAY_H;
    @Deprecated public static final int DETAIL_SIZE = DETAIL_DISPLAY_W;
    @Deprecated public static final int LOCK_MARGIN_RIGHT = DETAIL_MARGIN_RIGHT;
    @Deprecated public static final int LIST_SIZE = LIST_W;

    /** Punctuation / closing brackets that must not start a wrapped line. */
    private static final String NO_LINE_START = "。，、；：！？）》」』】〉…—）)]}.,!?:;%‰'";
    private static final String LIST_MARKERS = "•·*-";

    /** Width-aware text splitter contract shared by tip layout and preview rendering. */
    @FunctionalInterface
    public interface WidthMeasurer {
        int width(String text);
    }

    /**
     * Splits {@code tip} into head + tail at the FIRST sentence-end marker. Sentence end is
     * either U+3002 ("。" CJK full stop) or ASCII "." followed by a space or end-of-string
     * (avoids splitting "v1.21" / "3.14"). Returns {@code [head, tail]}, or a single element
     * when there is no detectable sentence break or nothing follows it.
     */
    public static List<String> splitAtFirstSentence(String tip) {
        // Null and empty tips give an empty list, so callers can test size without a null check.
        if (tip == null || tip.isEmpty()) return List.of();
        // The CJK full stop wins over any earlier ASCII period, so "a. b。c" splits after "。", not
        // after "a.".
        int ideo = tip.indexOf('\u3002');
        if (ideo >= 0) {
            // Unlike the ASCII branch, this can return an empty tail when "。" is the last
            // character.
            return List.of(tip.substring(0, ideo + 1), tip.substring(ideo + 1).stripLeading());
        }
        for (int i = 0; i < tip.length(); i++) {
            if (tip.charAt(i) != '.') continue;
            // A period counts as a sentence end only before a space or at end of string: "3.14"
            // and "v1.21" stay whole, while "Done." splits.
            boolean end = i + 1 >= tip.length() || tip.charAt(i + 1) == ' ';
            if (end) {
                String head = tip.substring(0, i + 1);
                String tail = tip.substring(i + 1).stripLeading();
                // A trailing period with nothing after it gives a single element rather than an
                // empty tail.
                return tail.isEmpty() ? List.of(head) : List.of(head, tail);
            }
        }
        return List.of(tip);
    }

    /**
     * Wraps {@code text} by code point to {@code maxWidth}; a character from
     * {@link #NO_LINE_START} takes the previous character with it to the new line, and a
     * lone list marker is never left on a line by itself.
     */
    public static List<String> wrapPlain(String text, int maxWidth, WidthMeasurer measure) {
        if (text == null || text.isEmpty()) return List.of();
        // The width is clamped to at least 1 so a zero or negative width cannot stall; every code
        // point still lands on some line.
        int wrapW = Math.max(1, maxWidth);
        List<String> lines = new ArrayList<>();
        StringBuilder cur = new StringBuilder();
        int i = 0;
        while (i < text.length()) {
            // The loop walks by code point so surrogate pairs are never split across lines or
            // measured half at a time.
            int cp = text.codePointAt(i);
            int cpLen = Character.charCount(cp);
            String ch = new String(Character.toChars(cp));
            // A newline ends the current line even when it is empty, so blank lines in the input
            // survive as empty strings.
            if (cp == '\n') {
                lines.add(cur.toString());
                cur.setLength(0);
                i += cpLen;
                continue;
            }
            String trial = cur + ch;
            // The overflow check is skipped for an empty line, so a single character wider than
            // the limit still takes a line of its own.
            if (cur.length() > 0 && measure.width(trial) > wrapW) {
                // Closing punctuation pulls the previous character onto the new line with it, but
                // only when at least two remain, so the old line is never left empty.
                if (NO_LINE_START.indexOf(cp) >= 0 && codePointCount(cur) >= 2) {
                    int lastCp = cur.codePointBefore(cur.length());
                    int lastLen = Character.charCount(lastCp);
                    String moved = new String(Character.toChars(lastCp)) + ch;
                    cur.setLength(cur.length() - lastLen);
                    // If taking the last character would leave only a list marker (e.g. "• "), the
                    // pair stays on the current line and the line overflows instead.
                    if (isListMarkerPrefix(cur)) {
                        cur.append(moved);
                    } else {
                        lines.add(cur.toString());
                        cur.setLength(0);
                        cur.append(moved);
                    }
                } else if (isListMarkerPrefix(cur)) {
                    cur.append(ch);
                } else {
                    lines.add(cur.toString());
                    cur.setLength(0);
                    cur.append(ch);
                }
                i += cpLen;
                continue;
            }
            cur.append(ch);
            i += cpLen;
        }
        // A trailing newline does not produce an extra empty line, because an empty buffer is
        // dropped here.
        if (cur.length() > 0) lines.add(cur.toString());
        return lines;
    }

    /**
     * True only for a marker alone, or a marker plus exactly one space: "-" and "- " match, "-x"
     * and "-  " do not.
     */
    private static boolean isListMarkerPrefix(CharSequence s) {
        int n = s.length();
        if (n == 0) return false;
        int cp = Character.codePointAt(s, 0);
        if (LIST_MARKERS.indexOf(cp) < 0) return false;
        int len = Character.charCount(cp);
        if (n == len) return true;
        return n == len + 1 && s.charAt(len) == ' ';
    }

    private static int codePointCount(CharSequence s) {
        return s.toString().codePointCount(0, s.length());
    }

    /**
     * Splits a (possibly multi-line) tip into GUI lines, wrapping each non-empty line to
     * {@code maxWidth} (at least 40). The caller decides placement.
     */
    public static List<FormattedCharSequence> tipLines(Font font, String tip, int maxWidth) {
        List<FormattedCharSequence> out = new ArrayList<>();
        if (tip == null || tip.isEmpty()) return out;
        // The width floor of 40 keeps very narrow panels from wrapping one glyph per line.
        int wrapW = Math.max(40, maxWidth);
        // The -1 limit keeps trailing empty parts, but empty parts are skipped just below, so
        // blank lines are dropped from tips.
        for (String part : tip.split("\n", -1)) {
            if (part.isEmpty()) continue;
            for (String line : wrapPlain(part, wrapW, font::width)) {
                out.add(Component.literal(line).getVisualOrderText());
            }
        }
        return out;
    }

    /** Full lock rect for the editor status cell (right-aligned, vertically centered). */
    public static int[] lockRect(int cellX, int cellY, int cellW, int cellH) {
        int x = cellX + cellW - DETAIL_MARGIN_RIGHT - DETAIL_DISPLAY_W;
        // The offset is clamped at 0, so in a cell shorter than the icon the icon stays
        // top-aligned and overflows downward. Example: cellH 20 gives y = cellY + 4.
        int y = cellY + Math.max(0, (cellH - DETAIL_DISPLAY_H) / 2);
        return new int[]{x, y, DETAIL_DISPLAY_W, DETAIL_DISPLAY_H};
    }

    /** Full lock rect for the picker list row (right-aligned + {@link #LIST_NUDGE_X} / bottom-flush + {@link #LIST_NUDGE_Y}). */
    public static int[] listLockRect(int cellX, int cellY, int cellW, int cellH) {
        // With a margin of 0 and a nudge of 1, the icon sticks out one pixel past the row's right
        // edge. Example: cellX 0, cellW 100 gives x = 93.
        int x = cellX + cellW - LIST_MARGIN - LIST_W + LIST_NUDGE_X;
        int y = cellY + cellH - LIST_MARGIN - LIST_H + LIST_NUDGE_Y;
        return new int[]{x, y, LIST_W, LIST_H};
    }

    /** Cursor inside the editor lock icon hit-box (exact sprite rect, no extra margin). */
    public static boolean hitLock(double mouseX, double mouseY, int cellX, int cellY, int cellW, int cellH) {
        int[] r = lockRect(cellX, cellY, cellW, cellH);
        // Right and bottom edges are exclusive, so the hit area is exactly the drawn width and
        // height.
        return mouseX >= r[0] && mouseX < r[0] + r[2] && mouseY >= r[1] && mouseY < r[1] + r[3];
    }

    /** Cursor inside the list-row lock icon hit-box (exact sprite rect). */
    public static boolean hitListLock(double mouseX, double mouseY, int cellX, int cellY, int cellW, int cellH) {
        int[] r = listLockRect(cellX, cellY, cellW, cellH);
        return mouseX >= r[0] && mouseX < r[0] + r[2] && mouseY >= r[1] && mouseY < r[1] + r[3];
    }

    /** Editor status cell; pass {@code hovered} for hover vs at-rest lock asset. Full 32×32 source. */
    public static void drawLock(GuiGraphicsExtractor g, Font font, int cellX, int cellY, int cellW, int cellH,
                                 boolean hovered) {
        int[] r = lockRect(cellX, cellY, cellW, cellH);
        Identifier tex = hovered ? TEX_DETAIL_HOVER : TEX_DETAIL;
        // The whole 32×32 source region is scaled into the 12×12 display rect; the UV offset of
        // 0,0 relies on each file holding a single sprite.
        g.blit(RenderPipelines.GUI_TEXTURED, tex, r[0], r[1],
            0.0F, 0.0F, DETAIL_DISPLAY_W, DETAIL_DISPLAY_H, DETAIL_TEX_W, DETAIL_TEX_H, DETAIL_TEX_W, DETAIL_TEX_H);
    }

    /** Picker list row; same full atlas downscaled to {@link #LIST_W}×{@link #LIST_H}. */
    public static void drawListLock(GuiGraphicsExtractor g, int cellX, int cellY, int cellW, int cellH,
                                     boolean hovered) {
        int[] r = listLockRect(cellX, cellY, cellW, cellH);
        Identifier tex = hovered ? TEX_DETAIL_HOVER : TEX_DETAIL;
        // The same 32×32 source is scaled down to 8×8 for the list row.
        g.blit(RenderPipelines.GUI_TEXTURED, tex, r[0], r[1],
            0.0F, 0.0F, LIST_W, LIST_H, DETAIL_TEX_W, DETAIL_TEX_H, DETAIL_TEX_W, DETAIL_TEX_H);
    }

}
