// Stand-in for the game's net.minecraft.client.gui.screens.TitleScreen, written from this mod's calls.
package net.minecraft.client.gui.screens;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;

public class TitleScreen extends Screen {
    public TitleScreen() { super(Component.translatable("narrator.screen.title")); }

    @Override
    public boolean shouldCloseOnEsc() { return false; }

    /**
     * This stub draws the title as text only, while the game draws its logo and adds the main menu
     * buttons.
     */
    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
        graphics.centeredText(font, title, width / 2, height / 4, 0xFFFFFFFF);
    }
}
