// Stand-in for the game's net.minecraft.client.renderer.texture.TextureManager, written from this mod's calls.
package net.minecraft.client.renderer.texture;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.resources.Identifier;

public class TextureManager {
    private final Map<Identifier, DynamicTexture> textures = new HashMap<>();

    public void register(Identifier id, DynamicTexture texture) {
        DynamicTexture old = textures.put(id, texture);
        if (old != null && old != texture) old.close();
    }

    public void release(Identifier id) {
        DynamicTexture old = textures.remove(id);
        if (old != null) old.close();
    }

    /**
     * Unknown ids give null; the game instead loads and registers a texture.
     */
    public DynamicTexture getTexture(Identifier id) { return textures.get(id); }
}
