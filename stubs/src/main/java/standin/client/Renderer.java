// Stands in for the game's renderer: it paints the GUI's fills, text (a built-in 5x7 font) and textures into an
// image of the window's size, which the script's png verb writes. Coordinates come in GUI units under a pose.
package standin.client;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.function.IntUnaryOperator;

import javax.imageio.ImageIO;

import org.joml.Matrix3x2f;
import org.joml.Vector2f;

public final class Renderer {

    /** The frame being painted; the game's GUI graphics paint into it. */
    public static final Renderer SCREEN = new Renderer();

    /** ASCII 32..126, five column bytes each, bit 0 the top row. */
    private static final String FONT = ""
            + "000000000000005F00000007000700147F147F14242A7F2A12231308646236495522500005030000001C2241000041221C00"
            + "082A1C2A0808083E080800503000000808080808006060000020100804023E5149453E00427F400042615149462141454B31"
            + "1814127F1027454545393C4A49493001710905033649494936064949291E0036360000005636000000081422411414141414"
            + "41221408000201510906324979413E7E1111117E7F494949363E414141227F4141221C7F494949417F090901013E41415132"
            + "7F0808087F00417F41002040413F017F081422417F404040407F0204027F7F0408107F3E4141413E7F090909063E4151215E"
            + "7F09192946464949493101017F01013F4040403F1F2040201F7F2018207F63140814630304780403615149454300007F4141"
            + "020408102041417F000004020102044040404040000102040020545454787F484444383844444420384444487F3854545418"
            + "087E090102081454543C7F0804047800447D40002040443D00007F10284400417F40007C041804787C080404783844444438"
            + "7C14141408081414187C7C080404084854545420043F4440203C4040207C1C2040201C3C4030403C44281028440C5050503C"
            + "4464544C44000836410000007F000000413608000804081008";

    private final Map<String, Optional<BufferedImage>> textures = new HashMap<>();
    private final Deque<Shape> scissors = new ArrayDeque<>();
    private BufferedImage image = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
    private Graphics2D g = image.createGraphics();
    private float scale = 1;

    /** Starts a frame of the window's size in pixels, cleared to the game's dark background. */
    public void begin(int width, int height, double guiScale) {
        g.dispose();
        image = new BufferedImage(Math.max(1, width), Math.max(1, height), BufferedImage.TYPE_INT_ARGB);
        g = image.createGraphics();
        g.setColor(new Color(0xFF101010, true));
        g.fillRect(0, 0, image.getWidth(), image.getHeight());
        scale = (float) guiScale;
        scissors.clear();
    }

    public void fill(Matrix3x2f pose, float x0, float y0, float x1, float y1, int argb) {
        g.setColor(new Color(argb, true));
        g.fill(rect(pose, x0, y0, x1, y1));
    }

    public void gradient(Matrix3x2f pose, float x0, float y0, float x1, float y1, int top, int bottom) {
        Rectangle r = rect(pose, x0, y0, x1, y1);
        g.setPaint(new GradientPaint(0, r.y, new Color(top, true), 0, r.y + r.height, new Color(bottom, true)));
        g.fill(r);
    }

    /** Paints text with the built-in font, each character advancing by the game font's width; returns the end x. */
    public float text(Matrix3x2f pose, String text, float x, float y, int argb, boolean shadow,
            IntUnaryOperator charWidth) {
        int color = (argb & 0xFF000000) == 0 ? argb | 0xFF000000 : argb;
        if (shadow) {
            glyphs(pose, text, x + 1, y + 1, (color & 0xFF000000) | (color & 0xFCFCFC) >> 2, charWidth);
        }
        return glyphs(pose, text, x, y, color, charWidth);
    }

    private float glyphs(Matrix3x2f pose, String text, float x, float y, int argb, IntUnaryOperator charWidth) {
        g.setColor(new Color(argb, true));
        for (int i = 0; i < text.length(); ) {
            int cp = text.codePointAt(i);
            i += Character.charCount(cp);
            for (int col = 0; col < 5; col++) {
                int bits = cp >= 32 && cp < 127 ? Integer.parseInt(FONT.substring((cp - 32) * 10 + col * 2,
                        (cp - 32) * 10 + col * 2 + 2), 16) : cp > ' ' ? (col == 0 || col == 4 ? 0x7F : 0x41) : 0;
                for (int row = 0; row < 8; row++) {
                    if ((bits >> row & 1) != 0) {
                        g.fill(rect(pose, x + col, y + row, x + col + 1, y + row + 1));
                    }
                }
            }
            x += charWidth.applyAsInt(cp);
        }
        return x;
    }

    /** Paints the region (u, v, w, h) of a texture of (texW, texH) into (x, y, width, height); missing art is blank. */
    public void texture(Matrix3x2f pose, String resource, float x, float y, float width, float height,
            float u, float v, float w, float h, float texW, float texH) {
        BufferedImage art = textures.computeIfAbsent(resource, Renderer::read).orElse(null);
        if (art != null) {
            image(pose, art, x, y, width, height, u * art.getWidth() / texW, v * art.getHeight() / texH,
                    w * art.getWidth() / texW, h * art.getHeight() / texH);
        }
    }

    /** Paints a region of an image (in the image's pixels) into (x, y, width, height). */
    public void image(Matrix3x2f pose, BufferedImage art, float x, float y, float width, float height,
            float u, float v, float w, float h) {
        Rectangle r = rect(pose, x, y, x + width, y + height);
        g.setComposite(AlphaComposite.SrcOver);
        g.drawImage(art, r.x, r.y, r.x + r.width, r.y + r.height, Math.round(u), Math.round(v),
                Math.round(u + w), Math.round(v + h), null);
    }

    public void pushScissor(Matrix3x2f pose, float x0, float y0, float x1, float y1) {
        Rectangle r = rect(pose, x0, y0, x1, y1);
        if (!scissors.isEmpty()) {
            r = r.intersection(scissors.peek().getBounds());
        }
        scissors.push(r);
        g.setClip(r);
    }

    public void popScissor() {
        if (scissors.isEmpty()) {
            throw new IllegalStateException("Scissor stack underflow");
        }
        scissors.pop();
        g.setClip(scissors.peek());
    }

    public void writePng(Path file) throws IOException {
        if (file.getParent() != null) {
            Files.createDirectories(file.getParent());
        }
        ImageIO.write(image, "png", file.toFile());
    }

    /** A GUI rectangle under the pose, in the window's pixels. */
    private Rectangle rect(Matrix3x2f pose, float x0, float y0, float x1, float y1) {
        Vector2f a = pose.transformPosition(new Vector2f(x0, y0));
        Vector2f b = pose.transformPosition(new Vector2f(x1, y1));
        int left = Math.round(Math.min(a.x, b.x) * scale);
        int top = Math.round(Math.min(a.y, b.y) * scale);
        return new Rectangle(left, top, Math.round(Math.max(a.x, b.x) * scale) - left,
                Math.round(Math.max(a.y, b.y) * scale) - top);
    }

    private static Optional<BufferedImage> read(String resource) {
        try (InputStream in = Renderer.class.getClassLoader().getResourceAsStream(resource)) {
            return in == null ? Optional.empty() : Optional.ofNullable(ImageIO.read(in));
        } catch (IOException e) {
            return Optional.empty();
        }
    }
}
