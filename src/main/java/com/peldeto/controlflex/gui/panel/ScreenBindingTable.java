/*
 * Draws and edits a scrollable table of controller bindings for one layer, writing every edit into
 * the owner's pending maps supplied through Model. Each render call rebuilds the row layout from
 * the binding registry, filters and groups it into section headers and action rows, and draws each
 * row. It also records hit cells for the rows drawn as editable, then recomputes the scroll limit
 * from the content height. mouseClicked reads those hit cells, so clicks only act on rows from the
 * most recent render, and setBounds must run before rendering so the column positions exist. Row
 * values come from the pending maps first and fall back to the global binding.
 */
package com.peldeto.controlflex.gui.panel;

import com.peldeto.controlflex.binding.ActionBinding;
import com.peldeto.controlflex.binding.ActionId;
import com.peldeto.controlflex.binding.MovementToggleCompose;
import com.peldeto.controlflex.binding.TriggerMode;
import com.peldeto.controlflex.compat.ModCompatManager;
import com.peldeto.controlflex.compat.RegisteredActionRegistry;
import com.peldeto.controlflex.gui.handler.BindingCaptureHandler;
import com.peldeto.controlflex.gui.panel.filter.RawRow;
import com.peldeto.controlflex.gui.panel.filter.SectionKind;
import com.peldeto.controlflex.gui.util.GuiHelper;
import com.peldeto.controlflex.guide.GuideEntryResolver;
import com.peldeto.controlflex.guide.GuideManager;
import com.peldeto.controlflex.guide.font.ControllerGlyphRenderer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

/**
 * Editable {@code Action | Controller | Mode | Reset | Clear} list shared by the
 * screen-bound edit panels. Section headers plus 24px rows, with gamepad glyphs in
 * the controller cell. Edits are written into the owner's pending maps
 * ({@link Model#inScope()} / {@link Model#otherOverride()}) instead of live storage.
 */
public class ScreenBindingTable {

    /**
     * Height of both section-header lines and action rows; scrolling moves in whole multiples of
     * it, so one notch shifts the list by exactly one line.
     */
    public static final int ENTRY_HEIGHT = 24;
    /**
     * The column header strip takes this height off the top of the bounds; the list area and click
     * testing start below it.
     */
    public static final int COLUMN_HEADER_H = 18;

    /** Horizontal inset of the table inside its bounds. */
    private static final int HEADER_INSET = 10;
    /**
     * Lower bound for the action column; computeColumns gives it whatever inner width the fixed
     * columns leave, but never less than this.
     */
    private static final int COL_ACTION_MIN = 120;
    private static final int COL_BUTTON_W = 120;
    private static final int COL_TRIGGER_W = 92;
    private static final int COL_RESET_W = 36;
    private static final int COL_CLEAR_W = 36;
    private static final int COL_GAP = 4;

    private static final int GRID_COLOR = 0x12_FF_FF_FF;
    private static final int ROW_HOVER_BG = 0xFF_14_15_18;
    private static final int AWAITING_ROW_BG = 0xFF_1a_2e_1a;

    /** Left padding of action labels and section titles. */
    private static final int ACTION_TEXT_PAD_X = 4;
    /** 可编辑框在单元格内左右各内缩一点。 */
    private static final int EDIT_CELL_INSET_X = 1;
    /** 行内上下留白，让输入框明显小于行高（行高 24 → 框高 18）。 */
    private static final int EDIT_CELL_INSET_Y = 3;
    private static final int EDIT_CELL_ACTIVE_BORDER = 0xFF_3a_6a_3a;
    /** 输入框内左右各留出放 &lt; &gt; 指示的窄槽，文本区据此收窄。 */
    private static final int EDIT_CHEVRON_GUTTER = 10;
    private static final int EDIT_CHEVRON_COLOR = 0xFF_6a_6a_78;
    private static final int EDIT_CHEVRON_HOVER = 0xFF_b0_b0_bc;
    /** 可编辑框轻微填色；悬停时填充与描边都变亮。 */
    private static final int EDIT_FIELD_FILL = 0xFF_0e_10_16;
    private static final int EDIT_FIELD_FILL_HOVER = 0xFF_16_19_22;
    private static final int EDIT_CELL_BORDER = 0xFF_3e_40_4a;
    private static final int EDIT_CELL_BORDER_HOVER = 0xFF_5a_5c_68;
    /** Reset/Clear 按钮稍小：在格内再内缩一圈，弱色描边，不抢眼。 */
    private static final int ACTION_CHIP_INSET_X = 1;
    private static final int ACTION_CHIP_INSET_Y = 4;
    /** Reset/Clear 按钮：普通模式常驻弱描边，悬停才高亮。 */
    private static final int ACTION_CHIP_FILL = 0xFF_1a_1b_20;
    private static final int ACTION_CHIP_FILL_HOVER = 0xFF_25_26_2c;
    private static final int ACTION_CHIP_BORDER = 0xFF_34_35_3c;
    private static final int ACTION_CHIP_BORDER_HOVER = 0xFF_4a_4b_54;
    private static final int ACTION_CHIP_TEXT = 0xFF_7a_7a_86;
    private static final int ACTION_CHIP_TEXT_HOVER = 0xFF_a8_a8_b4;
    private static final float ACTION_CHIP_TEXT_SCALE = 0.8f;
    private static final float ACTION_NAME_SCALE = 0.8f;
    /** Scale for unbound placeholder glyph (em dash) in controller column. */
    private static final float EMPTY_GLYPH_SCALE = 0.55f;
    private static final int EMPTY_UNBOUND_COLOR = 0xFF_3a_3a_48;

    /**
     * Supplies the owner's state to the table. The table reads and mutates the two pending maps
     * directly, so the owner holds them and decides what happens to them afterwards.
     */
    public interface Model {
        /** Owner's pending own-mod map — actionId → serialized combo (includes unbind recordings). */
        Map<String, String> inScope();

        /** Owner's pending override map for OTHER_MOD rows — actionId → serialized combo or "". */
        Map<String, String> otherOverride();

        /**
         * Layer key used to build rows, to classify them, to check auto-derived slots and to tag
         * captured bindings.
         */
        String layer();

        /**
         * Page mod id, passed to the scope classifier that decides which rows fall in the
         * OTHER_MOD bucket.
         */
        String modId();

        /** Fully-qualified class name of the screen this page belongs to, or {@code null}. */
        default String screenFqn() { return null; }

        /** When true, rows are listed without the per-page visibility filter. */
        default boolean showAllActions() { return true; }

        /**
         * When true, rows whose action id starts with cursor_navi_ are skipped in every layout,
         * filtered or not.
         */
        boolean hideCursorNavi();

        /**
         * Read-only turns off the visibility filter, every editable cell, the Reset and Clear
         * chips and all click handling.
         */
        boolean readOnly();

        /**
         * May return null; the table then marks no row as awaiting, and clicks on the controller
         * cell do nothing.
         */
        BindingCaptureHandler capture();

        /** Global binding used for the Reset button target. */
        ActionBinding globalBinding(String actionId);

        /** Dynamic actions grouped by mod id, used to classify rows for this scope. */
        Map<String, List<String>> dynamicByMod();

        /**
         * Clips the list area so scrolled rows do not draw over the column header; render closes
         * the clip with disableScissor after the rows.
         */
        default void scissorList(GuiGraphicsExtractor g, int x, int y, int w, int h) {
            g.enableScissor(x, y, x + w, y + h);
        }
    }

    private final Model model;

    /**
     * Table bounds in screen coordinates, set only through setBounds.
     */
    private int x, y, w, h;
    /**
     * Pixels scrolled past the list top, kept between 0 and maxScrollY.
     */
    private int scrollY;
    /**
     * Scroll limit computed at the end of each render from the drawn content height; until the
     * first render it is 0, so onScroll ignores wheel input.
     */
    private int maxScrollY;
    /** 未达一格跨度的滚轮小数累积；可正可负，提交整格后保留余数。 */
    private double scrollPartial;

    /**
     * Column left edges are absolute screen x values from computeColumns, shared by drawing and
     * mouseClicked.
     */
    private int actionColW = COL_ACTION_MIN;
    private int colActionX;
    private int colButtonX;
    private int colTriggerX;
    private int colResetX;
    private int colClearX;

    /** Per-frame hit cells registered by renderRow. */
    private final List<RowHit> hits = new ArrayList<>();

    public ScreenBindingTable(Model model) {
        this.model = model;
    }

    /**
     * Columns depend on x and w, so they are recomputed here; bounds changed any other way would
     * leave stale column positions.
     */
    public void setBounds(int x, int y, int w, int h) {
        this.x = x;
        this.y = y;
        this.w = w;
        this.h = h;
        computeColumns();
    }

    /**
     * maxScrollY starts again from 0 and is recomputed on the next render.
     */
    public void resetScroll() {
        scrollY = 0;
        maxScrollY = 0;
        scrollPartial = 0;
    }

    /**
     * 按整格滚动：不足一格的滚轮量累积到下次，整格一次性提交。
     *
     * @return 是否已消费本次滚轮
     */
    public boolean onScroll(double delta) {
        // Nothing to scroll: the wheel is left for the owner, and any partial amount is dropped so
        // it cannot carry into later content.
        if (maxScrollY <= 0) {
            scrollPartial = 0;
            return false;
        }
        scrollPartial += delta;
        // The cast truncates toward zero and the remainder keeps its sign. Example: deltas 0.4 and
        // 0.4 give 0.8, no notch yet but the wheel counts as consumed; a third 0.4 gives 1.2, so
        // one notch is committed and 0.2 stays.
        int notches = (int) scrollPartial;
        scrollPartial -= notches;
        if (notches == 0) return true;
        // Positive delta scrolls up: each notch subtracts 24 px and the result is clamped to
        // 0..maxScrollY, e.g. scrollY 24 with two notches stops at 0.
        scrollY = Math.max(0, Math.min(maxScrollY, scrollY - notches * ENTRY_HEIGHT));
        return true;
    }

    /**
     * Fixed columns and four gaps take 120+92+36+36+16 = 300 px. With w = 500 the inner width is
     * 480, so the action column gets 180 and the columns start at x+10, x+194, x+318, x+414 and
     * x+454, ending at x+490. Because the action column never drops below 120, the table spans at
     * least 420 px after the left inset, whatever w is.
     */
    private void computeColumns() {
        int innerW = Math.max(0, w - HEADER_INSET * 2);
        int fixed = COL_BUTTON_W + COL_TRIGGER_W + COL_RESET_W + COL_CLEAR_W + COL_GAP * 4;
        actionColW = Math.max(COL_ACTION_MIN, innerW - fixed);
        colActionX = x + HEADER_INSET;
        colButtonX = colActionX + actionColW + COL_GAP;
        colTriggerX = colButtonX + COL_BUTTON_W + COL_GAP;
        colResetX = colTriggerX + COL_TRIGGER_W + COL_GAP;
        colClearX = colResetX + COL_RESET_W + COL_GAP;
    }

    /**
     * mx and my serve only hover highlighting; clicks are handled by mouseClicked against the hits
     * collected here.
     */
    public void render(GuiGraphicsExtractor g, int mx, int my) {
        // Hit cells belong to the frame being drawn, so the previous frame's rows are discarded
        // first.
        hits.clear();
        Minecraft mc = Minecraft.getInstance();
        Font font = mc.font;

        drawHeaderChrome(g, font);

        int listTop = y + COLUMN_HEADER_H;
        int listH = Math.max(0, h - COLUMN_HEADER_H);
        // Rows are placed in screen space by offsetting the list top with the scroll amount; rows
        // scrolled out of view are still drawn and rely on the scissor to be clipped.
        int lineY = listTop - scrollY;
        model.scissorList(g, x, listTop, w, listH);

        // Action id of the row currently being captured, or null; each row compares its own id
        // against it.
        String awaiting = model.capture() != null ? model.capture().getAwaitingActionId() : null;

        int tableRight = colClearX + COL_CLEAR_W;

        // The layout is rebuilt every frame, so registry or pending-map changes show up without an
        // explicit refresh.
        List<LayoutLine> lines = buildLayout();
        if (lines.isEmpty()) {
            drawEmptyHint(g, font, listTop);
        }
        for (LayoutLine line : lines) {
            if (line.section) {
                // Section titles are centered vertically in a full 24 px line and drawn unscaled,
                // unlike the 0.8-scaled action labels.
                int secTextY = lineY + (ENTRY_HEIGHT - font.lineHeight) / 2;
                g.text(font, line.title, colActionX + ACTION_TEXT_PAD_X, secTextY, line.titleColor);
                drawGridHLine(g, colActionX, tableRight, lineY + ENTRY_HEIGHT - 1);
            } else {
                renderRow(g, font, mx, my, lineY, line.actionId, line.otherMod, awaiting);
            }
            lineY += ENTRY_HEIGHT;
        }

        g.disableScissor();

        // lineY ends one line past the last row, so adding scrollY back gives the content height
        // regardless of scrolling. Example: 10 lines = 240 px in a 180 px list give maxScrollY 60;
        // if a filter later shrinks the content, scrollY is pulled down to the new limit.
        int contentH = lineY + scrollY - listTop;
        maxScrollY = Math.max(0, contentH - listH);
        scrollY = Math.min(scrollY, maxScrollY);
    }

    /**
     * Header strip with clipped column titles at the computed column positions and a grid line
     * along its top and bottom edges.
     */
    private void drawHeaderChrome(GuiGraphicsExtractor g, Font font) {
        GuiHelper.drawRoundedFillWithBorder(g, x, y, w, COLUMN_HEADER_H, 0,
                0xFF_16_17_1C, 0xFF_22_23_2A, 1);

        int chromeLeft = x;
        int chromeRight = x + w;
        drawGridHLine(g, chromeLeft + 1, chromeRight - 1, y);

        int textY = y + (COLUMN_HEADER_H - font.lineHeight) / 2;
        int color = 0xFF_AA_AA_AA;
        String actionHeader = I18n.get("controlflex.column.action");
        // The action title is cut to the action column width minus padding so it cannot run into
        // the controller column.
        g.text(font, font.plainSubstrByWidth(actionHeader, Math.max(0, actionColW - ACTION_TEXT_PAD_X - 2)),
                colActionX + ACTION_TEXT_PAD_X, textY, color);

        drawCenteredHeader(g, font, I18n.get("controlflex.column.controller"), colButtonX, textY, COL_BUTTON_W, color);
        drawCenteredHeader(g, font, I18n.get("controlflex.column.mode"), colTriggerX, textY, COL_TRIGGER_W, color);
        // Reset / Clear headers intentionally blank.

        drawGridHLine(g, chromeLeft + 1, chromeRight - 1, y + COLUMN_HEADER_H);
    }

    /**
     * One layout line: either a section header (title and color) or an action row (id and whether
     * it is in the OTHER_MOD bucket); the fields of the other kind stay null, zero or false.
     */
    private record LayoutLine(boolean section, String title, int titleColor,
                              String actionId, boolean otherMod) {
        static LayoutLine section(String title, int color) {
            return new LayoutLine(true, title, color, null, false);
        }
        static LayoutLine action(String actionId, boolean otherMod) {
            return new LayoutLine(false, null, 0, actionId, otherMod);
        }
    }

    /** An action row of the layout, with its cross-scope flag. */
    public record VisibleAction(String actionId, boolean otherMod) {}

    /** All action rows of the layout, ignoring the per-page visibility filter. */
    public List<VisibleAction> allLayoutActions() {
        // Passing false skips visibleHere, so rows a filtered page would hide are included, while
        // VKBM sections and, with hideCursorNavi, cursor_navi_ rows are still left out.
        return actionsOf(buildLayout(false));
    }

    /**
     * Keeps the action lines in layout order and drops section headers.
     */
    private static List<VisibleAction> actionsOf(List<LayoutLine> lines) {
        List<VisibleAction> out = new ArrayList<>();
        for (LayoutLine line : lines) {
            if (!line.section && line.actionId != null) {
                out.add(new VisibleAction(line.actionId, line.otherMod));
            }
        }
        return out;
    }

    private List<LayoutLine> buildLayout() {
        // Filtering applies only on editable pages that do not ask to show all actions; read-only
        // pages always list everything.
        return buildLayout(!model.readOnly() && !model.showAllActions());
    }

    private List<LayoutLine> buildLayout(boolean applyFilter) {
        List<LayoutLine> lines = new ArrayList<>();

        com.peldeto.controlflex.binding.BindingRegistry registry =
            com.peldeto.controlflex.ControlFlex.getBindingRegistry();
        // Without a registry there are no lines, and render then shows the empty hint.
        if (registry == null) return lines;

        Map<String, List<String>> byMod = model.dynamicByMod();
        // A null dynamic grouping is treated as empty so classification still runs.
        if (byMod == null) byMod = Map.of();
        ModCompatManager mcm = ModCompatManager.getInstance();

        String prevKey = null;
        // Rows come from the shared row factory with an empty map and dynamic rows skipped, in the
        // order the factory returns them.
        for (RawRow raw : BindingPanelRowFactory.build(
                model.layer(), registry, Map.of(), /* skipDynamic */ true)) {
            if (raw.sectionKind() == SectionKind.VKBM) continue;
            if (model.hideCursorNavi() && raw.actionId() != null
                    && raw.actionId().startsWith("cursor_navi_")) continue;
            com.peldeto.controlflex.binding.ScreenBindingScope.Bucket bucket =
                com.peldeto.controlflex.binding.ScreenBindingScope.classify(
                    raw.actionId(), model.layer(), model.modId(), byMod);
            boolean otherMod = bucket
                == com.peldeto.controlflex.binding.ScreenBindingScope.Bucket.OTHER_MOD;
            if (applyFilter && !visibleHere(raw.actionId(), bucket, otherMod, mcm)) continue;
            // Mod sections group by mod id, other sections by category. A header is emitted only
            // when the key differs from the previous kept row, so a group interrupted by another
            // group's rows gets a second header. The title is always the localized category; only
            // the color tells mod sections apart.
            String key = raw.sectionKind() == SectionKind.MOD
                ? "m:" + raw.modId() : "c:" + raw.category();
            if (!key.equals(prevKey)) {
                prevKey = key;
                String title = com.peldeto.controlflex.binding.BindingRegistry
                    .getLocalizedCategory(raw.category());
                int color = raw.sectionKind() == SectionKind.MOD
                    ? 0xFF_55_aa_ff : 0xFF_e8_a8_4a;
                lines.add(LayoutLine.section(title, color));
            }
            lines.add(LayoutLine.action(raw.actionId(), otherMod));
        }
        return dropEmptySections(lines);
    }

    /**
     * Per-page visibility for filtered views. Other-mod rows count as bound here when this
     * page's override map holds a bound combo, and as added here when the action is declared
     * for this page's screen; {@link ScreenActionVisibility} makes the final decision.
     */
    private boolean visibleHere(String actionId,
                                com.peldeto.controlflex.binding.ScreenBindingScope.Bucket bucket,
                                boolean otherMod, ModCompatManager mcm) {
        // Only OTHER_MOD rows consult the override map and screen declarations; for other buckets
        // boundHere and addsHere stay false, and the decision rests on the bucket and the
        // ControlFlex-own flag.
        boolean boundHere = false;
        if (otherMod) {
            Map<String, String> overrides = model.otherOverride();
            String serialized = overrides == null ? null : overrides.get(actionId);
            // An entry that exists but deserializes to an unbound binding, such as one written by
            // Clear, counts as not bound here.
            boundHere = serialized != null
                && com.peldeto.controlflex.binding.ActionBinding.deserialize(actionId, serialized)
                    .isBound();
        }
        boolean addsHere = otherMod && addsToThisPage(actionId, mcm);
        return ScreenActionVisibility.shows(bucket,
            com.peldeto.controlflex.binding.ActionId.isControlFlexOwnAction(actionId),
            boundHere, addsHere);
    }

    /** Whether the action is declared to add to this page's screen. */
    private boolean addsToThisPage(String actionId, ModCompatManager mcm) {
        // fqn is null when the model names no screen class; it is passed unchanged to both
        // lookups.
        String fqn = model.screenFqn();
        if (mcm != null && mcm.keyAddsToScreen(actionId, fqn)) return true;
        // Fall back to declarations registered against the screen class for this layer.
        return RegisteredActionRegistry.getInstance()
            .targetsClass(actionId, RegisteredActionRegistry.layerOf(model.layer()), fqn);
    }

    /** Drops section headers whose category/mod group ends up with no rows after filtering. */
    private static List<LayoutLine> dropEmptySections(List<LayoutLine> lines) {
        // A header survives only if the very next line is an action row. Example: [header A,
        // header B, row b1, header C] becomes [header B, row b1]; a trailing header is always
        // dropped.
        List<LayoutLine> out = new ArrayList<>(lines.size());
        for (int i = 0; i < lines.size(); i++) {
            LayoutLine line = lines.get(i);
            if (!line.section || (i + 1 < lines.size() && !lines.get(i + 1).section)) {
                out.add(line);
            }
        }
        return out;
    }

    private void drawEmptyHint(GuiGraphicsExtractor g, Font font, int listTop) {
        // Wrapped to the table width minus 16 px (at least 40), with each wrapped line centered,
        // starting 8 px below the column header.
        Component hint = Component.literal(I18n.get("controlflex.mod_adapt.no_actions_for_screen"));
        int maxW = Math.max(40, w - 16);
        int textY = listTop + 8;
        for (FormattedCharSequence line : font.split(hint, maxW)) {
            g.text(font, line, x + Math.max(4, (w - font.width(line)) / 2), textY,
                    0xFF_5F_5F_6A, false);
            textY += font.lineHeight + 1;
        }
    }

    /**
     * Draws one action row and, when the page is editable and the row is not capturing, registers
     * it as clickable. The binding shown is the pending value if one exists, otherwise the global
     * binding.
     */
    private void renderRow(GuiGraphicsExtractor g, Font font, int mx, int my, int lineY,
                           String actionId, boolean otherMod, String awaiting) {
        ActionBinding ab = bindingFor(actionId, otherMod);
        // Only the row whose id equals the awaiting id is drawn in the capturing state.
        boolean capturing = awaiting != null && awaiting.equals(actionId);

        boolean editable = !model.readOnly();
        int tableRight = colClearX + COL_CLEAR_W;
        int textY = lineY + (ENTRY_HEIGHT - font.lineHeight) / 2;
        // Hover spans the whole row from the action column to the end of the Clear column; its
        // highlight appears only on editable pages, and the capture background takes precedence.
        boolean hovered = GuiHelper.isMouseInRect(colActionX, lineY, tableRight - colActionX, ENTRY_HEIGHT, mx, my);

        if (capturing) g.fill(colActionX, lineY, tableRight, lineY + ENTRY_HEIGHT, AWAITING_ROW_BG);
        else if (hovered && editable) g.fill(colActionX, lineY, tableRight, lineY + ENTRY_HEIGHT, ROW_HOVER_BG);

        String label = com.peldeto.controlflex.binding.BindingRegistry.getActionLocalizedName(actionId);
        int actionColor = capturing ? 0xFF_55ff_55 : 0xFF_cccc_cc;
        drawScaledLeftLabel(g, font, label, colActionX + ACTION_TEXT_PAD_X, lineY,
                actionColW - ACTION_TEXT_PAD_X, actionColor);

        // ── Buttons ──
        // Editable / 捕获中：独立输入框（内缩 + 描边 + 悬停变色）。
        // 只读：画固定配色的纯色框，无首尾 <>。
        boolean padHovered = GuiHelper.isMouseInRect(colButtonX, lineY, COL_BUTTON_W, ENTRY_HEIGHT, mx, my);
        // Editable or capturing cells reserve a 10 px chevron gutter on each side, so the 120 px
        // controller column leaves 100 px of content starting 10 px in; read-only cells use the
        // full width.
        int padContentX = colButtonX + (editable || capturing ? EDIT_CHEVRON_GUTTER : 0);
        int padContentW = COL_BUTTON_W - (editable || capturing ? EDIT_CHEVRON_GUTTER * 2 : 0);
        if (!editable && !capturing) {
            drawReadonlyCellChrome(g, colButtonX, lineY, COL_BUTTON_W);
        } else {
            drawEditableCellChrome(g, font, colButtonX, lineY, COL_BUTTON_W, textY, padHovered, capturing);
        }
        if (capturing) {
            BindingCaptureHandler cap = model.capture();
            // While capturing, the cell shows a prompt until a button is held, then the last
            // button of the combo followed by " + ...".
            List<String> combo = cap == null ? List.of() : cap.getComboButtons();
            String btnText = combo.isEmpty()
                ? I18n.get("controlflex.binding_panel.press_button")
                : ActionBinding.getButtonDisplayName(combo.get(combo.size() - 1)) + " + ...";
            drawScaledCentered(g, font, btnText, padContentX, lineY, padContentW, 0xFF_55ff_55);
        } else if (ab != null && ab.isBound()) {
            // Gamepad glyphs come first; if they cannot be drawn, the text form of the combo is
            // shown instead.
            if (!drawPadGlyphs(g, font, ab, padContentX, lineY, padContentW)) {
                drawScaledCentered(g, font, ab.getButtonsDisplayString(), padContentX, lineY, padContentW, 0xFF_cccc_cc);
            }
        } else {
            // Unbound → centered em dash in the controller column only (other cells still full text).
            drawSmallCenteredGlyph(g, font, "\u2014", padContentX, lineY, padContentW, EMPTY_UNBOUND_COLOR);
        }

        // ── Trigger mode ──
        // Rows whose mode cannot be cycled get the read-only cell instead of the editable box.
        TriggerMode mode = ab == null ? TriggerMode.PRESS : ab.getTriggerMode();
        // The mode cell is editable only on an editable page, outside capture, and for actions
        // whose mode can cycle; otherwise it is drawn read-only in gray.
        boolean modeEditable = editable && !capturing && canCycleMode(actionId);
        boolean modeHovered = GuiHelper.isMouseInRect(colTriggerX, lineY, COL_TRIGGER_W, ENTRY_HEIGHT, mx, my);
        int modeContentX = colTriggerX + (modeEditable ? EDIT_CHEVRON_GUTTER : 0);
        int modeContentW = COL_TRIGGER_W - (modeEditable ? EDIT_CHEVRON_GUTTER * 2 : 0);
        if (modeEditable) {
            drawEditableCellChrome(g, font, colTriggerX, lineY, COL_TRIGGER_W, textY, modeHovered, false);
        } else {
            drawReadonlyCellChrome(g, colTriggerX, lineY, COL_TRIGGER_W);
        }
        int modeColor = modeColor(mode, modeEditable);
        drawScaledCentered(g, font, mode.getDisplayName(), modeContentX, lineY, modeContentW, modeColor);

        // Chips and the hit cell are skipped on read-only pages and on the capturing row, so
        // clicks on that row during capture are not consumed by mouseClicked.
        if (editable && !capturing) {
            drawActionChip(g, font, I18n.get("controlflex.column.reset"), colResetX, lineY, COL_RESET_W, mx, my);
            drawActionChip(g, font, I18n.get("controlflex.column.clear"), colClearX, lineY, COL_CLEAR_W, mx, my);
            // Only rows drawn as editable are clickable.
            hits.add(new RowHit(actionId, otherMod, lineY));
        }

        drawGridHLine(g, colActionX, tableRight, lineY + ENTRY_HEIGHT - 1);
    }

    /** Returns true if the table consumed the click. */
    public boolean mouseClicked(double mx, double my) {
        // Read-only pages never consume clicks, matching render, which records no hits for them.
        if (model.readOnly()) return false;
        int listTop = y + COLUMN_HEADER_H;
        // Clicks on the header strip or below the bounds are ignored even where a recorded row
        // reaches there after scrolling.
        if (my < listTop || my >= y + h) return false;

        // Hit y values are screen positions from the last render and already include the scroll
        // offset.
        for (RowHit hit : hits) {
            if (my < hit.y || my >= hit.y + ENTRY_HEIGHT) continue;
            // Column ranges are half-open, and the 4 px gaps between columns match none of them,
            // so a click in a gap returns false.
            if (mx >= colButtonX && mx < colButtonX + COL_BUTTON_W) {
                startCapture(hit.id, hit.otherMod);
                return true;
            }
            if (mx >= colTriggerX && mx < colTriggerX + COL_TRIGGER_W) {
                cycleMode(hit.id, hit.otherMod);
                return true;
            }
            if (mx >= colResetX && mx < colResetX + COL_RESET_W) {
                // Reset on an OTHER_MOD row removes the override so bindingFor falls back to the
                // global binding; on an own row it stores the global binding serialized, or an
                // empty string when there is none, instead of removing the key.
                if (hit.otherMod) model.otherOverride().remove(hit.id);
                else {
                    ActionBinding g = model.globalBinding(hit.id);
                    model.inScope().put(hit.id, g == null ? "" : g.serialize());
                }
                return true;
            }
            if (mx >= colClearX && mx < colClearX + COL_CLEAR_W) {
                // Clear keeps the row's current trigger mode and stores a binding with no buttons,
                // so the row shows a dash while the mode survives.
                ActionBinding current = bindingFor(hit.id, hit.otherMod);
                TriggerMode mode = current == null ? TriggerMode.PRESS : current.getTriggerMode();
                String unbound = new ActionBinding(hit.id, List.of(), mode).serialize();
                if (hit.otherMod) model.otherOverride().put(hit.id, unbound);
                else model.inScope().put(hit.id, unbound);
                return true;
            }
        }
        return false;
    }

    /**
     * Starts capture on the model's handler with this table's layer and the row's current mode;
     * the callback later writes into the same pending map the row reads from, and a null result
     * leaves the maps unchanged.
     */
    private void startCapture(String actionId, boolean otherMod) {
        BindingCaptureHandler cap = model.capture();
        if (cap == null) return;

        // 捕获落在本表的层上，并沿用该行当前的触发模式。
        ActionBinding current = bindingFor(actionId, otherMod);
        TriggerMode mode = current == null ? TriggerMode.PRESS : current.getTriggerMode();

        cap.startWorkingCopyCapture(actionId, model.layer(), mode, captured -> {
            if (captured == null) return;
            String serialized = captured.serialize();
            if (otherMod) model.otherOverride().put(actionId, serialized);
            else model.inScope().put(actionId, serialized);
        });
    }

    /**
     * 模式可循环性：自动派生的槽位与相位持久的动作模式固定；
     * 查询失败时按可循环处理。
     */
    private boolean canCycleMode(String actionId) {
        // Auto-derived slots on this layer are fixed whatever the compat manager reports.
        if (com.peldeto.controlflex.binding.BindingRegistry.isAutoDerivedSlot(actionId, model.layer())) {
            return false;
        }
        try {
            // If the compat lookup throws, the action is treated as cyclable.
            return !ModCompatManager.getInstance().isPhasePersistentAction(actionId);
        } catch (Throwable ignored) {
            return true;
        }
    }

    private void cycleMode(String actionId, boolean otherMod) {
        // Rows whose mode cell is drawn read-only are still registered as hits, so this check is
        // what stops a click on their mode cell from changing anything.
        if (!canCycleMode(actionId)) return;
        ActionBinding current = bindingFor(actionId, otherMod);
        // A row with no binding cycles starting from PRESS.
        if (current == null) current = new ActionBinding(actionId, List.of(), TriggerMode.PRESS);
        // Radial-menu open actions go PRESS to HOLD and every other mode to PRESS; restricted
        // movement actions use their own cycle; all other actions take TriggerMode.next().
        TriggerMode next = ActionId.isRadialMenuOpen(actionId)
            ? (current.getTriggerMode() == TriggerMode.PRESS ? TriggerMode.HOLD : TriggerMode.PRESS)
            : MovementToggleCompose.isRestricted(actionId)
                ? MovementToggleCompose.cycle(actionId, current.getTriggerMode())
                : current.getTriggerMode().next();
        // The button list is copied into a new list and only the mode changes; the serialized
        // result replaces the pending entry.
        ActionBinding updated = new ActionBinding(actionId, new ArrayList<>(current.getControllerButtons()), next);
        if (otherMod) model.otherOverride().put(actionId, updated.serialize());
        else model.inScope().put(actionId, updated.serialize());
    }

    /**
     * Pending entries shadow the global binding even when they hold an empty or unbound value,
     * because presence is tested with containsKey rather than by value. For own rows a null
     * inScope map falls through to the global binding.
     */
    private ActionBinding bindingFor(String id, boolean otherMod) {
        if (otherMod) {
            if (model.otherOverride().containsKey(id)) {
                return ActionBinding.deserialize(id, model.otherOverride().get(id));
            }
            return model.globalBinding(id);
        }
        Map<String, String> inScope = model.inScope();
        if (inScope != null && inScope.containsKey(id)) {
            return ActionBinding.deserialize(id, inScope.get(id));
        }
        return model.globalBinding(id);
    }

    /**
     * Read-only cells use one gray for every mode; editable cells are colored by mode, paired
     * modes share a color, and any mode not listed falls back to light gray.
     */
    private static int modeColor(TriggerMode mode, boolean editable) {
        if (!editable) return 0xFF_7A_7A_88; // gray for read-only
        return switch (mode) {
            case HOLD, DOUBLE_HOLD -> 0xFF55AAFF;
            case DELAY_HOLD -> 0xFF55CCFF;
            case LONG_HOLD -> 0xFFFF66CC;
            case RELEASE -> 0xFFFFAA55;
            case DELAY_PRESS -> 0xFFFF9955;
            case TAP, DOUBLE_TAP -> 0xFF55FF55;
            case TOGGLE, DOUBLE_TOGGLE -> 0xFFAA55FF;
            case LONG_PRESS -> 0xFFFF55FF;
            default -> 0xFFCCCCCC;
        };
    }

    // ───────────── Drawing helpers ─────────────

    private static void drawCenteredHeader(GuiGraphicsExtractor g, Font font, String text,
                                           int x, int y, int w, int color) {
        // The title is clipped to the column width minus 2 px and centered in the space that
        // remains.
        String clipped = font.plainSubstrByWidth(text, Math.max(0, w - 2));
        int tw = font.width(clipped);
        g.text(font, clipped, x + Math.max(0, (w - tw) / 2), y, color);
    }

    private static void drawGridHLine(GuiGraphicsExtractor g, int left, int right, int y) {
        g.fill(left, y, right, y + 1, GRID_COLOR);
    }

    private static void drawScaledLeftLabel(GuiGraphicsExtractor g, Font font, String text,
                                            int x, int rowY, int w, int color) {
        // Labels are drawn at 0.8 scale, so the clip width is in unscaled pixels: a 176 px column
        // yields 220 unscaled px of text.
        int maxUnscaled = Math.max(0, (int) (w / ACTION_NAME_SCALE));
        String clipped = font.plainSubstrByWidth(text, maxUnscaled);
        int th = font.lineHeight;
        g.pose().pushMatrix();
        // The vertical offset centers the scaled line height inside the 24 px row.
        g.pose().translate(x, rowY + (ENTRY_HEIGHT - th * ACTION_NAME_SCALE) / 2.0f);
        g.pose().scale(ACTION_NAME_SCALE, ACTION_NAME_SCALE);
        g.text(font, clipped, 0, 0, color, false);
        g.pose().popMatrix();
    }

    /**
     * 当前页可编辑框：弱化填充 + 细描边，悬停 / 输入态换色。
     * 框在单元格内内缩一圈，左右各留 {@link #EDIT_CHEVRON_GUTTER} 槽放 &lt; &gt; 指示；
     * 捕获中不画指示，文字由外层画在框内。
     */
    private static void drawEditableCellChrome(GuiGraphicsExtractor g, Font font, int colX, int rowY, int colW,
                                               int textY, boolean hovered, boolean capturing) {
        // For the 120 px controller column the box is 118 x 18 at (column+1, row+3), and the
        // chevrons sit 3 px inside each edge on the row's text line.
        int x = colX + EDIT_CELL_INSET_X;
        int y = rowY + EDIT_CELL_INSET_Y;
        int w = Math.max(4, colW - EDIT_CELL_INSET_X * 2);
        int h = Math.max(4, ENTRY_HEIGHT - EDIT_CELL_INSET_Y * 2);
        int fill = capturing ? AWAITING_ROW_BG : (hovered ? EDIT_FIELD_FILL_HOVER : EDIT_FIELD_FILL);
        int border = capturing ? EDIT_CELL_ACTIVE_BORDER
            : (hovered ? EDIT_CELL_BORDER_HOVER : EDIT_CELL_BORDER);
        GuiHelper.drawRoundedFillWithBorder(g, x, y, w, h, 0, fill, border, 1);
        if (capturing) return;
        int chevronColor = hovered ? EDIT_CHEVRON_HOVER : EDIT_CHEVRON_COLOR;
        g.text(font, "<", x + 3, textY, chevronColor);
        g.text(font, ">", x + w - 3 - font.width(">"), textY, chevronColor);
    }

    /**
     * 只读单元：固定填充 + 弱描边，无 {@code <>} 指示，尺寸与可编辑框一致；不随悬停变化。
     */
    private static void drawReadonlyCellChrome(GuiGraphicsExtractor g, int colX, int rowY, int colW) {
        int x = colX + EDIT_CELL_INSET_X;
        int y = rowY + EDIT_CELL_INSET_Y;
        int w = Math.max(4, colW - EDIT_CELL_INSET_X * 2);
        int h = Math.max(4, ENTRY_HEIGHT - EDIT_CELL_INSET_Y * 2);
        GuiHelper.drawRoundedFillWithBorder(g, x, y, w, h, 0,
            0xFF_14_15_18, 0xFF_28_28_2E, 1);
    }

    private static void drawScaledCentered(GuiGraphicsExtractor g, Font font, String text,
                                           int x, int rowY, int w, int color) {
        // Two pixels of margin are taken before converting to unscaled width; e.g. a 100 px
        // content area allows (100-2)/0.8 = 122 unscaled px.
        int maxUnscaled = Math.max(0, (int) ((w - 2) / ACTION_NAME_SCALE));
        String clipped = font.plainSubstrByWidth(text, maxUnscaled);
        int tw = font.width(clipped);
        int th = font.lineHeight;
        g.pose().pushMatrix();
        // The origin moves to the cell center before scaling, so offsets of minus half the
        // unscaled width and height center the text after scaling.
        g.pose().translate(x + w / 2.0f, rowY + ENTRY_HEIGHT / 2.0f);
        g.pose().scale(ACTION_NAME_SCALE, ACTION_NAME_SCALE);
        g.text(font, clipped, Math.round(-tw / 2.0f), Math.round(-th / 2.0f), color, false);
        g.pose().popMatrix();
    }

    /** Small em-dash centered in a cell (for unbound Controller column). */
    private static void drawSmallCenteredGlyph(GuiGraphicsExtractor g, Font font, String glyph,
                                               int x, int y, int w, int color) {
        // Unlike the text cells, the glyph is not clipped; it is scaled to 0.55 around the cell
        // center.
        int tw = font.width(glyph);
        int th = font.lineHeight;
        g.pose().pushMatrix();
        g.pose().translate(x + w / 2.0f, y + ENTRY_HEIGHT / 2.0f);
        g.pose().scale(EMPTY_GLYPH_SCALE, EMPTY_GLYPH_SCALE);
        g.text(font, glyph, Math.round(-tw / 2.0f), Math.round(-th / 2.0f), color, false);
        g.pose().popMatrix();
    }

    /** Button combo as gamepad icons centered in the controller column. */
    private static boolean drawPadGlyphs(GuiGraphicsExtractor g, Font font, ActionBinding binding,
                                         int colX, int rowY, int colW) {
        // Returns false so the caller falls back to text when there are no buttons, no glyph
        // mapper, or any exception while measuring or drawing.
        List<String> buttons = binding.getControllerButtons();
        if (buttons == null || buttons.isEmpty()) return false;
        try {
            GuideEntryResolver.GlyphContext ctx = GuideManager.getInstance().createDisplayGlyphContext();
            if (ctx.glyphMapper() == null) return false;
            int glyphW = ControllerGlyphRenderer.measure(font, ctx.skin(), buttons, ctx.glyphMapper());
            // The slot is at least 16 px wide and centered in the content width; glyphs wider than
            // the column hold the left offset at 0 and start at the column edge.
            int slotW = Math.max(16, glyphW);
            int gx = colX + Math.max(0, (colW - slotW) / 2);
            int gy = ControllerGlyphRenderer.centeredSlotY(rowY, ENTRY_HEIGHT, 16);
            ControllerGlyphRenderer.drawInSlot(g, font, gx, gy, 0xFF_FF_FF_FF,
                    ctx.skin(), buttons, ctx.glyphMapper(), 1.0f);
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /** Reset/Clear 稍小并内缩一圈，弱描边；悬停才提亮。 */
    private static void drawActionChip(GuiGraphicsExtractor g, Font font, String text,
                                       int colX, int lineY, int colW, int mx, int my) {
        // Hover is tested on an 18 px band from row+2, taller than the 16 px chip drawn from
        // row+4, across the full column width.
        boolean hovered = GuiHelper.isMouseInRect(colX, lineY + 2, colW, 18, mx, my);
        int x = colX + ACTION_CHIP_INSET_X;
        int y = lineY + ACTION_CHIP_INSET_Y;
        int w = Math.max(4, colW - ACTION_CHIP_INSET_X * 2);
        int h = Math.max(4, ENTRY_HEIGHT - ACTION_CHIP_INSET_Y * 2);
        int fill = hovered ? ACTION_CHIP_FILL_HOVER : ACTION_CHIP_FILL;
        int border = hovered ? ACTION_CHIP_BORDER_HOVER : ACTION_CHIP_BORDER;
        int color = hovered ? ACTION_CHIP_TEXT_HOVER : ACTION_CHIP_TEXT;
        GuiHelper.drawRoundedFillWithBorder(g, x, y, w, h, 0, fill, border, 1);
        // For a 36 px column the chip is 34 px wide, leaving (34-4)/0.8 = 37 unscaled px for the
        // label.
        int maxUnscaled = Math.max(0, (int) ((w - 4) / ACTION_CHIP_TEXT_SCALE));
        String clipped = font.plainSubstrByWidth(text, maxUnscaled);
        int tw = font.width(clipped);
        int th = font.lineHeight;
        g.pose().pushMatrix();
        g.pose().translate(x + w / 2.0f, y + h / 2.0f);
        g.pose().scale(ACTION_CHIP_TEXT_SCALE, ACTION_CHIP_TEXT_SCALE);
        g.text(font, clipped, Math.round(-tw / 2.0f), Math.round(-th / 2.0f), color, false);
        g.pose().popMatrix();
    }

    /**
     * Hit cell for one editable row: its action id, whether edits go to the override map, and its
     * screen y from the frame that drew it.
     */
    private record RowHit(String id, boolean otherMod, int y) {}
}
