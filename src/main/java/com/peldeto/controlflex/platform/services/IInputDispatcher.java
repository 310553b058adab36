package com.peldeto.controlflex.platform.services;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.gui.screens.Screen;

/**
 * Loader-specific key, mouse and screen input routing behind one interface.
 */
public interface IInputDispatcher {
    /**
     * Raw key callback values: key code, scancode, press/release action and modifier bitmask.
     */
    void onKeyInput(int key, int scancode, int action, int modifiers);
    ModifierKey getKeyModifier(KeyMapping binding);
    /**
     * Replaces any existing modifier on the binding with the given one, including NONE.
     */
    void applyKeyModifier(KeyMapping binding, ModifierKey modifier);
    /**
     * Binds the mapping to the given key, as done when capturing a new binding.
     */
    void captureKeyBinding(KeyMapping binding, InputConstants.Key keyCode);
    /**
     * True when the key itself is a modifier such as Shift, Ctrl or Alt.
     */
    boolean isKeyCodeModifier(InputConstants.Key keyCode);
    void resetKeyBindingToDefault(KeyMapping binding);
    void clearKeyBinding(KeyMapping binding);
    void postMouseButton(int button, int modifiers, int action);
    /**
     * Returns whether the scroll was consumed; takeAction, silent and sendPacket govern whether it
     * acts, gives feedback and notifies the server.
     */
    boolean postMouseScroll(double yaw, boolean takeAction, boolean silent, boolean sendPacket,
                            double scrollX, double scrollY);

    /**
     * Forwards a key press event to the Screen.
     * Returns {@code true} if the event was consumed.
     */
    boolean screenKeyPressed(Screen screen, int key, int scanCode, int modifiers);

    /**
     * Forwards a key release event to the Screen.
     * Returns {@code true} if the event was consumed.
     */
    boolean screenKeyReleased(Screen screen, int key, int scanCode, int modifiers);

    /**
     * Offers a character to the Screen's listeners.
     * Returns {@code true} if the event was consumed.
     */
    boolean offerCharToScreenListeners(Screen screen, char codePoint, int modifiers);

    /**
     * Offers a key event to the Screen's listeners.
     * Returns {@code true} if the event was consumed.
     */
    boolean offerKeyToScreenListeners(Screen screen, int key, int modifiers, int scanCode);
}
