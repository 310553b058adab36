/*
 * Builds a test screen with one text field per Case value, each placed relative to the on-screen
 * keyboard's computed width and height. The constructor creates the cells. Each init call reruns
 * the static layout from the current screen size and the configured keyboard style and scale, then
 * copies the rectangles and hints into the cells. Rendering, clicks, typed characters and key
 * presses then walk the cells in Case declaration order before falling back to the base Screen.
 * Escape or closing returns to the parent screen.
 */
package com.peldeto.controlflex.gui.screen;

import com.mojang.blaze3d.platform.InputConstants;
import com.peldeto.controlflex.ControlFlex;
import com.peldeto.controlflex.compat.MCCompat;
import com.peldeto.controlflex.gui.widget.EditTextField;
import com.peldeto.controlflex.keyboard.KeyboardGeometry;
import com.peldeto.controlflex.keyboard.KeyboardPlacement;
import com.peldeto.controlflex.keyboard.KeyboardStyle;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.input.MouseButtonInfo;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.network.chat.Component;

/**
 * Test screen with one input field per on-screen keyboard layout case.
 */
public class KeyboardLayoutTestScreen extends Screen {

    /** The layout cases shown on the test screen. */
    public enum Case { TOP, DOCK_RIGHT, SPLIT_LEFT, SPLIT_RIGHT, DOCK_LEFT, MIRROR, STRIP }

    /** Computed placement rectangle of one test case's input box. */
    public record CellRect(Case kind, int x, int y, int w, int h) { }

    /**
     * The screen shown again by onClose.
     */
    private final Screen parent;

    /** One input cell: position plus editor state. */
    private static final class Cell {
        final Case kind;
        final EditTextField field = new EditTextField(256);
        /**
         * Zero until init copies a layout rectangle in; refreshed on every init.
         */
        int x, y, w, h;
        Cell(Case kind) { this.kind = kind; }
    }

    private final List<Cell> cells = new ArrayList<>();

    public KeyboardLayoutTestScreen(Screen parent) {
        super(Component.translatable("controlflex.osk_test.title"));
        this.parent = parent;
        // One cell per Case in declaration order; this order decides which field gets a character
        // or key first and which hit wins a click.
        for (Case c : Case.values()) cells.add(new Cell(c));
    }

    /**
     * Pure geometry: input box rectangles for every test case at a given screen size
     * and keyboard parameters.
     *
     * @param screenW  screen width
     * @param screenH  screen height
     * @param style    keyboard style (decides the keyboard row count)
     * @param scale    keyboard size scale
     */
    public static List<CellRect> layout(int screenW, int screenH, KeyboardStyle style, float scale) {
        int W = screenW, H = screenH;
        int inset = 6;
        // Scales with width but never drops below 6, e.g. W=480 gives 20.
        int margin = Math.max(6, W / 24);
        int kbW = KeyboardPlacement.keyboardWidth(W, scale);
        // A null style falls back to the three-row keyboard height.
        int rows = (style != null) && style.fourRow() ? 4 : 3;
        int kbH = KeyboardGeometry.layerKeyboardHeight(kbW, rows);
        // Five twelfths of the keyboard width, rounded; kbW=240 gives 100.
        int aW = Math.round(kbW * 5f / 12f);

        List<CellRect> out = new ArrayList<>();
        int fh = 18;
        out.add(new CellRect(Case.TOP, W / 2 - 70, 14, 140, fh));                        // top center
        out.add(new CellRect(Case.DOCK_RIGHT, (W - kbW) / 2 + inset - 90, H - 44, 90, fh));
        int splitLeftX = margin + aW + 10;
        // Width never drops below 140: with W=480, kbW=240 and aW=100, splitLeftX is 130 and
        // (480-240-6)+20-130 = 124, so 140 is used.
        out.add(new CellRect(Case.SPLIT_LEFT, splitLeftX, H - 44, Math.max(140, (W - kbW - inset) + 20 - splitLeftX), fh));
        // Takes the larger of two x candidates; with aW=100 and kbW=240 that is max(276, 256) =
        // 276.
        out.add(new CellRect(Case.DOCK_LEFT, Math.max(inset + aW + 170, kbW + inset + 10), H - 44, 90, fh));
        out.add(new CellRect(Case.SPLIT_RIGHT, kbW + inset - 10, H - 64, 80, fh));
        // A tall 80-pixel box whose top sits 76 pixels above the keyboard height from the bottom
        // edge, narrowed by the keyboard width.
        out.add(new CellRect(Case.MIRROR, inset, H - kbH - 76, W - 2 * inset - kbW + 10, 80));
        out.add(new CellRect(Case.STRIP, inset, H - 24, W - 2 * inset, fh));             // full-width strip
        return out;
    }

    /** Operation hint translation key for each case. */
    private static String hintKey(Case c) {
        return switch (c) {
            case TOP -> "controlflex.osk_test.case_top";
            case DOCK_RIGHT -> "controlflex.osk_test.case_dock_right";
            case SPLIT_LEFT -> "controlflex.osk_test.case_split_left";
            case SPLIT_RIGHT -> "controlflex.osk_test.case_split_right";
            case DOCK_LEFT -> "controlflex.osk_test.case_dock_left";
            case MIRROR -> "controlflex.osk_test.case_mirror";
            case STRIP -> "controlflex.osk_test.case_strip";
        };
    }

    @Override
    protected void init() {
        var rects = layout(width, height, ControlFlex.getKeyboardStyle(), ControlFlex.getKeyboardScale());
        for (Cell c : cells) {
            // layout adds exactly one rectangle per Case, so every lookup finds a match and
            // orElseThrow does not fire.
            CellRect r = rects.stream().filter(x -> x.kind() == c.kind).findFirst().orElseThrow();
            c.x = r.x(); c.y = r.y(); c.w = r.w(); c.h = r.h();
            c.field.setHint(I18n.get(hintKey(c.kind)));
        }
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mx, int my, float pt) {
        // Background first, then header text and fields, and finally super so the screen's child
        // widgets draw on top.
        this.extractBackground(g, mx, my, pt);
        // Header title + instructions
        g.text(this.font, this.title, 8, 6, 0xFFFFFF55);
        g.text(this.font, I18n.get("controlflex.osk_test.hint"), 8, 20, 0xFFAAAAAA);
        // Input cells
        for (Cell c : cells) {
            c.field.extractRenderState(g, this.font, c.x, c.y, c.w, c.h);
        }
        super.extractRenderState(g, mx, my, pt);
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        double mx = event.x();
        double my = event.y();
        int btn = event.button();
        // Only button value 1 is offered to the fields; any other button goes straight to the base
        // Screen.
        if (btn == 1) {
            // Multiple cells may contain the click point; only the last hit in the list keeps focus.
            Cell hit = null;
            for (Cell c : cells) {
                // No early exit: every field sees the click, so each can update its own state, and
                // the last one reporting a hit is kept.
                if (c.field.mouseClicked(mx, my, c.x, c.y, c.w, c.h)) hit = c;
            }
            if (hit != null) {
                // Blurring the others leaves at most one focused field.
                for (Cell c : cells) if (c != hit) c.field.blur();
                return true;
            }
        }
        // Forwards a rebuilt event with the same position and button but zero modifiers.
        return super.mouseClicked(new MouseButtonEvent(mx, my, new MouseButtonInfo(btn, 0)), doubleClick);
    }

    @Override
    public boolean charTyped(CharacterEvent event) {
        char ch = (char) event.codepoint();
        // The first field in Case order that accepts the character consumes it.
        for (Cell c : cells) {
            if (c.field.charTyped(ch)) return true;
        }
        return super.charTyped(event);
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        int keyCode = event.key();
        // Escape is checked before the fields, so no field ever receives it.
        if (keyCode == InputConstants.KEY_ESCAPE) {
            onClose();
            return true;
        }
        for (Cell c : cells) {
            if (c.field.keyPressed(keyCode)) return true;
        }
        return super.keyPressed(event);
    }

    @Override
    public void onClose() {
        MCCompat.setScreen(Minecraft.getInstance(), parent);
    }
}
