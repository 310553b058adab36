// Stand-in for the game's net.minecraft.tags.FluidTags, written from this mod's calls.
package net.minecraft.tags;

import net.minecraft.resources.Identifier;

public class FluidTags {
    public static final TagKey WATER = new TagKey(Identifier.withDefaultNamespace("water"));
    public static final TagKey LAVA = new TagKey(Identifier.withDefaultNamespace("lava"));
}
