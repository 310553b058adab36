package com.peldeto.controlflex.gui.util;

import com.peldeto.controlflex.binding.ActionBinding;
import com.peldeto.controlflex.binding.TriggerMode;
import com.peldeto.controlflex.guide.GuideEntryResolver;
import com.peldeto.controlflex.guide.GuideManager;
import com.peldeto.controlflex.guide.font.ControllerGlyphRenderer;

import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.resources.language.I18n;

/**
 * Shared shell for binding cell rows: one row height and one set of cell states
 * (editable field / action chip / empty slot / readonly pill).
 *
 * <p>Every binding row is {@link #ROW_H} = 24px tall.
 */
public final class BindingCellChrome {
    /** Height of every binding row. */
    public static final int ROW_H = 24;

    /** Fixed width of the button cell. */
    public static final int BUTTON_W = 120;
    /** Fixed width of the trigger-mode cell. */
    public static final int TRIGGER_W = 92;
    /** Fixed width of the reset column. */
    public static final int RESET_W = 36;
    /** Fixed width of the clear column. */
    public static final int CLEAR_W = 36;
    /** Horizontal gap between adjacent cells. */
    public static final int GAP = 4;

    /** Capture-mode row wash. */
    public static final int AWAITING_ROW_BG = 0xFF1A2E1A;
    /** Editable cell fill and hover. */
    public static final int EDIT_FIELD_FILL = 0xFF0E1016;
    public static final int EDIT_FIELD_FILL_HOVER = 0xFF161922;
    /** Editable cell border and hover. */
    public static final int EDIT_CELL_BORDER = 0xFF3E404A;
    public static final int EDIT_CELL_BORDER_HOVER = 0xFF5A5C68;
    /** Active capture cell border. */
    public static final int EDIT_CELL_ACTIVE_BORDER = 0xFF3A6A3A;
    /** Centered-dash color for unbound action slots. */
    public static final int EMPTY_UNBOUND_COLOR = 0xFF3A3A48;
    /** Scale for the unbound "—" dash. */
    public static final float EMPTY_GLYPH_SCALE = 0.55f;
    /** Uniform scale for composed cell text. */
    public static final float LABEL_SCALE = 0.8f;

    private static final int EDIT_INSET_X = 1;
    private static final int EDIT_INSET_Y = 3;
    private static final int CHEVRON_GUTTER = 10;
    private static final int CHEVRON_COLOR = 0xFF6A6A78;
    private static final int CHEVRON_HOVER = 0xFFB0B0BC;

    private static final int CHIP_INSET_X = 1;
    private static final int CHIP_INSET_Y = 4;
    private static final int CHIP_FILL = 0xFF1A1B20;
    private static final int CHIP_FILL_HOVER = 0xFF25262C;
    private static final int CHIP_BORDER = 0xFF34353C;
    private static final int CHIP_BORDER_HOVER = 0xFF4A4B54;
    private static final int CHIP_TEXT = 0xFF7A7A86;
    private static final int CHIP_TEXT_HOVER = 0xFFA8A8B4;

    private BindingCellChrome() {}

    /**
     * Total width of the binding cells (button + trigger + clear, plus the reset column
     * when {@code reset} is set), including the gaps between them.
     */
    public static int clusterWidth(boolean reset) {
        // Without reset: 120 + 4 + 92 + 4 + 36 = 256px; with reset, 296px.
        int w = BUTTON_W + GAP + TRIGGER_W + GAP + CLEAR_W;
        if (reset) {
            w += GAP + RESET_W;
        }
        return w;
    }

    /** Text inset for content inside an editable (field) cell. */
    public static int contentX(int colX) {
        return colX + CHEVRON_GUTTER;
    }

    /** Content width of an editable (field) cell, inset by the chevron gutters. */
    public static int contentW(int colW) {
        // A gutter on each side, so a 120px column leaves 100px of content.
        return colW - 2 * CHEVRON_GUTTER;
    }

    /** Draws an editable cell's plain fill + border (no chevrons). */
    public static void drawFieldCell(GuiGraphicsExtractor g, int colX, int rowY, int colW,
                                         boolean hovered, boolean capturing) {
        int x = colX + EDIT_INSET_X;
        int y = rowY + EDIT_INSET_Y;
        // Subtracts EDGE_SKIP, declared further down; the floor of 4 keeps very narrow columns
        // drawable.
        int w = Math.max(4, colW - EDGE_SKIP);
        // With ROW_H 24 and inset 3, the field is 18px tall.
        int h = Math.max(4, ROW_H - 2 * EDIT_INSET_Y);
        int fill = capturing ? AWAITING_ROW_BG : hovered ? EDIT_FIELD_FILL_HOVER : EDIT_FIELD_FILL;
        int border = capturing ? EDIT_CELL_ACTIVE_BORDER
                : hovered ? EDIT_CELL_BORDER_HOVER : EDIT_CELL_BORDER;
        GuiHelper.drawRoundedFillWithBorder(g, x, y, w, h, 0, fill, border, 1);
    }

    /** Editable cell: fill + border + chevrons ("<" at the left edge, ">" at the right edge). */
    public static void drawEditableCell(GuiGraphicsExtractor g, Font font, int colX, int rowY, int colW,
                                            int textY, boolean hovered, boolean capturing) {
        drawFieldCell(g, colX, rowY, colW, hovered, capturing);
        // Capture takes precedence over hover for fill and border colors.
        if (capturing) {
            // Capturing cells show the prompt; nothing to pick from, so no chevrons.
            return;
        }
        int x = colX + EDIT_INSET_X;
        // Same width formula as drawFieldCell, so chevrons sit inside the drawn border.
        int w = Math.max(4, colW - EDGE_SKIP);
        int chevronColor = hovered ? CHEVRON_HOVER : CHEVRON_COLOR;
        g.text(font, "<", x + 3, textY, chevronColor);
        g.text(font, ">", x + w - 3 - font.width(">"), textY, chevronColor);
    }

    /** Read-only pill cell: same skeleton as editable cells, fully muted, no prompts. */
    public static void drawReadonlyCell(GuiGraphicsExtractor g, int colX, int rowY, int colW) {
        int x = colX + EDIT_INSET_X;
        int y = rowY + EDIT_INSET_Y;
        int w = Math.max(4, colW - EDGE_SKIP);
        int h = Math.max(4, ROW_H - 2 * EDIT_INSET_Y);
        GuiHelper.drawRoundedFillWithBorder(g, x, y, w, h, 0, 0xFF141518, 0xFF28282E, 1);
    }

    /** Compact action chip for utility rows; disabled renders muted and inert. */
    public static void drawActionChip(GuiGraphicsExtractor g, Font font, String text, int colX, int rowY, int colW,
                                          int mx, int my, boolean disabled) {
        // The hover area starts 2px above the chip and is 2px taller than the drawn chip, a
        // slightly larger target.
        boolean hovered = !disabled && GuiHelper.isMouseInRect(colX, rowY + CHIP_INSET_Y - 2,
                colW, ROW_H - 2 * CHIP_INSET_Y + 2, mx, my);
        int x = colX + CHIP_INSET_X;
        int y = rowY + CHIP_INSET_Y;
        int w = Math.max(4, colW - EDGE_SKIP);
        // With CHIP_INSET_Y 4 the chip is 16px tall.
        int h = Math.max(4, ROW_H - 2 * CHIP_INSET_Y);
        int fill;
        int border;
        int color;
        if (disabled) {
            fill = 0xFF141518;
            border = 0xFF28282E;
            color = 0xFF3E3E48;
        } else if (hovered) {
            fill = CHIP_FILL_HOVER;
            border = CHIP_BORDER_HOVER;
            color = CHIP_TEXT_HOVER;
        } else {
            fill = CHIP_FILL;
            border = CHIP_BORDER;
            color = CHIP_TEXT;
        }
        GuiHelper.drawRoundedFillWithBorder(g, x, y, w, h, 0, fill, border, 1);
        drawScaledCentered(g, font, text, x, y, w, h, color, LABEL_SCALE);
    }

    /**
     * Total horizontal shrink of a cell body: EDIT_INSET_X or CHIP_INSET_X on the left plus a
     * matching pixel on the right.
     */
    private static final int EDGE_SKIP = 2;

    /** Draws the unbound "—" dash centered in a cell at {@link #EMPTY_GLYPH_SCALE}. */
    public static void drawUnboundDash(GuiGraphicsExtractor g, Font font, int x, int rowY, int w) {
        int tw = font.width("—");
        int th = font.lineHeight;
        g.pose().pushMatrix();
        // Translating to the centre first makes the scale shrink the dash about the cell centre
        // instead of the top-left.
        g.pose().translate(x + w / 2.0f, rowY + ROW_H / 2.0f);
        g.pose().scale(EMPTY_GLYPH_SCALE, EMPTY_GLYPH_SCALE);
        g.text(font, "—", Math.round(-tw / 2.0f), Math.round(-th / 2.0f), EMPTY_UNBOUND_COLOR, false);
        g.pose().popMatrix();
    }

    /** Centers text in a cell at {@link #LABEL_SCALE} — the uniform text scale of the bindings UI. */
    public static void drawScaledCentered(GuiGraphicsExtractor g, Font font, String text,
                                              int x, int rowY, int w, int color) {
        drawScaledCentered(g, font, text, x, rowY, w, ROW_H, color, LABEL_SCALE);
    }

    /**
     * Scaled, clipped, centered text in an explicitly given box (not necessarily
     * {@link #ROW_H} tall). The text is clipped so that, once scaled, it fits the box width.
     */
    public static void drawScaledCentered(GuiGraphicsExtractor g, Font font, String text,
                                              int x, int y, int w, int h, int color, float scale) {
        // The width budget is divided by the scale because clipping measures unscaled text; w = 50
        // at 0.8 allows 60 unscaled px. The 2px leaves a margin.
        int maxUnscaled = Math.max(0, (int) ((w - 2) / scale));
        String clipped = font.plainSubstrByWidth(text, maxUnscaled);
        int tw = font.width(clipped);
        int th = font.lineHeight;
        g.pose().pushMatrix();
        g.pose().translate(x + w / 2.0f, y + h / 2.0f);
        g.pose().scale(scale, scale);
        g.text(font, clipped, Math.round(-tw / 2.0f), Math.round(-th / 2.0f), color, false);
        g.pose().popMatrix();
    }

    /**
     * Draws a button combo as controller glyphs centered in the cell.
     * Returns {@code true} when the active skin could draw the glyphs; {@code false} means
     * the caller must draw a text label instead.
     */
    public static boolean drawPadGlyphs(GuiGraphicsExtractor g, Font font, List<String> buttons,
                                            int colX, int rowY, int colW) {
        if (buttons == null || buttons.isEmpty()) {
            return false;
        }
        GuideEntryResolver.GlyphContext ctx = GuideManager.getInstance().createDisplayGlyphContext();
        if (ctx == null || ctx.glyphMapper() == null || ctx.skin() == null) {
            return false;
        }
        int glyphW = ControllerGlyphRenderer.measure(font, ctx.skin(), buttons, ctx.glyphMapper());
        // At least one 16px glyph slot wide, so short combos still centre on the same slot.
        int slotW = Math.max(16, glyphW);
        // Glyphs wider than the column are left-aligned at colX instead of extending leftward.
        int gx = colX + Math.max(0, (colW - slotW) / 2);
        int gy = ControllerGlyphRenderer.centeredSlotY(rowY, ROW_H, 16);
        ControllerGlyphRenderer.drawInSlot(
                g, font, gx, gy, 0xFFFFFFFF, ctx.skin(), buttons, ctx.glyphMapper(), 1.0f);
        return true;
    }

    /** Trigger-mode color shared by trigger cells and capture prompts. */
    public static int modeColor(TriggerMode mode) {
        if (mode == null) {
            return 0xFFCCCCCC;
        }
        return switch (mode) {
            case LONG_PRESS -> 0xFFFF55FF;
            case RELEASE -> 0xFFFFAA55;
            case TAP, DOUBLE_TAP -> 0xFF55FF55;
            case HOLD, DOUBLE_HOLD -> 0xFF55AAFF;
            case LONG_HOLD -> 0xFFFF66CC;
            case DELAY_HOLD -> 0xFF55CCFF;
            case DELAY_PRESS -> 0xFFFF9955;
            case TOGGLE, DOUBLE_TOGGLE -> 0xFFAA55FF;
            // Covers any trigger mode not listed above.
            default -> 0xFFCCCCCC;
        };
    }

    /** "{button} + ..." prompt for a capture cell while the user adds combo buttons. */
    public static String capturePrompt(List<String> combo) {
        if (combo == null || combo.isEmpty()) {
            return I18n.get("controlflex.binding_panel.press_button");
        }
        // Only the most recently pressed button is named; earlier ones collapse into "+ ...".
        String last = ActionBinding.getButtonDisplayName(combo.get(combo.size() - 1));
        return last + " + ...";
    }
}
