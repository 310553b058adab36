// Stand-in for the game's net.minecraft.client.gui.screens.options.controls.ControlsScreen, written from this mod's calls.
package net.minecraft.client.gui.screens.options.controls;

import net.minecraft.client.Options;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.options.OptionsSubScreen;
import net.minecraft.network.chat.Component;

public class ControlsScreen extends OptionsSubScreen {
    public ControlsScreen(Screen lastScreen, Options options) {
        super(lastScreen, options, Component.translatable("controls.title"));
    }

    /** A row of two buttons, as the game lists its controls options. */
    @Override
    protected void init() {
        super.init();
        list.children().add("row");
        // Neither button does anything when pressed in this stub, unlike the game, where they open
        // the mouse settings and key binds screens.
        addRenderableWidget(Button.builder(Component.literal("Mouse Settings..."), b -> { }).bounds(width / 2 - 155, list.getRowTop(0) + 2, 150, 20).build());
        addRenderableWidget(Button.builder(Component.literal("Key Binds..."), b -> { }).bounds(width / 2 + 5, list.getRowTop(0) + 2, 150, 20).build());
    }
}
