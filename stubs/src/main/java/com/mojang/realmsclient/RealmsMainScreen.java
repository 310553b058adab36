// Stand-in for the game's com.mojang.realmsclient.RealmsMainScreen, written from this mod's calls.
package com.mojang.realmsclient;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class RealmsMainScreen extends Screen {
    /**
     * Takes no parent screen, unlike the game's constructor.
     */
    public RealmsMainScreen() { super(Component.literal("Realms")); }
}
