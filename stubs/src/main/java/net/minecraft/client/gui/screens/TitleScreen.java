// Stand-in for the game's net.minecraft.client.gui.screens.TitleScreen, written from this mod's calls.
package net.minecraft.client.gui.screens;

import net.minecraft.network.chat.Component;

public class TitleScreen extends Screen {
    public TitleScreen() { super(Component.translatable("narrator.screen.title")); }

    @Override
    public boolean shouldCloseOnEsc() { return false; }
}
