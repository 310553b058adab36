/*
 * Holds one pending delete confirmation. open stores the action id, its display name and the
 * layer, then pre-wraps three body paragraphs to the dialog's text width. render lays out a
 * centred dialog over a dimmed screen, records the box and button rectangles, and draws it.
 * handleClick hit-tests against those recorded rectangles, so it depends on render having run
 * since open. The modal counts as open while actionId is non-null; close clears only that field
 * and leaves the name, layer and paragraphs from the last open.
 */
package com.peldeto.controlflex.gui.panel;

import com.peldeto.controlflex.gui.util.GuiHelper;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

/**
 * 通用「删除告警」模态对话框：显示从某一层删除动作的二次确认，带确定 / 取消按钮。
 *
 * <p>用法：调用 {@link #open} 设置要删除的动作与层，再 {@link #setOnConfirm} 登记确认回调。
 * 边框由 {@link GuiHelper#drawTooltipChrome} 绘制。
 */
public class RemoveConfirmModal {

  /**
   * Non-null exactly while the dialog is open; isOpen and close work only through this field.
   */
  private String actionId;
  private String display;
  private String currentLayer;
  /**
   * Wrapped lines per body paragraph, rebuilt on each open; starts as an empty list.
   */
  private List<List<FormattedCharSequence>> paragraphs = List.of();
  /**
   * Outer box position and size, including a 1-pixel border on each side; written by render and
   * read by handleClick.
   */
  private int x;
  private int y;
  private int w;
  private int h;
  /**
   * 按钮的 x / y 位置
   */
  private int okX;
  private int cancelX;
  private int btnY;

  private static final int MAX_W = 300;
  private static final int PAD = 10;
  private static final int BTN_W = 64;
  private static final int BTN_H = 16;
  private static final int BTN_GAP = 8;
  private static final int TITLE_GAP = 6;
  private static final int SEPARATOR_GAP = 3;
  private static final int SEP_LINE = 1;
  private static final int PARA_GAP = 6;
  private static final int BODY_BTN_GAP = 14;
  private Runnable onConfirm;

  public boolean isOpen() {
    return actionId != null;
  }

  public void open(String actionId, String actionDisplayName, String layer) {
    this.actionId = actionId;
    display = actionDisplayName;
    currentLayer = layer;
    rebuildParagraphs();
  }

  public void close() {
    actionId = null;
  }

  public void setOnConfirm(Runnable onConfirm) {
    this.onConfirm = onConfirm;
  }

  public String actionDisplayName() {
    return display;
  }

  public String layer() {
    return currentLayer;
  }

  private void rebuildParagraphs() {
    Font font = Minecraft.getInstance().font;
    // Text gets the full width minus padding on both sides: 300 - 2*10 = 280 pixels.
    int maxTextW = MAX_W - 2 * PAD;
    List<String> bodies = List.of(
        I18n.get("controlflex.key_mapping.row.remove.confirm.body1", display, layerTitle()),
        I18n.get("controlflex.key_mapping.row.remove.confirm.body2"),
        I18n.get("controlflex.key_mapping.row.remove.confirm.body3")
    );
    List<List<FormattedCharSequence>> paras = new ArrayList<>();
    for (String b : bodies) {
      // Each paragraph is split on its own, so every paragraph starts on a fresh line.
      paras.add(font.split(Component.literal(b), maxTextW));
    }
    paragraphs = paras;
  }

  public void render(GuiGraphicsExtractor g, int screenW, int screenH, int mx, int my) {
    if (!isOpen()) {
      return;
    }
    Font font = Minecraft.getInstance().font;
    int lineH = font.lineHeight;
    int textH = 0;
    for (int i = 0; i < paragraphs.size(); i++) {
      textH += paragraphs.get(i).size() * lineH;
      if (i < paragraphs.size() - 1) {
        textH += PARA_GAP;
      }
    }
    int innerW = MAX_W;
    // With 9-pixel lines the fixed parts sum to 10+9+3+1+6+14+16+10 = 69. Three one-line
    // paragraphs give textH = 27 + 2*6 = 39, so innerH = 108 and h = 110.
    int innerH = PAD + lineH + SEPARATOR_GAP + SEP_LINE + TITLE_GAP + textH + BODY_BTN_GAP + BTN_H + PAD;
    w = innerW + 2;
    h = innerH + 2;
    // Centred on screen; integer division rounds down, e.g. screenW 427 and w 302 give x = 62.
    x = (screenW - w) / 2;
    y = (screenH - h) / 2;
    // OK is right-aligned inside the padding at x + 227, and Cancel sits one gap to its left at x
    // + 155.
    okX = x + 1 + innerW - PAD - BTN_W;
    cancelX = okX - BTN_GAP - BTN_W;
    btnY = y + 1 + innerH - PAD - BTN_H;
    g.pose().pushMatrix();
    g.pose().translate(0f, 0f);
    // Dims the whole screen with translucent black before the box is drawn on top.
    g.fill(0, 0, screenW, screenH, 0x66000000);
    GuiHelper.drawTooltipChrome(g, x, y, innerW, innerH);
    int textX = x + 1 + PAD;
    int textY = y + 1 + PAD;
    g.text(font, I18n.get("controlflex.key_mapping.row.remove.confirm.title"), textX, textY, 0xFFFFFFFF);
    textY += lineH + SEPARATOR_GAP;
    g.fill(textX, textY, x + 1 + innerW - PAD, textY + SEP_LINE, 0xFF555555);
    textY += SEP_LINE + TITLE_GAP;
    for (var para : paragraphs) {
      for (FormattedCharSequence l : para) {
        g.text(font, l, textX, textY, 0xFFCCCCCC);
        textY += lineH;
      }
      textY += PARA_GAP;
    }
    // Hover tests use half-open ranges, the same bounds handleClick uses for clicks.
    boolean okHover = mx >= okX && mx < okX + BTN_W && my >= btnY && my < btnY + BTN_H;
    boolean cancelHover = mx >= cancelX && mx < cancelX + BTN_W && my >= btnY && my < btnY + BTN_H;
    drawButton(g, font, okX, btnY, I18n.get("controlflex.key_mapping.row.remove.confirm.ok"), okHover);
    drawButton(g, font, cancelX, btnY, I18n.get("controlflex.key_mapping.row.remove.confirm.cancel"), cancelHover);
    g.pose().popMatrix();
  }

  private void drawButton(GuiGraphicsExtractor g, Font font, int bx, int by, String label, boolean hovered) {
    int bg = hovered ? 0xFF444466 : 0xFF2A2A3E;
    g.fill(bx, by, bx + BTN_W, by + BTN_H, bg);
    int border = hovered ? 0xFF88AAEE : 0xFF555577;
    g.fill(bx, by, bx + BTN_W, by + 1, border);
    g.fill(bx, by + BTN_H - 1, bx + BTN_W, by + BTN_H, border);
    g.fill(bx, by, bx + 1, by + BTN_H, border);
    g.fill(bx + BTN_W - 1, by, bx + BTN_W, by + BTN_H, border);
    // The label is centred in the button and nudged 1 pixel down; with 9-pixel lines, (16-9)/2+1 =
    // 4 pixels below the top.
    g.centeredText(font, label, bx + BTN_W / 2, by + (BTN_H - font.lineHeight) / 2 + 1,
        hovered ? 0xFFFFFFFF : 0xFFCCCCCC);
  }

  /**
   * While open, every click returns true, so no click reaches whatever lies beneath the dialog.
   */
  public boolean handleClick(double mx, double my, int button) {
    if (!isOpen()) {
      return false;
    }
    if (button != 1) {
      return true;
    }
    if (mx >= okX && mx < okX + BTN_W && my >= btnY && my < btnY + BTN_H) {
      // The callback is captured and the dialog closed before it runs, so a callback that reopens
      // the modal is not closed straight afterwards.
      Runnable cb = onConfirm;
      close();
      if (cb != null) {
        cb.run();
      }
      return true;
    }
    if (mx >= cancelX && mx < cancelX + BTN_W && my >= btnY && my < btnY + BTN_H) {
      close();
      return true;
    }
    // A click inside the box but off both buttons keeps the dialog open; a click outside the box
    // falls through and dismisses it like Cancel.
    if (mx >= x && mx < x + w && my >= y && my < y + h) {
      return true;
    }
    close();
    return true;
  }

  private String layerTitle() {
    // Builds the key from the stored layer name, e.g. layer "main" gives
    // controlflex.panel.main_layer.
    return I18n.get("controlflex.panel." + currentLayer + "_layer");
  }
}
