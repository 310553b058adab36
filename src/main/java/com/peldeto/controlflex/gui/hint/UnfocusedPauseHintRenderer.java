/*
 * Draws the unfocused-pause hint over the pause screen and arms the expanded form on blocked
 * gamepad input. render contains all failures so the host screen keeps drawing.
 * renderUnfocusedHint checks the screen, dead end and display level, measures each paragraph as
 * one line, and tries each allowed scale through layout and tryPlace. If no scale places, it falls
 * back to wrapped text at minimum scale. Drawing happens under a pose translated to the box and
 * scaled, so fills and text use unscaled local units. Static log-once flags reset whenever the
 * hint stops showing.
 */
package com.peldeto.controlflex.gui.hint;

import com.peldeto.controlflex.ControlFlex;
import com.peldeto.controlflex.compat.MCCompat;
import com.peldeto.controlflex.config.TemplateManager;
import com.peldeto.controlflex.config.TipsConfig;
import com.peldeto.controlflex.util.ControlFlexLogger;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.events.ContainerEventHandler;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

import org.joml.Matrix3x2fStack;

public final class UnfocusedPauseHintRenderer {

    private static final String KEY_SHORT = "controlflex.pause_hint.unfocused.short";
    private static final String KEY_REASON = "controlflex.pause_hint.unfocused.reason";
    private static final String KEY_FIX_PRE = "controlflex.pause_hint.unfocused.fix.pre";
    private static final String KEY_FIX_KEY = "controlflex.pause_hint.unfocused.fix.key";
    private static final String KEY_FIX_POST = "controlflex.pause_hint.unfocused.fix.post";

    private static final int COLOR_BG = 0xE0222218;
    private static final int COLOR_BORDER = 0xFFAA6633;
    private static final int COLOR_SHORT = 0xFFFFCC88;
    private static final int COLOR_BODY = 0xFFFFFFFF;

    private static final int MAX_WIDGET_DEPTH = 8;

    private UnfocusedPauseHintRenderer() {}

    /**
     * Arms expansion only while the dead end holds at the moment of input; otherwise it does
     * nothing. It logs on every armed call.
     */
    public static void onBlockedGamepadInput(Minecraft mc) {
        if (mc == null || mc.options == null) return;
        if (!UnfocusedPauseHint.isDeadEnd(
                mc.options.pauseOnLostFocus, mc.isWindowActive(), isPauseMenuWithButtons(mc))) {
            return;
        }
        UnfocusedPauseHint.onBlockedInput(System.currentTimeMillis());
        ControlFlexLogger.logInfo(
                "[UnfocusedPauseHint] blocked gamepad input → expanded for 15s");
    }

    /**
     * loggedShown and loggedExpanded are cleared by forgetLogState. warnedRenderFailure is never
     * cleared, so only the first render failure is logged.
     */
    private static boolean loggedShown = false;
    private static boolean loggedExpanded = false;
    private static boolean warnedRenderFailure = false;

    public static void render(GuiGraphicsExtractor g, Screen screen) {
        // 防止异常传播，中断现有Screen的渲染
        try {
            renderUnfocusedHint(g, screen);
        } catch (Throwable t) {
            if (!warnedRenderFailure) {
                warnedRenderFailure = true;
                ControlFlexLogger.logWarning("[UnfocusedPauseHint] render failed: " + t);
            }
        }
    }

    private static void renderUnfocusedHint(GuiGraphicsExtractor g, Screen screen) {
        Minecraft mc = Minecraft.getInstance();
        if (mc == null || mc.font == null || mc.options == null) return;

        // Every early exit clears the log flags, so the next time the hint appears its layout is
        // logged again.
        if (!(screen instanceof PauseScreen pause) || !hasPauseMenu(pause)) {
            forgetLogState();
            return;
        }

        boolean deadEnd = UnfocusedPauseHint.isDeadEnd(
                mc.options.pauseOnLostFocus, mc.isWindowActive(), true);
        if (!deadEnd) { forgetLogState(); return; }

        TemplateManager tm = ControlFlex.getTemplateManager();
        UnfocusedPauseHint.Display display = UnfocusedPauseHint.displayFor(
                TipsConfig.pauseHintShort(tm), TipsConfig.pauseHintBlocked(tm),
                true, System.currentTimeMillis());
        if (display == UnfocusedPauseHint.Display.NONE) { forgetLogState(); return; }
        boolean expanded = display == UnfocusedPauseHint.Display.EXPANDED;

        Font font = mc.font;
        int guiW = g.guiWidth();
        int guiH = g.guiHeight();
        List<UnfocusedPauseHintLayout.Rect> widgets = visibleWidgetRects(screen);

        List<Component> paragraphs = paragraphs(expanded);
        List<FormattedCharSequence> lines = oneLineEach(paragraphs);
        int[] natural = lineWidths(font, lines);

        Chosen chosen = null;
        // A cap of 0 skips every scale and goes straight to lastResort. Example: a cap of 0.85
        // tries 0.85, 0.80, 0.75 and 0.70 in that order.
        float oneLineCap = UnfocusedPauseHintLayout.oneLineScaleFor(natural, guiW);

        for (float scale : UnfocusedPauseHintLayout.SCALES) {
            if (scale > oneLineCap) continue;
            Chosen candidate = layout(lines, natural, guiW, guiH, scale, widgets);
            if (candidate != null) {
                chosen = candidate;
                break;
            }
        }

        if (chosen == null) {
            chosen = lastResort(font, paragraphs, guiW, guiH, widgets);
        }

        logVisibleOnce(expanded, guiW, guiH, chosen, screen);

        float scale = chosen.scale;
        // Converts the screen-pixel width back into local units. Example: boxW=200 at 0.8 gives
        // 250. localH stays unscaled because the pose applies the scale.
        int localW = Math.max(1, Math.round(chosen.boxW / scale));
        int localH = UnfocusedPauseHintLayout.boxHeight(chosen.lines.size());

        Matrix3x2fStack pose = g.pose();
        pose.pushMatrix();
        pose.translate(chosen.boxX, chosen.placement.y());
        pose.scale(scale, scale);

        // Only tryPlace results get a background and border; fallback text is drawn bare.
        if (chosen.placement.panel()) {
            g.fill(0, 0, localW, localH, COLOR_BG);
            // Four one-pixel strips (top, bottom, left, right) are drawn over the background.
            g.fill(0, 0, localW, 1, COLOR_BORDER);
            g.fill(0, localH - 1, localW, localH, COLOR_BORDER);
            g.fill(0, 0, 1, localH, COLOR_BORDER);
            g.fill(localW - 1, 0, localW, localH, COLOR_BORDER);
        }

        // Screen centre in local units. Example: guiW=320, boxX=60, scale 0.8 gives
        // (160-60)/0.8=125.
        int localCenterX = Math.round((guiW / 2f - chosen.boxX) / scale);

        int top = UnfocusedPauseHintLayout.textTop(chosen.lines.size());
        for (int i = 0; i < chosen.lines.size(); i++) {
            FormattedCharSequence line = chosen.lines.get(i);
            // Panel lines centre inside the box, while plain lines centre on the screen's middle,
            // which stays correct even when a wrapped line is wider than the box.
            int lx = chosen.placement.panel()
                    ? UnfocusedPauseHintLayout.lineX(localW, font.width(line))
                    : localCenterX - font.width(line) / 2;
            g.text(font, line, lx, top + i * UnfocusedPauseHintLayout.LINE_H,
                    expanded ? COLOR_BODY : COLOR_SHORT, true);
        }

        pose.popMatrix();
    }

    private record Chosen(List<FormattedCharSequence> lines, float scale, int boxW, int boxX, UnfocusedPauseHintLayout.Placement placement) {}

    private static Chosen layout(List<FormattedCharSequence> lines, int[] natural, int guiW, int guiH, float scale, List<UnfocusedPauseHintLayout.Rect> widgets) {
        // Only the text width is scaled; boxWidth adds padding in screen pixels. drawnH is the
        // scaled height that tryPlace needs.
        int boxW = UnfocusedPauseHintLayout.boxWidth(Math.round(maxWidth(natural) * scale), guiW);
        int boxX = UnfocusedPauseHintLayout.boxX(guiW, boxW);
        int drawnH = Math.round(UnfocusedPauseHintLayout.boxHeight(lines.size()) * scale);
        UnfocusedPauseHintLayout.Placement placement = UnfocusedPauseHintLayout.tryPlace(guiW, guiH, drawnH, widgets, boxX, boxW);
        if (placement == null) return null;
        return new Chosen(lines, scale, boxW, boxX, placement);
    }

    private static Chosen lastResort(Font font, List<Component> paragraphs, int guiW, int guiH, List<UnfocusedPauseHintLayout.Rect> widgets) {
        float scale = UnfocusedPauseHintLayout.MIN_SCALE;
        // Wrap width in unscaled units, so lines drawn at 0.70 still fit, with a floor of 20.
        // Example: guiW=320 gives 292/0.7, rounded to 417.
        int maxTextWidth = Math.max(20, Math.round(
                (float) UnfocusedPauseHintLayout.availableTextWidth(guiW) / scale));
        List<FormattedCharSequence> lines = wrap(font, paragraphs, maxTextWidth);
        int[] natural = lineWidths(font, lines);
        int boxW = UnfocusedPauseHintLayout.boxWidth(Math.round(maxWidth(natural) * scale), guiW);
        int boxX = UnfocusedPauseHintLayout.boxX(guiW, boxW);
        int drawnH = Math.round(UnfocusedPauseHintLayout.boxHeight(lines.size()) * scale);
        UnfocusedPauseHintLayout.Placement placement = UnfocusedPauseHintLayout.fallbackPlacement(guiW, guiH, drawnH, widgets, boxX, boxW);
        return new Chosen(lines, scale, boxW, boxX, placement);
    }

    private static int[] lineWidths(Font font, List<FormattedCharSequence> lines) {
        int[] out = new int[lines.size()];
        for (int i = 0; i < lines.size(); i++) out[i] = font.width(lines.get(i));
        return out;
    }

    private static int maxWidth(int[] widths) {
        int max = 0;
        for (int w : widths) max = Math.max(max, w);
        return max;
    }

    /**
     * Expanded mode gives two paragraphs, the reason and the fix with its key part in yellow;
     * short mode gives one.
     */
    private static List<Component> paragraphs(boolean expanded) {
        List<Component> out = new ArrayList<>();
        if (expanded) {
            out.add(Component.translatable(KEY_REASON));
            out.add(Component.translatable(KEY_FIX_PRE)
                    .append(Component.translatable(KEY_FIX_KEY).withStyle(ChatFormatting.YELLOW))
                    .append(Component.translatable(KEY_FIX_POST)));
        } else {
            out.add(Component.translatable(KEY_SHORT));
        }
        return out;
    }

    private static List<FormattedCharSequence> oneLineEach(List<Component> paragraphs) {
        List<FormattedCharSequence> out = new ArrayList<>(paragraphs.size());
        // Each paragraph becomes a single unwrapped line, which the scale search relies on.
        for (Component p : paragraphs) out.add(p.getVisualOrderText());
        return out;
    }

    private static List<FormattedCharSequence> wrap(Font font, List<Component> paragraphs, int maxTextWidth) {
        List<FormattedCharSequence> out = new ArrayList<>();
        for (Component p : paragraphs) {
            // One paragraph may produce several lines, so line count can exceed paragraph count.
            out.addAll(font.split(p, maxTextWidth));
        }
        return out;
    }

    private static List<UnfocusedPauseHintLayout.Rect> visibleWidgetRects(Screen screen) {
        List<UnfocusedPauseHintLayout.Rect> out = new ArrayList<>();
        for (GuiEventListener child : screen.children()) {
            collectWidgetRects(child, out, 0);
        }
        return out;
    }

    private static void collectWidgetRects(GuiEventListener listener, List<UnfocusedPauseHintLayout.Rect> out, int depth) {
        // Top-level children start at depth 0, so at most nine nested levels are walked.
        if (listener == null || depth > MAX_WIDGET_DEPTH) return;
        // Only visible widgets are recorded, but containers are still descended whatever their own
        // visibility.
        if (listener instanceof AbstractWidget w && w.visible) {
            out.add(new UnfocusedPauseHintLayout.Rect(w.getX(), w.getY(), w.getWidth(), w.getHeight()));
        }
        if (listener instanceof ContainerEventHandler container) {
            for (GuiEventListener child : container.children()) {
                collectWidgetRects(child, out, depth + 1);
            }
        }
    }

    private static boolean isPauseMenuWithButtons(Minecraft mc) {
        // True only when the screen from MCCompat.getScreen is a pause screen showing its menu.
        return MCCompat.getScreen(mc) instanceof PauseScreen pause && hasPauseMenu(pause);
    }

    private static boolean hasPauseMenu(PauseScreen pause) {
        return pause.showsPauseMenu();
    }

    private static void logVisibleOnce(boolean expanded, int guiW, int guiH, Chosen chosen, Screen screen) {
        if (!loggedShown) {
            loggedShown = true;
            ControlFlexLogger.logInfo("[UnfocusedPauseHint] shown: unfocused + pauseOnLostFocus + pause menu"
                    + " gui=" + guiW + "x" + guiH
                    + " scale=" + chosen.scale()
                    + " placement=(" + chosen.placement().y() + "," + (chosen.placement().panel() ? "panel" : "plain") + ")"
                    + " box=" + chosen.boxW() + " @" + chosen.boxX()
                    + " lines=" + chosen.lines().size()
                    + " overlappingWidgets=[" + describeOverlappingWidgets(screen, chosen.boxX(), chosen.boxW()) + "]");
        }
        if (expanded && !loggedExpanded) {
            loggedExpanded = true;
            ControlFlexLogger.logInfo("[UnfocusedPauseHint] rendering expanded detail (reason + F3+P)");
        }
    }

    private static String describeOverlappingWidgets(Screen screen, int boxX, int boxW) {
        StringBuilder sb = new StringBuilder();
        for (GuiEventListener child : screen.children()) {
            describeOverlapping(child, boxX, boxW, sb, 0);
        }
        // Gives "none" when no widget shares the box's columns.
        return sb.length() == 0 ? "none" : sb.toString();
    }

    private static void describeOverlapping(GuiEventListener listener, int boxX, int boxW, StringBuilder sb, int depth) {
        // The 400-character limit is checked before appending, so the last entry may push the text
        // past it.
        if (listener == null || depth > MAX_WIDGET_DEPTH || sb.length() > 400) return;
        if (listener instanceof AbstractWidget w && w.visible) {
            // Tests horizontal overlap only and skips the backdrop and hotbar filters, so it can
            // list widgets that the layout ignored.
            boolean overlapsX = w.getX() < boxX + boxW && w.getX() + w.getWidth() > boxX;
            if (overlapsX) {
                if (sb.length() > 0) sb.append(", ");
                sb.append(w.getClass().getSimpleName())
                        .append('(').append(w.getX()).append(',').append(w.getY())
                        .append(',').append(w.getWidth()).append('x').append(w.getHeight()).append(')');
            }
        }
        if (listener instanceof ContainerEventHandler container) {
            for (GuiEventListener child : container.children()) {
                describeOverlapping(child, boxX, boxW, sb, depth + 1);
            }
        }
    }

    /**
     * Leaves warnedRenderFailure untouched.
     */
    private static void forgetLogState() {
        loggedShown = false;
        loggedExpanded = false;
    }
}
