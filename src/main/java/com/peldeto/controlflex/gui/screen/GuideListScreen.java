/*
 * Shows a two-column guide browser: a scrollable tree of categories and their guides on the left,
 * and the selected guide's resolved entry lines on the right. Each frame, extractRenderState
 * computes the panel geometry in layout-scaled units and caches it in the last* fields. The mouse
 * handlers depend on those cached values, so they assume at least one frame has been rendered. The
 * flattened visibleRows list, selectedIndex and the two scroll offsets are the shared state.
 * Mouse, keyboard and controller-tab input all change that state through moveGuideSelection,
 * toggleCategory and the clamp helpers.
 */
package com.peldeto.controlflex.gui.screen;

import com.mojang.blaze3d.platform.InputConstants;
import com.peldeto.controlflex.binding.ActionBinding;
import com.peldeto.controlflex.binding.BindingRegistry;
import com.peldeto.controlflex.compat.MCCompat;
import com.peldeto.controlflex.gui.util.ControllerButtonHintRenderer;
import com.peldeto.controlflex.gui.util.GuiHelper;
import com.peldeto.controlflex.gui.util.ScaledGuiLayout;
import com.peldeto.controlflex.guide.GuideButtonLabels;
import com.peldeto.controlflex.guide.GuideCategoryGroup;
import com.peldeto.controlflex.guide.GuideDefinition;
import com.peldeto.controlflex.guide.GuideEntryResolver;
import com.peldeto.controlflex.guide.GuideLineEntry;
import com.peldeto.controlflex.guide.GuideManager;
import com.peldeto.controlflex.guide.font.ControllerGlyphRenderer;
import com.peldeto.controlflex.guide.glyph.GlyphFallback;
import com.mojang.blaze3d.platform.cursor.CursorTypes;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

/**
 * Two-panel guide viewer.
 * Left: category/guide tree. Right: detail for the selected guide.
 */
public class GuideListScreen extends Screen {

    /**
     * Outer inset in layout-scaled units; it also places the back arrow and footer hint.
     */
    private static final int MARGIN = 16;
    /** Header block height. */
    private static final int HEADER_H = 28;
    /** Single-line footer (back hint). */
    private static final int FOOTER_H = 24;
    /**
     * Height of one tree row. The click handler turns a y coordinate into a row index by dividing
     * by this.
     */
    private static final int ROW_H = 18;
    /**
     * Extra left offset for guide rows, so they sit under their category header.
     */
    private static final int INDENT = 14;
    /** Gamepad glyph to action label gap in the guide detail panel. */
    private static final int LIST_GLYPH_LABEL_GAP = 8;
    /** Height of one line in the detail panel. */
    private static final int DETAIL_ROW_H = 24;
    /**
     * Lower bound on the left column width; on narrow screens it wins over the 8/25 share.
     */
    private static final int LEFT_PANEL_MIN_W = 118;
    /** Width of the {@code ←} glyph in the header. */
    private static final int BACK_ARROW_W = 12;
    /** Gap between back arrow and title text. */
    private static final int TITLE_AFTER_BACK_GAP = 6;
    /** Hit slop including padding around the arrow glyph. */
    private static final int BACK_HIT_W = 24;
    /**
     * Opaque yellow in ARGB, used for the arrow while it is hovered.
     */
    private static final int BACK_HOVER_COLOR = 0xFFFFFF00;
    /**
     * Horizontal space between the two columns; the divider line sits at its midpoint.
     */
    private static final int PANEL_GAP = 8;

    /**
     * Translucent white overlays in ARGB; the selected row uses a higher alpha than a hovered one.
     */
    private static final int HOVER_BG = 0x33FFFFFF;
    private static final int SELECTED_BG = 0x44FFFFFF;

    /** Right inset for detail text. */
    private static final int DETAIL_TEXT_RIGHT_PAD = 8;
    /**
     * Wrap width for the full-text tooltip shown for truncated detail lines.
     */
    private static final int DETAIL_TOOLTIP_MAX_WIDTH = 280;

    /**
     * A tree row is either a category header or a guide under an expanded category.
     */
    private enum RowKind { CATEGORY, GUIDE }

    /**
     * For CATEGORY rows guide is null and expanded says whether children follow. GUIDE rows always
     * carry expanded=true, and nothing reads it for them.
     */
    private record ListRow(RowKind kind, String categoryId, GuideDefinition guide, boolean expanded) {}

    /**
     * Restored by goBack and onClose. When it is null, closing falls back to the default Screen
     * behaviour.
     */
    private final Screen parentScreen;
    private final ScaledGuiLayout layout = ScaledGuiLayout.defaults();

    /**
     * Holds ids of collapsed categories. An id that is absent counts as expanded, so every
     * category starts open, and the set survives re-init.
     */
    private final Set<String> collapsedCategories = new HashSet<>();
    /**
     * Flattened tree in display order. A row's index times ROW_H is its y offset from the top of
     * the unscrolled list.
     */
    private final List<ListRow> visibleRows = new ArrayList<>();
    /**
     * Index into visibleRows. It may point at a category row, and then getSelectedGuide reports no
     * selection.
     */
    private int selectedIndex;
    /**
     * Reset and recomputed on every left-panel render; -1 means no row is under the pointer.
     */
    private int hoverIndex = -1;
    /**
     * Left-column scroll in scaled pixels. It is clamped to [0, rows*ROW_H - contentH] after each
     * render and scroll.
     */
    private int leftScrollOffset;
    /**
     * Detail-column scroll in scaled pixels. It is reset to 0 whenever a different guide gets
     * selected.
     */
    private int detailScrollOffset;

    /**
     * Panel geometry from the most recent frame, reused by the mouse and keyboard handlers between
     * frames.
     */
    private int lastLeftPanelX, lastLeftPanelW;
    private int lastRightPanelX, lastRightPanelW;
    /**
     * lastContentH lets ensureLeftRowVisible work outside a render pass.
     */
    private int lastContentTop, lastContentH;

    /** Full instruction for a truncated detail line; set during {@link #renderRightPanel}. */
    private Component detailHoverTooltip;
    /**
     * Tooltip anchor in unscaled screen coordinates, because the tooltip is drawn after the scale
     * matrix is popped.
     */
    private int detailTooltipAnchorX;
    private int detailTooltipAnchorY;

    public GuideListScreen(Screen parentScreen) {
        super(Component.translatable("controlflex.guide.screen.title"));
        this.parentScreen = parentScreen;
    }

    /**
     * Runs each time the screen is initialised. The tree is rebuilt from the registry and the
     * first guide is selected again, while the collapsed categories are kept.
     */
    @Override
    protected void init() {
        layout.update(this.width, this.height);
        rebuildVisibleRows();
        selectFirstGuideRow();
    }

    /**
     * Returning false keeps the game running while the guide is open.
     */
    @Override
    public boolean isPauseScreen() {
        return false;
    }

    /** Select previous guide row. */
    public void controllerTabPrevious() {
        // Called from controller tab input and from keyPressed.
        moveGuideSelection(-1);
    }

    /** Select next guide row. */
    public void controllerTabNext() {
        moveGuideSelection(1);
    }

    /**
     * The pointer is converted into scaled units for hit tests, while the raw coordinates pass
     * through for the tooltip. Example: a 500x300 scaled area gives contentTop 44 and contentH
     * 300-40-44=216. (500-32)*8/25 = 149 wide, so the right panel starts at 16+149+8 = 173 and is
     * 500-16-173 = 311 wide.
     */
    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        layout.update(this.width, this.height);

        int sMouseX = (int) layout.unscaleX(mouseX);
        int sMouseY = (int) layout.unscaleY(mouseY);

        g.pose().pushMatrix();
        g.pose().scale(layout.getUiScale(), layout.getUiScale());

        int sw = layout.scaledWidth();
        int sh = layout.scaledHeight();

        int contentTop = MARGIN + HEADER_H;
        int contentBottom = sh - MARGIN - FOOTER_H;
        int contentH = contentBottom - contentTop;

        lastContentTop = contentTop;
        lastContentH = contentH;

        // The integer share is computed before the minimum applies. At sw=400, 368*8/25 gives 117,
        // which the 118 floor replaces.
        lastLeftPanelW = Math.max(LEFT_PANEL_MIN_W, (sw - MARGIN * 2) * 8 / 25);
        lastLeftPanelX = MARGIN;
        lastRightPanelX = lastLeftPanelX + lastLeftPanelW + PANEL_GAP;
        lastRightPanelW = sw - MARGIN - lastRightPanelX;

        // The header runs after the geometry is cached because it centres the guide subtitle over
        // the right panel.
        renderHeader(g, sMouseX, sMouseY);
        renderLeftPanel(g, contentTop, contentH, sMouseX, sMouseY);
        renderDivider(g, contentTop, contentH);
        renderRightPanel(g, contentTop, contentH, sMouseX, sMouseY, mouseX, mouseY);
        renderDetailScrollbar(g, contentTop, contentH);
        renderFooter(g, sw, sh);

        g.pose().popMatrix();
        // Drawn outside the scaled pose, so it uses the screen-space anchor that renderRightPanel
        // stored this frame.
        renderDetailTooltip(g);
    }

    /**
     * mouseX and mouseY here are already in scaled units.
     */
    private void renderHeader(GuiGraphicsExtractor g, int mouseX, int mouseY) {
        Font font = this.minecraft.font;

        boolean backHovered = isBackArrowHovered(mouseX, mouseY);
        int backColor = backHovered ? BACK_HOVER_COLOR : 0xFFFFFFFF;
        g.text(font, "←", MARGIN, 22, backColor, false);
        if (backHovered) {
            g.requestCursor(CursorTypes.POINTING_HAND);
        }

        Component title = this.getTitle();
        g.text(font, title, MARGIN + BACK_ARROW_W + TITLE_AFTER_BACK_GAP, 22, 0xFFFFFFFF, false);

        GuideDefinition selected = getSelectedGuide();
        if (selected != null) {
            Component sub = selected.getPrefixedTitle();
            int subW = font.width(sub);
            // Centres the subtitle over the right panel. A subtitle wider than the panel is pinned
            // to the panel's left edge instead of going negative.
            int subX = lastRightPanelX + Math.max(0, (lastRightPanelW - subW) / 2);
            g.text(font, sub, subX, 22, 0xFFAAAAAA, false);
        }
    }

    /** Arrow hit zone in top-left (unscaled mouse). */
    private boolean isBackArrowHovered(int mouseX, int mouseY) {
        // The zone is BACK_HIT_W wide, wider than the glyph itself, and spans the whole header
        // height.
        return mouseX >= MARGIN && mouseX < MARGIN + BACK_HIT_W
                && mouseY >= 16 && mouseY < 16 + HEADER_H;
    }

    private void renderFooter(GuiGraphicsExtractor g, int sw, int sh) {
        Font font = this.minecraft.font;
        // The hint is bottom-aligned: its row ends MARGIN above the scaled bottom edge.
        int lineH = ControllerGlyphRenderer.contentRowHeight(font);
        int y = sh - MARGIN - lineH;

        // The hint shows whatever binding is currently effective for "gui_back" in the "gui"
        // context, so it follows remapping.
        ActionBinding backBinding = GuideManager.getInstance().getBindingRegistry()
                .getEffectiveBinding("gui_back", "gui");
        ControllerButtonHintRenderer.renderForBinding(
                g, font, MARGIN, y, 0xFFAAAAAA, "controlflex.guide.screen.back_hint", backBinding);
    }

    private void renderDetailTooltip(GuiGraphicsExtractor g) {
        if (detailHoverTooltip == null) {
            return;
        }
        Font font = this.minecraft.font;
        GuiHelper.renderTooltip(g, font,
                font.split(detailHoverTooltip, DETAIL_TOOLTIP_MAX_WIDTH),
                detailTooltipAnchorX, detailTooltipAnchorY);
    }

    /**
     * Rows outside the viewport are skipped, but y still advances, so each row's position stays
     * tied to its index. The scissor clips rows that are only partly visible.
     */
    private void renderLeftPanel(GuiGraphicsExtractor g, int contentTop, int contentH, int mouseX, int mouseY) {
        Font font = this.minecraft.font;
        hoverIndex = -1;

        layout.enableScaledScissor(g, lastLeftPanelX, contentTop, lastLeftPanelW, contentH);

        int y = contentTop - leftScrollOffset;
        for (int i = 0; i < visibleRows.size(); i++) {
            ListRow row = visibleRows.get(i);
            if (y + ROW_H < contentTop || y >= contentTop + contentH) {
                y += ROW_H;
                continue;
            }

            boolean selected = i == selectedIndex;
            boolean hovered = mouseX >= lastLeftPanelX && mouseX < lastLeftPanelX + lastLeftPanelW
                    && mouseY >= y && mouseY < y + ROW_H;
            if (hovered) {
                hoverIndex = i;
                g.requestCursor(CursorTypes.POINTING_HAND);
            }

            // Selection takes precedence over hover when both apply to the same row.
            int bg = selected ? SELECTED_BG : hovered ? HOVER_BG : 0;
            if (bg != 0) {
                g.fill(lastLeftPanelX, y, lastLeftPanelX + lastLeftPanelW, y + ROW_H, bg);
            }

            int textX = lastLeftPanelX + (row.kind() == RowKind.GUIDE ? INDENT : 0);
            String prefix = row.kind() == RowKind.CATEGORY
                    ? (row.expanded() ? "▾ " : "▸ ")
                    : "· ";
            Component text = resolveRowLabel(row);
            int textColor = selected ? 0xFFFFFF00 : 0xFFFFFFFF;
            g.text(font, prefix + text.getString(), textX, y + 4, textColor, false);
            y += ROW_H;
        }

        g.disableScissor();
        // Clamping after drawing corrects the offset when the row count shrinks, for example after
        // a category collapses.
        clampLeftScroll(contentH);
    }

    private void renderDivider(GuiGraphicsExtractor g, int contentTop, int contentH) {
        // A one-pixel vertical line centred in PANEL_GAP.
        int x = lastLeftPanelX + lastLeftPanelW + PANEL_GAP / 2;
        g.fill(x, contentTop, x + 1, contentTop + contentH, 0x55FFFFFF);
    }

    /**
     * mouseX and mouseY are scaled and are used for hit tests. screenMouseX and screenMouseY are
     * raw and are only stored as the tooltip anchor.
     */
    private void renderRightPanel(GuiGraphicsExtractor g, int contentTop, int contentH,
                                  int mouseX, int mouseY, int screenMouseX, int screenMouseY) {
        // Cleared on every frame so a tooltip disappears once the pointer leaves a truncated row.
        detailHoverTooltip = null;

        GuideDefinition guide = getSelectedGuide();
        if (guide == null) {
            Font font = this.minecraft.font;
            Component hint = Component.translatable("controlflex.guide.screen.select_hint");
            g.text(font, hint, lastRightPanelX + 8, contentTop + 8, 0xFF888888, false);
            return;
        }

        Font font = this.minecraft.font;
        BindingRegistry registry = GuideManager.getInstance().getBindingRegistry();

        layout.enableScaledScissor(g, lastRightPanelX, contentTop, lastRightPanelW, contentH);

        int y = contentTop - detailScrollOffset;
        // Each entry is resolved against the live binding registry. Entries that resolve to null
        // take no space, which matches countDisplayEntries and keeps the scrollbar height
        // consistent.
        for (GuideLineEntry entry : guide.getEntries()) {
            GuideEntryResolver.ResolvedHudEntry resolved = GuideButtonLabels.resolveDisplayEntry(entry, registry);
            if (resolved == null) {
                continue;
            }
            if (y + DETAIL_ROW_H < contentTop || y >= contentTop + contentH) {
                y += DETAIL_ROW_H;
                continue;
            }

            Component instruction = resolved.instruction();
            // Text starts 12 px inside the panel: the same 8 px as the empty-selection hint plus
            // 4.
            int x = lastRightPanelX + 8 + 4;

            // Glyph rows draw a button badge before the text. Without a glyph mapper no badge is
            // drawn and the text starts at x, as on plain rows.
            if (resolved.fallback() == GlyphFallback.GLYPH) {
                GuideEntryResolver.GlyphContext ctx = GuideManager.getInstance().createDisplayGlyphContext();
                List<String> buttonIds = resolved.glyphButtonIds();
                int slotY = ControllerGlyphRenderer.centeredBadgeY(y, DETAIL_ROW_H);
                int textY = ControllerGlyphRenderer.centeredTextY(font, y, DETAIL_ROW_H);
                int textX = x;
                if (ctx.glyphMapper() != null) {
                    int slotW = ControllerGlyphRenderer.drawBadgedGlyph(
                            g, font, x, slotY, 0xFFFFFFFF,
                            ctx.skin(), buttonIds, ctx.glyphMapper(), 1.0f);
                    textX = x + slotW + LIST_GLYPH_LABEL_GAP;
                }
                drawDetailInstruction(g, font, instruction, textX, textY, y, mouseX, mouseY,
                        screenMouseX, screenMouseY);
                y += DETAIL_ROW_H;
                continue;
            }

            int textY = ControllerGlyphRenderer.centeredTextY(font, y, DETAIL_ROW_H);
            drawDetailInstruction(g, font, instruction, x, textY, y, mouseX, mouseY,
                    screenMouseX, screenMouseY);
            y += DETAIL_ROW_H;
        }

        g.disableScissor();
        clampDetailScroll(contentH, guide);
    }

    private void renderDetailScrollbar(GuiGraphicsExtractor g, int contentTop, int contentH) {
        GuideDefinition guide = getSelectedGuide();
        if (guide == null) {
            return;
        }
        int totalH = detailContentHeight(guide);
        int maxScrollY = Math.max(0, totalH - contentH);
        if (maxScrollY <= 0) {
            return;
        }
        // The scrollbar helper's position runs opposite to detailScrollOffset. With 10 entries
        // (240 px) in 150 px, maxScrollY is 90, and an offset of 30 is passed as 60.
        int scrollY = maxScrollY - detailScrollOffset;
        GuiHelper.drawPanelVerticalScrollbar(g, lastRightPanelX, contentTop, lastRightPanelW, contentH,
                scrollY, maxScrollY);
    }

    /**
     * Only entries that resolve to non-null are counted, the same filter renderRightPanel applies,
     * so the content height equals the drawn rows times DETAIL_ROW_H.
     */
    private int countDisplayEntries(GuideDefinition guide) {
        if (guide == null) {
            return 0;
        }
        BindingRegistry registry = GuideManager.getInstance().getBindingRegistry();
        int count = 0;
        for (GuideLineEntry entry : guide.getEntries()) {
            if (GuideButtonLabels.resolveDisplayEntry(entry, registry) != null) {
                count++;
            }
        }
        return count;
    }

    private int detailContentHeight(GuideDefinition guide) {
        return countDisplayEntries(guide) * DETAIL_ROW_H;
    }

    /**
     * A category with no matching registry group gets an empty label instead of failing.
     */
    private Component resolveRowLabel(ListRow row) {
        if (row.kind() == RowKind.CATEGORY) {
            GuideCategoryGroup group = findCategory(row.categoryId());
            return group != null ? group.getDisplayCategoryName() : Component.empty();
        }
        return row.guide().getPrefixedTitle();
    }

    /**
     * Linear scan by id; the first group with a matching id wins.
     */
    private GuideCategoryGroup findCategory(String categoryId) {
        for (GuideCategoryGroup group : GuideManager.getInstance().getRegistry().getCategories()) {
            if (group.getCategoryId().equals(categoryId)) {
                return group;
            }
        }
        return null;
    }

    /**
     * Returns null when the index is out of range or points at a category header.
     */
    private GuideDefinition getSelectedGuide() {
        if (selectedIndex < 0 || selectedIndex >= visibleRows.size()) {
            return null;
        }
        ListRow row = visibleRows.get(selectedIndex);
        if (row.kind() != RowKind.GUIDE || row.guide() == null) {
            return null;
        }
        return row.guide();
    }

    /**
     * Only events with button value 1 are handled here; all others go straight to the default
     * Screen handling. The checks run in order: back arrow, then the detail scrollbar, then the
     * tree.
     */
    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean isBeforeDrag) {
        double mouseX = event.x();
        double mouseY = event.y();
        int button = event.button();
        if (button != 1) {
            return super.mouseClicked(event, isBeforeDrag);
        }

        layout.update(this.width, this.height);
        int sMouseX = (int) layout.unscaleX(mouseX);
        int sMouseY = (int) layout.unscaleY(mouseY);

        if (isBackArrowHovered(sMouseX, sMouseY)) {
            goBack();
            return true;
        }

        int contentTop = MARGIN + HEADER_H;
        // Recomputed from the current layout. The panel x and width still come from the last
        // rendered frame.
        int contentH = layout.scaledHeight() - MARGIN - FOOTER_H - contentTop;

        if (isOverDetailScrollbar(sMouseX, sMouseY, contentTop, contentH)) {
            applyDetailScrollbarDrag(sMouseY, contentTop, contentH);
            return true;
        }

        if (sMouseX >= lastLeftPanelX && sMouseX < lastLeftPanelX + lastLeftPanelW
                && sMouseY >= contentTop && sMouseY < contentTop + contentH) {
            // Maps the pointer to a list index by adding the scroll offset. Example: y=80 with
            // offset 18 gives (80-44+18)/18 = 3.
            int row = (sMouseY - contentTop + leftScrollOffset) / ROW_H;
            if (row >= 0 && row < visibleRows.size()) {
                ListRow listRow = visibleRows.get(row);
                // Clicking a category toggles it without changing the selection. Clicking a guide
                // selects it and scrolls the detail view back to the top.
                if (listRow.kind() == RowKind.CATEGORY) {
                    toggleCategory(listRow.categoryId());
                } else {
                    selectedIndex = row;
                    detailScrollOffset = 0;
                }
                return true;
            }
        }

        return super.mouseClicked(event, isBeforeDrag);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double horizontalScroll, double verticalScroll) {
        layout.update(this.width, this.height);
        int sMouseX = (int) layout.unscaleX(mouseX);
        int sMouseY = (int) layout.unscaleY(mouseY);
        int contentTop = MARGIN + HEADER_H;
        int contentH = layout.scaledHeight() - MARGIN - FOOTER_H - contentTop;

        // Only the pointer's x decides the column, and the right column is checked first. One
        // wheel notch of +1 subtracts 24 px from the detail offset or 18 px from the tree offset.
        if (sMouseX >= lastRightPanelX && sMouseX < lastRightPanelX + lastRightPanelW) {
            detailScrollOffset = Math.max(0, detailScrollOffset - (int) (verticalScroll * DETAIL_ROW_H));
            clampDetailScroll(contentH, getSelectedGuide());
            return true;
        }
        if (sMouseX >= lastLeftPanelX && sMouseX < lastLeftPanelX + lastLeftPanelW) {
            leftScrollOffset = Math.max(0, leftScrollOffset - (int) (verticalScroll * ROW_H));
            clampLeftScroll(contentH);
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, horizontalScroll, verticalScroll);
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent event, double dragX, double dragY) {
        // Dragging behaves like repeated clicks on the scrollbar, but only while the pointer stays
        // within the scrollbar's hit area.
        if (event.button() == 1) {
            layout.update(this.width, this.height);
            int sMouseY = (int) layout.unscaleY(event.y());
            int contentTop = MARGIN + HEADER_H;
            int contentH = layout.scaledHeight() - MARGIN - FOOTER_H - contentTop;
            if (isOverDetailScrollbar((int) layout.unscaleX(event.x()), sMouseY, contentTop, contentH)) {
                applyDetailScrollbarDrag(sMouseY, contentTop, contentH);
                return true;
            }
        }
        return super.mouseDragged(event, dragX, dragY);
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        int keyCode = event.key();
        // Escape and B both leave the screen the same way the back arrow does.
        if (keyCode == InputConstants.KEY_ESCAPE || keyCode == InputConstants.KEY_B) {
            goBack();
            return true;
        }
        // Each pair of numeric key codes maps onto the same actions as the controller tab methods
        // or row activation.
        if (keyCode == 82 || keyCode == 26) {
            moveGuideSelection(-1);
            return true;
        }
        if (keyCode == 81 || keyCode == 22) {
            moveGuideSelection(1);
            return true;
        }
        if (keyCode == 80 || keyCode == 20) {
            controllerTabPrevious();
            return true;
        }
        if (keyCode == 79 || keyCode == 8) {
            controllerTabNext();
            return true;
        }
        if (keyCode == 40 || keyCode == 4) {
            activateSelectedRow();
            return true;
        }
        return super.keyPressed(event);
    }

    /**
     * Walks cyclically from the current row until it reaches a guide row, skipping category
     * headers. Example: with 5 rows and index 0, delta -1 wraps to 4. The loop runs at most size
     * steps, so with no guide rows the selection stays unchanged.
     */
    private void moveGuideSelection(int delta) {
        if (visibleRows.isEmpty()) {
            return;
        }
        int start = selectedIndex >= 0 ? selectedIndex : 0;
        int idx = start;
        for (int step = 0; step < visibleRows.size(); step++) {
            idx = floorMod(idx + delta, visibleRows.size());
            if (visibleRows.get(idx).kind() == RowKind.GUIDE) {
                selectedIndex = idx;
                detailScrollOffset = 0;
                ensureLeftRowVisible();
                return;
            }
        }
    }

    /**
     * Only category rows react, by collapsing or expanding. On a guide row this does nothing. The
     * index is safe here because rebuildVisibleRows keeps it below the row count.
     */
    private void activateSelectedRow() {
        if (visibleRows.isEmpty()) {
            return;
        }
        ListRow row = visibleRows.get(selectedIndex);
        if (row.kind() == RowKind.CATEGORY) {
            toggleCategory(row.categoryId());
        }
    }

    /**
     * The set membership is flipped. Rebuilding the rows may shift row indices, so the selected
     * guide is located again, and a guide selection is re-established if none is selected.
     */
    private void toggleCategory(String categoryId) {
        // The guide is captured before rebuilding and then found again by reference identity. If
        // it is no longer visible, selectedIndex keeps its clamped old value. The first guide is
        // chosen only when that row is not a guide.
        GuideDefinition previous = getSelectedGuide();
        if (collapsedCategories.contains(categoryId)) {
            collapsedCategories.remove(categoryId);
        } else {
            collapsedCategories.add(categoryId);
        }
        rebuildVisibleRows();
        for (int i = 0; previous != null && i < visibleRows.size(); i++) {
            if (visibleRows.get(i).guide() == previous) {
                selectedIndex = i;
                break;
            }
        }
        selectFirstGuideRowIfNone();
    }

    /**
     * Every category contributes a header row, even when collapsed. Guides follow only for
     * expanded categories, in registry order.
     */
    private void rebuildVisibleRows() {
        visibleRows.clear();
        for (GuideCategoryGroup group : GuideManager.getInstance().getRegistry().getCategories()) {
            boolean expanded = !collapsedCategories.contains(group.getCategoryId());
            visibleRows.add(new ListRow(RowKind.CATEGORY, group.getCategoryId(), null, expanded));
            if (expanded) {
                for (GuideDefinition guide : group.getGuides()) {
                    visibleRows.add(new ListRow(RowKind.GUIDE, group.getCategoryId(), guide, true));
                }
            }
        }
        // Keeps the index within the new list; an empty list leaves it at 0.
        if (selectedIndex >= visibleRows.size()) {
            selectedIndex = Math.max(0, visibleRows.size() - 1);
        }
    }

    /**
     * Falls back to 0 when there are no guides. Row 0 is then a category header or out of range,
     * so getSelectedGuide returns null.
     */
    private void selectFirstGuideRow() {
        for (int i = 0; i < visibleRows.size(); i++) {
            if (visibleRows.get(i).kind() == RowKind.GUIDE) {
                selectedIndex = i;
                return;
            }
        }
        selectedIndex = 0;
    }

    private void selectFirstGuideRowIfNone() {
        if (getSelectedGuide() != null) {
            return;
        }
        selectFirstGuideRow();
    }

    /**
     * Uses lastContentH from the last render. Example: index 15 gives rowTop 270; with contentH
     * 216 and offset 0, the bottom edge at 288 exceeds 216, so the offset becomes 72.
     */
    private void ensureLeftRowVisible() {
        int rowTop = selectedIndex * ROW_H;
        if (rowTop < leftScrollOffset) {
            leftScrollOffset = rowTop;
        } else if (rowTop + ROW_H > leftScrollOffset + lastContentH) {
            leftScrollOffset = rowTop + ROW_H - lastContentH;
        }
    }

    /**
     * Example: 30 rows are 540 px; in 216 px the offset is limited to 0..324.
     */
    private void clampLeftScroll(int contentH) {
        int totalH = visibleRows.size() * ROW_H;
        leftScrollOffset = Math.max(0, Math.min(leftScrollOffset, Math.max(0, totalH - contentH)));
    }

    /**
     * With no selected guide the offset is reset, so the next selection starts at the top.
     */
    private void clampDetailScroll(int contentH, GuideDefinition guide) {
        if (guide == null) {
            detailScrollOffset = 0;
            return;
        }
        int totalH = detailContentHeight(guide);
        detailScrollOffset = Math.max(0, Math.min(detailScrollOffset, Math.max(0, totalH - contentH)));
    }

    /**
     * The scrollbar exists only when the content is taller than the panel, so there is nothing to
     * hit otherwise.
     */
    private boolean isOverDetailScrollbar(int mouseX, int mouseY, int contentTop, int contentH) {
        GuideDefinition guide = getSelectedGuide();
        if (guide == null) {
            return false;
        }
        int totalH = detailContentHeight(guide);
        int maxScrollY = Math.max(0, totalH - contentH);
        if (maxScrollY <= 0) {
            return false;
        }
        return GuiHelper.isMouseOverPanelVerticalScrollbar(mouseX, mouseY, lastRightPanelX, contentTop,
                lastRightPanelW, contentH, maxScrollY);
    }

    /**
     * Converts the helper's scroll value back into this screen's inverted offset and clamps it to
     * [0, maxScrollY].
     */
    private void applyDetailScrollbarDrag(double mouseY, int contentTop, int contentH) {
        GuideDefinition guide = getSelectedGuide();
        if (guide == null) {
            return;
        }
        int totalH = detailContentHeight(guide);
        int maxScrollY = Math.max(0, totalH - contentH);
        if (maxScrollY <= 0) {
            return;
        }
        int scrollY = GuiHelper.panelVerticalScrollbarScrollForMouseY(
                mouseY, contentTop, contentH, maxScrollY);
        detailScrollOffset = Math.max(0, Math.min(maxScrollY, maxScrollY - scrollY));
    }

    /**
     * Returns 0 for a non-positive modulus instead of letting Math.floorMod throw on zero.
     */
    private static int floorMod(int value, int mod) {
        if (mod <= 0) {
            return 0;
        }
        return Math.floorMod(value, mod);
    }

    /**
     * textX, textY and rowY are scaled; rowY is the top of the row and is used for the hover test.
     */
    private void drawDetailInstruction(GuiGraphicsExtractor g, Font font, Component instruction,
                                       int textX, int textY, int rowY,
                                       int mouseX, int mouseY,
                                       int screenMouseX, int screenMouseY) {
        // Example: a panel at 173 that is 311 wide, with text at 185, leaves 173+311-8-185 = 291
        // px. A zero or negative width draws nothing.
        int availW = lastRightPanelX + lastRightPanelW - DETAIL_TEXT_RIGHT_PAD - textX;
        if (availW <= 0) {
            return;
        }

        // getString flattens the component, so styling is lost in the panel, while the tooltip
        // keeps the full component.
        String fullText = instruction.getString();
        String displayed = fullText;
        boolean truncated = font.width(fullText) > availW;
        if (truncated) {
            displayed = truncateToWidth(font, fullText, availW);
        }
        g.text(font, displayed, textX, textY, 0xFFFFFFFF, false);

        // A tooltip is recorded only for truncated lines under the pointer. The last such row
        // drawn in the frame wins.
        if (truncated
                && mouseX >= lastRightPanelX && mouseX < lastRightPanelX + lastRightPanelW
                && mouseY >= rowY && mouseY < rowY + DETAIL_ROW_H) {
            detailHoverTooltip = instruction;
            detailTooltipAnchorX = screenMouseX;
            detailTooltipAnchorY = screenMouseY;
        }
    }

    /**
     * The "..." is reserved from the budget. If it measured 9 px and 100 px were available, the
     * prefix would get 91 px. When the budget is no wider than "...", the text is cut without an
     * ellipsis.
     */
    private static String truncateToWidth(Font font, String text, int maxPx) {
        if (text == null || text.isEmpty()) {
            return "";
        }
        if (font.width(text) <= maxPx) {
            return text;
        }
        String ell = "...";
        int ellW = font.width(ell);
        if (maxPx <= ellW) {
            return font.plainSubstrByWidth(text, maxPx);
        }
        return font.plainSubstrByWidth(text, maxPx - ellW) + ell;
    }

    /**
     * With no parent this goes through onClose, which then uses the default close.
     */
    private void goBack() {
        if (parentScreen != null) {
            MCCompat.setScreen(this.minecraft, parentScreen);
        } else {
            this.onClose();
        }
    }

    /**
     * Escape-style closing returns to the parent screen when there is one, instead of closing the
     * GUI entirely.
     */
    @Override
    public void onClose() {
        if (parentScreen != null) {
            MCCompat.setScreen(this.minecraft, parentScreen);
        } else {
            super.onClose();
        }
    }
}
