/*
 * Draws a bordered drop-down of MoreMenuItem entries whose right edge aligns with a caller-given
 * anchor, and runs the entry under a click. The caller sets the items and position, then opens or
 * toggles it. extractRenderState sizes the menu to its widest label, clamps it on screen and
 * records the final rectangle in the lastMenu fields. handleClick hit-tests against that
 * rectangle, so it depends on an earlier render at the current position.
 */
package com.peldeto.controlflex.gui.menu;

import com.peldeto.controlflex.gui.util.GuiHelper;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;

import org.joml.Matrix3x2fStack;

/**
 * 带描边的下拉菜单，右边与调用方给定的锚点对齐。
 */
public class MoreMenuHandler {

    /**
     * Rows are 16 pixels high with 2 pixels of vertical padding, and the menu is at least 72
     * pixels wide.
     */
    private static final int ITEM_H = 16;
    private static final int PAD_Y = 2;
    private static final int PAD_X = 8;
    private static final int MIN_W = 72;

    private boolean open;
    private int anchorRight;
    private int menuTop;
    private List<MoreMenuItem> items = List.of();

    /**
     * Rectangle from the last render, read by handleClick.
     */
    private int lastMenuX;
    private int lastMenuY;
    private int lastMenuW;
    private int lastMenuH;

    public boolean isOpen() {
        return open;
    }

    public void setItems(List<MoreMenuItem> items) {
        // List.copyOf takes an unmodifiable snapshot and rejects null entries; a null list becomes
        // empty.
        this.items = items != null ? List.copyOf(items) : List.of();
    }

    /**
     * @param anchorRight 菜单右边与锚点对齐
     * @param menuTop     菜单顶边 Y
     */
    public void setMenuPosition(int anchorRight, int menuTop) {
        this.anchorRight = anchorRight;
        this.menuTop = menuTop;
    }

    public void open() {
        this.open = true;
    }

    public void close() {
        this.open = false;
    }

    public void toggle() {
        this.open = !this.open;
    }

    public void extractRenderState(GuiGraphicsExtractor g, int screenWidth, int screenHeight, int mouseX, int mouseY) {
        if (!open || items.isEmpty()) {
            return;
        }

        Font font = Minecraft.getInstance().font;
        // Width is the widest label plus 8 pixels each side, at least 72; e.g. a 90-pixel label
        // gives 106.
        int menuW = MIN_W;
        for (MoreMenuItem item : items) {
            menuW = Math.max(menuW, font.width(item.label()) + PAD_X * 2);
        }
        // e.g. three items give 2 * 2 + 3 * 16 = 52.
        int menuH = PAD_Y * 2 + items.size() * ITEM_H;

        int mx = anchorRight - menuW;
        int my = menuTop;

        // Keeps a 5-pixel margin, left edge first, then right, so on a screen narrower than the
        // menu the right clamp decides.
        if (mx < 5) mx = 5;
        if (mx + menuW > screenWidth - 5) mx = screenWidth - menuW - 5;
        // A menu that would run off the bottom moves up, but never above y 5.
        if (my + menuH > screenHeight - 5) {
            my = Math.max(5, screenHeight - menuH - 5);
        }

        lastMenuX = mx;
        lastMenuY = my;
        lastMenuW = menuW;
        lastMenuH = menuH;

        Matrix3x2fStack pose = g.pose();
        pose.pushMatrix();

        g.fill(mx, my, mx + menuW, my + menuH, 0xFF303030);
        g.fill(mx, my, mx + menuW, my + 1, 0xFF666666);
        g.fill(mx, my, mx + 1, my + menuH, 0xFF666666);
        g.fill(mx + menuW - 1, my, mx + menuW, my + menuH, 0xFF666666);
        g.fill(mx, my + menuH - 1, mx + menuW, my + menuH, 0xFF666666);

        int itemY = my + PAD_Y;
        for (MoreMenuItem item : items) {
            // Only enabled items react to hover.
            boolean hovered = item.enabled()
                    && GuiHelper.isMouseInRect(mx + 2, itemY, menuW - 4, ITEM_H, mouseX, mouseY);
            if (hovered) {
                g.fill(mx + 2, itemY, mx + menuW - 2, itemY + ITEM_H, 0xFF335577);
            }

            int color = item.enabled() ? 0xFFFFFFFF : 0xFF666666;
            g.text(font, item.label(), mx + PAD_X, itemY + (ITEM_H - 8) / 2, color);
            itemY += ITEM_H;
        }

        pose.popMatrix();
    }

    /**
     * 处理菜单内点击；点到可用列表项时执行它。无论点到何处都会关闭菜单，返回是否执行了条目。
     */
    public boolean handleClick(double mouseX, double mouseY) {
        if (!open) {
            return false;
        }

        boolean activated = false;
        if (mouseX >= lastMenuX && mouseX < lastMenuX + lastMenuW
                && mouseY >= lastMenuY && mouseY < lastMenuY + lastMenuH) {
            // Index from the offset below the top padding; e.g. 20 pixels below the menu top gives
            // (20 - 2) / 16 = 1, the second item. A click in the 2-pixel top padding truncates to
            // 0, and one in the bottom padding gives items.size(), which the range check rejects.
            int index = (int) ((mouseY - lastMenuY - PAD_Y) / ITEM_H);
            if (index >= 0 && index < items.size()) {
                MoreMenuItem item = items.get(index);
                if (item.enabled()) {
                    item.run();
                    activated = true;
                }
            }
        }

        this.open = false;
        return activated;
    }
}
