/*
 * Shows a scrollable modal listing the repository variants of one mod and reports the user's pick
 * through a callback. The constructor rebuilds the repository index and copies that mod's variants
 * once. Each render then recomputes the layout from the host's screen size, draws the visible rows
 * as cards and records every row's rectangle in rowRects. mouseClicked hit-tests against those
 * rectangles and layout fields from the latest render, so a render must come before clicks can hit
 * anything. Closing by an outside click, the close button or Escape sends null to the callback,
 * while choosing a row sends that variant and sets the selected flag.
 */
package com.peldeto.controlflex.gui.menu;

import com.peldeto.controlflex.gui.util.GuiHelper;
import com.peldeto.controlflex.repo.RepoCatalogIndex;
import com.peldeto.controlflex.repo.RepoService;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;

/**
 * Repository variants modal for one mod. Rows and their current state come from the repository index.
 */
public class VariantListModal {

    /**
     * Fractions of the screen the inner panel takes; layout raises them to a floor of 280 by 180
     * pixels, so on small screens the panel can exceed these fractions.
     */
    private static final float MODAL_MAX_SCREEN_WIDTH_RATIO = 0.80f;
    private static final float MODAL_MAX_SCREEN_HEIGHT_RATIO = 0.80f;

    /** 1 px border around the panel. */
    private static final int BORDER = 1;
    private static final int PAD_X = 8;
    private static final int PAD_Y = 6;
    private static final int SEPARATOR_PAD = 3;
    private static final int ROW_PAD_Y = 4;
    private static final int LINE_GAP = 2;
    private static final int ROW_GAP = 4;
    /**
     * Width kept at a row's right edge for the ">" arrow; the state label sits STATE_GAP pixels to
     * its left.
     */
    private static final int ARROW_GUTTER = 14;
    private static final int STATE_GAP = 6;
    private static final int BTN_ROW_PAD = 6;
    private static final int BTN_W = 48;
    private static final int BTN_H = 16;

    private static final int BTN_ROW_BG = 0xFF2A2A2A;
    private static final int TITLE_COLOR = 0xFFFFFFFF;
    private static final int TEXT_COLOR = 0xFFDDDDDD;
    private static final int DIM_COLOR = 0xFF888888;
    private static final int APPLIED_COLOR = 0xFF55CC55;
    private static final int MODIFIED_COLOR = 0xFFE0C060;
    private static final int HOVER_CLOSE = 0xFF555555;
    private static final int ARROW_COLOR = 0xFF666688;

    private final AddAdaptationPopup.Host host;
    private final String modId;
    private final String modName;
    private final Consumer<RepoCatalogIndex.Variant> onSelect;
    /**
     * Filled once in the constructor and not reloaded while the modal is shown.
     */
    private final List<RepoCatalogIndex.Variant> rows = new ArrayList<>();
    /**
     * Per-row {x, y, width, height} in screen pixels, rebuilt on every render with the scroll
     * offset applied, including rows scrolled out of view, so index i always matches rows.get(i).
     */
    private final List<int[]> rowRects = new ArrayList<>();

    /**
     * Pixels scrolled down from the list top, kept within 0 and maxScroll by mouseScrolled and
     * clamped again at render time.
     */
    private int scrollY;

    /**
     * Layout results written by layout() on every render and read by the mouse handlers.
     */
    private int modalOuterX;
    private int modalOuterY;
    private int innerW;
    private int innerH;
    private int textX;
    private int contentW;
    private int listTop;
    private int listBottom;
    private int closeX;
    private int closeY;
    /**
     * Set only by select, so wasSelected tells a real pick apart from the null sent on close.
     */
    private boolean selected;
    /**
     * Full source text of the row whose clipped source line is under the mouse; reset each render
     * and drawn as a tooltip after the scissor is released.
     */
    private String sourceHoverTip;

    public VariantListModal(AddAdaptationPopup.Host host, String modId, String modName,
                            Consumer<RepoCatalogIndex.Variant> onSelect) {
        this.host = host;
        this.modId = modId;
        this.modName = modName;
        this.onSelect = onSelect;
        RepoService svc = RepoService.get();
        svc.rebuildIndex();
        // Rebuilding first means the listed variants and their states come from a fresh index
        // rather than a previously built one.
        rows.addAll(svc.index().listVariants(modId));
    }

    public boolean isOpen() {
        return true;
    }

    public void close() {
        // A null variant tells the callback the modal was dismissed without a choice.
        onSelect.accept(null);
    }

    public void select(int index) {
        selected = true;
        // index must be a valid position in rows; mouseClicked checks this before calling.
        onSelect.accept(rows.get(index));
    }

    public boolean wasSelected() {
        return selected;
    }

    public void render(GuiGraphicsExtractor g, int mouseX, int mouseY) {
        Font font = Minecraft.getInstance().font;
        int sw = host.getScreenWidth();
        int sh = host.getScreenHeight();
        // Layout runs every frame so a window resize moves the panel, list bounds and close
        // button.
        layout(font, sw, sh);

        g.pose().pushMatrix();
        g.pose().translate(0, 0);

        // Dims the whole screen behind the panel with translucent black.
        g.fill(0, 0, sw, sh, 0x66000000);

        // ── panel: border + fill ───
        GuiHelper.drawTooltipChrome(g, modalOuterX, modalOuterY, innerW, innerH);

        g.text(font, Component.literal(I18n.get("controlflex.repo.variants.title", modName)).withStyle(Style.EMPTY.withBold(true)),
                textX, modalOuterY + BORDER + PAD_Y, TITLE_COLOR);

        // The separator sits SEPARATOR_PAD below the title line; layout's headerBottom adds one
        // more pixel for its thickness.
        int sepY = modalOuterY + BORDER + PAD_Y + font.lineHeight + SEPARATOR_PAD;
        g.fill(textX, sepY, textX + contentW, sepY + 1, HOVER_CLOSE);

        // Total list height is each row's height plus ROW_GAP, or one text line when empty. With a
        // 9 px font a row without description is 4*2 + 9*3 + 2*2 = 39, so it adds 43.
        int contentH = rows.isEmpty()
                ? font.lineHeight
                : rows.stream().mapToInt(row -> rowHeight(font, hasDescription(row)) + ROW_GAP).sum();
        int viewportH = Math.max(1, listBottom - listTop);
        int maxScroll = Math.max(0, contentH - viewportH);
        // Clamps a scroll offset that a resize or larger viewport has made too big.
        scrollY = Math.min(scrollY, maxScroll);

        // Clips drawing to the list viewport so partly scrolled rows are cut at its top and
        // bottom.
        host.enableScaledScissor(g, textX, listTop, contentW, viewportH);
        sourceHoverTip = null;
        try {
            int ly = listTop - scrollY;
            rowRects.clear();
            if (rows.isEmpty()) {
                g.text(font, I18n.get("controlflex.repo.preview.empty"), textX, listTop, DIM_COLOR);
            } else {
                for (int ri = 0; ri < rows.size(); ri++) {
                    RepoCatalogIndex.Variant row = rows.get(ri);
                    int rh = rowHeight(font, hasDescription(row));
                    // Only rows overlapping the viewport are drawn, but every row still gets a
                    // rectangle so rowRects indices stay aligned with rows.
                    if (ly + rh >= listTop && ly <= listBottom) {
                        renderRow(g, font, row, textX, contentW, ly, rh, mouseX, mouseY);
                    }
                    rowRects.add(new int[]{textX, ly, contentW, rh});
                    ly += rh + ROW_GAP;
                }
            }
        } finally {
            // Releasing in finally keeps the scissor from leaking into later drawing if a row
            // throws.
            g.disableScissor();
        }

        if (sourceHoverTip != null) {
            // Drawn after the scissor is released so the tooltip is not clipped, with width capped
            // at 280 px or the screen width minus 24.
            GuiHelper.renderComponentTooltip(g, font, Component.literal(sourceHoverTip), mouseX, mouseY, sw, sh,
                    Math.min(280, sw - 24));
        }

        if (maxScroll > 0)
            drawScrollbar(g, viewportH, contentH, maxScroll);

        // Same button band that layout computes: BTN_H plus BTN_ROW_PAD above and below, at the
        // panel's inner bottom.
        int btnRowTop = modalOuterY + BORDER + innerH - BTN_H - BTN_ROW_PAD * 2;
        g.fill(modalOuterX + BORDER, btnRowTop, modalOuterX + BORDER + innerW, modalOuterY + BORDER + innerH, BTN_ROW_BG);
        drawButton(g, font, closeX, closeY, I18n.get("controlflex.repo.variants.close"), mouseX, mouseY, HOVER_CLOSE);

        g.pose().popMatrix();
    }

    // ── layout ────────────────────────────────────────────────────────────

    private void layout(Font font, int screenW, int screenH) {
        // Example: on a 480x270 screen innerW = max(280, 384) = 384 and innerH = max(180, 216) =
        // 216; the outer box is 386x218, placed at x = 47, y = 26.
        innerW = Math.max(280, (int) (screenW * MODAL_MAX_SCREEN_WIDTH_RATIO));
        innerH = Math.max(180, (int) (screenH * MODAL_MAX_SCREEN_HEIGHT_RATIO));
        int outerW = innerW + BORDER * 2;
        int outerH = innerH + BORDER * 2;
        // The 5 px minimum keeps the top-left corner on screen when the size floor exceeds the
        // screen; the panel may then run past the right or bottom edge.
        modalOuterX = Math.max(5, (screenW - outerW) / 2);
        modalOuterY = Math.max(5, (screenH - outerH) / 2);
        textX = modalOuterX + BORDER + PAD_X;
        contentW = innerW - PAD_X * 2;
        int headerBottom = modalOuterY + BORDER + PAD_Y + font.lineHeight + SEPARATOR_PAD + 1;
        int btnRowH = BTN_H + BTN_ROW_PAD * 2;
        int btnRowTop = modalOuterY + BORDER + innerH - btnRowH;
        closeY = btnRowTop + (btnRowH - BTN_H) / 2;
        // The close button is right-aligned 8 px inside the panel and vertically centred in the
        // button band.
        closeX = modalOuterX + BORDER + innerW - 8 - BTN_W;
        // The list starts 6 px below the header and ends 4 px above the button band.
        listTop = headerBottom + 6;
        listBottom = btnRowTop - 4;
    }

    private static boolean hasDescription(RepoCatalogIndex.Variant variant) {
        String desc = variant.description();
        return desc != null && !desc.isEmpty();
    }

    private static int rowHeight(Font font, boolean withDescription) {
        // Title, SHA-256 and source lines, plus an optional description line.
        int lines = withDescription ? 4 : 3;
        // renderRow derives the same block height to centre its text, so both formulas must change
        // together.
        int blockH = font.lineHeight * lines + LINE_GAP * (lines - 1);
        return ROW_PAD_Y * 2 + blockH;
    }

    private void renderRow(GuiGraphicsExtractor g, Font font, RepoCatalogIndex.Variant variant, int x, int w, int lineY,
            int rowH, int mouseX, int mouseY) {
        boolean hovered = mouseX >= x && mouseX < x + w && mouseY >= lineY && mouseY < lineY + rowH;
        GuiHelper.fillEntryCard(g, x, lineY, w, rowH, hovered);

        String stateText = stateText(variant);
        int stateW = font.width(stateText);
        int arrowX = x + w - ARROW_GUTTER;
        int stateRight = arrowX - STATE_GAP;
        int stateX = stateRight - stateW;

        // Reserves the state label, gap, arrow gutter and PAD_X; textMax has a floor of 40 px
        // however wide the label is.
        int rightReserve = (x + w - stateX) + PAD_X;
        int textMax = Math.max(40, w - rightReserve - PAD_Y * 2);
        // Text starts PAD_Y pixels in from the card's left edge.
        int textX0 = x + PAD_Y;

        boolean withDesc = hasDescription(variant);
        int lines = withDesc ? 4 : 3;
        int blockH = font.lineHeight * lines + LINE_GAP * (lines - 1);
        // Centres the text block in the row; with rowHeight's sizing this offset equals ROW_PAD_Y.
        int y = lineY + (rowH - blockH) / 2;

        String title = variant.modName() != null && !variant.modName().isEmpty()
                ? variant.modName()
                : I18n.get("controlflex.repo.preview.meta_none");
        g.text(font, font.plainSubstrByWidth(title, textMax), textX0, y, hovered ? 0xFFEEEEEE : TEXT_COLOR);
        y += font.lineHeight + LINE_GAP;

        String sha = shortSha256(variant.sha256());
        g.text(font, font.plainSubstrByWidth(I18n.get("controlflex.repo.variants.sha256", sha), textMax), textX0, y, DIM_COLOR);
        y += font.lineHeight + LINE_GAP;

        int providerCount = variant.providers() == null ? 0 : variant.providers().size();
        String srcText = providersText(variant);
        if (srcText.isEmpty())
            srcText = I18n.get("controlflex.repo.preview.meta_none");
        // The plural key is used only for more than one provider; zero or one provider uses the
        // singular key.
        String srcKey = providerCount > 1 ? "controlflex.repo.variants.sources" : "controlflex.repo.variants.source";
        String fullSourceText = I18n.get(srcKey, srcText);
        String clippedSourceText = font.plainSubstrByWidth(fullSourceText, textMax);
        g.text(font, clippedSourceText, textX0, y, DIM_COLOR);
        // The tooltip appears only when the text was truncated, the mouse is on this line, and the
        // mouse is inside the list viewport, so a row hidden under the header or button band
        // cannot trigger it.
        if (font.width(fullSourceText) > textMax && mouseX >= textX0 && mouseX < textX0 + textMax
                && mouseY >= y && mouseY < y + font.lineHeight && mouseY >= listTop && mouseY < listBottom) {
            sourceHoverTip = fullSourceText;
        }
        y += font.lineHeight + LINE_GAP;

        if (withDesc)
            g.text(font, font.plainSubstrByWidth(variant.description(), textMax), textX0, y, DIM_COLOR);

        // The state label and arrow are centred vertically on the whole row, not on any text line.
        int midY = lineY + (rowH - font.lineHeight) / 2;
        g.text(font, stateText, stateX, midY, stateColor(variant));
        g.text(font, ">", arrowX, midY, ARROW_COLOR);
    }

    static String shortSha256(String sha) {
        if (sha == null || sha.isEmpty())
            return "";
        if (sha.length() <= 10)
            return sha;
        // Strings of 10 or fewer characters return whole; longer ones keep the first and last
        // four, so an 11-character string still yields 11 characters.
        return sha.substring(0, 4) + "..." + sha.substring(sha.length() - 4);
    }

    private void drawScrollbar(GuiGraphicsExtractor g, int viewportH, int contentH, int maxScroll) {
        int sbX = textX + contentW - 3;
        int sbTop = listTop;
        int sbBot = listBottom;
        int sbH = sbBot - sbTop;
        if (sbH <= 4) return;
        g.fill(sbX, sbTop, sbX + 2, sbBot, 0xFF444444);
        // The thumb is viewport/content of the track, at least 8 px; long math avoids overflow.
        // Example: viewport 150, content 300, track 150 gives thumb 75 and travel 75, and scrollY
        // 75 of maxScroll 150 puts it 37 px down.
        int thumbH = Math.max(8, (int) ((long) viewportH * sbH / contentH));
        int thumbTravel = sbH - thumbH;
        int thumbY = sbTop + (maxScroll == 0 ? 0 : (int) ((long) scrollY * thumbTravel / maxScroll));
        g.fill(sbX, thumbY, sbX + 2, thumbY + thumbH, 0xFF888888);
    }

    private static void drawButton(GuiGraphicsExtractor g, Font font, int x, int y, String label,
                                    int mouseX, int mouseY, int hoverColor) {
        boolean hover = mouseX >= x && mouseX < x + BTN_W && mouseY >= y && mouseY < y + BTN_H;
        if (hover) g.fill(x, y, x + BTN_W, y + BTN_H, hoverColor);
        int tw = font.width(label);
        g.text(font, label, x + (BTN_W - tw) / 2, y + (BTN_H - font.lineHeight) / 2, 0xFFFFFFFF);
    }

    private String providersText(RepoCatalogIndex.Variant variant) {
        if (variant.providers() == null)
            return "";
        return String.join(", ", variant.providers());
    }

    private String stateText(RepoCatalogIndex.Variant variant) {
        return switch (variant.appliedState()) {
            case APPLIED -> I18n.get("controlflex.repo.variants.applied");
            case MODIFIED -> I18n.get("controlflex.repo.variants.modified");
            // Untracked variants are split by the downloaded flag or a cache check.
            case UNTRACKED -> isDownloaded(variant)
                    ? I18n.get("controlflex.repo.variants.downloaded")
                    : I18n.get("controlflex.repo.variants.not_downloaded");
        };
    }

    private boolean isDownloaded(RepoCatalogIndex.Variant variant) {
        if (variant.downloaded())
            return true;
        // Falls back to a cache lookup by mod id and hash, made each frame for every drawn
        // untracked row not flagged downloaded.
        return RepoService.get().isContentCached(modId, variant.sha256());
    }

    private int stateColor(RepoCatalogIndex.Variant variant) {
        return switch (variant.appliedState()) {
            case APPLIED -> APPLIED_COLOR;
            case MODIFIED -> MODIFIED_COLOR;
            // Downloaded and not-downloaded labels share the dim colour.
            case UNTRACKED -> DIM_COLOR;
        };
    }

    public boolean mouseClicked(double mx, double my, int button) {
        // Only mouse button 1 is handled; any other button returns false at once.
        if (button != 1)
            return false;
        int outerW = innerW + BORDER * 2;
        int outerH = innerH + BORDER * 2;
        // A click anywhere outside the outer panel box dismisses the modal.
        if (mx < modalOuterX || mx >= modalOuterX + outerW || my < modalOuterY || my >= modalOuterY + outerH) {
            close();
            return true;
        }
        if (mx >= closeX && mx < closeX + BTN_W && my >= closeY && my < closeY + BTN_H) {
            close();
            return true;
        }
        for (int i = 0; i < rowRects.size(); i++) {
            int[] r = rowRects.get(i);
            if (mx >= r[0] && mx < r[0] + r[2] && my >= r[1] && my < r[1] + r[3]) {
                // Rectangles of scrolled rows extend beyond the viewport, so the click must also
                // fall inside the list area to select.
                if (my >= listTop && my < listBottom && i < rows.size()) {
                    select(i);
                    return true;
                }
            }
        }
        // Clicks elsewhere inside the panel are consumed without effect.
        return true;
    }

    public boolean mouseScrolled(double mx, double my, double delta) {
        int outerW = innerW + BORDER * 2;
        int outerH = innerH + BORDER * 2;
        if (mx < modalOuterX || mx >= modalOuterX + outerW || my < modalOuterY || my >= modalOuterY + outerH)
            return false;
        Font font = Minecraft.getInstance().font;
        // Same content-height sum as render, redone because scrolling can happen between frames.
        int contentH = rows.isEmpty()
                ? font.lineHeight
                : rows.stream().mapToInt(row -> rowHeight(font, hasDescription(row)) + ROW_GAP).sum();
        int maxScroll = Math.max(0, contentH - Math.max(1, listBottom - listTop));
        // Step is |delta| times the line height, at least 1: delta 1 with a 9 px font moves 9 px,
        // and a positive delta scrolls up.
        int step = (int) Math.max(1, Math.round(Math.abs(delta) * font.lineHeight));
        if (delta > 0) {
            scrollY = Math.max(0, scrollY - step);
        } else {
            scrollY = Math.min(maxScroll, scrollY + step);
        }
        return true;
    }

    /**
     * Keys and characters are left unconsumed, and tick does nothing.
     */
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) { return false; }
    public boolean charTyped(char ch, int modifiers) { return false; }
    public void tick() {}

    /**
     * Escape always closes with a null result and reports itself handled.
     */
    public boolean consumeEscape() {
        close();
        return true;
    }
}
