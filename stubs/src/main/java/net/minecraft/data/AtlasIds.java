// Stand-in for the game's net.minecraft.data.AtlasIds, written from this mod's calls.
package net.minecraft.data;

import net.minecraft.resources.Identifier;

public class AtlasIds {
    public static final Identifier BLOCKS = Identifier.withDefaultNamespace("blocks");
}
