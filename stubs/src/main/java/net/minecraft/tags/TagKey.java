// Stand-in for the game's net.minecraft.tags.TagKey, written from this mod's calls.
package net.minecraft.tags;

import net.minecraft.resources.Identifier;

public record TagKey(Identifier location) {
}
