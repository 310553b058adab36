/*
 * Static drawing helpers for the control-settings GUI, all rendering through a
 * GuiGraphicsExtractor: rounded fills built row by row, tooltip frames and tooltips, panel
 * checkboxes, entry cards, sliders, tier and range bars, stick and trigger visualizers, and a
 * vertical scrollbar. Every rounded shape goes down to drawRoundedFill. Every tooltip entry point
 * funnels into one private renderTooltip that measures, places and draws. Several draw methods
 * have hit-test or mapping partners (checkbox, slider ratio, tier handles, range handles,
 * scrollbar) that recompute the same geometry from the same arguments, so drawing and input agree
 * only when callers pass both the same values. Each method that pushes a pose matrix pops it
 * before returning, except beginEmbeddedTooltipPanel, which leaves two pushed until
 * endEmbeddedTooltipPanel.
 */
package com.peldeto.controlflex.gui.util;

import com.peldeto.controlflex.compat.MCCompat;

import java.util.Arrays;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.TextColor;
import net.minecraft.util.FormattedCharSequence;

/**
 * 控制界面绘制辅助方法，集中处理面板排版、工具提示、滑条、范围条等通用 GUI 元素。
 */
public final class GuiHelper {

    // ── 面板排版 ──
    /** 元数据标签与右侧值之间的固定间距（px，GUI 单位） */
    public static final int META_LABEL_GAP = 8;
    /** 元数据标签后缀 */
    public static final String META_LABEL_SUFFIX = ":";

    /**
     * Appends the colon suffix, e.g. "Name" becomes "Name:"; metaValueX measures this same
     * suffixed string, so a label drawn with it lines up with the value column.
     */
    public static String metaLabel(String key) {
        return key + META_LABEL_SUFFIX;
    }

    /**
     * 元数据值列左缘：标签左缘 + 带后缀标签宽 + {@link #META_LABEL_GAP}。
     */
    public static int metaValueX(Font font, int px, String key) {
        // Example: px 10 and a suffixed label 30 px wide put the value column at 10 + 30 + 8 = 48.
        return px + font.width(metaLabel(key)) + META_LABEL_GAP;
    }

    // ── Z 轴分层 ──
    public static final int TOOLTIP_PANEL_Z = 500;
    /**
     * Layer depths in ascending order are tooltip panel 500, nested modal 525, panel toast 550,
     * floating tooltip 600, screen menu 700; the declaration order does not follow that order.
     */
    public static final int NESTED_MODAL_Z = 525;
    public static final int PANEL_TOAST_Z = 550;
    public static final int SCREEN_MENU_Z = 700;
    public static final int FLOATING_TOOLTIP_Z = 600;

    /**
     * ARGB values: the background carries alpha 0xCC, while border and text are fully opaque.
     */
    public static final int TOOLTIP_BACKGROUND_COLOR = 0xCC000000;
    public static final int TOOLTIP_BORDER_COLOR = 0xFFCCCCCC;
    public static final int TOOLTIP_TEXT_COLOR = 0xFFFFFFFF;
    private static final float EMBEDDED_PANEL_FOREGROUND_Z = 2.0f;
    /**
     * The text sits border plus padding in from the outer edge: 1 + 6 = 7 px horizontally and 1 +
     * 4 = 5 px vertically.
     */
    private static final int TOOLTIP_BORDER_WIDTH = 1;
    private static final int TOOLTIP_TEXT_PAD_X = 6;
    private static final int TOOLTIP_TEXT_PAD_Y = 4;
    /** 嵌入式 tooltip 框相对面板内容四周外扩的像素 */
    private static final int EMBEDDED_TOOLTIP_FRAME_PAD = 3;

    private GuiHelper() {}

    /** 底部居中提示条 */
    public static void drawBottomToast(net.minecraft.client.gui.GuiGraphicsExtractor g, Font font, String msg,
            int screenW, int screenH) {
        // A null or empty message draws nothing, so no empty box appears.
        if (msg == null || msg.isEmpty()) return;
        int padX = 10;
        int padY = 4;
        // The box hugs the text with 10 px side padding and 4 px top and bottom; 100 px text with
        // a 9 px line height gives a 120 × 17 box.
        int boxW = font.width(msg) + padX * 2;
        int boxH = font.lineHeight + padY * 2;
        // Centred horizontally and lifted 4 px above the bottom; on a 400 × 300 screen the box
        // above lands at hx = 200 - 60 = 140 and cy = 300 - 4 - 17 = 279.
        int hx = screenW / 2 - boxW / 2;
        int cy = screenH - 4 - boxH;
        g.pose().pushMatrix();
        g.pose().translate(0, 0);
        // The dark body is drawn first, then 1 px accent lines along its top and bottom rows over
        // it.
        g.fill(hx, cy, hx + boxW, cy + boxH, 0xE0222218);
        g.fill(hx, cy, hx + boxW, cy + 1, 0xFFAA6633);
        g.fill(hx, cy + boxH - 1, hx + boxW, cy + boxH, 0xFFAA6633);
        g.text(font, msg, hx + padX, cy + padY, 0xFFFFCC88, false);
        g.pose().popMatrix();
    }

    /**
     * 在 {@code rightEdge} 处绘制右对齐圆角标签，返回宽度。
     */
    public static int drawPreviewTag(net.minecraft.client.gui.GuiGraphicsExtractor g, Font font,
            int rightEdge, int topY) {
        // The label comes from a translation key, so its width, and therefore the returned width,
        // depends on the active language.
        String tag = I18n.get("controlflex.repo.preview.tag");
        Component t = Component.literal(tag).withStyle(Style.EMPTY.withBold(true));
        int padX = 7;
        int padY = 1;
        // Width is measured on the bold Component rather than the plain string, because the
        // padding has to wrap the text as it is actually drawn.
        int tw = font.width(t);
        int tagW = tw + padX * 2;
        int tagH = font.lineHeight + padY * 2;
        // Anchored on the right, so the box ends at rightEdge and grows left; for example,
        // rightEdge 200 with a 40 px tag gives bx 160. by sits padY above topY, which leaves the
        // text drawn at topY with 1 px of space above and below.
        int bx = rightEdge - tagW;
        int by = topY - padY;
        drawRoundedFillWithBorder(g, bx, by, tagW, tagH, 2, 0xFF8A4A10, 0xFFFFB040, 1);
        g.text(font, t, bx + padX, topY, 0xFFFFF0C0, false);
        // Returns the full box width including padding; 26 px of text gives 26 + 14 = 40.
        return tagW;
    }

    /** 圆角边框描边 + 内部填充。 */
    public static void drawRoundedFillWithBorder(net.minecraft.client.gui.GuiGraphicsExtractor g,
            int x, int y, int w, int h, int r, int fill, int stroke, int strokeW) {
        // An empty or negative size draws nothing.
        if (w <= 0 || h <= 0) return;
        // A stroke width of zero or less means no border, so only the fill is drawn.
        if (strokeW <= 0) {
            drawRoundedFill(g, x, y, w, h, r, fill);
            return;
        }
        // The border is made by painting the whole shape in the stroke color, then painting the
        // fill over it inset by strokeW on every side, with the radius shrunk by the same amount
        // so the ring stays even. For example, w 40, h 12, r 2 and strokeW 1 give an inner 38 × 10
        // fill with radius 1.
        drawRoundedFill(g, x, y, w, h, r, stroke);
        int inset = strokeW;
        int iw = w - inset * 2;
        int ih = h - inset * 2;
        // When the border consumes the box, e.g. w 2 with strokeW 1 leaving iw 0, only the stroke
        // color shows.
        if (iw > 0 && ih > 0) {
            drawRoundedFill(g, x + inset, y + inset, iw, ih, Math.max(0, r - inset), fill);
        }
    }

    /** 圆角悬浮卡片，四周多层柔阴影 + 主体底色。 */
    public static void drawFloatingCard(net.minecraft.client.gui.GuiGraphicsExtractor g,
            int x, int y, int w, int h, int r) {
        if (w <= 0 || h <= 0) return;
        // The radius is forced to at least 1, so the shadow rings always get rounded corners.
        r = Math.max(1, r);
        // Three shadow rings are drawn widest first, each 1 px tighter with a radius 1 smaller so
        // they stay concentric. Their alpha rises from 0x14 to 0x34 and the rings overlap, so the
        // shadow darkens toward the card edge before the bordered body is drawn on top.
        drawRoundedFill(g, x - 3, y - 3, w + 6, h + 6, r + 3, 0x14000000);
        drawRoundedFill(g, x - 2, y - 2, w + 4, h + 4, r + 2, 0x24000000);
        drawRoundedFill(g, x - 1, y - 1, w + 2, h + 2, r + 1, 0x34000000);
        drawRoundedFillWithBorder(g, x, y, w, h, r, 0xFF0A0A10, 0xFF2C2C33, 1);
    }

    /**
     * tooltip chrome（边框 + 底色），不含文字。
     */
    public static void drawTooltipChrome(net.minecraft.client.gui.GuiGraphicsExtractor g,
            int boxX, int boxY, int boxW, int boxH) {
        // boxW and boxH are the inner background size; the border rectangle extends 2 × border
        // past them, so the total footprint is (boxW + 2) × (boxH + 2) starting at boxX, boxY.
        int b = TOOLTIP_BORDER_WIDTH;
        int ix = boxX + b;
        int iy = boxY + b;
        int iw = boxW;
        int ih = boxH;
        g.fill(boxX, boxY, boxX + iw + 2 * b, boxY + ih + 2 * b, TOOLTIP_BORDER_COLOR);
        // The background overwrites everything but the 1 px ring; both gradient stops are the same
        // color, so the result is a flat fill.
        g.fillGradient(ix, iy, ix + iw, iy + ih, TOOLTIP_BACKGROUND_COLOR, TOOLTIP_BACKGROUND_COLOR);
    }

    /** 实心圆角矩形（逐行填充）。 */
    public static void drawRoundedFill(net.minecraft.client.gui.GuiGraphicsExtractor g,
            int x, int y, int w, int h, int r, int color) {
        if (w <= 0 || h <= 0) return;
        // A radius of zero or less is a plain rectangle drawn in one call, which skips the per-row
        // loop.
        if (r <= 0) {
            g.fillGradient(x, y, x + w, y + h, color, color);
            return;
        }
        // The radius is capped at half the shorter side so the top and bottom corner bands never
        // overlap; a 20 × 6 box asked for r 5 uses r 3.
        r = Math.min(r, Math.min(w, h) / 2);
        // One 1 px tall strip per row, each narrowed on both sides by that row's inset, so the
        // number of fill calls equals the height.
        for (int row = 0; row < h; row++) {
            int inset = roundedRowInset(row, h, r);
            g.fillGradient(x + inset, y + row, x + w - inset, y + row + 1, color, color);
        }
    }

    /**
     * Returns how many pixels to trim from each side of a row. Rows in the top r and bottom r
     * bands subtract the circle's half-chord, sampled at the row's vertical centre (the 0.5
     * offset), from r; all middle rows return 0.
     */
    private static int roundedRowInset(int row, int h, int r) {
        if (row < r) {
            // Example with r 3: row 0 gives dy 2.5 and sqrt(9 - 6.25) ≈ 1.66, which rounds to 2
            // for an inset of 1. Row 1 gives dy 1.5 and sqrt(6.75) ≈ 2.60, which rounds to 3 for
            // an inset of 0. Only the outermost row is trimmed.
            double dy = r - row - 0.5d;
            return r - (int) Math.round(Math.sqrt(Math.max(0d, r * r - dy * dy)));
        }
        if (row >= h - r) {
            // Mirrors the top band: the last row, h - 1, gets dy r - 0.5 just like row 0, so both
            // ends match.
            double dy = row - (h - r) + 0.5d;
            return r - (int) Math.round(Math.sqrt(Math.max(0d, r * r - dy * dy)));
        }
        return 0;
    }

    /**
     * 按左上角坐标与「内容」宽高绘制 chrome（与全屏 tooltip 背景同款）。
     * 每调用一次会推入/弹出一次矩阵。
     */
    public static void renderTooltipPanel(net.minecraft.client.gui.GuiGraphicsExtractor g,
            int boxX, int boxY, int boxW, int boxH) {
        // The push and pop bracket the chrome so the pose stack ends as it began; boxW and boxH
        // are content size, and drawTooltipChrome adds the border outside them.
        g.pose().pushMatrix();
        g.pose().translate(0, 0);
        drawTooltipChrome(g, boxX, boxY, boxW, boxH);
        g.pose().popMatrix();
    }

    /**
     * 以面板内容左上角为准，四周外扩 {@link #EMBEDDED_TOOLTIP_FRAME_PAD} 绘制 tooltip 框，
     * 并为后续内容再推入一层 pose；须与 {@link #endEmbeddedTooltipPanel} 配对。
     */
    public static void beginEmbeddedTooltipPanel(net.minecraft.client.gui.GuiGraphicsExtractor g,
            int panelX, int panelY, int panelInnerWidth, int panelInnerHeight) {
        // This first push wraps the frame and stays on the stack after return.
        g.pose().pushMatrix();
        g.pose().translate(0, 0);
        // The frame grows 3 px on every side: a panel at (50, 40) sized 100 × 60 gives a chrome
        // box at (47, 37) sized 106 × 66, whose bordered outer edge spans x 47 up to 155.
        int pad = EMBEDDED_TOOLTIP_FRAME_PAD;
        int boxX = panelX - pad;
        int boxY = panelY - pad;
        int boxW = panelInnerWidth + 2 * pad;
        int boxH = panelInnerHeight + 2 * pad;
        drawTooltipChrome(g, boxX, boxY, boxW, boxH);
        // The second push is for the caller's content. Both pushes remain until
        // endEmbeddedTooltipPanel pops them, so a begin with no matching end leaves the pose stack
        // two levels deeper.
        g.pose().pushMatrix();
        g.pose().translate(0, 0);
    }

    /**
     * 与 {@link #beginEmbeddedTooltipPanel} 配对，弹出其推入的两层 pose。
     */
    public static void endEmbeddedTooltipPanel(net.minecraft.client.gui.GuiGraphicsExtractor g) {
        // Pops exactly two levels, so it must follow exactly one beginEmbeddedTooltipPanel.
        g.pose().popMatrix();
        g.pose().popMatrix();
    }

    /**
     * 按组件样式染色的多行 tooltip，以鼠标为锚定位。
     * 自身推入/弹出 pose。
     */
    public static void renderComponentTooltip(net.minecraft.client.gui.GuiGraphicsExtractor g, Font font,
            java.util.List<Component> lines, int mouseX, int mouseY) {
        // Bounds of 0 × 0 make the shared renderer fall back to the current screen size.
        renderComponentTooltip(g, font, lines, mouseX, mouseY, 0, 0);
    }

    /** 按组件染色绘制 tooltip；bound 宽高为 0 时使用当前屏幕尺寸。 */
    public static void renderComponentTooltip(net.minecraft.client.gui.GuiGraphicsExtractor g, Font font,
            java.util.List<Component> lines, int mouseX, int mouseY, int boundWidth, int boundHeight) {
        if (lines == null || lines.isEmpty()) return;
        java.util.List<FormattedCharSequence> ordered = new java.util.ArrayList<>(lines.size());
        // Each line's color is read from its top-level style only, and a line with no color falls
        // back to white. OR-ing 0xFF000000 forces full opacity on the style's color value.
        int[] colors = new int[lines.size()];
        for (int i = 0; i < lines.size(); i++) {
            Component line = lines.get(i);
            ordered.add(line.getVisualOrderText());
            TextColor color = line.getStyle().getColor();
            colors[i] = color != null ? 0xFF000000 | color.getValue() : TOOLTIP_TEXT_COLOR;
        }
        renderTooltip(g, font, ordered, colors, mouseX, mouseY, boundWidth, boundHeight);
    }

    public static void renderTooltip(net.minecraft.client.gui.GuiGraphicsExtractor g, Font font,
            java.util.List<FormattedCharSequence> lines, int mouseX, int mouseY) {
        renderTooltip(g, font, lines, mouseX, mouseY, 0, 0);
    }

    public static void renderTooltip(net.minecraft.client.gui.GuiGraphicsExtractor g, Font font,
            java.util.List<FormattedCharSequence> lines, int mouseX, int mouseY, int boundWidth, int boundHeight) {
        // Every line gets the default white.
        if (lines == null || lines.isEmpty()) return;
        int[] colors = new int[lines.size()];
        Arrays.fill(colors, TOOLTIP_TEXT_COLOR);
        renderTooltip(g, font, lines, colors, mouseX, mouseY, boundWidth, boundHeight);
    }

    public static void renderTooltip(net.minecraft.client.gui.GuiGraphicsExtractor g, Font font,
            java.util.List<FormattedCharSequence> lines, int textColor,
            int mouseX, int mouseY, int boundWidth, int boundHeight) {
        renderTooltip(g, font, lines, textColor, mouseX, mouseY, boundWidth, boundHeight, 0);
    }

    public static void renderTooltip(net.minecraft.client.gui.GuiGraphicsExtractor g, Font font,
            java.util.List<FormattedCharSequence> lines, int textColor,
            int mouseX, int mouseY, int boundWidth, int boundHeight, int lineSpacingPx) {
        if (lines == null || lines.isEmpty()) return;
        // The single color is copied into one entry per line so the array-based renderer can be
        // reused.
        int[] colors = new int[lines.size()];
        Arrays.fill(colors, textColor);
        renderTooltip(g, font, lines, colors, mouseX, mouseY, boundWidth, boundHeight, lineSpacingPx);
    }

    private static void renderTooltip(net.minecraft.client.gui.GuiGraphicsExtractor g, Font font,
            java.util.List<FormattedCharSequence> lines, int[] lineColors, int mouseX, int mouseY, int boundWidth, int boundHeight) {
        // Delegates with no extra line spacing.
        renderTooltip(g, font, lines, lineColors, mouseX, mouseY, boundWidth, boundHeight, 0);
    }

    private static void renderTooltip(net.minecraft.client.gui.GuiGraphicsExtractor g, Font font,
            java.util.List<FormattedCharSequence> lines, int[] lineColors, int mouseX, int mouseY, int boundWidth, int boundHeight, int lineSpacingPx) {
        if (lines == null || lines.isEmpty()) return;

        // The box width follows the widest line.
        int textW = 0;
        for (FormattedCharSequence line : lines) {
            textW = Math.max(textW, font.width(line));
        }
        // Negative spacing is clamped to 0, and spacing goes between lines only, never after the
        // last. With 3 lines, line height 9 and spacing 2, lineH is 11, textH is 9 + 2 × 11 = 31
        // and boxH is 31 + 8 = 39.
        int extra = Math.max(0, lineSpacingPx);
        int lineH = font.lineHeight + extra;
        int textH = font.lineHeight + (lines.size() - 1) * lineH;
        int boxW = textW + TOOLTIP_TEXT_PAD_X * 2;
        int boxH = textH + TOOLTIP_TEXT_PAD_Y * 2;
        int b = TOOLTIP_BORDER_WIDTH;
        // The anchor size includes the border and is what placement checks against the bounds;
        // boxW and boxH leave the border out because drawTooltipChrome adds it itself.
        int anchorW = boxW + b * 2;
        int anchorH = boxH + b * 2;

        // Explicit bounds apply only when both are positive; otherwise the current screen size is
        // used.
        int[] gs = boundWidth > 0 && boundHeight > 0 ? new int[]{boundWidth, boundHeight} : guiScaledSize();
        int gw = gs[0], gh = gs[1];

        // The default spot is 12 px right of the cursor, with the box's bottom edge 12 px above
        // it.
        int tooltipX = mouseX + 12;
        int tooltipY = mouseY - 12 - anchorH;
        // Fallbacks apply in order: flip to the left of the cursor on right overflow, drop below
        // the cursor on top overflow, then clamp to the bottom, left and right edges. For example,
        // gw 320, mouseX 300 and anchorW 60 overflow (312 + 60 > 320), so tooltipX becomes 300 -
        // 12 - 60 = 228. The final clamps can place the box under the cursor when it is nearly as
        // large as the bounds.
        if (tooltipX + anchorW > gw) tooltipX = mouseX - 12 - anchorW;
        if (tooltipY < 0) tooltipY = mouseY + 12;
        if (tooltipY + anchorH > gh) tooltipY = Math.max(0, gh - anchorH);
        if (tooltipX < 0) tooltipX = 0;
        if (tooltipX + anchorW > gw) tooltipX = Math.max(0, gw - anchorW);

        g.pose().pushMatrix();
        g.pose().translate(0, 0);
        drawTooltipChrome(g, tooltipX, tooltipY, boxW, boxH);
        // The text starts inside the border and padding, at tooltipX + 1 + 6.
        int textX = tooltipX + b + TOOLTIP_TEXT_PAD_X;
        int startY = tooltipY + b + TOOLTIP_TEXT_PAD_Y;
        for (int i = 0; i < lines.size(); i++) {
            // If the color array is shorter than the line list, the extra lines fall back to
            // white.
            int lineColor = i < lineColors.length ? lineColors[i] : TOOLTIP_TEXT_COLOR;
            g.text(font, lines.get(i), textX, startY + i * lineH, lineColor);
        }
        g.pose().popMatrix();
    }

    public static void renderTooltipStrings(net.minecraft.client.gui.GuiGraphicsExtractor g, Font font,
            java.util.List<String> lines, int mouseX, int mouseY) {
        // Each string becomes exactly one line as given, with no translation and no wrapping, and
        // every line renders in the default white.
        java.util.List<FormattedCharSequence> seqLines = new java.util.ArrayList<>(lines.size());
        for (String line : lines) {
            seqLines.add(Component.literal(line).getVisualOrderText());
        }
        renderTooltip(g, font, seqLines, mouseX, mouseY);
    }

    public static void renderComponentTooltip(net.minecraft.client.gui.GuiGraphicsExtractor g, Font font,
            Component line, int mouseX, int mouseY, int boundWidth, int boundHeight,
            int maxTextWidth) {
        // The wrap width is maxTextWidth, cut to boundWidth - 24 when bounds are given, and never
        // below 40. Max 200 with bound 150 gives 126; bound 50 gives 26, which is raised to 40.
        int wrapW = Math.max(40, Math.min(maxTextWidth, boundWidth > 0 ? boundWidth - 24 : maxTextWidth));
        // font.split breaks the single component into lines no wider than wrapW before the
        // standard placement runs.
        renderTooltip(g, font, font.split(line, wrapW), mouseX, mouseY, boundWidth, boundHeight);
    }

    private static int[] guiScaledSize() {
        // Prefers the open screen's width and height; with no screen open it uses the window's
        // GUI-scaled size.
        Minecraft mcInstance = Minecraft.getInstance();
        Screen current = MCCompat.getScreen(mcInstance);
        if (current != null) return new int[]{current.width, current.height};
        return new int[]{mcInstance.getWindow().getGuiScaledWidth(), mcInstance.getWindow().getGuiScaledHeight()};
    }

    // ── 面板内勾选框 ──
    /** 勾选框边长（px） */
    public static final int PANEL_CHECKBOX_SIZE = 11;

    public static void drawPanelCheckbox(net.minecraft.client.gui.GuiGraphicsExtractor g, Font font,
            int px, int py, boolean on, boolean enabled, int mx, int my) {
        // Hover counts only when the checkbox is enabled, so a disabled box never shows the hover
        // border.
        drawPanelCheckbox(g, font, px, py, on, enabled,
                enabled && isMouseOverPanelCheckbox(mx, my, px, py));
    }

    /** mouseHover 由调用方传入 */
    public static void drawPanelCheckbox(net.minecraft.client.gui.GuiGraphicsExtractor g, Font font,
            int px, int py, boolean on, boolean enabled, boolean mouseHover) {
        int bg, border, check;
        if (enabled) {
            bg = 0xFF222222;
            border = mouseHover ? 0xFF55AAFF : 0xFF666666;
            check = 0xFF55FF55;
        } else {
            bg = 0xFF1A1A1A;
            // grey out border
            border = 0xFF444444;
            check = 0xFF777777;
        }
        int size = PANEL_CHECKBOX_SIZE;
        // The drawn square sits 1 px inside the 11 px cell, making it 9 × 9 at (px+1, py+1): four
        // 1 px edges first, then the 7 × 7 interior.
        int bx = px + 1;
        int by = py + 1;
        int bsize = size - 2;
        g.fill(bx, by, bx + bsize, by + 1, border);
        g.fill(bx, by + bsize - 1, bx + bsize, by + bsize, border);
        g.fill(bx, by, bx + 1, by + bsize, border);
        g.fill(bx + bsize - 1, by, bx + bsize, by + bsize, border);
        g.fill(bx + 1, by + 1, bx + bsize - 1, by + bsize - 1, bg);
        if (on) {
            String ch = "✓";
            // The check mark is centred horizontally in the full 11 px cell and placed 1 px down.
            int cx = px + (size - font.width(ch)) / 2;
            int cy = py + 1;
            g.text(font, ch, cx, cy, check);
        }
    }

    public static boolean isMouseOverPanelCheckbox(double mx, double my, int px, int py) {
        int size = PANEL_CHECKBOX_SIZE;
        // The hit area is the whole 11 × 11 cell, inclusive on the left and top and exclusive on
        // the right and bottom, so it is 1 px larger on each side than the drawn border.
        return mx >= px && mx < px + size && my >= py && my < py + size;
    }

    // ── 面板分页 ──
    public static final int CAT_KEY_MAPPING = 0;
    /**
     * Indices 0 to 7 index CATEGORY_I18N_KEYS, whose eight entries follow the same order, and
     * CAT_COUNT equals that length, so adding a category means updating all three.
     */
    public static final int CAT_RADIAL_MENU = 1;
    public static final int CAT_CURSOR = 2;
    public static final int CAT_CAMERA = 3;
    public static final int CAT_RUMBLE = 4;
    public static final int CAT_GAMEPAD = 5;
    public static final int CAT_MOD_ADAPT = 6;
    public static final int CAT_OTHER = 7;
    public static final int CAT_COUNT = 8;

    public static final String[] CATEGORY_I18N_KEYS = {
            "controlflex.panel.key_mapping",
            "controlflex.panel.radial_menu",
            "controlflex.panel.cursor",
            "controlflex.panel.camera",
            "controlflex.panel.rumble",
            "controlflex.panel.gamepad",
            "controlflex.panel.mod_adapt",
            "controlflex.panel.other",
    };

    /** 该分类是否显示更多菜单按钮 */
    public static boolean shouldShowMoreMenu(int category) {
        // Of the named categories only CAT_RUMBLE and CAT_MOD_ADAPT pass. Any integer missing from
        // the exclusion list, such as 8 or -1, also returns true.
        return category != CAT_KEY_MAPPING
                && category != CAT_GAMEPAD
                && category != CAT_RADIAL_MENU
                && category != CAT_CAMERA
                && category != CAT_CURSOR
                && category != CAT_OTHER;
    }

    /** 仅键位映射页显示「支持作者」入口 */
    public static boolean shouldShowSupportMe(int category) {
        return category == CAT_KEY_MAPPING;
    }

    // ── 控制设置主列表项卡片 ──
    public static final int ENTRY_CARD_BG = 0xFF1A1A1E;
    public static final int ENTRY_CARD_BG_HOVER = 0xFF242428;
    public static final int ENTRY_CARD_BORDER = 0xFF333338;
    public static final int ENTRY_CARD_BADGE_BG = 0xFF2A2A2E;
    public static final int ENTRY_CARD_BADGE_BORDER = 0xFF444448;
    public static final int ENTRY_CARD_SUBTITLE_COLOR = 0xFF666688;
    /** 描述文字缩放比例 */
    public static final float ENTRY_CARD_SUBTITLE_SCALE = 0.8f;
    /** 描述块额外行距 */
    public static final int ENTRY_CARD_SUBTITLE_LEADING = 4;
    public static final int ENTRY_CARD_TITLE_SUBTITLE_GAP = 2;

    public static int entryCardSubtitleLineHeight(Font font) {
        // The scaled subtitle height plus leading: with a 9 px font, round(7.2) = 7 plus 4 gives
        // 11.
        return Math.max(1, Math.round(font.lineHeight * ENTRY_CARD_SUBTITLE_SCALE)) + ENTRY_CARD_SUBTITLE_LEADING;
    }

    public static void fillEntryCard(net.minecraft.client.gui.GuiGraphicsExtractor g,
            int x, int y, int w, int h, boolean hovered) {
        // The background is drawn before the border so the border stays visible in both hover
        // states.
        g.fill(x, y, x + w, y + h, hovered ? ENTRY_CARD_BG_HOVER : ENTRY_CARD_BG);
        drawRectBorder(g, x, y, w, h, ENTRY_CARD_BORDER);
    }

    public static void fillEntryBadge(net.minecraft.client.gui.GuiGraphicsExtractor g,
            int x, int y, int size) {
        g.fill(x, y, x + size, y + size, ENTRY_CARD_BADGE_BG);
        drawRectBorder(g, x, y, size, size, ENTRY_CARD_BADGE_BORDER);
    }

    /** 标题与描述块在卡片内垂直居中时的标题 Y。 */
    public static int entryCardTitleY(Font font, int y, int h) {
        // The text block is the title line, a 2 px gap and one scaled subtitle line: 9 + 2 + 7 =
        // 18 for a 9 px font, so a 30 px card puts the title at y + 6.
        return y + (h - entryCardTextBlockHeight(font)) / 2;
    }

    public static int entryCardSubtitleY(Font font, int y, int h) {
        // The subtitle starts below the title line and the gap, at title y + 11 with a 9 px font.
        return entryCardTitleY(font, y, h) + font.lineHeight + ENTRY_CARD_TITLE_SUBTITLE_GAP;
    }

    private static int entryCardTextBlockHeight(Font font) {
        return font.lineHeight + ENTRY_CARD_TITLE_SUBTITLE_GAP
                + Math.max(1, Math.round(font.lineHeight * ENTRY_CARD_SUBTITLE_SCALE));
    }

    /** 描述缩放绘制，maxWidth&gt;0 时超长截断 */
    public static void drawEntryCardSubtitle(net.minecraft.client.gui.GuiGraphicsExtractor g,
            Font font, String text, int x, int y, int maxWidth) {
        if (text == null || text.isEmpty()) return;
        float scale = ENTRY_CARD_SUBTITLE_SCALE;
        String s = text;
        if (maxWidth > 0) {
            // Truncation works in unscaled font units because the drawing is later shrunk by 0.8:
            // the screen width is divided by the scale, so 80 px allows about 100 units.
            int logicalMax = Math.max(1, (int) Math.floor(maxWidth / scale));
            s = font.plainSubstrByWidth(text, logicalMax);
        }
        // The scale is the constant 0.8, so this unscaled branch runs only if that constant is 1.
        if (scale == 1.0f) {
            g.text(font, s, x, y, ENTRY_CARD_SUBTITLE_COLOR);
            return;
        }
        g.pose().pushMatrix();
        // Translate comes before scale so x and y stay in screen pixels while the text is drawn at
        // the origin of the scaled space.
        g.pose().translate(x, y);
        g.pose().scale(scale, scale);
        g.text(font, s, 0, 0, ENTRY_CARD_SUBTITLE_COLOR);
        g.pose().popMatrix();
    }

    public static int wrappedEntryCardSubtitleHeight(Font font, String text, int maxWidth) {
        float scale = ENTRY_CARD_SUBTITLE_SCALE;
        // The wrap width uses unscaled units as in drawEntryCardSubtitle; a maxWidth below 1 is
        // treated as 1.
        int logicalWidth = Math.max(1, (int) Math.floor(Math.max(1, maxWidth) / scale));
        List<String> lines = LockChrome.wrapPlain(text == null ? "" : text, logicalWidth, font::width);
        int lineHeight = Math.max(1, Math.round(font.lineHeight * scale));
        // At least one line is counted, so null or empty text still reserves one scaled line (7 px
        // for a 9 px font); unlike entryCardSubtitleLineHeight, no leading is added.
        return Math.max(1, lines.size()) * lineHeight;
    }

    /** 描述自动换行绘制，返回总高度。 */
    public static int drawWrappedEntryCardSubtitle(net.minecraft.client.gui.GuiGraphicsExtractor g,
            Font font, String text, int x, int y, int maxWidth) {
        // Empty text returns 0 here, while wrappedEntryCardSubtitleHeight reports one line for it,
        // so the measured and drawn heights differ in that case.
        if (text == null || text.isEmpty()) return 0;
        float scale = ENTRY_CARD_SUBTITLE_SCALE;
        int logicalWidth = Math.max(1, (int) Math.floor(Math.max(1, maxWidth) / scale));
        List<String> lines = LockChrome.wrapPlain(text, logicalWidth, font::width);
        int lineHeight = Math.max(1, Math.round(font.lineHeight * scale));
        int yy = y;
        // Each line gets its own push, translate and scale so the y step stays in screen pixels;
        // lines sit one scaled line height apart with no extra leading.
        for (String line : lines) {
            g.pose().pushMatrix();
            g.pose().translate(x, yy);
            g.pose().scale(scale, scale);
            g.text(font, line, 0, 0, ENTRY_CARD_SUBTITLE_COLOR);
            g.pose().popMatrix();
            yy += lineHeight;
        }
        // Returns the line count times the scaled line height, e.g. 3 lines at 7 px give 21.
        return yy - y;
    }

    // ── 矩形描边 ──
    public static void drawRectBorder(net.minecraft.client.gui.GuiGraphicsExtractor g,
            int x, int y, int w, int h, int color) {
        // Four 1 px strips lie inside the x..x+w, y..y+h rectangle; each corner pixel is covered
        // by two strips.
        g.fill(x, y, x + w, y + 1, color);
        g.fill(x, y + h - 1, x + w, y + h, color);
        g.fill(x, y, x + 1, y + h, color);
        g.fill(x + w - 1, y, x + w, y + h, color);
    }

    // ── 点与矩形命中 ──
    public static boolean isMouseInRect(int x, int y, int w, int h, int mx, int my) {
        // Inclusive on the left and top, exclusive on the right and bottom: x 10 and w 5 accept mx
        // 10 through 14.
        return mx >= x && mx < x + w && my >= y && my < y + h;
    }

    /**
     * 横向滑条点击命中（先判纵向再判横向）。{@code sliderY < 0} 视为无效。
     * 轨道右端含端点。
     */
    public static boolean isHorizontalSliderHit(int mouseX, int mouseY, int sliderY, int sliderX, int sliderWidth, int sliderKnobH) {
        // A negative sliderY marks the slider as absent; the vertical band is half-open over the
        // knob height starting at sliderY.
        if (sliderY < 0 || mouseY < sliderY || mouseY >= sliderY + sliderKnobH) {
            return false;
        }
        // The right end includes sliderX + sliderWidth, one pixel further than isMouseInRect would
        // accept.
        return mouseX >= sliderX && mouseX <= sliderX + sliderWidth;
    }

    /**
     * 横向滑条：把鼠标横坐标映射为轨道上 0~1 的比例，端点钉齐至 0 与 1。
     * 当 {@code sliderWidth == 1} 时按鼠标是否在轨道起点及右侧取 1/0，宽度 ≤ 0 时返回 0。
     */
    public static float horizontalSliderRatio(int mouseX, int sliderX, int sliderWidth) {
        if (sliderWidth <= 0) {
            return 0.0f;
        }
        if (sliderWidth == 1) {
            return mouseX >= sliderX ? 1.0f : 0.0f;
        }
        // Dividing by width - 1 maps the first and last track pixels to exactly 0 and 1. Width 101
        // with rel 50 gives 0.5; anything left of the start returns 0, and anything at or past
        // sliderX + 100 returns 1.
        int rel = mouseX - sliderX;
        if (rel <= 0) return 0.0f;
        if (rel >= sliderWidth - 1) return 1.0f;
        return (float) rel / (float) (sliderWidth - 1);
    }

    // ── 基础小图标 ──
    public static void drawResetIcon(net.minecraft.client.gui.GuiGraphicsExtractor g, int x, int y, int color) {
        // A small pixel-art glyph about 9 × 7 px, built from single fills offset from (x, y).
        g.fill(x + 3, y + 1, x + 8, y + 2, color);
        g.fill(x + 2, y + 2, x + 3, y + 6, color);
        g.fill(x + 3, y + 6, x + 8, y + 7, color);
        g.fill(x + 8, y + 4, x + 9, y + 6, color);
        g.fill(x + 1, y + 1, x + 2, y + 2, color);
        g.fill(x + 3, y + 0, x + 4, y + 1, color);
    }

    /** 清除图标（X 形） */
    public static void drawClearIcon(net.minecraft.client.gui.GuiGraphicsExtractor g, int x, int y, int color) {
        // Two diagonals of six 1 px dots: one runs from (x+1, y+1) down-right to (x+6, y+6), the
        // other from (x+6, y+1) down-left to (x+1, y+6).
        for (int i = 0; i < 6; i++) {
            g.fill(x + 1 + i, y + 1 + i, x + 2 + i, y + 2 + i, color);
        }
        for (int i = 0; i < 6; i++) {
            g.fill(x + 6 - i, y + 1 + i, x + 7 - i, y + 2 + i, color);
        }
    }

    // ── 滑条与范围条 ──
    public static void drawSlider(net.minecraft.client.gui.GuiGraphicsExtractor g, int x, int y, int width, float value, float min, float max) {
        drawSlider(g, x, y, width, value, min, max, false);
    }

    /**
     * @param disabled true 时灰显
     */
    public static void drawSlider(net.minecraft.client.gui.GuiGraphicsExtractor g, int x, int y, int width, float value, float min, float max, boolean disabled) {
        // The track is the 4 px strip from y+4 to y+8, and the knob spans y+1 to y+11.
        g.fill(x, y + 4, x + width, y + 8, disabled ? 0xFF3A3A3A : 0xFF555555);
        // The ratio is used as computed, so a value outside min..max puts the fill and knob past
        // the track ends. With width 100, range 0..10 and value 2.5, the fill is 25 px.
        float percent = (value - min) / (max - min);
        int fillWidth = (int) (percent * width);
        g.fill(x, y + 4, x + fillWidth, y + 8, disabled ? 0xFF5A5A5A : 0xFF55AAFF);
        // The 5 px knob starts 2 px left of the fill end so it is centred on it: x+23 to x+28 in
        // the example above.
        int handleX = x + fillWidth - 2;
        g.fill(handleX, y + 1, handleX + 5, y + 11, disabled ? 0xFF777777 : 0xFFCCCCCC);
    }

    // ── 多分档条 ──
    /** 分档条四段颜色（下标 0~3） */
    public static final int[] TIER_SEGMENT_COLORS = {
            0xFF6688AA,
            0xFF55AAFF,
            0xFF55CC55,
            0xFFFF9944,
    };

    /** 界内滑条轨道底纹 */
    public static final int TIER_TRACK_FORBIDDEN = 0xFF262626; // 深炭灰
    /**
     * drawBoundedSlider uses these two grays as literal values for its outside and eligible track.
     */
    public static final int TIER_TRACK_ALLOWED = 0xFF606060;    // 中灰
    public static final int TIER_TRACK_SET = 0xFF55AAFF;

    /**
     * 绘制 4 段色块分档条，并在 3 个分界处绘制游标。
     * @param splits 前三段终点的百分比（0~100）
     */
    public static void drawTierSplitBar(net.minecraft.client.gui.GuiGraphicsExtractor g,
            int x, int y, int width, int[] splits) {
        // A dark base under the coloured segments, covering the y+3..y+9 band.
        g.fill(x, y + 3, x + width, y + 9, 0xFF333333);

        int prev = x;
        for (int tier = 0; tier < 4; tier++) {
            // The first three segment ends come from splits, which needs at least three entries,
            // and the fourth always runs to the right edge. Width 200 with splits {25, 50, 75}
            // gives segments 0..50, 50..100, 100..150 and 150..200.
            int next = tier == 3 ? x + width : x + splitX(width, splits[tier]);
            g.fill(prev, y + 3, next, y + 9, TIER_SEGMENT_COLORS[tier]);
            prev = next;
        }
        for (int tier = 0; tier < 3; tier++) {
            // Handles are drawn after all segments so they stay on top.
            drawRangeHandle(g, x + splitX(width, splits[tier]), y, 0xFFFFFFFF);
        }
    }

    /** 根据鼠标水平位置命中 3 个分界游标中最近的一个；未命中返回 -1 */
    public static int getTierSplitHandle(int mouseX, int x, int width, int[] splits) {
        // Only handles closer than 7 px count, and the nearest one wins. On a tie the lower index
        // is kept because the comparison is strictly less-than.
        int bestHandle = -1;
        int bestDist = 7;
        for (int i = 0; i < 3; i++) {
            int dist = Math.abs(mouseX - (x + splitX(width, splits[i])));
            if (dist < bestDist) {
                bestDist = dist;
                bestHandle = i;
            }
        }
        return bestHandle;
    }

    /** 鼠标水平位置换算为分档边界 0~100 */
    public static int tierSplitPercent(int mouseX, int x, int width) {
        if (width <= 0) return 0;
        // Clamped to 0..1 and then rounded: width 200 with the mouse 50 px right of x gives 0.25,
        // i.e. 25.
        float pct = (float) (mouseX - x) / (float) width;
        pct = Math.max(0, Math.min(1, pct));
        return Math.round(pct * 100);
    }

    private static int splitX(int width, int splitPercent) {
        // The percentage is clamped to 0..100 and then rounded to a pixel: 33% of 200 is 66.
        return (int) Math.round(Math.max(0, Math.min(100, splitPercent)) / 100.0 * width);
    }

    /**
     * 带红区段的滑条
     * @param redMin 红区起点（与 value 同单位）
     * @param redMax 红区终点（与 value 同单位）
     */
    public static void drawSliderWithRedZone(net.minecraft.client.gui.GuiGraphicsExtractor g, int x, int y, int width, float value, float min, float max, float redMin, float redMax) {
        g.fill(x, y + 4, x + width, y + 8, 0xFF555555);

        // The red zone uses the same min..max mapping as the value, truncated. It is drawn only
        // when its start lies strictly left of its end, so an empty or reversed zone shows
        // nothing. Range 0..10 on 100 px with red 8..10 covers x+80 to x+100.
        int redStart = (int) ((redMin - min) / (max - min) * width);
        int redEnd = (int) ((redMax - min) / (max - min) * width);
        if (redStart < redEnd) {
            g.fill(x + redStart, y + 4, x + redEnd, y + 8, 0xFFAA3333);
        }

        // The blue fill is drawn after the red zone, so where the value reaches into the zone, the
        // fill covers it.
        float percent = (value - min) / (max - min);
        int fillWidth = (int) (percent * width);
        g.fill(x, y + 4, x + fillWidth, y + 8, 0xFF55AAFF);

        int handleX = x + fillWidth - 2;
        g.fill(handleX, y + 1, handleX + 5, y + 11, 0xFFCCCCCC);
    }

    /** 双红区段滑条 */
    public static void drawSliderWithRedZone(net.minecraft.client.gui.GuiGraphicsExtractor g,
            int x, int y, int width, float value, float min, float max,
            float red1Min, float red1Max, float red2Min, float red2Max) {
        // Same steps as the single-zone version with two independently tested zones; where they
        // overlap the second paints over the first, and the value fill paints over both.
        g.fill(x, y + 4, x + width, y + 8, 0xFF555555);

        int red1Start = (int) ((red1Min - min) / (max - min) * width);
        int red1End = (int) ((red1Max - min) / (max - min) * width);
        if (red1Start < red1End) {
            g.fill(x + red1Start, y + 4, x + red1End, y + 8, 0xFFAA3333);
        }

        int red2Start = (int) ((red2Min - min) / (max - min) * width);
        int red2End = (int) ((red2Max - min) / (max - min) * width);
        if (red2Start < red2End) {
            g.fill(x + red2Start, y + 4, x + red2End, y + 8, 0xFFAA3333);
        }

        float percent = (value - min) / (max - min);
        int fillWidth = (int) (percent * width);
        g.fill(x, y + 4, x + fillWidth, y + 8, 0xFF55AAFF);

        int handleX = x + fillWidth - 2;
        g.fill(handleX, y + 1, handleX + 5, y + 11, 0xFFCCCCCC);
    }

    /** 界内滑条：[lowerBound, upperBound] 区段为可选轨道，其中 value 以左用 matchColor 填充。 */
    public static void drawBoundedSlider(net.minecraft.client.gui.GuiGraphicsExtractor g,
            int x, int y, int width, float value, float min, float max,
            float lowerBound, float upperBound,
            int matchColor, int thumbColor) {
        // A zero width or a non-increasing range draws nothing, which also keeps trackPx from
        // dividing by zero.
        if (width <= 0 || max <= min) return;
        // The clamp order matters: the bounds are fitted into min..max, the upper bound is raised
        // to at least the lower, and then the value is fitted between them. In 0..10, bounds 12
        // and 3 both become 10.
        lowerBound = Math.max(min, Math.min(max, lowerBound));
        upperBound = Math.max(lowerBound, Math.min(max, upperBound));
        value = Math.max(lowerBound, Math.min(upperBound, value));
        int eligibleStart = x + trackPx(lowerBound, min, max, width);
        int eligibleEnd = x + trackPx(upperBound, min, max, width);
        int matchPx = x + trackPx(value, min, max, width);
        g.fill(x, y + 4, x + width, y + 8, 0xFF262626);
        g.fill(eligibleStart, y + 4, eligibleEnd, y + 8, 0xFF606060);
        // The match fill is skipped when the value sits at the lower bound, and when matchColor
        // equals the eligible gray.
        if (matchPx > eligibleStart && matchColor != 0xFF606060) {
            g.fill(eligibleStart, y + 4, matchPx, y + 8, matchColor);
        }
        int handleX = matchPx - 2;
        g.fill(handleX, y + 1, handleX + 5, y + 11, thumbColor);
    }

    private static int trackPx(float v, float min, float max, int width) {
        // The ratio is clamped to 0..1 and then truncated: 2.5 in 0..10 on 100 px gives 25.
        float p = (v - min) / (max - min);
        return (int) (Math.max(0f, Math.min(1f, p)) * width);
    }

    /** 范围提示条（0~maxValue），按轻/中/重三档阈值分段 */
    public static void drawRangeBar(net.minecraft.client.gui.GuiGraphicsExtractor g, int x, int y, int width, float maxValue,
            float lightThreshold, float mediumThreshold, float heavyThreshold) {
        g.fill(x, y + 3, x + width, y + 9, 0xFF333333);

        // Thresholds map over 0..maxValue: maxValue 1, width 100 and thresholds 0.2, 0.5, 0.8 put
        // handles at x+20, x+50 and x+80 between gray, green, yellow and red segments.
        int lightX = x + (int) (lightThreshold / maxValue * width);
        int mediumX = x + (int) (mediumThreshold / maxValue * width);
        int heavyX = x + (int) (heavyThreshold / maxValue * width);

        g.fill(x, y + 3, lightX, y + 9, 0xFF555555);
        g.fill(lightX, y + 3, mediumX, y + 9, 0xFF338833);
        g.fill(mediumX, y + 3, heavyX, y + 9, 0xFF888833);
        g.fill(heavyX, y + 3, x + width, y + 9, 0xFF883333);

        // When a pair of thresholds is equal or reversed, the span between their handles is
        // repainted red over the segments.
        if (lightThreshold >= mediumThreshold) {
            int start = Math.min(lightX, mediumX);
            int end = Math.max(lightX, mediumX);
            g.fill(start, y + 3, end, y + 9, 0xFFAA3333);
        }
        if (mediumThreshold >= heavyThreshold) {
            int start = Math.min(mediumX, heavyX);
            int end = Math.max(mediumX, heavyX);
            g.fill(start, y + 3, end, y + 9, 0xFFAA3333);
        }

        // Handles are drawn last in light, medium, heavy order, so heavy ends up on top where they
        // overlap.
        drawRangeHandle(g, lightX, y, 0xFF55FF55);
        drawRangeHandle(g, mediumX, y, 0xFFFFFF55);
        drawRangeHandle(g, heavyX, y, 0xFFFF5555);
    }

    /** 范围条手柄（竖线 + 顶部横条） */
    private static void drawRangeHandle(net.minecraft.client.gui.GuiGraphicsExtractor g, int handleX, int y, int color) {
        // A 2 px line from y to y+12 centred on handleX, plus a 6 px wide cap across the top 3 px.
        g.fill(handleX - 1, y, handleX + 1, y + 12, color);
        g.fill(handleX - 3, y, handleX + 3, y + 3, color);
    }

    /** 命中的手柄：0 轻, 1 中, 2 重；未命中返回 -1 */
    public static int getRangeBarHandle(int mouseX, int x, int width, float maxValue,
                                        float lightThreshold, float mediumThreshold, float heavyThreshold) {
        // Uses the same mapping as drawRangeBar, so both need equal arguments. The checks run
        // light, medium, heavy within ±6 px and the first match wins, so with close handles the
        // lighter one takes the click even when another is nearer.
        int lightX = x + (int) (lightThreshold / maxValue * width);
        int mediumX = x + (int) (mediumThreshold / maxValue * width);
        int heavyX = x + (int) (heavyThreshold / maxValue * width);
        int hitWidth = 6;

        if (Math.abs(mouseX - lightX) <= hitWidth) return 0;
        if (Math.abs(mouseX - mediumX) <= hitWidth) return 1;
        if (Math.abs(mouseX - heavyX) <= hitWidth) return 2;
        return -1;
    }

    // ── 模式切换按钮 ──
    public static void drawModeButton(net.minecraft.client.gui.GuiGraphicsExtractor g, int x, int y, int width, int height,
                                      String text, boolean active) {
        // The active state switches background, border and text to blue shades.
        int bgColor = active ? 0xFF225588 : 0xFF333333;
        int borderColor = active ? 0xFF55AAFF : 0xFF555555;
        int textColor = active ? 0xFF55CCFF : 0xFF999999;

        g.fill(x, y, x + width, y + height, bgColor);
        g.fill(x, y, x + width, y + 1, borderColor);
        g.fill(x, y + height - 1, x + width, y + height, borderColor);
        g.fill(x, y, x + 1, y + height, borderColor);
        g.fill(x + width - 1, y, x + width, y + height, borderColor);

        // Measures and draws with the client's own font rather than one passed in, and centres the
        // text using a fixed 8 px glyph height: height 20 gives textY y + 6.
        int textWidth = Minecraft.getInstance().font.width(text);
        int textX = x + (width - textWidth) / 2;
        int textY = y + (height - 8) / 2;
        g.text(Minecraft.getInstance().font, text, textX, textY, textColor);
    }

    // ── 摇杆输入实时可视化 ──
    public static void drawStickViz(net.minecraft.client.gui.GuiGraphicsExtractor g, int x, int y, int size,
                                    float deadZone, float stickX, float stickY) {
        // An outer dead zone of 0 leaves out the outer ring.
        drawStickViz(g, x, y, size, deadZone, 0.0F, stickX, stickY);
    }

    public static void drawStickViz(net.minecraft.client.gui.GuiGraphicsExtractor g, int x, int y, int size,
                                    float deadZone, float outerDeadZone, float stickX, float stickY) {
        // Sizes under 2 draw nothing.
        if (size < 2) {
            return;
        }
        int cx = x + size / 2;
        int cy = y + size / 2;
        int radius = size / 2;

        // A radius of size/2 turns the rounded square into a circle.
        drawRoundedFillWithBorder(g, x, y, size, size, radius, 0xFF333333, 0xFF666666, 1);

        // The dead zone is a fraction of the full diameter: 0.2 on a 40 px pad gives an 8 px inner
        // disc, and discs under 4 px are skipped.
        int innerSize = (int) (deadZone * size);
        if (innerSize >= 4) {
            int innerX = cx - innerSize / 2;
            int innerY = cy - innerSize / 2;
            drawRoundedFillWithBorder(g, innerX, innerY, innerSize, innerSize, innerSize / 2,
                    0xFF555555, 0xFF888888, 1);
        }

        // The outer ring sits at (1 - outerDeadZone) of the radius and is drawn only above 0.01:
        // 0.1 on a 20 px radius gives 18.
        if (outerDeadZone > 0.01F) {
            int outerR = (int) ((1.0F - outerDeadZone) * radius);
            drawCircleOutline(g, cx, cy, outerR, 0xFFAA6666);
        }

        // A 2 px thick crosshair that stops 2 px short of the edge on each side.
        g.fill(cx - 1, cy - radius + 2, cx + 1, cy + radius - 2, 0xFF444444);
        g.fill(cx - radius + 2, cy - 1, cx + radius - 2, cy + 1, 0xFF444444);

        // Stick values are scaled by radius - 2 and are not clamped, so ±1 keeps the 4 px dot just
        // inside the rim.
        int dotX = cx + (int) (stickX * (radius - 2));
        int dotY = cy + (int) (stickY * (radius - 2));

        // The dead-zone test is radial, comparing squared length with the squared dead zone: (0.1,
        // 0.1) with dead zone 0.2 counts as inside because 0.02 < 0.04.
        boolean inDeadZone = (stickX * stickX + stickY * stickY) < (deadZone * deadZone);
        int dotColor = inDeadZone ? 0xFF555555 : 0xFF55FFFF;
        g.fill(dotX - 2, dotY - 2, dotX + 2, dotY + 2, dotColor);
    }

    /** 圆形描边，用 1px 点集近似。 */
    public static void drawCircleOutline(net.minecraft.client.gui.GuiGraphicsExtractor g, int cx, int cy, int radius, int color) {
        if (radius < 2) {
            return;
        }
        // At least 24 samples, otherwise about one per pixel of circumference: radius 18 gives
        // 113.
        int steps = Math.max(24, (int) (2 * Math.PI * radius));
        for (int i = 0; i < steps; i++) {
            double a = Math.PI * 2.0 * (double) i / (double) steps;
            int px = cx + (int) Math.round(Math.cos(a) * radius);
            int py = cy + (int) Math.round(Math.sin(a) * radius);
            g.fill(px, py, px + 1, py + 1, color);
        }
    }

    // ── 扳机输入可视化 ──
    public static void drawTriggerViz(net.minecraft.client.gui.GuiGraphicsExtractor g, int x, int y, int w, int h,
                                      float deadZone, float triggerValue) {
        g.fill(x, y, x + w, y + h, 0xFF333333);

        // The dead zone and the value are fractions of w, truncated: w 100, dead zone 0.1 and
        // value 0.6 give 10 and 60, so green covers x+10 to x+60.
        int deadZoneWidth = (int) (deadZone * w);
        if (deadZoneWidth > 0) {
            g.fill(x, y, x + deadZoneWidth, y + h, 0xFF555555);
        }

        int valueWidth = (int) (triggerValue * w);
        if (valueWidth > deadZoneWidth) {
            g.fill(x + deadZoneWidth, y, x + valueWidth, y + h, 0xFF338833);
        }

        // Top and bottom 1 px lines only; the sides get no border.
        g.fill(x, y, x + w, y + 1, 0xFF666666);
        g.fill(x, y + h - 1, x + w, y + h, 0xFF666666);

        // The indicator is 3 px wide, starts 1 px left of the value end and extends 1 px above and
        // below the bar.
        int indicatorX = x + valueWidth - 1;
        boolean inDeadZone = triggerValue < deadZone;
        int indicatorColor = inDeadZone ? 0xFF555555 : 0xFF55FF55;
        g.fill(indicatorX, y - 1, indicatorX + 3, y + h + 1, indicatorColor);
    }

    /** 面板竖向滚动条几何（{@link #drawPanelVerticalScrollbar} 等共用）。 */
    private record PanelVScrollbarGeom(int trackTop, int trackH, int barLeft, int thumbH, int thumbTravel) {}

    private static PanelVScrollbarGeom panelVScrollbarGeomOrNull(int px, int py, int pw, int ph, int maxScrollY) {
        // Returns null when there is nothing to scroll, the panel is under 16 px tall, or the
        // track is under 12 px, and every caller then treats the scrollbar as absent. The thumb
        // height is ph squared over the virtual height, at least 8 and at most the track: ph 100
        // with maxScrollY 300 gives 10000 / 400 = 25, track 96, travel 71.
        if (maxScrollY <= 0 || ph < 16) {
            return null;
        }
        final int pad = 2;
        final int barW = 2;
        int trackTop = py + pad;
        int trackBottom = py + ph - pad;
        int trackH = trackBottom - trackTop;
        if (trackH < 12) {
            return null;
        }
        int barLeft = px + pw - pad - barW;
        final int totalVirtual = ph + maxScrollY;
        int thumbH = Math.max(8, ph * ph / Math.max(1, totalVirtual));
        thumbH = Math.min(thumbH, trackH);
        int thumbTravel = trackH - thumbH;
        return new PanelVScrollbarGeom(trackTop, trackH, barLeft, thumbH, thumbTravel);
    }

    /** 滚动区内是否命中竖向滚动条（指针在面板区域内、靠近右侧）。 */
    public static boolean isMouseOverPanelVerticalScrollbar(double mx, double my,
                                                          int px, int py, int pw, int ph, int maxScrollY) {
        PanelVScrollbarGeom geom = panelVScrollbarGeomOrNull(px, py, pw, ph, maxScrollY);
        if (geom == null) {
            return false;
        }
        // The hit band starts 2 px left of the bar and runs to the panel's right edge over the
        // full panel height, wider than the 2 px bar itself.
        int hitLeft = geom.barLeft - 2;
        return mx >= hitLeft && mx < px + pw && my >= py && my < py + ph;
    }

    /** 将指针纵坐标映射为 scrollY（0=滚动条上沿）。 */
    public static int panelVerticalScrollbarScrollForMouseY(double my, int py, int ph, int maxScrollY) {
        // Only vertical geometry is needed here, so x and width are passed as 0.
        PanelVScrollbarGeom geom = panelVScrollbarGeomOrNull(0, py, 0, ph, maxScrollY);
        if (geom == null) {
            return 0;
        }
        if (geom.thumbTravel <= 0) {
            // When the thumb fills the whole track, a click snaps to the top or bottom depending
            // on which half of the track it hits.
            return my >= geom.trackTop + geom.trackH / 2.0 ? maxScrollY : 0;
        }
        // The thumb centre follows the pointer, so a click at trackTop + thumbH/2 gives 0. With
        // the numbers above and py 0, my 49 gives (49 - 2 - 12.5) / 71 ≈ 0.49, which scrolls to
        // about 146.
        double frac = (my - geom.trackTop - geom.thumbH / 2.0) / geom.thumbTravel;
        frac = Math.max(0, Math.min(1, frac));
        return Math.max(0, Math.min(maxScrollY, (int) Math.round(frac * maxScrollY)));
    }

    /** 绘制面板竖向滚动条（轨道 + 滑块）。 */
    public static void drawPanelVerticalScrollbar(net.minecraft.client.gui.GuiGraphicsExtractor g,
                                                  int px, int py, int pw, int ph,
                                                  int scrollY, int maxScrollY) {
        PanelVScrollbarGeom geom = panelVScrollbarGeomOrNull(px, py, pw, ph, maxScrollY);
        if (geom == null) {
            return;
        }
        int trackBottom = geom.trackTop + geom.trackH;
        // scrollY is used as given; the thumb moves the travel fraction down the track, so 150 of
        // 300 with travel 71 gives trackTop + 36.
        double frac = maxScrollY <= 0 ? 0 : (double) scrollY / maxScrollY;
        int thumbY = geom.trackTop + (int) Math.round(geom.thumbTravel * frac);
        // A translucent 4 px track from barLeft - 1 to barLeft + 3, then the 2 px thumb at barLeft
        // drawn over it.
        g.fill(geom.barLeft - 1, geom.trackTop, geom.barLeft + 3, trackBottom, 0x40000000);
        g.fill(geom.barLeft, thumbY, geom.barLeft + 2, thumbY + geom.thumbH, 0xFF555555);
    }
}
