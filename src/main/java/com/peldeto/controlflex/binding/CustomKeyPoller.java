/*
 * Turns the key mappings registered by CustomKeyMappings into actions on each call to tick, while
 * a world and player exist. The open-settings key is read through the mapping's click queue and
 * sent to the binding mapper's action dispatcher. The radial keys are read straight from GLFW and
 * compared against previousDown. A press opens a radial menu, and a release closes a hold-mode
 * menu opened from the keyboard.
 */
package com.peldeto.controlflex.binding;

import com.peldeto.controlflex.ControlFlex;
import com.peldeto.controlflex.access.KeyMappingAccess;
import com.peldeto.controlflex.compat.MCCompat;
import com.peldeto.controlflex.gui.radial.RadialMenu;
import com.peldeto.controlflex.gui.radial.RadialMenuManager;
import com.peldeto.controlflex.gui.radial.RadialMenuMode;
import com.peldeto.controlflex.gui.radial.RadialMenuScreen;
import com.peldeto.controlflex.platform.Services;
import com.peldeto.controlflex.platform.services.ModifierKey;
import com.mojang.blaze3d.platform.InputConstants;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;

import org.lwjgl.glfw.GLFW;

public final class CustomKeyPoller {

    private CustomKeyPoller() {
    }

    /**
     * Last polled state per KeyMapping name. A missing entry counts as up, so a key already held
     * on the first poll is seen as a new press.
     */
    private static final Map<String, Boolean> previousDown = new HashMap<>();

    public static void tick() {

        if (CustomKeyMappings.entries().isEmpty()) {
            return;
        }
        Minecraft mc = Minecraft.getInstance();

        if (mc.level == null || mc.player == null) {
            return;
        }

        final long window = MCCompat.getWindowHandle(mc);
        for (CustomKeyMappings.Entry entry : CustomKeyMappings.entries()) {
            String actionId = entry.actionId();
            KeyMapping km = entry.km();
            if ("controlflex:key.controlflex.open_settings".equals(actionId)) {
                // Open-settings is driven by the KeyMapping's click queue and dispatched directly.
                BindingMapper mapper = ControlFlex.getBindingMapper();
                if (mapper == null) {
                    continue;
                }
                // Drains every queued click; a click skipped for its modifier is still consumed
                // and does not fire later.
                while (km.consumeClick()) {
                    // The modifier is only checked here on non-Forge loaders
                    if (!CustomKeyMappings.isForgeLoader()) {
                        if (!isModifierSatisfied(km)) {
                            continue;
                        }
                    }
                    mapper.getActionDispatcher().activateAction(actionId, true);
                }
                continue;
            }
            InputConstants.Key key = ((KeyMappingAccess) km).controlflex$getKey();
            if (!shouldPollRadialKey(key)) {
                continue;
            }

            // Raw GLFW state is read each call. For example, states up, down, down, up open the
            // menu on the second call and try to close it on the fourth.
            boolean down = GLFW.glfwGetKey(window, key.getValue()) == GLFW.GLFW_PRESS;
            Boolean prev = previousDown.get(km.getName());
            boolean wasDown = prev != null && prev;
            // Stored before the screen check, so a press made while a screen is open does not open
            // a menu once the screen closes; the key must be pressed again.
            previousDown.put(km.getName(), down);
            if (down && !wasDown) {

                if (MCCompat.getScreen(mc) == null && isModifierSatisfied(km)) {
                    RadialMenuManager.getInstance().openMenuFromKeyboard(ActionId.radialMenuIndex(actionId));
                }
            } else if (!down && wasDown) {
                closeHoldRadialFromKeyboard(mc, actionId);
            }
        }
    }

    static boolean shouldPollRadialKey(InputConstants.Key key) {
        // Mouse-bound keys and keys that are not pollable are skipped, so those radial keys never
        // open a menu here.
        return key != null
                && key.getType() == InputConstants.Type.KEYBOARD
                && BindingKeyboardIds.isPollableGlfwKey(key.getValue());
    }

    private static boolean isModifierSatisfied(KeyMapping km) {
        return switch (Services.INPUT.getKeyModifier(km)) {
            case SHIFT -> Minecraft.getInstance().hasShiftDown();
            case CONTROL -> Minecraft.getInstance().hasControlDown();
            case ALT -> Minecraft.getInstance().hasAltDown();
            // Any modifier other than the three checked counts as satisfied.
            default -> true;
        };
    }

    private static void closeHoldRadialFromKeyboard(Minecraft mc, String actionId) {
        if (!RadialMenuManager.isRadialMenuRingOpen()) {
            return;
        }

        int n = ActionId.radialMenuIndex(actionId);
        // A non-positive index means the action id maps to no radial menu.
        if (n <= 0) {
            return;
        }
        RadialMenu menu = RadialMenuManager.getInstance().getMenu(n);
        // Menus in other modes stay open on release; only HOLD mode closes here.
        if (menu == null || menu.getMode() != RadialMenuMode.HOLD) {
            return;
        }

        // Only close the menu belonging to the released key; another open menu stays put.
        if (MCCompat.getScreen(mc) instanceof RadialMenuScreen screen
                && screen.getMenuIndex() == n && screen.isKeyboardOpened()) {
            screen.onClose();
        }
    }
}
