/*
 * Builds key-press events from a scancode, asking SDL to derive the matching keycode under the
 * given modifiers.
 */
package com.peldeto.controlflex.input;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.input.KeyEvent;

import org.lwjgl.sdl.SDLKeyboard;

public final class KeyEvents {

    private KeyEvents() {}

    public static KeyEvent press(int scancode, int modifiers) {
        return new KeyEvent(scancode, keycodeOf(scancode, modifiers), modifiers);
    }

    public static KeyEvent press(InputConstants.Key key, int modifiers) {
        // The key's value is passed on as the scancode.
        return press(key.getValue(), modifiers);
    }

    static int keycodeOf(int scancode, int modifiers) {
        // Modifiers are narrowed to a short for SDL; the true flag asks for the keycode as
        // reported in key events.
        return SDLKeyboard.SDL_GetKeyFromScancode(scancode, (short) modifiers, true);
    }
}
