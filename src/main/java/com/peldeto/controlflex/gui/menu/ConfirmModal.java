/*
 * Draws a centered confirmation box over a dimmed screen and turns clicks on its buttons into
 * callbacks. open wraps the body text once and stores the labels and callbacks. render recomputes
 * the box size and button positions every frame from that stored state. handleClick hit-tests
 * against the positions from the latest render, so render must run before clicks are handled.
 * While the modal is open, handleClick consumes every click: a button click closes the modal and
 * runs that button's callback, and a click outside the box closes it without one.
 */
package com.peldeto.controlflex.gui.menu;

import com.peldeto.controlflex.gui.util.GuiHelper;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

/**
 * Модалка подтверждения с заголовком и абзацами: кнопки «ОК» и «Отмена»,
 * либо дополнительно «Сохранить» через
 * {@link #openWithSave(String, String, String, String, List, Runnable, Runnable)}.
 *
 * <p>Абзацы переносятся по фиксированной ширине и показываются с зазором
 * между абзацами.</p>
 */
public class ConfirmModal {
    /**
     * Serves as both the minimum inner width of the box and the basis for wrapping: paragraph
     * lines are wrapped to MAX_W minus twice PAD, which is 280 pixels.
     */
    private static final int MAX_W = 300;
    private static final int PAD = 10;
    private static final int BTN_MIN_W = 64;
    private static final int BTN_TEXT_PAD = 16;
    private static final int BTN_H = 16;
    private static final int BTN_GAP = 8;
    private static final int TITLE_GAP = 6;
    private static final int SEPARATOR_GAP = 3;
    private static final int SEP_LINE = 1;
    private static final int PARA_GAP = 6;
    private static final int BODY_BTN_GAP = 14;

    private boolean open;
    private String title;
    private String okLabel;
    private String cancelLabel;
    private String saveLabel;
    /**
     * Holds one list of already wrapped lines per body string; it is rebuilt only by open, so
     * render never wraps the text again.
     */
    private List<List<FormattedCharSequence>> paragraphs = List.of();
    private Runnable onConfirm;
    private Runnable onSave;

    /**
     * Computed by each render call and read back by handleClick, so clicks hit the buttons as they
     * were last drawn; before the first render these are all zero.
     */
    private int x, y, w, h;
    private int okX, cancelX, saveX, btnY;
    private int okW = BTN_MIN_W;
    private int cancelW = BTN_MIN_W;
    private int saveW = BTN_MIN_W;

    public boolean isOpen() {
        return open;
    }

    public void open(String title, String okLabel, String cancelLabel,
                     List<String> body, Runnable onConfirm) {
        // Passes no save label and no save callback, so render lays out only two buttons and
        // handleClick skips the save test.
        open(title, okLabel, cancelLabel, null, body, onConfirm, null);
    }

    /**
     * Модалка с тремя кнопками: «discard» вызывает onDiscard, «save» — onSave,
     * «keep» просто закрывает модалку.
     */
    public void openWithSave(String title, String keepLabel, String saveLabel,
                             String discardLabel, List<String> body,
                             Runnable onSave, Runnable onDiscard) {
        // The discard action takes the OK slot, which is the rightmost button. Keep takes the
        // cancel slot, which closes without a callback, and save sits to the left of both.
        open(title, discardLabel, keepLabel, saveLabel, body, onDiscard, onSave);
    }

    private void open(String title, String okLabel, String cancelLabel,
                      String saveLabel, List<String> body,
                      Runnable onConfirm, Runnable onSave) {
        this.title = title;
        this.okLabel = okLabel;
        this.cancelLabel = cancelLabel;
        this.saveLabel = saveLabel;
        this.onConfirm = onConfirm;
        this.onSave = onSave;
        // Wrapping happens only here, at the fixed 280-pixel width, whatever the final box width
        // turns out to be; the box may grow later to fit wide buttons.
        Font font = Minecraft.getInstance().font;
        List<List<FormattedCharSequence>> paras = new ArrayList<>();
        for (String b : body) {
            paras.add(font.split(Component.literal(b), MAX_W - PAD * 2));
        }
        this.paragraphs = paras;
        open = true;
    }

    public void close() {
        open = false;
    }

    public void render(GuiGraphicsExtractor g, int screenW, int screenH, int mx, int my) {
        if (!isOpen()) return;
        Font font = Minecraft.getInstance().font;

        // Height example with a line height of 9 and paragraphs of 2 and 1 lines: textH is 18 + 6
        // + 9 = 33, so innerH is 10+9+3+1+6+33+14+16+10 = 102. The paragraph gap is counted only
        // between paragraphs.
        int lineH = font.lineHeight;
        int textH = 0;
        for (int i = 0; i < paragraphs.size(); i++) {
            textH += paragraphs.get(i).size() * lineH;
            if (i < paragraphs.size() - 1) textH += PARA_GAP;
        }
        int innerH = PAD + lineH + SEPARATOR_GAP + SEP_LINE + TITLE_GAP
                + textH + BODY_BTN_GAP + BTN_H + PAD;
        int innerW = MAX_W;
        // Each button is its label width plus 16, but never narrower than 64: a 40-pixel label
        // gives 64, and a 60-pixel label gives 76.
        okW = Math.max(BTN_MIN_W, font.width(okLabel) + BTN_TEXT_PAD);
        cancelW = Math.max(BTN_MIN_W, font.width(cancelLabel) + BTN_TEXT_PAD);
        saveW = saveLabel == null ? 0
                : Math.max(BTN_MIN_W, font.width(saveLabel) + BTN_TEXT_PAD);
        int buttonsW = PAD * 2 + cancelW + BTN_GAP + okW
                + (saveLabel == null ? 0 : BTN_GAP + saveW);
        // The box grows past 300 only when the button row needs more room. It is then capped at
        // the screen width minus the 2-pixel frame, but never below 300. For example, two 64-pixel
        // buttons need 20 + 64 + 8 + 64 = 156, so the width stays 300.
        innerW = Math.max(innerW, buttonsW);
        innerW = Math.min(innerW, Math.max(MAX_W, screenW - 2));
        // The 1-pixel frame on each side adds 2 to both dimensions. Integer halving centers the
        // box, and x goes negative when the box is wider than the screen.
        w = innerW + 2;
        h = innerH + 2;
        x = (screenW - w) / 2;
        y = (screenH - h) / 2;

        int leftX = x + 1;
        // Buttons are right-aligned: OK ends PAD inside the right edge, cancel sits one gap to its
        // left, and save, when present, sits one more gap further left.
        int rightX = x + 1 + innerW - PAD - okW;
        okX = rightX;
        if (saveLabel != null) {
            cancelX = rightX - BTN_GAP - cancelW;
            saveX = cancelX - BTN_GAP - saveW;
        } else {
            cancelX = rightX - BTN_GAP - cancelW;
        }
        btnY = y + 1 + innerH - PAD - BTN_H;

        g.pose().pushMatrix();
        g.pose().translate(0, 0);
        // Dims the whole screen behind the box before the box itself is drawn.
        g.fill(0, 0, screenW, screenH, 0x99000000);
        g.fill(x, y, x + w, y + h, 0xFF111111);
        GuiHelper.drawTooltipChrome(g, x, y, innerW, innerH);

        int textX = leftX + PAD;
        int textY = y + 1 + PAD;
        g.text(font, title, textX, textY, 0xFFFFFFFF);
        textY += lineH + SEPARATOR_GAP;
        g.fill(textX, textY, leftX + innerW - PAD, textY + SEP_LINE,
                0xFF555555);
        textY += SEP_LINE + TITLE_GAP;
        for (List<FormattedCharSequence> para : paragraphs) {
            for (FormattedCharSequence l : para) {
                g.text(font, l, textX, textY, 0xFFCCCCCC);
                textY += lineH;
            }
            textY += PARA_GAP;
        }
        // Hover tests use the same half-open rectangles as handleClick, so the highlighted button
        // is the one a click would hit.
        boolean okHover = mx >= okX && mx < okX + okW && my >= btnY && my < btnY + BTN_H;
        boolean cancelHover = mx >= cancelX && mx < cancelX + cancelW
                && my >= btnY && my < btnY + BTN_H;
        drawButton(g, font, okX, btnY, okW, okLabel, okHover);
        if (saveLabel != null) {
            boolean saveHover = mx >= saveX && mx < saveX + saveW
                    && my >= btnY && my < btnY + BTN_H;
            drawButton(g, font, saveX, btnY, saveW, saveLabel, saveHover);
        }
        drawButton(g, font, cancelX, btnY, cancelW, cancelLabel, cancelHover);
        g.pose().popMatrix();
    }

    private void drawButton(GuiGraphicsExtractor g, Font font,
                            int bx, int by, int bw, String label, boolean hovered) {
        g.fill(bx, by, bx + bw, by + BTN_H,
                hovered ? 0xFF444466 : 0xFF2A2A3E);
        int border = hovered ? 0xFF88AAEE : 0xFF555577;
        g.fill(bx, by, bx + bw, by + 1, border);
        g.fill(bx, by + BTN_H - 1, bx + bw, by + BTN_H, border);
        g.fill(bx, by, bx + 1, by + BTN_H, border);
        g.fill(bx + bw - 1, by, bx + bw, by + BTN_H, border);
        g.centeredText(font, label, bx + bw / 2, by + 4,
                hovered ? 0xFFFFFFFF : 0xFFCCCCCC);
    }

    public boolean handleClick(double mx, double my, int button) {
        if (!isOpen()) return false;
        // Only button index 1 acts. Any other mouse button is answered with true without acting,
        // which marks it as handled while the modal is open.
        if (button != 1) return true;
        if (mx >= okX && mx < okX + okW && my >= btnY && my < btnY + BTN_H) {
            // The modal is closed before the callback runs, so a callback that opens another modal
            // leaves that new one open.
            Runnable cb = onConfirm;
            close();
            if (cb != null) cb.run();
            return true;
        }
        if (saveLabel != null && mx >= saveX && mx < saveX + saveW
                && my >= btnY && my < btnY + BTN_H) {
            Runnable cb = onSave;
            close();
            if (cb != null) cb.run();
            return true;
        }
        if (mx >= cancelX && mx < cancelX + cancelW && my >= btnY && my < btnY + BTN_H) {
            close();
            return true;
        }
        // A click inside the box but off the buttons is swallowed and keeps the modal open. A
        // click anywhere outside the box falls through and closes it like cancel, without a
        // callback.
        if (mx >= x && mx < x + w && my >= y && my < y + h) {
            return true;
        }
        close();
        return true;
    }
}
