// Stand-in for the game's net.minecraft.client.renderer.texture.TextureAtlasSprite, written from this mod's calls.
package net.minecraft.client.renderer.texture;

import net.minecraft.resources.Identifier;

public record TextureAtlasSprite(Identifier atlasLocation, Identifier name) {
}
