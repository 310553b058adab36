// Stand-in for the game's net.minecraft.client.gui.components.AbstractButton, written from this mod's calls.
package net.minecraft.client.gui.components;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.InputWithModifiers;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

public abstract class AbstractButton extends AbstractWidget {
    public AbstractButton(int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
    }

    public abstract void onPress(InputWithModifiers input);

    @Override
    public void onClick(MouseButtonEvent event, boolean doubleClick) { onPress(event); }

    @Override
    public boolean keyPressed(KeyEvent event) {
        if (!isActive() || !isFocused()) return false;
        if (event.key() != 40 && event.key() != 44 && event.key() != 88) return false;
        playDownSound(Minecraft.getInstance().getSoundManager());
        onPress(event);
        return true;
    }

    @Override
    protected void extractWidgetRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        extractContents(graphics, mouseX, mouseY, partialTick);
    }

    protected abstract void extractContents(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick);

    /**
     * Fills a flat frame and body in this stub, while the game draws its button sprite textures
     * for the normal, highlighted and inactive states.
     */
    protected void extractDefaultSprite(GuiGraphicsExtractor graphics) {
        int color = !active ? 0xFF303030 : isHovered() || isFocused() ? 0xFF707070 : 0xFF505050;
        graphics.fill(getX(), getY(), getX() + getWidth(), getY() + getHeight(), 0xFF000000);
        graphics.fill(getX() + 1, getY() + 1, getX() + getWidth() - 1, getY() + getHeight() - 1, color);
    }
}
