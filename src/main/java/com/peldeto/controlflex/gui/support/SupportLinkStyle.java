/*
 * Each constant pairs a link URL with a 32-px logo texture, a caption prefix, a brand word and a
 * normal and hover accent color. `draw` paints one constant as a rounded chip inside a rect the
 * caller supplies. The rect also serves as the hover test, which switches the fill, border and
 * text colors together. Text follows the logo, and when the prefix and brand together do not fit,
 * only the brand is drawn.
 */
package com.peldeto.controlflex.gui.support;

import com.peldeto.controlflex.gui.util.GuiHelper;
import com.peldeto.controlflex.gui.util.GuiTextureBlit;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.resources.Identifier;

/**
 * Platform chip for support links (padded horizontal layout).
 * Layout: [logo] padding [prefix ] [brand]
 */
public enum SupportLinkStyle {
    PATREON(SupportLinks.PATREON, "patreon.png", "Support me on", "Patreon", 0xFFFF424D, 0xFFFF6B73),
    KOFI(SupportLinks.KOFI, "kofi.png", "Support me on", "Ko-fi", 0xFF29ABE0, 0xFF4EC4F0),
    IFDIAN(SupportLinks.IFDIAN, "ifdian.png", "Support me on", "爱发电", 0xFF946CE6, 0xFFB794F6),
    DISCORD(SupportLinks.DISCORD, "discord.png", "Discussion on", "Discord", 0xFF5865F2, 0xFF8B9AFF),
    GITHUB(SupportLinks.GITHUB_DISCUSSION, "github.png", "Discussion on", "GitHub", 0xFF8B949E, 0xFFC9D1D9);

    /**
     * LOGO_SRC is the size of the whole source texture and LOGO_PX the size drawn, so the blit
     * scales the full 32x32 image down to 12x12.
     */
    private static final int LOGO_SRC = 32;
    private static final int LOGO_PX = 12;
    private static final int PAD_X = 6;
    private static final int LOGO_TEXT_GAP = 4;
    private static final int RADIUS = 4;
    private static final int FILL = 0xFF0E1114;
    private static final int FILL_HOVER = 0xFF1A1A22;
    private static final int PREFIX = 0xFFAAAAAA;
    private static final int PREFIX_HOVER = 0xFFFFFFFF;

    private final String url;
    private final Identifier logo;
    private final String prefix;
    private final String brand;
    private final int accent;
    private final int accentHover;

    SupportLinkStyle(String url, String logoFile, String prefix, String brand, int accent, int accentHover) {
        this.url = url;
        // Logos resolve under the controlflex namespace, e.g. "kofi.png" becomes
        // textures/gui/support/kofi.png.
        this.logo = Identifier.fromNamespaceAndPath("controlflex", "textures/gui/support/" + logoFile);
        this.prefix = prefix;
        this.brand = brand;
        this.accent = accent;
        this.accentHover = accentHover;
    }

    public String url() {
        return url;
    }

    public void draw(GuiGraphicsExtractor g, int x, int y, int w, int h, int mouseX, int mouseY) {
        // Bounds are half-open, so mouseX == x + w is outside and two touching chips never hover
        // at once.
        boolean hovered = mouseX >= x && mouseX < x + w && mouseY >= y && mouseY < y + h;
        int fill = hovered ? FILL_HOVER : FILL;
        int stroke = hovered ? accentHover : accent;
        GuiHelper.drawRoundedFillWithBorder(g, x, y, w, h, RADIUS, fill, stroke, 1);

        // Centers the logo vertically, e.g. h = 20 gives ly = y + (20 - 12) / 2 = y + 4.
        int ly = y + (h - LOGO_PX) / 2;
        int lx = x + PAD_X;
        GuiTextureBlit.blitRegion(g, logo, lx, ly, LOGO_PX, LOGO_PX, 0f, 0f, LOGO_SRC, LOGO_SRC, LOGO_SRC, LOGO_SRC);

        Font font = Minecraft.getInstance().font;
        String prefixSpaced = prefix + " ";
        int tx = lx + LOGO_PX + LOGO_TEXT_GAP;
        int ty = y + (h - font.lineHeight) / 2 + 1;
        // Width left for text before the right padding, e.g. w = 120: tx = x + 6 + 12 + 4 = x +
        // 22, avail = 120 - 6 - 22 = 92.
        int avail = x + w - PAD_X - tx;
        int prefixColor = hovered ? PREFIX_HOVER : PREFIX;
        int brandColor = hovered ? accentHover : accent;

        // The brand wins when space is short and is drawn alone without clipping, even if it alone
        // exceeds avail.
        if (font.width(prefixSpaced) + font.width(brand) > avail) {
            g.text(font, brand, tx, ty, brandColor, false);
            return;
        }

        g.text(font, prefixSpaced, tx, ty, prefixColor, false);
        g.text(font, brand, tx + font.width(prefixSpaced), ty, brandColor, false);
    }
}
