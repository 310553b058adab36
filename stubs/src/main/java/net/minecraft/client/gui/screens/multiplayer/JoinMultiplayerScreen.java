// Stand-in for the game's net.minecraft.client.gui.screens.multiplayer.JoinMultiplayerScreen, written from this mod's calls.
package net.minecraft.client.gui.screens.multiplayer;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class JoinMultiplayerScreen extends Screen {
    private final Screen lastScreen;

    public JoinMultiplayerScreen(Screen lastScreen) {
        super(Component.translatable("multiplayer.title"));
        this.lastScreen = lastScreen;
    }

    @Override
    public void onClose() { minecraft.gui.setScreen(lastScreen); }
}
