// Stand-in for the game's net.minecraft.client.gui.components.ChatComponent, written from this mod's calls.
package net.minecraft.client.gui.components;

import net.minecraft.client.Minecraft;

public class ChatComponent {
    private final Minecraft minecraft;

    public ChatComponent(Minecraft minecraft) { this.minecraft = minecraft; }

    /**
     * Fixed in this stub, while the game works the width out from the chat width option.
     */
    public int getWidth() { return 320; }

    public int getHeight() { return minecraft.gui.screen() != null ? 180 : 90; }
}
