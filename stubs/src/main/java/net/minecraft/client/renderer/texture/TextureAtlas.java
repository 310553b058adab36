// Stand-in for the game's net.minecraft.client.renderer.texture.TextureAtlas, written from this mod's calls.
package net.minecraft.client.renderer.texture;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.resources.Identifier;

public class TextureAtlas {
    private final TextureAtlasSprite missing;

    public TextureAtlas(Identifier location) {
        this.missing = new TextureAtlasSprite(location, Identifier.withDefaultNamespace("missingno"));
    }

    public TextureAtlasSprite missingSprite() { return missing; }

    public static class Manager {
        private final Map<Identifier, TextureAtlas> atlases = new HashMap<>();

        /**
         * An unknown id creates a new atlas here, where the game throws.
         */
        public TextureAtlas getAtlasOrThrow(Identifier id) { return atlases.computeIfAbsent(id, TextureAtlas::new); }
    }
}
