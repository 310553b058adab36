// Stand-in for the game's net.minecraft.client.multiplayer.ClientLevel, written from this mod's calls.
package net.minecraft.client.multiplayer;

import net.minecraft.world.level.Level;

public class ClientLevel extends Level {
}
