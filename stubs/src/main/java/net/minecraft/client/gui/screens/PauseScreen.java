// Stand-in for the game's net.minecraft.client.gui.screens.PauseScreen, written from this mod's calls.
package net.minecraft.client.gui.screens;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;

public class PauseScreen extends Screen {
    private final boolean showPauseMenu;

    /**
     * This stub adds no buttons, while the game adds its menu buttons when showPauseMenu is set.
     */
    public PauseScreen(boolean showPauseMenu) {
        super(Component.translatable(showPauseMenu ? "menu.game" : "menu.paused"));
        this.showPauseMenu = showPauseMenu;
    }

    public boolean showsPauseMenu() { return showPauseMenu; }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
        graphics.centeredText(font, title, width / 2, showPauseMenu ? 40 : 10, 0xFFFFFFFF);
    }
}
