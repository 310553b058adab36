// Stand-in for the game's net.minecraft.server.level.ServerLevel, written from this mod's calls.
package net.minecraft.server.level;

import net.minecraft.world.level.Level;

public class ServerLevel extends Level {
}
