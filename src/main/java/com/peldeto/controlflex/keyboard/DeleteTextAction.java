/*
 * Deletes text in the focused input while the delete control is held. fire() is called repeatedly
 * while the control is held, and release() is called when it is let go. The static HoldRepeat
 * turns those calls into one immediate key press followed by repeats. focusedTarget() chooses
 * which field receives the presses. The state is static, so there is only one held delete at a
 * time.
 */
package com.peldeto.controlflex.keyboard;

import com.peldeto.controlflex.ControlFlex;
import com.peldeto.controlflex.compat.MCCompat;
import com.peldeto.controlflex.util.ControlFlexLogger;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;

public final class DeleteTextAction {
    public static final int REPEAT_DELAY_TICKS = 10;
    public static final int REPEAT_INTERVAL_TICKS = 3;

    private static final HoldRepeat REPEAT = new HoldRepeat();
    /**
     * Records the screen, or the overlay marker, that the current hold started on. A change
     * restarts the repeat timing.
     */
    private static Object heldHost;
    /**
     * Set while a hold is in progress, so the target and no-op messages are logged once per hold
     * rather than on every call.
     */
    private static boolean active;

    private DeleteTextAction() {}

    public static boolean fire() {
        InputTarget target = focusedTarget();
        if (target == null) {
            if (active) ControlFlexLogger.logInfo("[delete_text] no focused input field — no-op");
            release();
            return false;
        }
        if (!active) {
            active = true;
            ControlFlexLogger.logInfo("[delete_text] target=" + target.getClass().getSimpleName());
        }
        Object host = currentHost();
        if (host != heldHost) {
            REPEAT.reset();
            heldHost = host;
        }
        // Each fire() is one HoldRepeat tick. The first call presses key 42, the 11th call presses
        // again (10 ticks of delay), and every 3rd call after that presses again.
        if (REPEAT.tick(true, REPEAT_DELAY_TICKS, REPEAT_INTERVAL_TICKS)) {
            target.acceptKeyCode(42, 0);
        }
        return true;
    }

    public static void release() {
        REPEAT.reset();
        heldHost = null;
        active = false;
    }

    public static boolean canRespond() {
        return focusedTarget() != null;
    }

    /**
     * The lookup order is: the keyboard layer's served field if it is focused; then the screen's
     * focused EditBox if it is focused and active; then the EditBox tracked on that screen if it
     * is active; then a tracked custom field. It returns null when none of these apply.
     */
    static InputTarget focusedTarget() {
        Minecraft mc = Minecraft.getInstance();
        KeyboardLayer layer = KeyboardLayer.get();
        if (layer != null) {
            OskField served = layer.field();
            if (served != null && served.isFieldFocused()) {
                return served.input();
            }
        }
        // Without a screen, only the keyboard layer's field above can be returned.
        Screen screen = MCCompat.getScreen(mc);
        if (screen == null) return null;
        GuiEventListener focused = screen.getFocused();
        if (focused instanceof EditBox box && box.isFocused() && box.isActive()) {
            return new EditBoxInputTarget(box);
        }
        EditBox tracked = OskFocusTracker.trackedOn(screen);
        if (tracked != null && tracked.isActive()) return new EditBoxInputTarget(tracked);
        OskField custom = TextFieldFocus.trackedOn(screen);
        return custom == null ? null : custom.input();
    }

    /**
     * Leaving a screen for the overlay phase, or the reverse, changes this value, so fire() resets
     * the repeat.
     */
    private static Object currentHost() {
        Screen screen = MCCompat.getScreen(Minecraft.getInstance());
        if (screen != null) return screen;
        return ControlFlex.isOverlayPhaseActive() ? Boolean.TRUE : null;
    }
}
