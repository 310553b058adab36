package com.peldeto.controlflex.gui.panel;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;

/**
 * 设置主面板子区块基类：Vanilla 布局坐标 + 语义上的「右侧主面板」内容区域。
 */
public abstract class AbstractPanel {

    protected final BindingPanelHost parent;

    protected int x;
    protected int y;
    protected int w;
    protected int h;

    /** 右侧内容区纵向滚动偏移与上限。 */
    protected int panelScrollY;
    protected int panelMaxScrollY;

    /** 分组标题与后文的间距。 */
    public static final int SECTION_GAP = 20;

    public AbstractPanel(BindingPanelHost parent) {
        this.parent = parent;
    }

    public void setBounds(int x, int y, int w, int h) {
        this.x = x;
        this.y = y;
        this.w = w;
        this.h = h;
    }

    public int panelX() { return x; }
    public int panelY() { return y; }
    public int panelW() { return w; }
    public int panelH() { return h; }

    public BindingPanelHost settings() {
        return parent;
    }

    /** 绘制本子区块内容。 */
    public abstract void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY);

    /** 绘制浮动 tip。 */
    public void renderFloatingTooltips(GuiGraphicsExtractor g) {}

    public void resetScroll() { panelScrollY = 0; }

    public int getPanelScrollAmount() { return panelScrollY; }
    public int getPanelScrollMax() { return panelMaxScrollY; }
    /**
     * Reads panelMaxScrollY as of the last clampPanelScrollToContent call, so a call made before
     * the first layout clamps to 0.
     */
    public void setPanelScrollAmount(int v) { panelScrollY = Math.max(0, Math.min(panelMaxScrollY, v)); }

    /**
     * Applies a vertical scroll delta to the panel, clamped against {@link #panelMaxScrollY}.
     */
    protected void applyPanelScroll(double deltaY, int wheelStepPx) {
        // Scrolling the wheel up (positive deltaY) lowers the offset; e.g. deltaY 1.0 with a 12 px
        // step moves the content 12 px toward the top, and the result is clamped to
        // 0..panelMaxScrollY.
        panelScrollY = Math.max(0, Math.min(panelMaxScrollY, panelScrollY - (int) (deltaY * wheelStepPx)));
    }

    /**
     * Recomputes the maximum scroll from the content extent and clamps the current offset.
     * @param contentEndY      on-screen y of the content end at the current scroll offset.
     * @param scrollableMargin margin kept at both the top and the bottom of the visible area.
     */
    protected void clampPanelScrollToContent(int contentEndY, int scrollableMargin) {
        // Adding panelScrollY back turns the on-screen end into the end at offset 0, so the
        // maximum stays the same whatever the current scroll is.
        int naturalContentEndY = contentEndY - y - scrollableMargin + panelScrollY;
        int scrollViewportH = h - scrollableMargin * 2;
        // Example: y=40, margin 8, h=200, contentEndY 400 at scroll 30 gives natural end 382,
        // viewport 184 and max 198; content shorter than the viewport gives 0.
        panelMaxScrollY = Math.max(0, naturalContentEndY - scrollViewportH);
        // Only the upper bound is re-clamped here; the offset is never negative because every
        // setter floors it at 0.
        panelScrollY = Math.min(panelScrollY, panelMaxScrollY);
    }

    public boolean mouseClicked(MouseButtonEvent event, boolean isDrag) {
        return false;
    }

    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        return false;
    }

    public void tick() {}

    /** 子区块被激活时调用。 */
    public void onActivated() {}

    /** 若在子区块内消费了拖拽，返回 {@code true}。 */
    public boolean mouseDragged(MouseButtonEvent event, double dx, double dy) {
        return false;
    }

    /** 若在子区块内结束拖拽语义并已处理，返回 {@code true}。 */
    public boolean mouseReleased(MouseButtonEvent event) {
        return false;
    }

    /** 本子区块被隐藏或失活时调用。 */
    public void onDeactivated() {}

    /** 在右栏滚轮裁剪区域外绘制子浮层（模态、多选菜单等）。 */
    public void renderOverlays(GuiGraphicsExtractor g, int mouseX, int mouseY) {}

    /** 当前是否有本子区块持有的浮层需要优先吃点击（与 {@link #renderOverlays} 对齐）。 */
    public boolean hitTestOverlay(double mouseX, double mouseY) {
        return false;
    }

    /** 浮层存在且已处理该次点击（返回 {@code true}）。 */
    public boolean handleOverlayClick(MouseButtonEvent event, boolean isDrag) {
        return false;
    }

    /** 若本子区块正在处理 ESC，消费后返回 {@code true} 。 */
    public boolean consumeEscape() {
        return false;
    }

    /** 若消费键盘输入返回 {@code true}。 */
    public boolean keyPressed(KeyEvent event) {
        return false;
    }

    /** 若消费字符输入返回 {@code true}。 */
    public boolean charTyped(CharacterEvent event) {
        return false;
    }

}
