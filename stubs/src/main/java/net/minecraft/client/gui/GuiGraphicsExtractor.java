// Stand-in for the game's net.minecraft.client.gui.GuiGraphicsExtractor, written from this mod's calls.
package net.minecraft.client.gui;

import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.platform.cursor.CursorType;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;
import org.joml.Matrix3x2fStack;
import org.joml.Vector2f;

public class GuiGraphicsExtractor {
    public record Element(String kind, int x0, int y0, int x1, int y1, int color, String text, int stratum) {}

    private final int guiWidth;
    private final int guiHeight;
    private final Matrix3x2fStack pose = new Matrix3x2fStack(16);
    private final Deque<int[]> scissors = new ArrayDeque<>();
    private final List<Element> elements = new ArrayList<>();
    private CursorType pendingCursor;
    private int stratum;

    public GuiGraphicsExtractor(int guiWidth, int guiHeight) {
        this.guiWidth = guiWidth;
        this.guiHeight = guiHeight;
    }

    public int guiWidth() { return guiWidth; }
    public int guiHeight() { return guiHeight; }
    public Matrix3x2fStack pose() { return pose; }
    public List<Element> elements() { return elements; }
    public void nextStratum() { stratum++; }
    public void requestCursor(CursorType cursor) { this.pendingCursor = cursor; }

    private void add(String kind, int x0, int y0, int x1, int y1, int color, String text) {
        Vector2f a = pose.transformPosition(x0, y0, new Vector2f());
        Vector2f b = pose.transformPosition(x1, y1, new Vector2f());
        int ax = Math.round(Math.min(a.x, b.x)), ay = Math.round(Math.min(a.y, b.y));
        int bx = Math.round(Math.max(a.x, b.x)), by = Math.round(Math.max(a.y, b.y));
        int[] clip = scissors.peek();
        if (clip != null) {
            ax = Math.max(ax, clip[0]); ay = Math.max(ay, clip[1]);
            bx = Math.min(bx, clip[2]); by = Math.min(by, clip[3]);
            if (ax >= bx || ay >= by) return;
        }
        elements.add(new Element(kind, ax, ay, bx, by, color, text, stratum));
    }

    public void enableScissor(int x0, int y0, int x1, int y1) {
        Vector2f a = pose.transformPosition(x0, y0, new Vector2f());
        Vector2f b = pose.transformPosition(x1, y1, new Vector2f());
        int[] r = {Math.round(a.x), Math.round(a.y), Math.round(b.x), Math.round(b.y)};
        int[] outer = scissors.peek();
        if (outer != null) r = new int[]{Math.max(r[0], outer[0]), Math.max(r[1], outer[1]), Math.min(r[2], outer[2]), Math.min(r[3], outer[3])};
        scissors.push(r);
    }

    public void disableScissor() {
        if (scissors.isEmpty()) throw new IllegalStateException("Scissor stack underflow");
        scissors.pop();
    }

    public void fill(int x0, int y0, int x1, int y1, int color) { add("fill", x0, y0, x1, y1, color, null); }

    public void fillGradient(int x0, int y0, int x1, int y1, int colorTop, int colorBottom) {
        add("gradient", x0, y0, x1, y1, colorTop, null);
    }

    public void blit(RenderPipeline pipeline, Identifier texture, int x, int y, float u, float v, int width, int height, int texWidth, int texHeight) {
        add("blit", x, y, x + width, y + height, 0xFFFFFFFF, texture.toString());
    }

    public void blit(RenderPipeline pipeline, Identifier texture, int x, int y, float u, float v, int width, int height,
                     int regionWidth, int regionHeight, int texWidth, int texHeight) {
        add("blit", x, y, x + width, y + height, 0xFFFFFFFF, texture.toString());
    }

    public void blit(RenderPipeline pipeline, Identifier texture, int x, int y, float u, float v, int width, int height,
                     int regionWidth, int regionHeight, int texWidth, int texHeight, int color) {
        add("blit", x, y, x + width, y + height, color, texture.toString());
    }

    public void blitSprite(RenderPipeline pipeline, Identifier sprite, int x, int y, int width, int height) {
        add("sprite", x, y, x + width, y + height, 0xFFFFFFFF, sprite.toString());
    }

    public void blitSprite(RenderPipeline pipeline, TextureAtlasSprite sprite, int x, int y, int width, int height) {
        add("sprite", x, y, x + width, y + height, 0xFFFFFFFF, sprite.name().toString());
    }

    public void item(ItemStack stack, int x, int y) {
        add("item", x, y, x + 16, y + 16, 0xFFFFFFFF, stack.getItem().toString());
    }

    public void text(Font font, String text, int x, int y, int color, boolean shadow) {
        if (text == null) return;
        add("text", x, y, x + font.width(text), y + font.lineHeight, color, text);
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
