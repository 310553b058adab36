/*
 * Draws the detection log as a scrollable table of 16-pixel rows with the newest entries at the
 * bottom, and records which tooltip the mouse is over in the current frame. renderRows stores the
 * log bounds, scrollbar track and visible line count that renderScrollbar, isMouseOverScrollbar,
 * applyScrollbarDrag and mouseScrolled read, so it has to run first. It also fits the column
 * widths to the area and clears, then sets, the hover state that renderTooltip draws afterwards.
 * scrollOffset counts lines back from the newest entry, so an offset of 0 keeps the view on the
 * latest rows.
 */
package com.peldeto.controlflex.gui.panel.detection;

import com.peldeto.controlflex.gui.panel.BindingPanelHost;
import com.peldeto.controlflex.gui.util.GuiHelper;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.network.chat.Component;

public class DetectionLogRenderer {

    /**
     * Preferred pixel widths of the eight columns, in the same order as COLUMN_HEADERS; renderRows
     * and renderCell address columns by this index.
     */
    private static final int[] COLUMN_WIDTHS = {34, 40, 58, 64, 58, 80, 150, 44};

    /**
     * Order in which columns give up width: action, virtual state, virtual keys, physical state,
     * physical keys, layer, then tick. The explain column, index 7, is absent, so it never
     * shrinks.
     */
    private static final int[] SHRINK_PRIORITY = {6, 5, 4, 2, 3, 1, 0};

    /**
     * Result of the last computeFittedWidths call; columns before colStart keep their preferred
     * widths and are not drawn.
     */
    private int[] layoutWidths = COLUMN_WIDTHS.clone();

    private static final String[] COLUMN_HEADERS = {
        "controlflex.key_detection.col_tick",
        "controlflex.key_detection.col_layer",
        "controlflex.key_detection.col_phys_keys",
        "controlflex.key_detection.col_phys_state",
        "controlflex.key_detection.col_virt_keys",
        "controlflex.key_detection.col_virt_state",
        "controlflex.key_detection.col_action",
        "controlflex.key_detection.col_explain"
    };

    public static final int FULL_COLUMNS_MIN_WIDTH = 720;
    private static final int LINE_H = 16;
    private static final int HEADER_H = 12;
    private static final int COL_GAP = 4;

    public static final int TEXT_Y_OFFSET = 4;

    private static final int TOOLTIP_MAX_LINE_WIDTH = 280;

    /**
     * Kept between frames and clamped again on every render.
     */
    private int scrollOffset = 0;
    /**
     * Both are cleared at the start of renderRows. When both are set, renderTooltip shows
     * hoveredExplainLines.
     */
    private String hoveredTooltip = null;
    private java.util.List<String> hoveredExplainLines = null;
    private int tooltipX;
    private int tooltipY;

    /**
     * Geometry from the last renderRows, used by the scrollbar and wheel methods between frames.
     */
    private int lastLogX, lastLogY, lastLogW, lastLogH;
    private int logTrackY, logTrackH;
    /**
     * Starts at 20 so that scrolling works before the first render.
     */
    private int lastVisibleLines = 20;

    public void renderRows(GuiGraphicsExtractor g, List<DetectionLogEntry> entries,
                           int x, int y, int w, int h, int mouseX, int mouseY,
                           boolean showFullColumns, float textScale, BindingPanelHost parent) {
        Font font = Minecraft.getInstance().font;
        lastLogX = x;
        lastLogY = y;
        lastLogW = w;
        lastLogH = h;

        // Without full columns, drawing starts at column 2, which hides tick and layer.
        int colStart = showFullColumns ? 0 : 2;
        layoutWidths = computeFittedWidths(font, w, colStart);

        int contentY = y + HEADER_H;
        // The content area loses the header height and a 6-pixel bottom margin.
        int contentH = h - HEADER_H - 6;
        logTrackY = contentY;
        logTrackH = contentH;

        // scrollOffset counts lines back from the newest entry
        lastVisibleLines = Math.max(1, contentH / LINE_H);
        // Example: with 50 entries and 10 visible lines, maxScroll is 40; with an offset of 3,
        // startIdx is 50 - 10 - 3 = 37 and rows 37 to 46 are drawn.
        int maxScroll = Math.max(0, entries.size() - lastVisibleLines);
        // Clamping here keeps the offset valid when the log shrinks, for example after it is
        // cleared.
        scrollOffset = Math.min(scrollOffset, maxScroll);
        int startIdx = Math.max(0, entries.size() - lastVisibleLines - scrollOffset);
        int endIdx = Math.min(entries.size(), startIdx + lastVisibleLines);

        hoveredTooltip = null;
        hoveredExplainLines = null;
        // Clips the header and the rows to the log box until disableScissor.
        parent.enableScaledScissor(g, x, y, w, h);

        int colX = x + COL_GAP;
        for (int i = colStart; i < COLUMN_HEADERS.length; i++) {
            String header = I18n.get(COLUMN_HEADERS[i]);
            int cellW = layoutWidths[i];
            int headerMax = cellW - 2;
            g.text(font, truncateToWidth(font, header, headerMax), colX, y + 1 + TEXT_Y_OFFSET, 0xFF888888);
            colX += cellW + COL_GAP;
        }

        for (int i = startIdx; i < endIdx; i++) {
            DetectionLogEntry entry = entries.get(i);
            int rowY = contentY + (i - startIdx) * LINE_H;
            // Since lastVisibleLines * 16 fits inside contentH, this only stops a row when
            // contentH is under 16 and lastVisibleLines has been forced up to 1.
            if (rowY + LINE_H > y + h - 2) break;

            int cellX = x + COL_GAP;
            for (int col = colStart; col < COLUMN_WIDTHS.length; col++) {
                int cellW = layoutWidths[col];
                renderCell(g, font, entry, col, cellX, rowY, cellW, mouseX, mouseY, textScale);
                cellX += cellW + COL_GAP;
            }
        }

        g.disableScissor();
    }

    /**
     * Converts the line offset into pixels for the shared scrollbar helper and inverts it, so the
     * thumb sits at the bottom at offset 0. Example: with maxScroll 40 and offset 3, the position
     * is 37 * 16 = 592 of 640.
     */
    public void renderScrollbar(GuiGraphicsExtractor g, int totalEntries) {
        int maxScroll = maxScrollOffset(totalEntries);
        if (maxScroll <= 0) return;
        int maxYPixels = maxScroll * LINE_H;
        int scrollYPixels = (maxScroll - scrollOffset) * LINE_H;
        GuiHelper.drawPanelVerticalScrollbar(g, lastLogX, logTrackY, lastLogW, logTrackH,
            scrollYPixels, maxYPixels);
    }

    /**
     * Returns false whenever all entries fit, because no scrollbar is drawn then.
     */
    public boolean isMouseOverScrollbar(double mouseX, double mouseY, int totalEntries) {
        int maxScroll = maxScrollOffset(totalEntries);
        if (maxScroll <= 0) return false;
        return GuiHelper.isMouseOverPanelVerticalScrollbar(mouseX, mouseY, lastLogX, logTrackY,
            lastLogW, logTrackH, maxScroll * LINE_H);
    }

    /**
     * Maps the pointer to a pixel position, then back to lines from the newest end. Example: 592
     * pixels with maxScroll 40 gives 40 - 37 = 3. Integer division drops any partial line, and the
     * result is clamped to 0..maxScroll.
     */
    public void applyScrollbarDrag(double mouseY, int totalEntries) {
        int maxScroll = maxScrollOffset(totalEntries);
        if (maxScroll <= 0) return;
        int scrollYPixels = GuiHelper.panelVerticalScrollbarScrollForMouseY(mouseY, logTrackY,
            logTrackH, maxScroll * LINE_H);
        scrollOffset = Math.max(0, Math.min(maxScroll, maxScroll - scrollYPixels / LINE_H));
    }

    /**
     * Depends on lastVisibleLines from the most recent renderRows.
     */
    private int maxScrollOffset(int totalEntries) {
        return Math.max(0, totalEntries - lastVisibleLines);
    }

    /**
     * Starts each visible column at the larger of its preferred and minimum width, and returns at
     * once if the table fits. Otherwise each pass takes one pixel from every shrinkable column in
     * SHRINK_PRIORITY order. It stops as soon as the total fits, when no column can shrink any
     * further, or after 10000 passes. The result can still exceed the budget once every column is
     * at its minimum.
     */
    private int[] computeFittedWidths(Font font, int availableWidth, int colStart) {
        int[] widths = COLUMN_WIDTHS.clone();
        int[] minWidths = new int[COLUMN_WIDTHS.length];
        for (int col = colStart; col < COLUMN_WIDTHS.length; col++) {
            minWidths[col] = columnMinWidth(font, col);
            widths[col] = Math.max(minWidths[col], COLUMN_WIDTHS[col]);
        }

        // Leaves 8 pixels of horizontal padding around the table.
        int budget = availableWidth - 8;
        int total = tableWidth(widths, colStart);
        if (total <= budget) return widths;

        boolean[] shrinkable = new boolean[COLUMN_WIDTHS.length];
        for (int col : SHRINK_PRIORITY) {
            // A column that already sits at its minimum is never marked shrinkable.
            if (col >= colStart) shrinkable[col] = widths[col] > minWidths[col];
        }

        // shrink one pixel per column per pass, in priority order, until the table fits
        int guard = 10000;
        while (total > budget && guard-- > 0) {
            boolean reduced = false;
            for (int col : SHRINK_PRIORITY) {
                if (col < colStart || !shrinkable[col] || widths[col] <= minWidths[col]) continue;
                widths[col]--;
                total--;
                reduced = true;
                if (widths[col] <= minWidths[col]) shrinkable[col] = false;
                if (total <= budget) break;
            }
            if (!reduced) break;
        }
        return widths;
    }

    /**
     * Adds one COL_GAP after every column except index 7. Example: all eight preferred widths give
     * 528 + 7 * 4 = 556.
     */
    private static int tableWidth(int[] widths, int colStart) {
        int total = 0;
        for (int col = colStart; col < widths.length; col++) {
            total += widths[col];
            if (col < widths.length - 1) total += COL_GAP;
        }
        return total;
    }

    /**
     * The header text width plus 2, raised to a per-column floor: 28 for tick, 32 for layer, 48
     * for action, 40 for the others. The explain column gets at least 22 and at least the width of
     * "?" plus 6.
     */
    private static int columnMinWidth(Font font, int col) {
        int headerMin = font.width(I18n.get(COLUMN_HEADERS[col])) + 2;
        return switch (col) {
            case 0 -> Math.max(28, headerMin);
            case 1 -> Math.max(32, headerMin);
            case 6 -> Math.max(48, headerMin);
            case 7 -> Math.max(Math.max(headerMin, font.width("?") + 6), 22);
            default -> Math.max(40, headerMin);
        };
    }

    /**
     * When the entry shares the previous tick, the tick, layer, physical key and physical state
     * cells are left empty, so a run of same-tick entries reads as one group. The virtual and
     * action cells draw regardless of the flag, in the entry's colour.
     */
    private void renderCell(GuiGraphicsExtractor g, Font font, DetectionLogEntry entry, int col,
                            int cellX, int rowY, int cellW, int mouseX, int mouseY, float textScale) {
        boolean sameTick = entry.isSameTickAsPrev();
        int maxTextW = cellW - 2;
        switch (col) {
            case 0 -> {
                if (!sameTick) {
                    drawScaledText(g, font, String.valueOf(entry.getTick()), cellX, rowY + TEXT_Y_OFFSET, 0xFFCCCCCC, textScale);
                }
            }
            case 1 -> {
                if (!sameTick) LayerTagRenderer.renderTag(g, entry.getLayer(), cellX, rowY);
            }
            case 2 -> {
                if (!sameTick) {
                    drawTruncated(g, font, entry.getPhysicalKeys(), cellX, rowY, maxTextW, cellW,
                        mouseX, mouseY, 0xFFCCCCCC, textScale);
                }
            }
            case 3 -> {
                if (!sameTick) renderPhysicalStates(g, entry.getPhysicalStates(), cellX, rowY, textScale);
            }
            case 4 -> {
                drawTruncated(g, font, entry.getVirtualKeys(), cellX, rowY, maxTextW, cellW,
                    mouseX, mouseY, entry.getColor(), textScale);
            }
            case 5 -> {
                drawTruncated(g, font, entry.getVirtualState().getDisplayName(), cellX, rowY,
                    maxTextW, cellW, mouseX, mouseY, entry.getColor(), textScale);
            }
            case 6 -> {
                drawTruncated(g, font, entry.getActionDisplay(), cellX, rowY, maxTextW, cellW,
                    mouseX, mouseY, entry.getColor(), textScale);
            }
            case 7 -> {
                // The hit area is the whole cell across the full row height. Hovering it stores
                // the explain lines and anchors the tooltip at the mouse x and the row top.
                if (entry.getTooltip() != null && !entry.getTooltip().isEmpty()) {
                    String text = "?";
                    int textW = (int) Math.ceil(font.width(text) * textScale);
                    // Centres the scaled width of "?" inside the cell.
                    int tx = cellX + (cellW - textW) / 2;
                    drawScaledText(g, font, text, tx, rowY + TEXT_Y_OFFSET, 0xFF888888, textScale);
                    if (mouseX >= cellX && mouseX < cellX + cellW
                            && mouseY >= rowY && mouseY < rowY + LINE_H) {
                        hoveredExplainLines = buildExplainTooltipLines(font, entry.getTick(),
                            entry.getLayer(), entry.getTooltip());
                        tooltipX = mouseX;
                        tooltipY = rowY;
                    }
                }
            }
        }
    }

    /**
     * Skips null or empty text. The width is measured with scaling applied. When it is too wide,
     * the limit is divided by the scale before truncating, because truncateToWidth measures
     * unscaled widths: a limit of 62 at scale 0.5 allows 124 unscaled pixels. Only a truncated
     * cell under the mouse sets hoveredTooltip to the full text.
     */
    private void drawTruncated(GuiGraphicsExtractor g, Font font, String text, int cellX, int rowY,
                               int maxTextW, int cellW, int mouseX, int mouseY, int color, float textScale) {
        if (text == null || text.isEmpty()) return;
        int textW = (int) Math.ceil(font.width(text) * textScale);
        boolean hovered = mouseX >= cellX && mouseX < cellX + cellW
            && mouseY >= rowY && mouseY < rowY + LINE_H;
        String display;
        boolean truncated;
        if (textW <= maxTextW) {
            display = text;
            truncated = false;
        } else {
            // A scale of zero or less falls back to the unscaled limit and avoids dividing by
            // zero.
            int maxUnscaledW = textScale > 0 ? (int) (maxTextW / textScale) : maxTextW;
            display = truncateToWidth(font, text, maxUnscaledW);
            truncated = true;
        }
        drawScaledText(g, font, display, cellX, rowY + TEXT_Y_OFFSET, color, textScale);
        if (hovered && truncated) {
            hoveredTooltip = text;
            tooltipX = mouseX;
            tooltipY = rowY;
        }
    }

    /**
     * At scale 1 the text is drawn directly. Otherwise the pose is translated before it is scaled,
     * so the position itself is not scaled, and the matrix is popped to restore it.
     */
    private static void drawScaledText(GuiGraphicsExtractor g, Font font, String text, int x, int y,
                                       int color, float scale) {
        if (scale == 1.0F) {
            g.text(font, text, x, y, color);
            return;
        }
        g.pose().pushMatrix();
        g.pose().translate(x, y);
        g.pose().scale(scale, scale);
        g.text(font, text, 0, 0, color);
        g.pose().popMatrix();
    }

    /**
     * Each comma-separated part is placed after the previous one, advancing by its scaled width
     * plus 3 pixels.
     */
    private void renderPhysicalStates(GuiGraphicsExtractor g, String physicalStates, int x, int rowY, float textScale) {
        if (physicalStates == null || physicalStates.isEmpty()) return;
        Font font = Minecraft.getInstance().font;
        String[] parts = physicalStates.split(",");
        int curX = x;
        for (String part : parts) {
            String trimmed = part.trim();
            int color = "1".equals(trimmed) ? 0xFF55FF55 : 0xFFFF8080;
            drawScaledText(g, font, trimmed, curX, rowY + TEXT_Y_OFFSET, color, textScale);
            curX += (int) Math.ceil(font.width(trimmed) * textScale) + 3;
        }
    }

    /**
     * Returns "" for null or empty text and the text itself when it fits. Otherwise it cuts by
     * width and appends "..."; when the limit is no wider than the ellipsis, it returns the bare
     * cut instead.
     */
    private static String truncateToWidth(Font font, String text, int maxWidth) {
        if (text == null || text.isEmpty()) return "";
        if (font.width(text) <= maxWidth) return text;
        String ellipsis = "...";
        int ellipsisW = font.width(ellipsis);
        if (maxWidth <= ellipsisW) return font.plainSubstrByWidth(text, maxWidth);
        return font.plainSubstrByWidth(text, maxWidth - ellipsisW) + ellipsis;
    }

    /**
     * Call this after renderRows in the same frame. It draws nothing when neither hover field was
     * set during that render.
     */
    public void renderTooltip(GuiGraphicsExtractor g) {
        Font font = Minecraft.getInstance().font;
        List<Component> lines = new ArrayList<>();
        if (hoveredExplainLines != null) {
            for (String line : hoveredExplainLines) {
                lines.add(Component.literal(line));
            }
        } else if (hoveredTooltip != null) {
            for (String line : wrapTooltipText(font, hoveredTooltip, TOOLTIP_MAX_LINE_WIDTH)) {
                lines.add(Component.literal(line));
            }
        }
        if (!lines.isEmpty()) {
            GuiHelper.renderComponentTooltip(g, font, lines, tooltipX, tooltipY);
        }
    }

    /**
     * Returns the wrapped "tick | layer" header followed by the wrapped explain body.
     */
    private static List<String> buildExplainTooltipLines(Font font, int tick, String layer, String explainBody) {
        List<String> lines = new ArrayList<>();
        String header = formatRowTooltipHeader(tick, layer);
        lines.addAll(wrapTooltipText(font, header, TOOLTIP_MAX_LINE_WIDTH));
        if (explainBody != null && !explainBody.isEmpty()) {
            lines.addAll(wrapTooltipText(font, explainBody, TOOLTIP_MAX_LINE_WIDTH));
        }
        return lines;
    }

    private static String formatRowTooltipHeader(int tick, String layer) {
        return I18n.get("controlflex.key_detection.tip.header_tick", tick)
            + " | "
            + I18n.get("controlflex.key_detection.tip.header_layer", layer);
    }

    /**
     * Returns an empty list for null or empty text. Blank segments between em dashes are skipped,
     * and each remaining segment is wrapped on its own.
     */
    static List<String> wrapTooltipText(Font font, String text, int maxWidth) {
        List<String> lines = new ArrayList<>();
        if (text == null || text.isEmpty()) return lines;

        // em dashes separate the tooltip into its own lines
        String[] rawLines = text.split("\u2014");
        for (String raw : rawLines) {
            String rest = raw.trim();
            if (rest.isEmpty()) continue;
            wrapSegmentToWidth(font, rest, maxWidth, lines);
        }
        return lines;
    }

    /**
     * When the remainder fits, it is added whole. Otherwise the code takes the widest prefix that
     * fits and backs up to that prefix's last space when the space lies past index 4, so a word is
     * only split when the sole break is near the start.
     */
    private static void wrapSegmentToWidth(Font font, String segment, int maxWidth, List<String> out) {
        String rest = segment;
        while (!rest.isEmpty()) {
            if (font.width(rest) <= maxWidth) {
                out.add(rest);
                return;
            }
            String chunk = font.plainSubstrByWidth(rest, maxWidth);
            int cut = chunk.length();
            if (cut < rest.length()) {
                int lastSpace = chunk.lastIndexOf(' ');
                if (lastSpace > 4) {
                    chunk = rest.substring(0, lastSpace);
                    cut = chunk.length();
                }
            }
            out.add(chunk.trim());
            // Trimming removes the space where the line was broken, so the next line does not
            // start with it.
            rest = rest.substring(cut).trim();
        }
    }

    /**
     * Returns false, leaving the event unconsumed, when every entry fits in the lines shown at the
     * last render.
     */
    public boolean mouseScrolled(double delta, int totalEntries) {
        if (totalEntries <= lastVisibleLines) return false;
        int maxScroll = Math.max(0, totalEntries - lastVisibleLines);
        // A positive delta, meaning wheel up, raises the offset toward the older entries.
        // Fractional deltas below 1 are truncated to 0.
        scrollOffset = Math.max(0, Math.min(maxScroll, scrollOffset + (int) delta));
        return true;
    }

    /**
     * Returns the view to the newest entries.
     */
    public void resetScroll() {
        scrollOffset = 0;
    }

    /**
     * Adds a gap after every column, including the last, and uses the preferred widths rather than
     * the fitted ones: 528 + 8 * 4 = 560.
     */
    public static int getTableWidth() {
        int w = 0;
        for (int cw : COLUMN_WIDTHS) {
            w += cw + COL_GAP;
        }
        return w;
    }
}
