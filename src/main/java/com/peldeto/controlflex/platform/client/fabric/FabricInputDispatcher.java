/*
 * Implements the input service for Fabric. Modifier, scroll, mouse-button and screen-listener
 * hooks are no-ops or return fixed answers, while key binding edits go straight to
 * KeyMapping.setKey. Synthetic screen key presses and releases are delivered by reflectively
 * calling KeyboardHandler.keyPress with the game window handle. Each such call is wrapped in
 * VirtualKbmInjector.runInjected.
 */
package com.peldeto.controlflex.platform.client.fabric;

import com.peldeto.controlflex.access.KeyMappingAccess;
import com.peldeto.controlflex.compat.MCCompat;
import com.peldeto.controlflex.input.KeyEvents;
import com.peldeto.controlflex.input.VirtualKbmInjector;
import com.peldeto.controlflex.platform.services.IInputDispatcher;
import com.peldeto.controlflex.platform.services.ModifierKey;
import com.peldeto.controlflex.util.ControlFlexLogger;
import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.KeyboardHandler;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;

/**
 * 基于 Fabric API 实现的输入事件调度层。
 */
public class FabricInputDispatcher implements IInputDispatcher {

    /**
     * Resolved once when the class loads. If keyPress(long, int, KeyEvent) cannot be found or made
     * accessible, class initialisation fails at that point rather than on each key event.
     */
    private static final java.lang.reflect.Method KH_KEY_PRESS = keyPressMethod();

    private static java.lang.reflect.Method keyPressMethod() {
        try {
            java.lang.reflect.Method m = KeyboardHandler.class.getDeclaredMethod(
                    "keyPress", long.class, int.class, KeyEvent.class);
            m.setAccessible(true);
            return m;
        } catch (Exception e) {
            throw new ExceptionInInitializerError("KeyboardHandler.keyPress not found: " + e);
        }
    }

    private static void invokeKeyPress(KeyboardHandler kh, long window, int action, KeyEvent event) {
        // Invocation errors are logged and swallowed, so screenKeyPressed still reports the key as
        // handled.
        VirtualKbmInjector.runInjected(() -> {
            try {
                KH_KEY_PRESS.invoke(kh, window, action, event);
            } catch (Exception e) {
                ControlFlexLogger.logInfo("[FabricInputDispatcher] Failed to invoke KeyboardHandler.keyPress: " + e);
            }
        });
    }

    @Override
    public void onKeyInput(int keyCode, int scanCode, int action, int modifiers) {
        // no-op for Fabric
    }

    @Override
    public ModifierKey getKeyModifier(KeyMapping keyMapping) {
        // On Fabric a binding carries no modifier here, so this is always NONE, and
        // applyKeyModifier ignores its argument.
        return ModifierKey.NONE;
    }

    @Override
    public void applyKeyModifier(KeyMapping keyMapping, ModifierKey modifier) {
        // no-op
    }

    @Override
    public void captureKeyBinding(KeyMapping keyMapping, InputConstants.Key keyPressed) {
        keyMapping.setKey(keyPressed);
    }

    @Override
    public boolean isKeyCodeModifier(InputConstants.Key key) {
        return false;
    }

    @Override
    public void resetKeyBindingToDefault(KeyMapping keyMapping) {
        // The default key is read through the KeyMappingAccess mixin view of the same mapping.
        keyMapping.setKey(((KeyMappingAccess) keyMapping).controlflex$getDefaultKey());
    }

    @Override
    public void clearKeyBinding(KeyMapping keyMapping) {
        keyMapping.setKey(InputConstants.UNKNOWN);
    }

    @Override
    public void postMouseButton(int button, int action, int modifiers) {
        // no-op for Fabric
    }

    @Override
    public boolean postMouseScroll(double scrollDeltaY, boolean left, boolean mid, boolean right,
                                   double virtualScreenX, double virtualScreenY) {
        return false; // no-op on Fabric
    }

    @Override
    public boolean screenKeyPressed(Screen screen, int keyCode, int scanCode, int modifiers) {
        var mc = Minecraft.getInstance();
        long win = MCCompat.getWindowHandle(mc);
        // Key codes here are the game's own key values; the GLFW platform scancode belongs to
        // another table (GLFW key 79 is the letter O, the game's 79 is the right arrow).
        var keyEvent = KeyEvents.press(keyCode, modifiers);
        // Action 1 is GLFW_PRESS and 0 is GLFW_RELEASE. The press goes through the game's keyboard
        // handler, and the screen argument is not used here.
        invokeKeyPress(mc.keyboardHandler, win, 1, keyEvent);
        return true;
    }

    @Override
    public boolean screenKeyReleased(Screen screen, int keyCode, int scanCode, int modifiers) {
        var mc = Minecraft.getInstance();
        long win = MCCompat.getWindowHandle(mc);
        // The release event is built with the same KeyEvents.press call; only the action value 0
        // passed below marks it as a release.
        var keyEvent = KeyEvents.press(keyCode, modifiers);
        invokeKeyPress(mc.keyboardHandler, win, 0, keyEvent);
        // After the keyboard handler gets the release, the screen also receives keyReleased
        // directly. A null screen counts as handled.
        return screen == null || screen.keyReleased(keyEvent);
    }

    @Override
    public boolean offerCharToScreenListeners(Screen screen, char codepoint, int modifiers) {
        return false; // no-op on Fabric
    }

    @Override
    public boolean offerKeyToScreenListeners(Screen screen, int keyCode, int scanCode, int modifiers) {
        return false; // no-op on Fabric
    }
}
