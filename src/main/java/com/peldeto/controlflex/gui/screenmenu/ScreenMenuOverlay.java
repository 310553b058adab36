package com.peldeto.controlflex.gui.screenmenu;

import com.peldeto.controlflex.binding.BindingRegistry;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;

/**
 * Draws the active {@link ScreenMenuSession} menu over a screen and hit-tests
 * mouse clicks against it. The frame from the last render is cached so clicks
 * can be tested outside the render pass.
 */
public final class ScreenMenuOverlay {

    private ScreenMenuOverlay() {
    }

    /** Frame cached from the last render for out-of-render-pass hit-testing. */
    private static ScreenMenuPainter.Frame lastFrame;

    /** Session state seen on the last render, to detect state changes. */
    private static ScreenMenuSession.State lastState = ScreenMenuSession.State.CLOSED;

    /** Last pointer position, to detect pointer motion. */
    private static int lastMouseX = Integer.MIN_VALUE;
    private static int lastMouseY = Integer.MIN_VALUE;

    /** Draws the floating menu overlay; a no-op while the session is closed. */
    public static void render(Screen screen, GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        if (screen == null || g == null) {
            return;
        }
        ScreenMenuSession.State state = ScreenMenuSession.state();
        if (state == ScreenMenuSession.State.CLOSED) {
            // Closed: drop the cached frame and reset the mask.
            lastState = state;
            lastFrame = null;
            ScreenMenuMask.reset();
            return;
        }

        // Use the raw GUI pointer position instead of the passed-in coordinates.
        int[] pointer = ScreenMenuMask.rawGuiPos();
        mouseX = pointer[0];
        mouseY = pointer[1];

        // On a state change, re-seed the last position so it does not count as motion.
        if (state != lastState) {
            lastState = state;
            lastMouseX = mouseX;
            lastMouseY = mouseY;
        }

        List<ScreenMenuSlot> slots = ScreenMenuSession.slots();
        if (slots.isEmpty()) {
            lastFrame = null;
            return;
        }
        ScreenMenu menu = ScreenMenuRegistry.menuById(ScreenMenuSession.screenFqn(), ScreenMenuSession.menuId());
        // Menu ids can go stale between renders; drop the frame so clicks are not tested against a
        // menu that no longer resolves.
        if (menu == null) {
            lastFrame = null;
            return;
        }

        Font font = Minecraft.getInstance().font;

        List<String> labels = new ArrayList<>(slots.size());
        for (ScreenMenuSlot slot : slots) {
            labels.add(label(slot));
        }
        int baseW = ScreenMenuPainter.baseWidth(font, g.guiWidth(), labels);

        // Size and anchor the window from the menu's own pos/scale/height.
        ScreenMenuPainter.Frame frame = ScreenMenuPainter.frame(
                g.guiWidth(), g.guiHeight(), menu.pos(), menu.scale(),
                ScreenMenuPlacement.rowsFor(labels.size(), menu.height()), baseW);
        lastFrame = frame;

        // The mask may move the pointer onto the highlighted row; adopt that position.
        int[] warped = ScreenMenuMask.syncPointer(frame, ScreenMenuSession.highlighted(), slots.size());
        // A warped pointer also re-seeds the last position, so the menu's own warp never counts as
        // user motion.
        if (warped != null) {
            mouseX = warped[0];
            mouseY = warped[1];
            lastMouseX = mouseX;
            lastMouseY = mouseY;
        }

        // Pointer motion enables mouse hover.
        boolean mouseMoved = mouseX != lastMouseX || mouseY != lastMouseY;
        lastMouseX = mouseX;
        lastMouseY = mouseY;
        if (mouseMoved) {
            ScreenMenuSession.noteMouseMoved();
            ScreenMenuMask.noteMouseMoved();
        }

        // Mouse-hover highlight follows the pointer only once enabled.
        int hovered = ScreenMenuSession.isMouseHoverActive()
                ? ScreenMenuPainter.slotAt(frame, mouseX, mouseY, slots.size(), ScreenMenuSession.highlighted())
                : -1;

        ScreenMenuPainter.Content content = new ScreenMenuPainter.Content(
                ScreenMenuRegistry.displayName(menu),
                labels,
                ScreenMenuSession.highlighted(),
                hovered);

        // Full-screen dim first, then the menu panel on top.
        g.pose().pushMatrix();
        g.pose().translate(0, 0);
        ScreenMenuPainter.renderBackdrop(g, g.guiWidth(), g.guiHeight());
        ScreenMenuPainter.render(g, font, content, frame);
        g.pose().popMatrix();
    }

    /**
     * Handles a mouse click while the menu is open: outside the frame closes it,
     * button 1 takes the slot under the pointer. Returns true to consume.
     */
    public static boolean handleMouseClick(int mouseX, int mouseY, int button) {
        if (!ScreenMenuSession.isOpen()) {
            return false;
        }
        // Clicks arrive outside the render pass, so they are tested against the frame from the
        // last render.
        ScreenMenuPainter.Frame frame = lastFrame;
        // While open but before any frame is drawn, the click is still consumed so it does not
        // reach the screen underneath.
        if (frame == null) {
            return true;
        }
        if (!ScreenMenuOverlay.inside(frame, mouseX, mouseY)) {
            ScreenMenuSession.close("click_outside");
            return true;
        }
        // Only button 1 in the OPEN state takes a slot; other buttons inside the frame are
        // consumed and do nothing.
        if (button == 1 && ScreenMenuSession.state() == ScreenMenuSession.State.OPEN) {
            // The current highlight is passed so the scroll window matches the one used when the
            // frame was painted.
            int index = ScreenMenuPainter.slotAt(frame, mouseX, mouseY, ScreenMenuSession.slots().size(),
                    ScreenMenuSession.highlighted());
            if (index >= 0) {
                ScreenMenuSession.takeSlot(index);
            }
        }
        return true;
    }

    /** True when (x, y) lies inside the cached menu frame. */
    private static boolean inside(ScreenMenuPainter.Frame f, int x, int y) {
        // Half-open bounds: the pixel at x + w or y + h is outside, so a click there closes the
        // menu.
        return x >= f.x() && x < f.x() + f.w() && y >= f.y() && y < f.y() + f.h();
    }

    /** Localized label for {@code slot}, falling back to the raw action id. */
    private static String label(ScreenMenuSlot slot) {
        String localized = BindingRegistry.getActionLocalizedName(slot.actionId());
        // A null or blank localized name falls back to the raw action id, so a row is never left
        // unlabeled.
        return localized != null && !localized.isBlank() ? localized : slot.actionId();
    }
}
