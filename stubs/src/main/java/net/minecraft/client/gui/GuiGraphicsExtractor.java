// Stand-in for the game's net.minecraft.client.gui.GuiGraphicsExtractor, written from this mod's calls. What it is
// given to draw goes to the host's renderer (standin.client.Renderer), under this pose and scissor.
package net.minecraft.client.gui;

import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.platform.cursor.CursorType;
import java.awt.image.BufferedImage;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;
import org.joml.Matrix3x2fStack;
import standin.client.Renderer;

public class GuiGraphicsExtractor {
    private final int guiWidth;
    private final int guiHeight;
    private final Matrix3x2fStack pose = new Matrix3x2fStack(16);
    private final Renderer renderer = Renderer.SCREEN;
    private CursorType pendingCursor;
    private int stratum;

    public GuiGraphicsExtractor(int guiWidth, int guiHeight) {
        this.guiWidth = guiWidth;
        this.guiHeight = guiHeight;
    }

    public int guiWidth() { return guiWidth; }
    public int guiHeight() { return guiHeight; }
    public Matrix3x2fStack pose() { return pose; }
    public void nextStratum() { stratum++; }
    public void requestCursor(CursorType cursor) { this.pendingCursor = cursor; }

    public void enableScissor(int x0, int y0, int x1, int y1) { renderer.pushScissor(pose, x0, y0, x1, y1); }

    public void disableScissor() { renderer.popScissor(); }

    public void fill(int x0, int y0, int x1, int y1, int color) { renderer.fill(pose, x0, y0, x1, y1, color); }

    public void fillGradient(int x0, int y0, int x1, int y1, int colorTop, int colorBottom) {
        renderer.gradient(pose, x0, y0, x1, y1, colorTop, colorBottom);
    }

    public void blit(RenderPipeline pipeline, Identifier texture, int x, int y, float u, float v, int width, int height, int texWidth, int texHeight) {
        blit(pipeline, texture, x, y, u, v, width, height, width, height, texWidth, texHeight);
    }

    public void blit(RenderPipeline pipeline, Identifier texture, int x, int y, float u, float v, int width, int height,
                     int regionWidth, int regionHeight, int texWidth, int texHeight) {
        DynamicTexture dynamic = Minecraft.getInstance().getTextureManager().getTexture(texture);
        if (dynamic != null && dynamic.getPixels() != null) {
            NativeImage pixels = dynamic.getPixels();
            BufferedImage image = new BufferedImage(pixels.getWidth(), pixels.getHeight(), BufferedImage.TYPE_INT_ARGB);
            for (int py = 0; py < pixels.getHeight(); py++)
                for (int px = 0; px < pixels.getWidth(); px++) image.setRGB(px, py, pixels.getPixel(px, py));
            float sx = (float) pixels.getWidth() / texWidth, sy = (float) pixels.getHeight() / texHeight;
            renderer.image(pose, image, x, y, width, height, u * sx, v * sy, regionWidth * sx, regionHeight * sy);
        } else {
            renderer.texture(pose, "assets/" + texture.getNamespace() + "/" + texture.getPath(), x, y, width, height,
                    u, v, regionWidth, regionHeight, texWidth, texHeight);
        }
    }

    /**
     * The colour argument is ignored here, so nothing is tinted, unlike the game, which multiplies
     * the texture by it.
     */
    public void blit(RenderPipeline pipeline, Identifier texture, int x, int y, float u, float v, int width, int height,
                     int regionWidth, int regionHeight, int texWidth, int texHeight, int color) {
        blit(pipeline, texture, x, y, u, v, width, height, regionWidth, regionHeight, texWidth, texHeight);
    }

    /**
     * The sprite's PNG is loaded straight from its asset path and stretched, ignoring the
     * nine-slice or tile scaling that the game reads from sprite metadata.
     */
    public void blitSprite(RenderPipeline pipeline, Identifier sprite, int x, int y, int width, int height) {
        renderer.texture(pose, "assets/" + sprite.getNamespace() + "/textures/gui/sprites/" + sprite.getPath() + ".png",
                x, y, width, height, 0, 0, 1, 1, 1, 1);
    }

    public void blitSprite(RenderPipeline pipeline, TextureAtlasSprite sprite, int x, int y, int width, int height) {
        renderer.texture(pose, "assets/" + sprite.name().getNamespace() + "/textures/" + sprite.name().getPath() + ".png",
                x, y, width, height, 0, 0, 1, 1, 1, 1);
    }

    /**
     * Nothing is drawn for the stack in this stub, while the game renders the item's model here.
     */
    public void item(ItemStack stack, int x, int y) { }

    public void text(Font font, String text, int x, int y, int color, boolean shadow) {
        if (text == null) return;
        renderer.text(pose, text, x, y, color, shadow, font::charWidth);
    }

    public void text(Font font, String text, int x, int y, int color) { text(font, text, x, y, color, true); }
    public void text(Font font, Component text, int x, int y, int color, boolean shadow) { text(font, text.getString(), x, y, color, shadow); }
    public void text(Font font, Component text, int x, int y, int color) { text(font, text.getString(), x, y, color, true); }

    public void text(Font font, FormattedCharSequence text, int x, int y, int color, boolean shadow) {
        StringBuilder sb = new StringBuilder();
        text.accept((index, style, cp) -> {
            sb.appendCodePoint(cp);
            return true;
        });
        text(font, sb.toString(), x, y, color, shadow);
    }

    public void text(Font font, FormattedCharSequence text, int x, int y, int color) { text(font, text, x, y, color, true); }

    public void centeredText(Font font, String text, int x, int y, int color) { text(font, text, x - font.width(text) / 2, y, color, true); }
    public void centeredText(Font font, Component text, int x, int y, int color) { centeredText(font, text.getString(), x, y, color); }
}
