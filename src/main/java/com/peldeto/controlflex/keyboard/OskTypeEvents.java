/*
 * Gives the on-screen keyboard a way to offer typed characters and keys to a screen's listeners,
 * with the boolean result passed back to the caller. NONE declines everything, and of wraps an
 * IInputDispatcher and returns its answers unchanged.
 */
package com.peldeto.controlflex.keyboard;

import com.peldeto.controlflex.platform.services.IInputDispatcher;

import net.minecraft.client.gui.screens.Screen;

public interface OskTypeEvents {
    boolean offerChar(Screen host, char codePoint, int modifiers);
    boolean offerKey(Screen host, int keyCode, int scanCode, int modifiers);

    OskTypeEvents NONE = new OskTypeEvents() {
        @Override
        public boolean offerChar(Screen host, char codePoint, int modifiers) {
            return false;
        }

        @Override
        public boolean offerKey(Screen host, int keyCode, int scanCode, int modifiers) {
            return false;
        }
    };

    static OskTypeEvents of(IInputDispatcher dispatcher) {
        return new OskTypeEvents() {
            @Override
            public boolean offerChar(Screen host, char codePoint, int modifiers) {
                return dispatcher.offerCharToScreenListeners(host, codePoint, modifiers);
            }

            @Override
            public boolean offerKey(Screen host, int keyCode, int scanCode, int modifiers) {
                return dispatcher.offerKeyToScreenListeners(host, keyCode, scanCode, modifiers);
            }
        };
    }
}
