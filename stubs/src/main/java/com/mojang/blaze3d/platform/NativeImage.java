// Stand-in for the game's com.mojang.blaze3d.platform.NativeImage, written from this mod's calls.
package com.mojang.blaze3d.platform;

import java.io.IOException;
import java.io.InputStream;
import java.awt.image.BufferedImage;
import javax.imageio.ImageIO;

public class NativeImage implements AutoCloseable {
    private final int width;
    private final int height;
    private int[] pixels;

    /**
     * The clear flag is ignored and pixels always start at zero here, whereas the game's
     * NativeImage leaves its memory uninitialised when clear is false.
     */
    public NativeImage(int width, int height, boolean clear) {
        this.width = width;
        this.height = height;
        this.pixels = new int[width * height];
    }

    public static NativeImage read(InputStream in) throws IOException {
        BufferedImage img = ImageIO.read(in);
        if (img == null) throw new IOException("not an image");
        NativeImage out = new NativeImage(img.getWidth(), img.getHeight(), false);
        for (int y = 0; y < out.height; y++)
            for (int x = 0; x < out.width; x++) out.pixels[y * out.width + x] = img.getRGB(x, y);
        return out;
    }

    public int getWidth() { return width; }
    public int getHeight() { return height; }

    public int getPixel(int x, int y) {
        return pixels[y * width + x];
    }

    public void setPixel(int x, int y, int argb) {
        pixels[y * width + x] = argb;
    }

    @Override
    public void close() {
        pixels = new int[0];
    }
}
