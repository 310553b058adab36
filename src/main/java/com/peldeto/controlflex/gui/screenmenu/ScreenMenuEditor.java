/*
 * Draws a fixed list of five cards, one per menu id, each showing the registered menu's name, its
 * trigger mode, its filled slot count and its trigger button glyph. The owner must call setBounds
 * before render and input, since render, mouseClicked and mouseScrolled all derive the card
 * geometry from the shared x, y, w, h and scroll fields. Trigger details come from the effective
 * gui-context binding named screen_menu_open_ plus the id. A right click on a visible card opens
 * the edit screen for that id.
 */
package com.peldeto.controlflex.gui.screenmenu;

import com.peldeto.controlflex.ControlFlex;
import com.peldeto.controlflex.binding.ActionBinding;
import com.peldeto.controlflex.binding.TriggerMode;
import com.peldeto.controlflex.compat.MCCompat;
import com.peldeto.controlflex.gui.util.GuiHelper;
import com.peldeto.controlflex.gui.util.ScaledGuiLayout;
import com.peldeto.controlflex.guide.GuideEntryResolver;
import com.peldeto.controlflex.guide.GuideManager;
import com.peldeto.controlflex.guide.font.ControllerGlyphRenderer;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.language.I18n;

/**
 * Config-screen tab listing menus 1..{@value ScreenMenu#MAX_ID} per GUI. Selecting
 * a menu opens its own {@link ScreenMenuEditScreen} sub-screen. Backed by
 * {@link ScreenMenuRegistry}.
 */
public final class ScreenMenuEditor {

    /**
     * Card height, gap between cards and badge square size, in layout pixels; the list step per
     * card is CARD_H + CARD_GAP = 36.
     */
    private static final int CARD_H = 30;
    private static final int CARD_GAP = 6;
    private static final int BADGE = 18;

    // Space above the first card.
    private static final int HEAD_H = 0;

    // Space reserved below the card list.
    private static final int BAR_H = 24;

    private final String modId;
    private final String guiFqn;
    private final Screen parent;
    private final ScaledGuiLayout layout;

    /**
     * Area assigned by setBounds; all zero until it is called.
     */
    private int x;
    private int y;
    private int w;
    private int h;

    /** Vertical scroll position in layout pixels (0 = top of the 1..5 list). */
    private int scroll = 0;

    public ScreenMenuEditor(String modId, String guiFqn, Screen parent, ScaledGuiLayout layout) {
        this.modId = modId;
        this.guiFqn = guiFqn;
        this.parent = parent;
        this.layout = layout;
    }

    public void setBounds(int x, int y, int w, int h) {
        this.x = x;
        this.y = y;
        this.w = w;
        this.h = h;
    }

    // ── Scroll math ─────────────────────────────────────────

    /**
     * Bottom edge of the scrollable card list. Leaves {@link #BAR_H} free below it,
     * so a partially clipped card never covers that area.
     */
    private int listBottom() {
        // Reserves BAR_H below the list; with h below 24 the list height goes negative.
        return y + h - BAR_H;
    }

    private int listHeight() {
        return listBottom() - y;
    }

    private int contentHeight() {
        // The list always holds MAX_ID cards, whether or not a menu exists for each id: 5 * 30 + 4
        // * 6 = 174.
        return ScreenMenu.MAX_ID * CARD_H + (ScreenMenu.MAX_ID - 1) * CARD_GAP;
    }

    private int maxScroll() {
        // For example, a list 120 high gives 174 - 120 = 54 pixels of scroll; a list of 174 or
        // more gives 0.
        return Math.max(0, contentHeight() - listHeight());
    }

    private static int clamp(int value, int max) {
        return Math.max(0, Math.min(value, max));
    }

    // ── Render ──────────────────────────────────────────────

    public void render(GuiGraphicsExtractor g, Font font, int mouseX, int mouseY) {
        List<ScreenMenu> menus = ScreenMenuRegistry.menusFor(guiFqn);
        // Re-clamped every frame because the bounds may have changed since the last scroll,
        // shrinking maxScroll.
        scroll = clamp(scroll, maxScroll());
        int listTop = y + HEAD_H;
        int bottom = listBottom();
        int cardY = listTop - scroll;

        // Scissoring is skipped when the list has no positive height, since a zero or negative box
        // is not enabled.
        boolean clipped = bottom > listTop;
        if (clipped) {
            layout.enableScaledScissor(g, x, listTop, w, bottom - listTop);
        }
        for (int id = 1; id <= ScreenMenu.MAX_ID; id++) {
            // Only cards overlapping the list area are drawn; fully scrolled-out cards are
            // skipped.
            if (cardY + CARD_H > listTop && cardY < bottom) {
                ScreenMenu menu = null;
                // Menus absent from the registry stay null and render as an empty placeholder
                // card.
                for (ScreenMenu m : menus) {
                    if (m.id() == id) {
                        menu = m;
                        break;
                    }
                }
                renderCard(g, font, id, menu, cardY, mouseX, mouseY);
            }
            cardY += CARD_H + CARD_GAP;
        }
        if (clipped) {
            g.disableScissor();
        }
        renderScrollBar(g);
    }

    private void renderScrollBar(GuiGraphicsExtractor g) {
        int max = maxScroll();
        int viewH = listHeight();
        if (max <= 0 || viewH <= 0) return;
        // Thumb height scales with the visible fraction: viewH 120 and max 54 give total 174 and
        // 120 * 120 / 174 = 82, never below 12.
        int total = viewH + max;
        int barH = Math.max(12, viewH * viewH / total);
        // The thumb travels the free track in proportion to scroll, so at scroll 54 it sits (120 -
        // 82) * 54 / 54 = 38 pixels down, touching the list bottom.
        int barY = y + HEAD_H + (viewH - barH) * scroll / max;
        int barX = x + w - 2;
        g.fill(barX, y + HEAD_H, barX + 2, listBottom(), 0x30FFFFFF);
        g.fill(barX, barY, barX + 2, barY + barH, 0x80FFFFFF);
    }

    private void renderCard(GuiGraphicsExtractor g, Font font, int id, ScreenMenu menu, int cardY,
                            int mouseX, int mouseY) {
        // Hover also requires the pointer inside the list area, so a clipped card part outside it
        // never highlights.
        boolean hovered = mouseX >= x && mouseX < x + w && mouseY >= cardY && mouseY < cardY + CARD_H
                && mouseY >= y + HEAD_H && mouseY < listBottom();
        GuiHelper.fillEntryCard(g, x, cardY, w, CARD_H, hovered);

        int badgeX = x + 8;
        int badgeY = cardY + 6;
        GuiHelper.fillEntryBadge(g, badgeX, badgeY, BADGE);
        g.centeredText(font, String.valueOf(id), badgeX + BADGE / 2, badgeY + 5, 0xFFEEEEEE);

        int count = menu == null ? 0 : menu.slots().size();
        String name = menu == null
                ? I18n.get("controlflex.screen_menu.title_default", id)
                : ScreenMenuRegistry.displayName(menu);
        int lineY = cardY + 11;
        g.text(font, name, badgeX + BADGE + 8, lineY, count > 0 ? 0xFFDDDDDD : 0xFF8A8A94, false);

        // Mode + fill state, trigger button icon, then the edit-screen chevron.
        String info = triggerMode(id) + " " + count + "/" + ScreenMenu.MAX_SLOTS;
        // Leaves 26 pixels on the right for the chevron drawn at x + w - 12.
        int textRight = x + w - 26;
        int tx = textRight - font.width(info);
        g.text(font, info, tx, lineY, count > 0 ? 0xFF888888 : 0xFF4F4F58, false);

        // The glyph ends 6 pixels left of the info text.
        drawTriggerGlyph(g, font, id, tx - 6, cardY);

        g.text(font, ">", x + w - 12, lineY, 0xFF666688);
    }

    // ── Trigger mode (read from the live binding) ─────────────

    /**
     * Draws the menu's configured trigger button as the shared controller glyph,
     * ending at {@code rightX}. Its binding is the single source: no button, no glyph.
     */
    private void drawTriggerGlyph(GuiGraphicsExtractor g, Font font, int id, int rightX, int cardY) {
        ActionBinding b = trigger(id);
        // No binding or no controller buttons means no glyph.
        if (b == null || b.getControllerButtons().isEmpty()) return;
        try {
            GuideEntryResolver.GlyphContext ctx =
                    GuideManager.getInstance().createDisplayGlyphContext();
            if (ctx.glyphMapper() == null) return;

            // The slot is at least 16 wide so short glyphs keep a stable position.
            int slotW = Math.max(16, ControllerGlyphRenderer.measure(
                    font, ctx.skin(), b.getControllerButtons(), ctx.glyphMapper()));
            int gx = rightX - slotW;
            int gy = ControllerGlyphRenderer.centeredSlotY(
                    cardY, CARD_H, 16);
            // Any failure while drawing is swallowed so the card still renders without its glyph.
            ControllerGlyphRenderer.drawInSlot(g, font, gx, gy, 0xFFFFFFFF,
                    ctx.skin(), b.getControllerButtons(), ctx.glyphMapper(), 1.0f);
        } catch (Throwable ignored) {
        }
    }

    private String triggerMode(int id) {
        ActionBinding b = trigger(id);
        // A missing binding reads as PRESS.
        return b != null && b.getTriggerMode() == TriggerMode.HOLD ? "HOLD" : "PRESS";
    }

    private ActionBinding trigger(int id) {
        try {
            return ControlFlex.getBindingRegistry()
                    .getEffectiveBinding("screen_menu_open_" + id, "gui");
        } catch (RuntimeException ignored) {
            return null;
        }
    }

    // ── Input ───────────────────────────────────────────────

    public boolean mouseClicked(double mx, double my, int button) {
        // Only button 1, the right button in GLFW numbering, opens the editor; other buttons pass
        // through unhandled.
        if (button != 1) {
            return false;
        }

        // Uses the same card positions and visibility test as render, so clicks match what is
        // drawn.
        int cardY = y + HEAD_H - scroll;
        for (int id = 1; id <= ScreenMenu.MAX_ID; id++) {
            boolean visible = cardY + CARD_H > y + HEAD_H && cardY < listBottom();
            if (visible && mx >= x && mx < x + w && my >= cardY && my < cardY + CARD_H
                    && my >= y + HEAD_H && my < listBottom()) {
                Minecraft mc = Minecraft.getInstance();
                if (mc != null) {
                    MCCompat.setScreen(mc, new ScreenMenuEditScreen(parent, modId, guiFqn, id));
                }
                // The click counts as consumed even when no client instance is available.
                return true;
            }
            cardY += CARD_H + CARD_GAP;
        }
        return false;
    }

    public boolean mouseScrolled(double mx, double my, double delta) {
        // Wheel turns outside the list area, or when nothing can scroll, are left to other
        // handlers.
        if (mx < x || mx >= x + w || my < y || my >= listBottom()) return false;
        int max = maxScroll();
        if (max <= 0) return false;
        // Only the sign of delta is used, so each notch moves one card step: a positive delta
        // lowers scroll by 36, clamped to 0..max.
        scroll = clamp(scroll - ((int) Math.signum(delta) * (CARD_H + CARD_GAP)), max);
        return true;
    }

}
