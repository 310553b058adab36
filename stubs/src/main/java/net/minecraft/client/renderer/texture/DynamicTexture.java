// Stand-in for the game's net.minecraft.client.renderer.texture.DynamicTexture, written from this mod's calls.
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;
import java.util.function.Supplier;

public class DynamicTexture implements AutoCloseable {
    private final Supplier<String> label;
    private NativeImage pixels;

    /**
     * Holds pixels only; the game's constructor uploads them to the GPU.
     */
    public DynamicTexture(Supplier<String> label, NativeImage pixels) {
        this.label = label;
        this.pixels = pixels;
    }

    public NativeImage getPixels() { return pixels; }

    @Override
    public void close() {
        if (pixels != null) pixels.close();
        pixels = null;
    }

    @Override
    public String toString() { return label.get(); }
}
