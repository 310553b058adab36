/*
 * Plays guide entries on the HUD one at a time as a fading slideshow. showEntries loads the
 * entries and skips any that resolve to nothing. tick() then moves each entry through IDLE,
 * FADE_IN, SHOWING and FADE_OUT before advancing, and after the last entry it resets and runs the
 * completion callback. extractRenderState draws the current entry each frame from cachedResolved,
 * which GuideEntryResolver.resolveForHud fills, and from the box size that
 * rebuildLayoutCacheForCurrentEntry caches. Skipping, layout and rendering all share
 * cachedResolved, so setting it to null makes the next of them resolve the entry again.
 */
package com.peldeto.controlflex.guide;

import com.peldeto.controlflex.binding.BindingRegistry;
import com.peldeto.controlflex.compat.MCCompat;
import com.peldeto.controlflex.guide.font.ControllerGlyphRenderer;
import com.peldeto.controlflex.guide.glyph.GlyphFallback;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;

/**
 * Renders the guide HUD overlay (compact pill at the configured position).
 * <p>
 * During ingame, shows glyph sequences resolved from the active binding layer,
 * falling back to plain text when glyphs cannot be resolved.
 * Entries without bindings are skipped.
 */
public final class GuideHudRenderer {

    /**
     * With 2 ticks the fade-in shows alpha 0.5 after the first tick and switches to SHOWING on the
     * second.
     */
    private static final int FADE_IN_TICKS = 2;
    private static final int FADE_OUT_TICKS = 2;
    private static final int PAD_X = 10;
    private static final int PAD_Y = 4;
    private static final int GLYPH_LABEL_GAP = 8;
    private static final int MARGIN = 10;
    /**
     * Extra space kept above the bottom edge, used only by the bottom_center position.
     */
    private static final int HOTBAR_CLEARANCE = 62;
    /**
     * Only the RGB part; the alpha comes from the opacity setting in computeBackgroundColor.
     */
    private static final int BG_RGB = 0x000000;

    private enum State { IDLE, FADE_IN, SHOWING, FADE_OUT }

    private final BindingRegistry bindingRegistry;
    private GuideGlyphSettings glyphSettings;
    private State state = State.IDLE;
    private String hudPosition = "top_center";

    private GuideDefinition activeGuide;
    private List<GuideLineEntry> pendingEntries = List.of();
    /**
     * Null means either not yet resolved or unresolvable; while it stays null, ensureResolved
     * calls the resolver again on every frame.
     */
    private GuideEntryResolver.ResolvedHudEntry cachedResolved;
    private int entryIndex;
    private int tickCounter;
    /**
     * Counts only SHOWING ticks and is reset per entry, so glyph animations restart with each
     * slide and stay at frame 0 during fades.
     */
    private int slideAnimTick;
    private int showDurationTicks;
    private Runnable onFinished;

    /**
     * Box size for the current entry, recomputed on every rendered frame so it matches the current
     * resolution.
     */
    private int cachedBoxW;
    private int cachedBoxH;

    public GuideHudRenderer(BindingRegistry bindingRegistry) {
        this.bindingRegistry = bindingRegistry;
    }

    public void setGlyphSettings(GuideGlyphSettings glyphSettings) {
        this.glyphSettings = glyphSettings;
    }

    public boolean isActive() {
        return state != State.IDLE;
    }

    public void setHudPosition(String hudPosition) {
        if (hudPosition == null || hudPosition.isEmpty()) {
            this.hudPosition = "top_center";
        } else {
            this.hudPosition = hudPosition;
        }
    }

    /** Clears cached glyph resolution (binding changes, setting changes). */
    public void invalidateResolved() {
        cachedResolved = null;
    }

    public void show(GuideDefinition guide, int durationSeconds, Runnable onFinished) {
        showEntries(guide, guide.getHudEntries(), durationSeconds, onFinished);
    }

    public void showEntries(
            GuideDefinition guide,
            List<GuideLineEntry> entries,
            int durationSeconds,
            Runnable onFinished) {

        this.activeGuide = guide;
        this.onFinished = onFinished;
        // Durations below one second are raised to one; for example 0 gives 20 ticks and 5 gives
        // 100.
        this.showDurationTicks = Math.max(1, durationSeconds) * 20;
        this.pendingEntries = entries == null ? List.of() : entries;
        this.entryIndex = 0;
        this.tickCounter = 0;
        this.slideAnimTick = 0;
        this.cachedResolved = null;

        // Animation tick 0 is enough here because this context only decides which entries resolve
        // and how big the first box is.
        GuideEntryResolver.GlyphContext ctx = createContext(0, 0f);
        skipUnboundEntries(ctx);
        if (entryIndex >= pendingEntries.size()) {
            // The callback is captured before reset() clears onFinished; if nothing resolves, it
            // runs right away, inside this call.
            Runnable done = onFinished;
            reset();
            if (done != null) {
                done.run();
            }
            return;
        }

        // Set only after a resolvable entry is found, so isActive() stays false when the whole
        // list is skipped.
        this.state = State.FADE_IN;
        rebuildLayoutCacheForCurrentEntry(ctx);
    }

    public void cancel() {
        reset();
    }

    public void tick() {
        if (state == State.IDLE) {
            return;
        }

        tickCounter++;

        switch (state) {
            case FADE_IN -> {
                // The counter is reset on each state change, so each phase measures its own
                // length.
                if (tickCounter >= FADE_IN_TICKS) {
                    state = State.SHOWING;
                    tickCounter = 0;
                }
            }
            case SHOWING -> {
                slideAnimTick++;
                // SHOWING lasts exactly showDurationTicks calls to tick() before the fade-out
                // starts.
                if (tickCounter >= showDurationTicks) {
                    state = State.FADE_OUT;
                    tickCounter = 0;
                }
            }
            case FADE_OUT -> {
                if (tickCounter >= FADE_OUT_TICKS) {
                    advanceAfterFadeOut();
                }
            }
            default -> { }
        }
    }

    public void extractRenderState(GuiGraphicsExtractor g, float partialTick) {
        if (state == State.IDLE || activeGuide == null || pendingEntries.isEmpty()) {
            return;
        }

        Minecraft mc = Minecraft.getInstance();
        // Nothing is drawn while any screen is open, but tick() keeps advancing, so time spent in
        // menus still uses up the slide.
        if (MCCompat.getScreen(mc) != null) {
            return;
        }

        float alpha = computeAlpha();
        // Skips near-invisible frames, such as the first FADE_IN frame where tickCounter is still
        // 0.
        if (alpha <= 0.01f) {
            return;
        }

        int animTick = state == State.SHOWING ? slideAnimTick : 0;
        GuideEntryResolver.GlyphContext ctx = createContext(animTick, partialTick);
        // Resolves again here if invalidateResolved() cleared the cache; when the entry no longer
        // resolves, the frame is skipped and the slide still runs out its time.
        ensureResolved(ctx);
        if (cachedResolved == null) {
            return;
        }

        Font font = mc.font;
        int screenW = mc.getWindow().getGuiScaledWidth();
        int screenH = mc.getWindow().getGuiScaledHeight();
        rebuildLayoutCacheForCurrentEntry(ctx);

        int boxX = resolveBoxX(screenW);
        int boxY = resolveBoxY(screenH);

        // Both alphas multiply: opacity 0.6 gives 153, and halfway through a fade that becomes 76.
        int bg = applyAlpha(computeBackgroundColor(), alpha);
        g.fillGradient(boxX, boxY, boxX + cachedBoxW, boxY + cachedBoxH, bg, bg);

        int contentX = boxX + PAD_X;
        int contentY = boxY + PAD_Y;
        int rowH = cachedBoxH - PAD_Y * 2;

        // The glyph path needs both a GLYPH result and a mapper in the current context; otherwise
        // the plain instruction text is drawn.
        if (cachedResolved.fallback() == GlyphFallback.GLYPH && ctx.glyphMapper() != null) {
            List<String> buttonIds = cachedResolved.glyphButtonIds();
            int slotY = ControllerGlyphRenderer.centeredBadgeY(contentY, rowH);
            int textY = ControllerGlyphRenderer.centeredTextY(font, contentY, rowH);

            // Draw badged glyph (background + white glyph)
            int slotW = ControllerGlyphRenderer.drawBadgedGlyph(
                    g, font, contentX, slotY, 0xFFFFFFFF, ctx.skin(), buttonIds, ctx.glyphMapper(), alpha);

            // The label starts after the actual drawn badge width, which matches measureBadgeWidth
            // only when the skin and mapper are unchanged.
            int labelX = contentX + slotW + GLYPH_LABEL_GAP;
            Component instruction = activeGuide.prefixLabel(cachedResolved.instruction());
            g.text(font, instruction, labelX, textY, applyAlpha(0xFFFFFFFF, alpha), false);
            return;
        }

        renderTextFallback(g, font, contentX, contentY, rowH, alpha);
    }

    private void renderTextFallback(GuiGraphicsExtractor g, Font font, int x, int y, int rowH, float alpha) {
        int textY = ControllerGlyphRenderer.centeredTextY(font, y, rowH);
        Component instruction = activeGuide.prefixLabel(cachedResolved.instruction());
        g.text(font, instruction, x, textY, applyAlpha(0xFFFFFFFF, alpha), false);
    }

    private void advanceAfterFadeOut() {
        // Being on the last index ends the guide; otherwise the next entry is tried and
        // unresolvable ones after it are skipped.
        if (entryIndex < pendingEntries.size() - 1) {
            entryIndex++;
            tickCounter = 0;
            slideAnimTick = 0;
            cachedResolved = null;
            GuideEntryResolver.GlyphContext ctx = createContext(0, 0f);
            skipUnboundEntries(ctx);
            // Every remaining entry was unresolvable, so the guide ends without another fade.
            if (entryIndex >= pendingEntries.size()) {
                finishGuide();
                return;
            }
            state = State.FADE_IN;
            rebuildLayoutCacheForCurrentEntry(ctx);
        } else {
            finishGuide();
        }
    }

    private void finishGuide() {
        Runnable done = onFinished;
        reset();
        if (done != null) {
            done.run();
        }
    }

    /**
     * Clears the callback as well, so cancel() never triggers onFinished.
     */
    private void reset() {
        state = State.IDLE;
        activeGuide = null;
        pendingEntries = List.of();
        cachedResolved = null;
        entryIndex = 0;
        tickCounter = 0;
        slideAnimTick = 0;
        onFinished = null;
    }

    private void ensureResolved(GuideEntryResolver.GlyphContext ctx) {
        // The index guard keeps pendingEntries.get in range once skipping has run past the end.
        if (cachedResolved != null || entryIndex >= pendingEntries.size()) {
            return;
        }
        cachedResolved = GuideEntryResolver.resolveForHud(
                pendingEntries.get(entryIndex), bindingRegistry, ctx).orElse(null);
    }

    /**
     * Leaves entryIndex at the first entry from the current index that resolves, or at
     * pendingEntries.size() if none does.
     */
    private void skipUnboundEntries(GuideEntryResolver.GlyphContext ctx) {
        while (entryIndex < pendingEntries.size()) {
            cachedResolved = null;
            ensureResolved(ctx);
            if (cachedResolved != null) {
                return;
            }
            entryIndex++;
        }
    }

    /**
     * Recomputes HUD box dimensions for the current entry (glyph badge + instruction width).
     */
    private void rebuildLayoutCacheForCurrentEntry(GuideEntryResolver.GlyphContext ctx) {
        ensureResolved(ctx);
        if (cachedResolved == null) {
            // An unresolved entry gets an empty box of padding plus one row height, so placement
            // still has valid sizes.
            cachedBoxW = PAD_X * 2;
            cachedBoxH = PAD_Y * 2 + ControllerGlyphRenderer.contentRowHeight(Minecraft.getInstance().font);
            return;
        }
        Font font = Minecraft.getInstance().font;
        int rowH = ControllerGlyphRenderer.contentRowHeight(font);
        if (cachedResolved.fallback() == GlyphFallback.GLYPH && ctx.glyphMapper() != null) {
            Component instruction = activeGuide != null
                    ? activeGuide.prefixLabel(cachedResolved.instruction())
                    : cachedResolved.instruction();
            List<String> buttonIds = cachedResolved.glyphButtonIds();
            int glyphW = ControllerGlyphRenderer.measureBadgeWidth(
                    font, ctx.skin(), buttonIds, ctx.glyphMapper());

            // Width is the badge plus the gap plus the prefixed instruction, matching the x
            // positions used in extractRenderState.
            int contentW = glyphW + GLYPH_LABEL_GAP + font.width(instruction);
            cachedBoxW = contentW + PAD_X * 2;
            cachedBoxH = PAD_Y * 2 + rowH;
            return;
        }

        Component instruction = activeGuide != null
                ? activeGuide.prefixLabel(cachedResolved.instruction())
                : cachedResolved.instruction();
        cachedBoxW = font.width(instruction) + PAD_X * 2;
        cachedBoxH = PAD_Y * 2 + rowH;
    }

    private GuideEntryResolver.GlyphContext createContext(int slideAnimTick, float partialTick) {
        // Without settings, animation is off, the guide button counts as available, the skin is
        // XBOX and there is no mapper, so every entry falls back to text.
        if (glyphSettings == null) {
            return new GuideEntryResolver.GlyphContext(false, slideAnimTick, partialTick);
        }
        return glyphSettings.createHudGlyphContext(slideAnimTick, partialTick);
    }

    private float computeAlpha() {
        return switch (state) {
            // For example, tickCounter 1 gives 0.5 during FADE_IN and 0.5 during FADE_OUT; both
            // are clamped to the range 0 to 1.
            case FADE_IN -> Math.min(1f, tickCounter / (float) FADE_IN_TICKS);
            case SHOWING -> 1f;
            case FADE_OUT -> Math.max(0f, 1f - tickCounter / (float) FADE_OUT_TICKS);
            default -> 0f;
        };
    }

    private int computeBackgroundColor() {
        float opacity = glyphSettings != null ? glyphSettings.getHudBackgroundOpacity() : 0.6f;
        opacity = Math.max(0f, Math.min(1f, opacity));
        // Opacity is clamped to the range 0 to 1 before scaling; for example, 0.6 times 255
        // truncates to 153.
        int alpha = (int) (opacity * 255f);
        return (alpha << 24) | BG_RGB;
    }

    private static int applyAlpha(int argb, float alpha) {
        // Scales only the existing alpha byte; for example, 0xFF at 0.5 becomes 127, and the RGB
        // bits stay unchanged.
        int a = (int) (((argb >>> 24) & 0xFF) * alpha);
        return (a << 24) | (argb & 0x00FFFFFF);
    }

    private int resolveBoxX(int screenW) {
        return switch (hudPosition) {
            case "top_left", "left_center", "bottom_left" -> MARGIN;
            // Right-anchored: with screenW 320 and a box 100 wide, x is 320 - 100 - 10 = 210.
            case "top_right", "right_center", "bottom_right" -> screenW - cachedBoxW - MARGIN;
            default -> (screenW - cachedBoxW) / 2;
        };
    }

    private int resolveBoxY(int screenH) {
        return switch (hudPosition) {
            case "top_center", "top_left", "top_right" -> MARGIN;
            // With screenH 240 and a box 16 high, y is 240 - 62 - 16 - 10 = 152, which keeps the
            // box above the hotbar area.
            case "bottom_center" -> screenH - HOTBAR_CLEARANCE - cachedBoxH - MARGIN;
            case "left_center", "right_center" -> (screenH - cachedBoxH) / 2;
            case "bottom_left", "bottom_right" -> screenH - cachedBoxH - MARGIN;
            // Unknown position strings center the box vertically, and resolveBoxX centers them
            // horizontally, so they land in the middle of the screen.
            default -> (screenH - cachedBoxH) / 2;
        };
    }
}
