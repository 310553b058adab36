/*
 * A modal dialog that lets the user pick a local JSON config for the mod id it was built with,
 * either by dropping files onto the window or by clicking the drop area to open a native file
 * dialog. open() registers a drop listener on FileDropBus and close() removes it, so drops reach
 * the modal only while it is shown. Every picked path goes through applyCandidate, which validates
 * it with LocalConfigIo and stores either the parsed root or wrapped error lines. render() runs
 * layout() first, and layout() caches the positions that mouseClicked later tests, so click
 * hit-testing uses the geometry from the most recent frame. The OK button is enabled only while
 * validatedRoot is set, and clicking it passes that root to onConfirm.
 */
package com.peldeto.controlflex.gui.menu;

import com.google.gson.JsonObject;
import com.mojang.blaze3d.platform.InputConstants;
import com.peldeto.controlflex.compat.LocalConfigIo;
import com.peldeto.controlflex.gui.util.FileDropBus;
import com.peldeto.controlflex.gui.util.GuiHelper;
import com.peldeto.controlflex.gui.util.NativeFileDialogs;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;

/**
 * Modal for importing a local config JSON. Drag-drop target covers most of the content area;
 * clicking the drop zone opens the native file dialog as an alternative. Drop with an invalid
 * file shows a red error line beneath the target. Confirm only enables once validation passes.
 */
public class ImportLocalConfigModal {
    private static final int BORDER = 1;
    private static final int PAD_X = 8;
    private static final int PAD_Y = 6;
    private static final int SEPARATOR_PAD = 3;
    private static final int BTN_ROW_PAD = 6;
    private static final int BTN_GAP = 8;
    private static final int BTN_ROW_BG = 0xFF2A2A2A;
    private static final int BTN_W = 48;
    private static final int BTN_H = 16;
    private static final int TITLE_COLOR = 0xFFFFFFFF;
    private static final int TEXT_COLOR = 0xFFDDDDDD;
    private static final int DIM_COLOR = 0xFF888888;
    private static final int WARN_COLOR = 0xFFFF6666;
    private static final int HOVER_CANCEL = 0xFF555555;
    private static final int HOVER_OK = 0xFF44AA44;
    private static final int DROP_FILL = 0xFF1E1E22;
    private static final int DROP_BORDER = 0xFF555555;
    private static final int DROP_BORDER_HOVER = 0xFF88AAFF;
    private static final int DROP_BORDER_OK = 0xFF44AA44;
    private static final int INNER_W = 280;
    private static final int DROP_H = 96;
    private static final int ERR_GAP = 6;
    private static final int ERR_MAX_LINES = 4;

    /**
     * Used both as the base of the suggested file name in the native dialog and as the mod id each
     * file is validated against.
     */
    private final String expectedModId;
    private final Consumer<JsonObject> onConfirm;
    private final Runnable onClose;

    private boolean open;
    private Path selectedPath;
    /**
     * Non-null only after the current selectedPath passed validation. It drives the green drop
     * border, the brighter drop text and whether OK is enabled and clickable.
     */
    private JsonObject validatedRoot;
    private String errorMessage = "";
    /**
     * Pre-wrapped copy of the error text, capped at ERR_MAX_LINES, whose line count also sets the
     * modal height in layout().
     */
    private List<FormattedCharSequence> errorLines = List.of();

    // Layout cache
    private int outerX, outerY, innerW, innerH, textX, contentW;
    /**
     * Written by layout() on every render and read by mouseClicked, so a click before the first
     * render tests against zeroed rectangles.
     */
    private int dropX, dropY, dropW, dropH;
    private int errY;
    private int btnY, cancelX, okX;

    public ImportLocalConfigModal(String expectedModId, Consumer<JsonObject> onConfirm, Runnable onClose) {
        this.expectedModId = expectedModId;
        this.onConfirm = onConfirm;
        this.onClose = onClose;
    }

    public boolean isOpen() { return open; }

    /**
     * Clears any state left from an earlier session before taking over drop events, so the drop
     * area starts with the hint text and OK disabled.
     */
    public void open() {
        open = true;
        selectedPath = null;
        validatedRoot = null;
        errorMessage = "";
        errorLines = List.of();
        FileDropBus.setListener(this::onFilesDropped);
    }

    public void close() {
        // The guard makes a repeated close a no-op, so onClose fires once per opening.
        if (!open) return;
        open = false;
        FileDropBus.clearListener();
        selectedPath = null;
        validatedRoot = null;
        errorMessage = "";
        errorLines = List.of();
        if (onClose != null) onClose.run();
    }

    public void render(GuiGraphicsExtractor g, int screenW, int screenH, int mouseX, int mouseY) {
        if (!open) return;
        Font font = Minecraft.getInstance().font;

        // Must run before drawing, because the box height depends on how many error lines are
        // currently shown.
        layout(font, screenW, screenH);

        g.pose().pushMatrix();
        g.pose().translate(0, 0);

        g.fill(0, 0, screenW, screenH, 0x66000000);

        GuiHelper.drawTooltipChrome(g, outerX, outerY, innerW, innerH);

        // --- title ---
        g.text(font,
                Component.literal(I18n.get("controlflex.mod_detail.import.title"))
                        .withStyle(Style.EMPTY.withBold(true)),
                textX, outerY + BORDER + PAD_Y, TITLE_COLOR);
        int titleY = outerY + BORDER + PAD_Y;
        int sepY = titleY + font.lineHeight + SEPARATOR_PAD;
        g.fill(textX, sepY, textX + contentW, sepY + 1, DROP_BORDER);

        // --- drop target ---
        boolean dropHover = hit(mouseX, mouseY, dropX, dropY, dropW, dropH);
        // A validated file wins over hover, so the border stays green while the pointer is over
        // the drop area.
        int border = validatedRoot != null ? DROP_BORDER_OK
                : (dropHover ? DROP_BORDER_HOVER : DROP_BORDER);
        GuiHelper.drawRoundedFillWithBorder(g, dropX, dropY, dropW, dropH, 0, DROP_FILL, border, 1);

        String dropText;
        if (selectedPath != null) {
            String name = LocalConfigIo.fileDisplayName(selectedPath);
            dropText = I18n.get("controlflex.mod_detail.import.selected", name);
        } else {
            dropText = I18n.get("controlflex.mod_detail.import.drop_hint");
        }
        List<FormattedCharSequence> dropLines = wrap(font, dropText, dropW - 12);
        // Centres the wrapped block vertically. For example, two lines at a 9-pixel line height
        // give (96 - 18) / 2 = 39 pixels from the top, and the max keeps at least 4 pixels when
        // the text is taller than the area.
        int dropTextY = dropY + Math.max(4, (dropH - dropLines.size() * font.lineHeight) / 2);
        for (FormattedCharSequence line : dropLines) {
            int lw = font.width(line);
            int lx = dropX + (dropW - lw) / 2;
            g.text(font, line, lx, dropTextY, validatedRoot != null ? TEXT_COLOR : DIM_COLOR);
            dropTextY += font.lineHeight;
        }

        // --- error line (red) ---
        int ey = errY;
        for (FormattedCharSequence line : errorLines) {
            g.text(font, line, textX, ey, WARN_COLOR);
            ey += font.lineHeight;
        }

        // --- button row ---
        int btnRowTop = outerY + BORDER + innerH - (BTN_ROW_PAD + BTN_H + BTN_ROW_PAD);
        g.fill(outerX + BORDER, btnRowTop, outerX + BORDER + innerW, outerY + BORDER + innerH, BTN_ROW_BG);

        drawButton(g, font, cancelX, btnY, I18n.get("controlflex.mod_detail.import.cancel"),
                mouseX, mouseY, HOVER_CANCEL, true);
        drawButton(g, font, okX, btnY, I18n.get("controlflex.mod_detail.import.ok"),
                mouseX, mouseY, HOVER_OK, validatedRoot != null);

        g.pose().popMatrix();
    }

    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Returns false when closed or for any button other than 1. Otherwise every click is
        // consumed. OK passes the root to onConfirm only when validation succeeded and does not
        // close the modal here.
        if (!open || button != 1) return false;
        int mx = (int) mouseX;
        int my = (int) mouseY;

        if (hit(mx, my, cancelX, btnY, BTN_W, BTN_H)) {
            close();
            return true;
        }
        if (hit(mx, my, okX, btnY, BTN_W, BTN_H)) {
            if (validatedRoot != null && onConfirm != null) onConfirm.accept(validatedRoot);
            return true;
        }
        if (hit(mx, my, dropX, dropY, dropW, dropH)) {
            browseForFile();
            return true;
        }
        return true; // swallow all other clicks while open
    }

    public boolean keyPressed(int keyCode) {
        if (!open) return false;
        if (keyCode == InputConstants.KEY_ESCAPE) { close(); return true; }
        // Every key is consumed while the modal is open, so only Escape has an effect and nothing
        // reaches the screen behind it.
        return true;
    }

    private void browseForFile() {
        String preferred = NativeFileDialogs.defaultImportJsonPath(expectedModId + ".json");
        String chosen = NativeFileDialogs.openJson(
                I18n.get("controlflex.mod_detail.import.title"), preferred);
        // A cancelled dialog leaves the current selection, result and error untouched.
        if (chosen == null || chosen.isBlank()) return;
        applyCandidate(Path.of(chosen));
    }

    private void onFilesDropped(List<Path> paths) {
        if (!open || paths == null || paths.isEmpty()) return;
        Path pick = null;
        // Prefers the first dropped path that LocalConfigIo accepts as JSON and falls back to the
        // first path, so a non-JSON drop still gets validated and reports an error.
        for (Path p : paths) {
            if (LocalConfigIo.looksLikeJson(p)) { pick = p; break; }
        }
        if (pick == null) pick = paths.get(0);
        applyCandidate(pick);
    }

    private void applyCandidate(Path path) {
        this.selectedPath = path;
        // Cleared before validating, so a failing file can never leave OK enabled with the root of
        // an earlier file.
        this.validatedRoot = null;
        // Remembers the file's directory even when validation then fails.
        NativeFileDialogs.rememberImportDirectory(path);
        LocalConfigIo.ValidationResult vr = LocalConfigIo.validateFile(path, expectedModId);
        if (vr instanceof LocalConfigIo.ValidationResult.Ok ok) {
            validatedRoot = ok.root();
            setError("");
        } else if (vr instanceof LocalConfigIo.ValidationResult.Err err) {
            setError(formatErr(err));
        }
    }

    private static String formatErr(LocalConfigIo.ValidationResult.Err err) {
        // Null args are treated as none. Each arity is passed to I18n.get, and the default case
        // spreads the array as varargs.
        String[] a = err.args() == null ? new String[0] : err.args();
        return switch (a.length) {
            case 0 -> I18n.get(err.messageKey());
            case 1 -> I18n.get(err.messageKey(), a[0]);
            case 2 -> I18n.get(err.messageKey(), a[0], a[1]);
            default -> I18n.get(err.messageKey(), (Object[]) a);
        };
    }

    private void setError(String message) {
        this.errorMessage = message == null ? "" : message;
        Font font = Minecraft.getInstance().font;
        if (errorMessage.isEmpty()) {
            errorLines = List.of();
            return;
        }
        // Same width as the content area.
        int wrapWidth = Math.max(40, INNER_W - 2 * PAD_X);
        errorLines = wrap(font, errorMessage, wrapWidth);
        if (errorLines.size() > ERR_MAX_LINES) {
            errorLines = new java.util.ArrayList<>(errorLines.subList(0, ERR_MAX_LINES));
        }
    }

    private void layout(Font font, int screenW, int screenH) {
        int titleLine = font.lineHeight;
        // Covers the title line, the separator gap and its 1-pixel rule, plus one more line height
        // of space before the drop area.
        int headerH = titleLine + SEPARATOR_PAD + 1 + font.lineHeight;
        int errH = errorLines.isEmpty() ? 0 : errorLines.size() * font.lineHeight;
        int errGap = errorLines.isEmpty() ? 0 : ERR_GAP;
        int btnRowH = BTN_ROW_PAD + BTN_H + BTN_ROW_PAD;
        innerW = INNER_W;
        contentW = innerW - 2 * PAD_X;
        // With a 9-pixel line height and no errors this is 6 + 22 + 96 + 0 + 0 + 6 + 28 = 158. Two
        // error lines add 6 + 18, giving 182.
        innerH = PAD_Y + headerH + DROP_H + errGap + errH + PAD_Y + btnRowH;
        int outerW = innerW + 2 * BORDER;
        int outerH = innerH + 2 * BORDER;
        // Centres the box but keeps it at least 5 pixels from the top-left edge, so on a small
        // screen it overflows to the right or bottom.
        outerX = Math.max(5, (screenW - outerW) / 2);
        outerY = Math.max(5, (screenH - outerH) / 2);

        int contentX = outerX + BORDER + PAD_X;
        int curY = outerY + BORDER + PAD_Y + headerH;
        this.textX = contentX;
        this.dropX = contentX;
        this.dropY = curY;
        this.dropW = contentW;
        this.dropH = DROP_H;
        this.errY = curY + DROP_H + errGap;

        int btnRowTop = outerY + BORDER + innerH - btnRowH;
        // Centres the 16-pixel buttons in the 28-pixel row, 6 pixels below its top.
        this.btnY = btnRowTop + (btnRowH - BTN_H) / 2;
        int btnRight = outerX + BORDER + innerW - PAD_X;
        // Buttons are right-aligned: OK ends PAD_X pixels inside the right border, and Cancel sits
        // BTN_GAP pixels to its left.
        this.okX = btnRight - BTN_W;
        this.cancelX = okX - BTN_GAP - BTN_W;
    }

    private static void drawButton(GuiGraphicsExtractor g, Font font, int x, int y, String label,
                                   int mouseX, int mouseY, int hoverColor, boolean enabled) {
        // A disabled button never shows its hover fill and is drawn in grey.
        boolean hover = enabled && hit(mouseX, mouseY, x, y, BTN_W, BTN_H);
        if (hover) g.fill(x, y, x + BTN_W, y + BTN_H, hoverColor);
        int color = enabled ? 0xFFFFFFFF : 0xFF888888;
        int textW = font.width(label);
        g.text(font, label, x + (BTN_W - textW) / 2, y + (BTN_H - font.lineHeight) / 2, color);
    }

    private static boolean hit(int mx, int my, int x, int y, int w, int h) {
        // The rectangle is half-open, so a point on the right or bottom edge is outside and
        // adjacent rectangles never both match.
        return mx >= x && mx < x + w && my >= y && my < y + h;
    }

    private static List<FormattedCharSequence> wrap(Font font, String text, int maxWidth) {
        List<FormattedCharSequence> out = new java.util.ArrayList<>();
        // The -1 limit keeps trailing empty segments, so a trailing newline still yields a blank
        // line. Each paragraph wraps at no less than 40 pixels.
        for (String para : text.split("\n", -1)) {
            if (para.isEmpty()) { out.add(Component.literal("").getVisualOrderText()); continue; }
            Component ft = Component.literal(para);
            out.addAll(font.split(ft, Math.max(40, maxWidth)));
        }
        return out;
    }
}
