// Stand-in for the game's net.minecraft.client.gui.screens.options.OptionsSubScreen, written from this mod's calls.
package net.minecraft.client.gui.screens.options;

import net.minecraft.client.Options;
import net.minecraft.client.gui.components.OptionsList;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class OptionsSubScreen extends Screen {
    protected final Screen lastScreen;
    protected final Options options;
    protected OptionsList list;

    public OptionsSubScreen(Screen lastScreen, Options options, Component title) {
        super(title);
        this.lastScreen = lastScreen;
        this.options = options;
    }

    @Override
    protected void init() { list = new OptionsList(32, 25); }

    @Override
    public void removed() { options.save(); }

    @Override
    public void onClose() { minecraft.gui.setScreen(lastScreen); }
}
