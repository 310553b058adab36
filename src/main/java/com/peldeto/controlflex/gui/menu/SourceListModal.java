/*
 * Shows a modal dialog for managing the repository source list: rows of sources with enable, move
 * and delete controls, a text field for adding a source URL, and a footer with copy, reset and
 * close buttons. Each frame, render first calls layout to recompute every position from the screen
 * size, then draws and records a hit rectangle for each row control. mouseClicked, mouseScrolled
 * and the key handlers read those coordinates and rectangles, so clicks act on what the latest
 * render drew. Every change goes through the RepoService source manager and sets a dirty flag, and
 * close reports it once.
 */
package com.peldeto.controlflex.gui.menu;

import com.peldeto.controlflex.compat.MCCompat;
import com.peldeto.controlflex.gui.panel.ModListPanel;
import com.peldeto.controlflex.gui.util.GuiHelper;
import com.peldeto.controlflex.gui.widget.EditTextField;
import com.peldeto.controlflex.repo.RepoPaths;
import com.peldeto.controlflex.repo.RepoService;
import com.peldeto.controlflex.repo.RepoSource;
import com.peldeto.controlflex.repo.RepoSourceManager;
import com.peldeto.controlflex.repo.RepoSourceState;
import com.peldeto.controlflex.util.ControlFlexLogger;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;

import org.lwjgl.glfw.GLFW;

/** Modal for managing repository sources, with a button row at the bottom. */
public class SourceListModal {

    private static final int BORDER = 1;
    private static final int PAD_X = 8;
    private static final int PAD_Y = 6;
    private static final int SEPARATOR_PAD = 3;
    private static final int SECTION_GAP = 14;
    private static final int OPTION_GAP = 6;
    /**
     * Rows repeat every ROW_H + ROW_GAP = 30 pixels, and render, mouseScrolled and layout all use
     * that stride.
     */
    private static final int ROW_H = 28;
    private static final int ROW_GAP = 2;
    /**
     * Number of rows the list area is sized for before layout clamps it to fit the screen.
     */
    private static final int VISIBLE_ROWS = 4;
    private static final int INPUT_H = 16;
    private static final int BTN_ROW_PAD = 6;
    private static final int BTN_GAP = 8;
    private static final int BTN_ROW_BG = 0xFF2A2A2A;
    private static final int BTN_W = 48;
    private static final int BTN_H = 16;
    private static final int SMALL_BTN_W = 16;
    private static final int SMALL_BTN_H = 14;

    /**
     * URL_SCALE and SUB_SCALE shrink the two text lines in a row so both fit in ROW_H.
     */
    private static final float URL_SCALE = 0.80F;
    private static final float SUB_SCALE = 0.70F;

    /** Vertical gap between the two scaled text lines. */
    private static final int URL_SUB_GAP = 3;
    private static final float BADGE_SCALE = 0.55F;

    private static final int TITLE_COLOR = 0xFFFFFFFF;
    private static final int SECTION_TITLE_COLOR = 0xFF55AAFF;
    private static final int TEXT_COLOR = 0xFFDDDDDD;
    private static final int DIM_COLOR = 0xFF888888;
    private static final int WARN_COLOR = 0xFFFF6666;
    private static final int HOVER_COPY = 0xFF44AA44;
    private static final int HOVER_RESET = 0xFFAA4444;
    private static final int HOVER_DONE = 0xFF555555;

    private final ModListPanel panel;
    private final EditTextField urlInput = new EditTextField(256);

    /**
     * These five lists are parallel, with one entry per source in list order, each an {x, y, w, h}
     * array. render rebuilds them and mouseClicked reads them. A row outside the visible band gets
     * an empty array, so its controls cannot be clicked.
     */
    private final List<int[]> rowRects = new ArrayList<>();
    private final List<int[]> upRects = new ArrayList<>();
    private final List<int[]> downRects = new ArrayList<>();
    private final List<int[]> toggleRects = new ArrayList<>();
    private final List<int[]> deleteRects = new ArrayList<>();
    /**
     * Pixel offset of the list content from listTop, kept within 0..maxScroll by mouseScrolled.
     */
    private int scrollY;

    /**
     * The geometry fields below are written only by layout and are valid after the first render.
     */
    private int modalOuterX;
    private int modalOuterY;
    private int innerW;
    private int innerH;
    private int textX;
    private int contentW;
    private int listTop;
    private int listBottom;

    private int inputX;
    private int inputY;
    private int inputW;
    private int addBtnX;
    private int addBtnY;
    private int addBtnW;

    private int copyBtnX;
    private int copyBtnW;
    private int resetBtnX;
    private int doneBtnX;
    private int btnY;

    private String errorMessage = "";
    /**
     * Set by any successful add, move, toggle, remove or reset, so close tells RepoService only
     * when something changed.
     */
    private boolean dirty = false;
    /**
     * Wall-clock deadline in milliseconds until which the copy toast is drawn.
     */
    private long copyToastUntilMs;

    public SourceListModal(ModListPanel panel) {
        this.panel = panel;
        urlInput.setHint(I18n.get("controlflex.repo.sources.url_hint"));
        urlInput.setTextScale(0.85f);
    }

    public boolean isOpen() {
        return true;
    }

    public void close() {
        // Clearing the flag after notifying stops a second close from sending the change notice
        // again.
        if (dirty) {
            RepoService.get().onSourcesChanged();
            dirty = false;
        }
        panel.onRepoModalClosed();
    }

    public void render(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        Font font = Minecraft.getInstance().font;
        int sw = panel.settings().getScreenWidth();
        int sh = panel.settings().getScreenHeight();
        // Layout is recomputed every frame, so a resize takes effect on the next render without
        // extra handling.
        layout(font, sw, sh);

        graphics.pose().pushMatrix();
        graphics.pose().translate(0.0F, 0.0F);

        graphics.fill(0, 0, sw, sh, 0x66000000);
        GuiHelper.drawTooltipChrome(graphics, modalOuterX, modalOuterY, innerW, innerH);

        graphics.text(font,
                Component.literal(
                                I18n.get("controlflex.repo.sources.title"))
                        .withStyle(Style.EMPTY.withBold(true)),
                textX, modalOuterY + BORDER + PAD_Y, TITLE_COLOR);
        // The separator sits one text line plus SEPARATOR_PAD below the title, which matches
        // headerBottom in layout.
        int sepY = modalOuterY + BORDER + PAD_Y + font.lineHeight + SEPARATOR_PAD;
        graphics.fill(textX, sepY, textX + contentW, sepY + 1,
                0xFF555555);

        graphics.text(font, I18n.get("controlflex.repo.sources.section.current"),
                textX, listTop - PAD_Y - font.lineHeight, SECTION_TITLE_COLOR);
        // Clipping to the list band hides any row that is only partly scrolled into view. The
        // finally block turns the scissor off even if drawing a row throws.
        panel.settings().enableScaledScissor(graphics, textX, listTop, contentW, listBottom - listTop);
        try {
            int y = listTop - scrollY;
            List<RepoSource> sources = RepoService.get().sources().list();
            // The hit lists are cleared and refilled on every render, so their size always equals
            // the source count as of the last frame.
            rowRects.clear();
            upRects.clear();
            downRects.clear();
            toggleRects.clear();
            deleteRects.clear();
            for (int i = 0; i < sources.size(); i++) {
                // A row is culled only when it lies wholly above or below the band. It still gets
                // empty placeholders so the lists stay index-aligned.
                if (y + ROW_H < listTop || y > listBottom) {
                    rowRects.add(new int[0]);
                    upRects.add(new int[0]);
                    downRects.add(new int[0]);
                    toggleRects.add(new int[0]);
                    deleteRects.add(new int[0]);
                } else {
                    renderRow(graphics, font, sources, i, y, mouseX, mouseY);
                }
                // Advancing y for culled rows too keeps later rows at their correct scrolled
                // position.
                y += ROW_H + ROW_GAP;
            }
        } finally {
            graphics.disableScissor();
        }

        graphics.text(font, I18n.get("controlflex.repo.sources.section.add"),
                textX, inputY - PAD_Y - font.lineHeight, SECTION_TITLE_COLOR);
        urlInput.extractRenderState(graphics, font, inputX, inputY, inputW, INPUT_H);
        // The add button is drawn disabled while the trimmed input is empty, which is the same
        // test mouseClicked uses before adding.
        drawButton(graphics, font, addBtnX, addBtnY, addBtnW,
                I18n.get("controlflex.repo.sources.add_btn"), mouseX, mouseY,
                HOVER_DONE, canAddSource());

        if (!errorMessage.isEmpty()) {
            graphics.text(font, errorMessage, textX, inputY + INPUT_H + 2, WARN_COLOR);
        }

        // Same value as btnRowTop in layout: innerH minus the 28-pixel footer, filled edge to edge
        // inside the border.
        int btnRowTop = modalOuterY + BORDER + innerH - BTN_ROW_PAD * 2 - BTN_H;
        graphics.fill(modalOuterX + BORDER, btnRowTop,
                modalOuterX + BORDER + innerW, modalOuterY + BORDER + innerH, BTN_ROW_BG);
        drawButton(graphics, font, copyBtnX, btnY, copyBtnW,
                I18n.get("controlflex.repo.sources.copy_info"), mouseX, mouseY, HOVER_COPY);
        drawButton(graphics, font, resetBtnX, btnY, BTN_W,
                I18n.get("controlflex.binding_panel.dispatch.reset"), mouseX, mouseY, HOVER_RESET);
        drawButton(graphics, font, doneBtnX, btnY, BTN_W,
                I18n.get("controlflex.binding_panel.dispatch.close"), mouseX, mouseY, HOVER_DONE);

        if (System.currentTimeMillis() < copyToastUntilMs) {
            String toast = I18n.get("controlflex.binding_panel.dispatch.copy.toast");
            // The toast is centered horizontally on the whole outer box and placed 8 pixels above
            // its bottom edge, over the footer.
            int tx = modalOuterX + (innerW + BORDER * 2) / 2 - font.width(toast) / 2;
            int ty = modalOuterY + (innerH + BORDER * 2) - 8;
            graphics.fill(tx - 4, ty - 2, tx + font.width(toast) + 4, ty + font.lineHeight + 2,
                    0xCC222222);
            graphics.text(font, toast, tx, ty, 0xFF55FF55);
        }

        graphics.pose().popMatrix();
    }

    private void layout(Font font, int screenW, int screenH) {
        // Width is 72% of the screen, kept between 400 and 580. For example, 800 gives 576 and 500
        // gives 360, which is raised to 400.
        innerW = Math.max(400, Math.min(580, (int) (screenW * 0.72f)));
        int headerBlock = PAD_Y + font.lineHeight + SEPARATOR_PAD + 1;
        int sectionTitle = SECTION_GAP + font.lineHeight + PAD_Y;
        int listH = VISIBLE_ROWS * ROW_H + (VISIBLE_ROWS - 1) * ROW_GAP;
        int addBlock = SECTION_GAP + font.lineHeight + PAD_Y + INPUT_H
                + font.lineHeight + 4;
        int footer = BTN_ROW_PAD * 2 + BTN_H;
        // With a 9-pixel line height the parts are header 19, section title 29, list 118, add
        // block 58 and footer 28, giving 252.
        int desiredH = headerBlock + sectionTitle + listH + addBlock + footer;
        // The height shrinks to fit a small screen (screen height minus 12) but never drops below
        // 180. A 240-pixel screen gives min(252, 228) = 228.
        innerH = Math.min(desiredH, Math.max(180, screenH - 12));
        int outerW = innerW + BORDER * 2;
        int outerH = innerH + BORDER * 2;

        // Centered, but never closer than 5 pixels to the top-left corner, even when the modal is
        // wider or taller than the screen.
        modalOuterX = Math.max(5, (screenW - outerW) / 2);
        modalOuterY = Math.max(5, (screenH - outerH) / 2);
        textX = modalOuterX + BORDER + PAD_X;
        contentW = innerW - PAD_X * 2;

        int headerTop = modalOuterY + BORDER + PAD_Y;
        int headerBottom = headerTop + font.lineHeight + SEPARATOR_PAD + 1;

        int btnRowH = BTN_ROW_PAD * 2 + BTN_H;
        int btnRowTop = modalOuterY + BORDER + innerH - btnRowH;
        btnY = btnRowTop + (btnRowH - BTN_H) / 2;
        // Footer buttons are placed right to left: close at the right padding, then reset, then
        // copy, with copy widened to fit its translated label plus 8 pixels.
        int btnRight = modalOuterX + BORDER + innerW - PAD_X;
        doneBtnX = btnRight - BTN_W;
        resetBtnX = doneBtnX - BTN_GAP - BTN_W;
        copyBtnW = Math.max(BTN_W, font.width(I18n.get("controlflex.repo.sources.copy_info")) + 8);
        copyBtnX = resetBtnX - BTN_GAP - copyBtnW;

        addBtnW = BTN_W;
        addBtnX = textX + contentW - addBtnW;
        // The input row sits just above the footer, leaving room for the error line drawn beneath
        // the field.
        inputY = btnRowTop - PAD_Y - font.lineHeight - INPUT_H;
        addBtnY = inputY + (INPUT_H - BTN_H) / 2;
        inputX = textX;
        // The field fills the width left of the add button minus a gap, but never less than 40
        // pixels.
        inputW = Math.max(40, addBtnX - inputX - BTN_GAP);

        listTop = headerBottom + SECTION_GAP + font.lineHeight + PAD_Y;
        listBottom = listTop + listH;
        int addSectionTop = inputY - PAD_Y - font.lineHeight;
        // On a short screen the list is cut so it ends SECTION_GAP above the add section's title.
        // It always keeps at least one row of height, even if that overlaps.
        if (listBottom > addSectionTop - SECTION_GAP) {
            listBottom = Math.max(listTop + ROW_H, addSectionTop - SECTION_GAP);
        }
    }

    private void renderRow(GuiGraphicsExtractor graphics, Font font, List<RepoSource> sources,
                           int index, int y, int mouseX, int mouseY) {
        int x = textX;
        int w = contentW;
        // The hover test uses half-open bounds, matching hit, so adjacent rows never both count as
        // hovered.
        boolean hovered = mouseX >= x && mouseX < x + w && mouseY >= y && mouseY < y + ROW_H;
        GuiHelper.fillEntryCard(graphics, x, y, w, ROW_H, hovered);

        int checkX = x + 4;
        int checkY = y + (ROW_H - 11) / 2;
        RepoSource source = sources.get(index);
        boolean toggleHovered = hit(checkX, checkY, 11, 11, mouseX, mouseY);
        GuiHelper.drawPanelCheckbox(graphics, font, checkX, checkY, source.enabled(), true, toggleHovered);
        // Each control's rectangle is recorded in the same order as it is drawn, so index i in
        // every list refers to source i.
        toggleRects.add(new int[]{checkX, checkY, 11, 11});

        // Delete, down and up are packed leftward from the row's right edge, 2 pixels apart.
        // Delete is disabled for builtin sources, up for the first row and down for the last row.
        int delX = x + w - 4 - SMALL_BTN_W;
        int btnYRow = y + ROW_H - 3 - SMALL_BTN_H;
        drawSmallButton(graphics, font, "✕", delX, btnYRow, SMALL_BTN_W, SMALL_BTN_H,
                !source.builtin(), mouseX, mouseY);
        deleteRects.add(new int[]{delX, btnYRow, SMALL_BTN_W, SMALL_BTN_H});

        int downX = delX - 2 - SMALL_BTN_W;
        drawSmallButton(graphics, font, "↓", downX, btnYRow, SMALL_BTN_W, SMALL_BTN_H,
                index < sources.size() - 1, mouseX, mouseY);
        downRects.add(new int[]{downX, btnYRow, SMALL_BTN_W, SMALL_BTN_H});

        int upX = downX - 2 - SMALL_BTN_W;
        drawSmallButton(graphics, font, "↑", upX, btnYRow, SMALL_BTN_W, SMALL_BTN_H,
                index > 0, mouseX, mouseY);
        upRects.add(new int[]{upX, btnYRow, SMALL_BTN_W, SMALL_BTN_H});

        if (source.builtin()) {
            drawBuiltinBadge(graphics, font, x, y, w);
        }

        // The text column runs from just right of the 11-pixel checkbox to 6 pixels left of the up
        // button, with a minimum width of 40.
        int textLeft = checkX + 11 + 6;
        int actionsLeft = upX - 6;
        int textMax = Math.max(40, actionsLeft - textLeft);

        int urlH = Math.max(1, Math.round(font.lineHeight * URL_SCALE));
        int subH = Math.max(1, Math.round(font.lineHeight * SUB_SCALE));
        String syncTime = lastSyncText(source);
        // Without a sync line (no service), the block is only the URL line, so the URL is centered
        // vertically in the row.
        int blockH = syncTime != null ? urlH + URL_SUB_GAP + subH : urlH;
        int urlY = y + (ROW_H - blockH) / 2;

        boolean overflow = drawScaledLeft(graphics, font, source.baseUrl(),
                textLeft, urlY, textMax, urlH, TEXT_COLOR, URL_SCALE);
        // The full URL is offered as a tooltip only when it was clipped and the cursor is over the
        // URL line.
        if (overflow && hit(textLeft, urlY, textMax, urlH, mouseX, mouseY)) {
            panel.settings().setHoveredTipText(source.baseUrl());
        }

        if (syncTime != null) {
            drawScaledLeft(graphics, font, syncTime, textLeft, urlY + urlH + URL_SUB_GAP,
                    textMax, subH, DIM_COLOR, SUB_SCALE);
        }

        rowRects.add(new int[]{x, y, w, ROW_H});
    }

    private static void drawBuiltinBadge(GuiGraphicsExtractor graphics, Font font, int x, int y, int w) {
        String tag = I18n.get("controlflex.repo.sources.builtin");
        int tw = font.width(tag);
        // The badge is the scaled label width plus 4, at least 12 by 7, and it is pinned 3 pixels
        // from the row's right edge and 1 pixel below its top.
        int badgeW = Math.max(12, Math.round(tw * BADGE_SCALE) + 4);
        int badgeH = Math.max(7, Math.round(font.lineHeight * BADGE_SCALE) + 2);
        int badgeX = x + w - 3 - badgeW;
        int badgeY = y + 1;
        GuiHelper.drawRoundedFillWithBorder(graphics, badgeX, badgeY, badgeW, badgeH, 2,
                0xFF3A3420, 0xFF8A7040, 1);
        drawScaledCentered(graphics, font, tag, badgeX, badgeY, badgeW, badgeH,
                0xFFE0C060, BADGE_SCALE);
    }

    /**
     * Reads the per-source state file from the game directory on every render of each visible row.
     * It returns null only when no RepoService exists, and otherwise returns the never-synced text
     * or a formatted last-sync time.
     */
    private String lastSyncText(RepoSource source) {
        RepoService service = RepoService.getOrNull();
        if (service == null) {
            return null;
        }
        String sourceId = service.sources().sourceIdOf(source.baseUrl());
        Path stateFile = RepoPaths.stateFile(RepoPaths.repoDir(
                Minecraft.getInstance().gameDirectory.toPath()), sourceId);
        RepoSourceState state = RepoSourceState.read(stateFile);
        // A missing state, a missing timestamp and an empty timestamp all count as never synced.
        if (state == null || state.lastSyncAt() == null || state.lastSyncAt().isEmpty()) {
            return I18n.get("controlflex.repo.sources.never_synced");
        }
        return I18n.get("controlflex.repo.sources.last_sync",
                RepoSourceState.formatDisplayTime(state.lastSyncAt()));
    }

    private void drawSmallButton(GuiGraphicsExtractor graphics, Font font, String label, int x, int y,
                                 int w, int h, boolean enabled, int mouseX, int mouseY) {
        // Hover is ignored while disabled, so a disabled button never brightens.
        boolean hover = enabled && mouseX >= x && mouseX < x + w && mouseY >= y && mouseY < y + h;
        GuiHelper.drawRoundedFillWithBorder(graphics, x, y, w, h, 2,
                hover ? 0xFF242428 : 0xFF1A1A1E,
                enabled ? 0xFF333338 : 0xFF222226, 1);
        int color = enabled ? (hover ? 0xFFFFFFFF : 0xFFAAAAAA) : 0xFF444444;
        // (h - 8) / 2 centers an 8-pixel-high glyph in the button, so a 14-pixel button puts the
        // label 3 pixels down.
        graphics.centeredText(font, label, x + w / 2, y + (h - 8) / 2, color);
    }

    private static void drawButton(GuiGraphicsExtractor graphics, Font font, int x, int y, int w,
                                   String label, int mouseX, int mouseY, int hoverColor) {
        drawButton(graphics, font, x, y, w, label, mouseX, mouseY, hoverColor, true);
    }

    private static void drawButton(GuiGraphicsExtractor graphics, Font font, int x, int y, int w,
                                   String label, int mouseX, int mouseY, int hoverColor, boolean enabled) {
        // Disabled buttons get no hover fill and grey text, but still take up their space.
        boolean hover = enabled && mouseX >= x && mouseX < x + w && mouseY >= y && mouseY < y + BTN_H;
        if (hover) {
            graphics.fill(x, y, x + w, y + BTN_H, hoverColor);
        }
        int textW = font.width(label);
        int labelX = x + (w - textW) / 2;
        graphics.text(font, label, labelX, y + (BTN_H - font.lineHeight) / 2,
                enabled ? 0xFFFFFFFF : 0xFF888888);
    }

    /** Draws scaled text, clipped to fit `w`. Returns true if clipped. */
    private static boolean drawScaledLeft(GuiGraphicsExtractor graphics, Font font, String text,
                                          int x, int y, int w, int h, int color, float scale) {
        // The available width keeps a 1-pixel margin on each side. Dividing by scale gives the
        // unscaled width to clip at, for example w = 200 and scale 0.8 give 198 / 0.8 = 247 font
        // pixels.
        int avail = Math.max(0, w - 2);
        int fullW = font.width(text);
        // The 0.5 tolerance stops rounding from flagging text that fits exactly.
        boolean overflow = fullW * scale > avail + 0.5f;
        int maxUnscaled = Math.max(0, (int) (avail / scale));
        String clipped = font.plainSubstrByWidth(text, maxUnscaled);

        int th = font.lineHeight;
        graphics.pose().pushMatrix();
        // The text is translated to the vertical center of the zone before scaling, then drawn
        // half a line up, so it stays centered at any scale.
        graphics.pose().translate(x, y + h / 2.0f);
        graphics.pose().scale(scale, scale);
        graphics.text(font, clipped, 0, Math.round(-th / 2.0f), color, false);
        graphics.pose().popMatrix();
        return overflow;
    }

    /** Draws scaled text centered in a zone. No ellipsis — badges must fit. */
    private static void drawScaledCentered(GuiGraphicsExtractor graphics, Font font, String text,
                                           int x, int y, int w, int h, int color, float scale) {
        // Clipping still applies as a guard; because there is no ellipsis, an over-long badge
        // label would appear cut off.
        int maxUnscaled = Math.max(0, (int) ((w - 2) / scale));
        String clipped = font.plainSubstrByWidth(text, maxUnscaled);
        int tw = font.width(clipped);
        int th = font.lineHeight;

        graphics.pose().pushMatrix();
        graphics.pose().translate(x + w / 2.0f, y + h / 2.0f);
        graphics.pose().scale(scale, scale);
        // Offsetting by half the clipped width and height after the centered translate places the
        // text in the middle of the zone.
        graphics.text(font, clipped, Math.round(-tw / 2.0f), Math.round(-th / 2.0f), color, false);
        graphics.pose().popMatrix();
    }

    public boolean mouseClicked(double mx, double my, int button) {
        // Only the left mouse button (1) is handled here; any other button returns false without
        // touching the modal.
        if (button != 1) {
            return false;
        }
        int outerW = innerW + BORDER * 2;
        int outerH = innerH + BORDER * 2;
        // Any click outside the outer box closes the modal and is consumed.
        if (mx < modalOuterX || mx >= modalOuterX + outerW
                || my < modalOuterY || my >= modalOuterY + outerH) {
            close();
            return true;
        }

        if (hit(copyBtnX, btnY, copyBtnW, BTN_H, mx, my)) {
            copySourcesJson();
            return true;
        }
        if (hit(resetBtnX, btnY, BTN_W, BTN_H, mx, my)) {
            try {
                RepoService.get().sources().restoreDefaults();
                dirty = true;
                errorMessage = "";
            } catch (IOException e) {
                errorMessage = e.getMessage();
            }
            return true;
        }
        if (hit(doneBtnX, btnY, BTN_W, BTN_H, mx, my)) {
            close();
            return true;
        }

        // The canAddSource check repeats the disabled state drawn in render, so a click on the
        // greyed button falls through.
        if (canAddSource() && hit(addBtnX, addBtnY, addBtnW, BTN_H, mx, my)) {
            addSourceFromInput();
            return true;
        }
        // The field receives every click that gets this far, including ones outside its box, and
        // only clicks inside the box stop here.
        urlInput.mouseClicked(mx, my, inputX, inputY, inputW, INPUT_H);
        if (hit(inputX, inputY, inputW, INPUT_H, mx, my)) {
            return true;
        }

        List<RepoSource> sources = RepoService.get().sources().list();
        // The rectangles are trusted only when their count still matches the current source list.
        // If a source was added or removed since the last render, row clicks are ignored until it
        // redraws.
        if (sources.size() == upRects.size()) {
            for (int i = 0; i < sources.size(); i++) {
                int[] toggle = toggleRects.get(i);
                if (toggle.length == 4 && hit(toggle, mx, my)) {
                    toggleSource(sources.get(i));
                    return true;
                }
                int[] up = upRects.get(i);
                // The index guards repeat the disabled states drawn in renderRow, so a click on a
                // greyed arrow or delete button does nothing.
                if (up.length == 4 && hit(up, mx, my) && i > 0) {
                    moveSource(sources.get(i).baseUrl(), -1);
                    return true;
                }
                int[] down = downRects.get(i);
                if (down.length == 4 && hit(down, mx, my) && i < sources.size() - 1) {
                    moveSource(sources.get(i).baseUrl(), 1);
                    return true;
                }
                int[] del = deleteRects.get(i);
                if (del.length == 4 && hit(del, mx, my) && !sources.get(i).builtin()) {
                    removeSource(sources.get(i).baseUrl());
                    return true;
                }
            }
        }
        // Clicks inside the modal are always consumed, even on empty space, so nothing behind it
        // reacts.
        return true;
    }

    public boolean mouseScrolled(double mx, double my, double delta) {
        int outerW = innerW + BORDER * 2;
        int outerH = innerH + BORDER * 2;
        if (mx < modalOuterX || mx >= modalOuterX + outerW
                || my < modalOuterY || my >= modalOuterY + outerH) {
            return false;
        }
        // Scrolling only moves the list when the cursor is over the list band, but any wheel event
        // inside the modal is consumed.
        if (my >= listTop && my < listBottom) {
            int contentH = RepoService.get().sources().list().size() * (ROW_H + ROW_GAP);
            // Example: 6 sources give 180 pixels of content, and with a 118-pixel band the limit
            // is 62. One notch (delta 1) moves 40 pixels toward the top.
            int maxScroll = Math.max(0, contentH - (listBottom - listTop));
            scrollY = Math.max(0, Math.min(maxScroll, scrollY - (int) (delta * 40)));
        }
        return true;
    }

    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // While the field is focused, this key is always consumed, and it adds the source only
        // when the trimmed text is not empty.
        if (urlInput.isFocused() && keyCode == 40) {
            if (canAddSource()) {
                addSourceFromInput();
            }
            return true;
        }
        return urlInput.keyPressed(keyCode);
    }

    public boolean charTyped(char ch, int modifiers) {
        if (!urlInput.isFocused()) {
            return false;
        }
        boolean used = urlInput.charTyped(ch);
        if (used) {
            // Typing into the field clears any earlier add or reset error.
            errorMessage = "";
        }
        return used;
    }

    public void tick() {
    }

    public boolean consumeEscape() {
        // The first Escape only removes focus from the URL field, and a later one closes the
        // modal. Either way the key is consumed.
        if (urlInput.isFocused()) {
            urlInput.blur();
            return true;
        }
        close();
        return true;
    }

    private void copySourcesJson() {
        String json = RepoService.get().sources().toPrettyJson();
        GLFW.glfwSetClipboardString(
                MCCompat.getWindowHandle(Minecraft.getInstance()), json);
        // The toast stays visible for 3000 ms from the copy, and render compares this deadline
        // against the current time.
        copyToastUntilMs = System.currentTimeMillis() + 3000;
    }

    private boolean canAddSource() {
        return !urlInput.getText().trim().isEmpty();
    }

    private void addSourceFromInput() {
        // The manager receives the trimmed text. The field is cleared and the change marked dirty
        // only when addSource returns without throwing.
        String text = urlInput.getText().trim();
        RepoSourceManager manager = RepoService.get().sources();
        try {
            manager.addSource(text);
            urlInput.setText("");
            errorMessage = "";
            dirty = true;
        } catch (IllegalArgumentException e) {
            errorMessage = I18n.get("controlflex.repo.sources.invalid_url");
            // An IllegalArgumentException shows the invalid-URL message, unless its text contains
            // "already exists", in which case the duplicate message is shown instead.
            if (e.getMessage() != null && e.getMessage().contains("already exists")) {
                errorMessage = I18n.get("controlflex.repo.sources.duplicate");
            }
        } catch (IOException e) {
            errorMessage = e.getMessage();
        }
    }

    private void moveSource(String baseUrl, int delta) {
        try {
            // delta is -1 for up and +1 for down. A failure is only logged and leaves dirty
            // unchanged.
            RepoService.get().sources().move(baseUrl, delta);
            dirty = true;
        } catch (IOException exception) {
            ControlFlexLogger.logWarning("[Repo] move source failed: " + exception);
        }
    }

    private void toggleSource(RepoSource source) {
        try {
            // Flips the enabled state seen at the last render. A failure is only logged.
            RepoService.get().sources().setEnabled(source.baseUrl(), !source.enabled());
            dirty = true;
        } catch (IOException exception) {
            ControlFlexLogger.logWarning("[Repo] toggle source failed: " + exception);
        }
    }

    private void removeSource(String baseUrl) {
        try {
            // A failure is only logged and leaves dirty unchanged.
            RepoService.get().sources().removeSource(baseUrl);
            dirty = true;
        } catch (IOException exception) {
            ControlFlexLogger.logWarning("[Repo] remove source failed: " + exception);
        }
    }

    /**
     * Expects a four-element {x, y, w, h} array. Callers check the length first because culled
     * rows store empty arrays.
     */
    private static boolean hit(int[] rect, double mx, double my) {
        return hit(rect[0], rect[1], rect[2], rect[3], mx, my);
    }

    private static boolean hit(int x, int y, int w, int h, double mx, double my) {
        // The bounds are half-open, so a point on the right or bottom edge falls outside.
        return mx >= x && mx < x + w && my >= y && my < y + h;
    }
}
