/*
 * A button that draws the standard button background with a sprite icon centred on it and runs a
 * given Runnable when pressed. pressWithFeedback lets other code trigger the same action with the
 * click sound, without any mouse input.
 */
package com.peldeto.controlflex.gui.widget;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractButton;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.input.InputWithModifiers;
import net.minecraft.client.input.MouseButtonInfo;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

public class SpriteIconButton extends AbstractButton {
    public static final int DEFAULT_SIZE = 20;
    public static final int DEFAULT_ICON_SIZE = 16;

    private final Identifier iconSprite;
    private final int iconWidth;
    private final int iconHeight;
    /**
     * Called on each press; the press input is not passed on to it.
     */
    private final Runnable clickAction;

    /** 可选尺寸 默认 16 图标 */
    public SpriteIconButton(int x, int y, int size, Component message, Identifier iconSprite, Runnable clickAction) {
        // A square button of the given size with the default 16x16 icon.
        this(x, y, size, size, DEFAULT_ICON_SIZE, DEFAULT_ICON_SIZE, message, iconSprite, clickAction);
    }

    /** 可选按钮 图标尺寸 */
    public SpriteIconButton(int x, int y, int width, int height, int iconWidth, int iconHeight, Component message, Identifier iconSprite, Runnable clickAction) {
        super(x, y, width, height, message);
        this.iconSprite = iconSprite;
        this.iconWidth = iconWidth;
        this.iconHeight = iconHeight;
        this.clickAction = clickAction;
    }

    @Override
    public void onPress(InputWithModifiers input) {
        clickAction.run();
    }

    /** 播点击音 执行动作 */
    public void pressWithFeedback() {
        playDownSound(Minecraft.getInstance().getSoundManager());
        // A synthetic button-1 input fills onPress's parameter, which onPress ignores.
        onPress(new MouseButtonInfo(1, 0));
    }

    @Override
    protected void extractContents(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        this.extractDefaultSprite(graphics);
        // Example: a 20x20 button with a 16x16 icon puts the icon 2 pixels in from each side,
        // while an icon larger than the button gets a negative offset and spreads past its edges.
        int iconX = this.getX() + (this.getWidth() - this.iconWidth) / 2;
        int iconY = this.getY() + (this.getHeight() - this.iconHeight) / 2;
        graphics.blitSprite(RenderPipelines.GUI_TEXTURED, this.iconSprite, iconX, iconY, this.iconWidth, this.iconHeight);
    }

    @Override
    public void updateWidgetNarration(NarrationElementOutput output) {
        this.defaultButtonNarrationText(output);
    }
}
