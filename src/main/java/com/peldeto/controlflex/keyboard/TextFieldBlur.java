package com.peldeto.controlflex.keyboard;

import com.peldeto.controlflex.gui.widget.EditTextField;
import com.peldeto.controlflex.util.ControlFlexLogger;

import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;

/**
 * Forcibly releases the typing focus from text fields on a screen so a controller key is not
 * swallowed by a focused field. Only the focus is dropped; the field contents stay.
 */
public final class TextFieldBlur {

    private TextFieldBlur() {
    }

    /**
     * Drops the typing focus from every field the screen shows focused: the screen's focused widget,
     * the fields {@link KeyboardObstacles} reports focused, the field {@link OskFocusTracker} tracks,
     * and the mod's own field noted in {@link TextFieldFocus}.
     *
     * @return whether anything actually lost focus
     */
    public static boolean release(Screen screen) {
        if (screen == null) return false;
        boolean released = false;
        // Each source is checked separately because the same field can be reported by several;
        // blurring an already blurred box returns false.
        if (screen.getFocused() instanceof EditBox focused) {
            released = blur(focused);
        }
        for (EditBox box : KeyboardObstacles.focusedOn(screen)) {
            // |= keeps earlier successes; a later source that finds nothing must not reset the
            // result.
            released |= blur(box);
        }
        released |= blur(OskFocusTracker.trackedOn(screen));
        released |= blurOwnField(TextFieldFocus.trackedOn(screen));
        if (released) {
            ControlFlexLogger.logBugReport("[TextFocus] released the typing focus for a controller key on {}",
                    screen.getClass().getSimpleName());
        }
        return released;
    }

    /**
     * Releases the typing focus before ESC, but only on screens from this mod's own package; other
     * screens are left untouched.
     */
    public static void releaseBeforeEsc(Screen screen) {
        if (screen != null && ownsScreen(screen.getClass().getName())) {
            release(screen);
        }
    }

    /** The ownership gate behind {@link #releaseBeforeEsc}: screens in this mod's package. */
    static boolean ownsScreen(String screenClassName) {
        // The trailing dot keeps a package such as com.peldeto.controlflexother from matching.
        return screenClassName != null && screenClassName.startsWith("com.peldeto.controlflex.");
    }

    private static boolean blur(EditBox box) {
        if (box == null || !box.isFocused()) return false;
        /* A field that cannot lose focus keeps it; allow losing focus just for the blur, then restore. */
        box.setFocused(false);
        if (!box.isFocused()) return true;
        box.setCanLoseFocus(true);
        box.setFocused(false);
        // The lock is restored, so the field is back to refusing focus loss after the blur.
        box.setCanLoseFocus(false);
        return !box.isFocused();
    }

    /** Blurs the mod's own {@link EditTextField} behind the noted field, if it is focused. */
    private static boolean blurOwnField(OskField served) {
        if (served == null || !(served.source() instanceof EditTextField field) || !field.isFocused()) {
            return false;
        }
        // The mod's field has its own blur, so it does not go through setFocused like an EditBox.
        field.blur();
        return !field.isFocused();
    }
}
