/*
 * Base for one layer of the radial edit modal: setBounds stores the rectangle that subclasses lay
 * out and hit-test against, onActivated and onDeactivated mark moves on and off the top of the
 * stack, and drawing and input are forwarded through the remaining hooks. Subclasses must give a
 * title and a render method; every other hook does nothing and reports the event as unhandled, so
 * a subclass overrides only the input it actually uses.
 */
package com.peldeto.controlflex.gui.panel.radial;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;

/**
 * 轮盘编辑弹窗中的一层子视图：{@link RadialEditModal} 按栈管理，只有栈顶视图绘制并接收输入。
 * Input handlers return false when they do not consume the event.
 */
public abstract class RadialSubView {

    /**
     * Set once in the constructor and never reassigned; subclasses reach their host through it.
     */
    protected final RadialEditHost host;

    /**
     * The bounds are zero until setBounds is called, so code that reads them earlier sees an empty
     * rectangle.
     */
    protected int x;
    protected int y;
    protected int w;
    protected int h;

    protected RadialSubView(RadialEditHost host) {
        this.host = host;
    }

    public void setBounds(int x, int y, int w, int h) {
        this.x = x;
        this.y = y;
        this.w = w;
        this.h = h;
    }

    /** 成为栈顶时调用。 */
    public void onActivated() {}

    /** 被覆盖或出栈时调用。 */
    public void onDeactivated() {}

    public abstract String modalTitle();

    /** Whether the modal paints an opaque black backdrop under this view. */
    public boolean pureBlackChrome() {
        return false;
    }

    public abstract void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float delta);

    /** 标题栏右侧的操作区（默认无）。 */
    public void renderModalTitleActions(GuiGraphicsExtractor g, Font font, int x, int y, int w, int h,
                                        int mouseX, int mouseY) {}

    /**
     * The title action area arrives as arguments rather than through this view's own bounds;
     * returning false leaves the click unhandled.
     */
    public boolean handleModalTitleActionClick(double mouseX, double mouseY, int x, int y, int w, int h) {
        return false;
    }

    public boolean mouseClicked(MouseButtonEvent event, boolean isBeforeDrag) {
        return false;
    }

    public boolean mouseReleased(MouseButtonEvent event) {
        return false;
    }

    public boolean mouseDragged(MouseButtonEvent event, double dx, double dy) {
        return false;
    }

    public boolean mouseScrolled(double mx, double my, double sx, double sy) {
        return false;
    }

    public boolean keyPressed(KeyEvent event) {
        return false;
    }

    public boolean charTyped(CharacterEvent event) {
        return false;
    }
}
