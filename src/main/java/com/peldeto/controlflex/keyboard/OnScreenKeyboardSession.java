/*
 * Routes controller input to the on-screen keyboard, which is either attached to a chat screen
 * through ChatKeyboardHost or shown as the KeyboardLayer overlay. The host decides which buttons
 * and GUI actions are withheld from normal GUI handling while the keyboard is up, and it attaches
 * or detaches the chat keyboard as screens change. Each tick, tickNavigation first dispatches
 * edge-triggered shortcuts (or feeds a pending binding capture), then drives stick, d-pad and
 * held-shortcut repeats for whichever keyboard is active, with the chat keyboard taking precedence
 * over the overlay. All state lives in the keyboard objects and their HoldRepeat counters, not in
 * this class.
 */
package com.peldeto.controlflex.keyboard;

import com.peldeto.controlflex.ControlFlex;
import com.peldeto.controlflex.binding.ButtonId;
import com.peldeto.controlflex.binding.TriggerMode;
import com.peldeto.controlflex.compat.MCCompat;
import com.peldeto.controlflex.input.ControllerState;

import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Function;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.ChatScreen;
import net.minecraft.client.gui.screens.Screen;

public final class OnScreenKeyboardSession {
    /**
     * Dead zone handed to StickDirection.fromAxes; a null direction from it means the stick counts
     * as released.
     */
    private static final float STICK_DZ = 0.25f;
    /**
     * Delay and interval passed to every HoldRepeat.tick call here, so sticks, d-pad and held
     * shortcuts all share one repeat timing.
     */
    private static final int REPEAT_DELAY = 10;
    private static final int REPEAT_INTERVAL = 4;

    private OnScreenKeyboardSession() {}

    public static boolean blocksCursor() {
        return ChatKeyboardHost.active() != null || KeyboardLayer.isOpen();
    }

    public static boolean blocksStickGuiBinding(List<String> buttons) {
        return blocksCursor() && usesStickAxis(buttons);
    }

    /**
     * True only while the keyboard is up and the button is either a keycap-move button or part of
     * any bound keyboard action slot; a null or empty button is never owned.
     */
    public static boolean ownsButton(KeyboardBindings bindings, boolean oskUp, String button) {
        if (!oskUp || bindings == null || button == null || button.isEmpty()) return false;
        if (bindings.usesKeycapMoveButton(button)) return true;
        for (String action : KeyboardBindings.ACTIONS) {
            KeyboardBindings.Slot slot = bindings.get(action);
            if (slot != null && slot.bound() && slot.buttons().contains(button)) return true;
        }
        return false;
    }

    public static boolean ownsButton(String button) {
        return ownsButton(ControlFlex.getKeyboardBindings(), blocksCursor(), button);
    }

    public static boolean blocksGuiAction(String actionId, List<String> buttons, boolean oskUp, KeyboardBindings bindings) {
        if (!oskUp || actionId == null || buttons == null) return false;
        // Back and press are never blocked by this check, even when their buttons belong to the
        // keyboard.
        if ("gui_back".equals(actionId) || "gui_press".equals(actionId)) return false;
        for (String button : buttons) {
            if (ownsButton(bindings, true, button)) return true;
        }
        return false;
    }

    public static boolean blocksGuiAction(String actionId, List<String> buttons) {
        return blocksGuiAction(actionId, buttons, blocksCursor(), ControlFlex.getKeyboardBindings());
    }

    public static boolean usesStickAxis(List<String> buttons) {
        if (buttons == null) return false;
        for (String b : buttons) {
            if (isStickAxis(b)) return true;
        }
        return false;
    }

    public static boolean isStickAxis(String button) {
        if (button == null || button.isEmpty()) return false;
        // Stick clicks are excluded explicitly before the direction check, so binding them never
        // counts as using a stick axis.
        if ("leftStickClick".equals(button) || "rightStickClick".equals(button)) return false;
        return ButtonId.isStickDirection(button);
    }

    /**
     * Called with the current screen, which may be null when none is open.
     */
    public static void tickChatVisibility(Screen screen) {
        OnScreenKeyboardGate gate = OnScreenKeyboardGate.get();

        if (screen instanceof ChatScreen chat) {
            gate.beginChatWindow(chat);
            // The gate can hide the keyboard on an open chat screen, in which case any attached
            // host is dropped.
            if (!gate.shouldShow()) {
                ChatKeyboardHost.detach();
                return;
            }
            // Attaching only when the host is not already on this chat instance avoids rebuilding
            // it on every tick.
            if (!ChatKeyboardHost.isActiveScreen(chat)) {
                ChatKeyboardHost.attach(chat);
            }
            return;
        }

        // With no screen open, the remembered text-field focus is cleared so it cannot carry over
        // to the next screen.
        if (screen == null) {
            OskFocusTracker.forget();
            TextFieldFocus.forget();
        }
        gate.endChatWindow(screen);

        if (ChatKeyboardHost.active() != null) {
            ChatKeyboardHost.detach();
        }
    }

    public static void tickNavigation(ControllerState state,
                                      Map<String, Boolean> current,
                                      Map<String, Boolean> previous) {
        // While a binding capture is armed, the presses go to the capture instead of the shortcuts,
        // so the captured press does not also fire an action.
        if (KeyboardBindingCapture.armed()) KeyboardBindingCapture.tick(current, previous);
        else dispatchShortcuts(current, previous);

        // Only one keyboard is driven per tick: an active chat host wins, and the overlay is
        // ticked only when no chat host exists.
        ChatKeyboardHost chat = ChatKeyboardHost.active();
        if (chat != null) {
            tickChat(chat, state, current);
            return;
        }

        KeyboardLayer layer = KeyboardLayer.get();
        if (layer != null) tickOverlay(layer, state, current);
    }

    private static void dispatchShortcuts(Map<String, Boolean> current,
                                          Map<String, Boolean> previous) {
        // Nothing is dispatched unless a chat keyboard or the overlay is up.
        if (!blocksCursor()) return;

        ChatKeyboardHost chat = ChatKeyboardHost.active();
        ChatBinds chatBinds = ControlFlex.getChatBinds();
        // Chat-only actions fire only with a chat host; long-press and repeat-while-held slots are
        // skipped here so they do not also fire on the initial press edge.
        if (chat != null && chatBinds != null) {
            for (String action : ChatBinds.ACTIONS) {
                KeyboardBindings.Slot slot = chatBinds.get(action);
                if (slot.trigger() == TriggerMode.LONG_PRESS) continue;
                if (slot.repeatsWhileHeld()) continue;
                if (KeyboardShortcutMatcher.justActivated(slot.buttons(), current, previous)) {
                    chat.runChatShortcut(action);
                }
            }
        }

        KeyboardBindings bindings = ControlFlex.getKeyboardBindings();
        if (bindings == null) return;
        for (String action : KeyboardBindings.ACTIONS) {
            KeyboardBindings.Slot slot = bindings.get(action);
            // pressEdge decides, per slot and per whether analog input covers the action, if the
            // slot fires on a plain press edge; others are left to the hold or analog paths.
            if (!KeyboardHoldBindings.pressEdge(slot, bindings.analogCovered(action))) continue;
            if (KeyboardShortcutMatcher.justActivated(slot.buttons(), current, previous)) {
                runAction(action);
            }
        }
    }

    /**
     * Sends a keyboard action to the chat host if one is active, otherwise to the overlay, and
     * does nothing when neither exists.
     */
    private static void runAction(String action) {
        ChatKeyboardHost chat = ChatKeyboardHost.active();
        if (chat != null) {
            chat.runShortcut(action);
            return;
        }
        KeyboardLayer layer = KeyboardLayer.get();
        if (layer != null) layer.runShortcut(action);
    }

    /**
     * Returns true when the press was used: confirming in chat, pressing the selected overlay key,
     * or, with neither up, whatever KeyboardLayer.tryOpen reports for the current screen.
     */
    public static boolean consumePress() {
        ChatKeyboardHost chat = ChatKeyboardHost.active();
        if (chat != null) {
            chat.confirm();
            return true;
        }
        KeyboardLayer layer = KeyboardLayer.get();
        if (layer != null) {
            layer.pressSelected();
            return true;
        }
        Screen screen = MCCompat.getScreen(Minecraft.getInstance());
        return KeyboardLayer.tryOpen(screen);
    }

    /**
     * Order matters: an open overlay closes first, then an open list-edit menu in chat, and only
     * then is the chat screen itself closed by setting no screen; false means there was nothing to
     * back out of.
     */
    public static boolean consumeBack() {
        if (KeyboardLayer.isOpen()) {
            KeyboardLayer.close();
            return true;
        }
        ChatKeyboardHost chat = ChatKeyboardHost.active();
        if (chat != null && chat.closeListEditMenu()) return true;
        if (chat == null) return false;
        Minecraft mc = Minecraft.getInstance();
        if (mc != null) MCCompat.setScreen(mc, null);
        return true;
    }

    private static void tickChat(ChatKeyboardHost host, ControllerState state,
                                 Map<String, Boolean> current) {
        ChatBinds binds = ControlFlex.getChatBinds();
        KeyboardBindings kb = ControlFlex.getKeyboardBindings();

        // List-edit handling runs before stick and d-pad input, so directions in the same tick see
        // its updated menu state.
        host.tickListEdit(current);

        StickDirection left = StickDirection.fromAxes(state.leftStickX, state.leftStickY, STICK_DZ);
        // The repeat is ticked every frame, even with the stick centred, so it sees the release; a
        // fire only acts when a direction is still present.
        boolean leftFire = host.leftRepeat().tick(left != null, REPEAT_DELAY, REPEAT_INTERVAL);
        StickDirection right = StickDirection.fromAxes(state.rightStickX, state.rightStickY, STICK_DZ);
        boolean rightFire = host.rightRepeat().tick(right != null, REPEAT_DELAY, REPEAT_INTERVAL);
        // Whether focus sits on the keyboard region decides below if keycap-move bindings apply.
        boolean keyboard = host.focus().region() == ChatFocusController.Region.KEYBOARD;
        if (leftFire && left != null) tickAnalog(host, binds, kb, keyboard, stickButton(false, left), left);
        if (rightFire && right != null) tickAnalog(host, binds, kb, keyboard, stickButton(true, right), right);

        // A d-pad direction counts as down if either the raw controller state or the current
        // button map reports it.
        tickDpad(host, binds, kb, keyboard, host.dpadLeftRepeat(), "dpadLeft",
                state.dpadLeft || current.getOrDefault("dpadLeft", false), StickDirection.LEFT);
        tickDpad(host, binds, kb, keyboard, host.dpadRightRepeat(), "dpadRight",
                state.dpadRight || current.getOrDefault("dpadRight", false), StickDirection.RIGHT);
        tickDpad(host, binds, kb, keyboard, host.dpadUpRepeat(), "dpadUp",
                state.dpadUp || current.getOrDefault("dpadUp", false), StickDirection.UP);
        tickDpad(host, binds, kb, keyboard, host.dpadDownRepeat(), "dpadDown",
                state.dpadDown || current.getOrDefault("dpadDown", false), StickDirection.DOWN);

        tickHoldShortcuts(kb, current, host::shortcutHold, host::runShortcut);
    }

    /**
     * Ticks the repeat before checking the button, so releases reset it; a fire while released is
     * ignored.
     */
    private static void tickDpad(ChatKeyboardHost host, ChatBinds binds, KeyboardBindings kb,
                                 boolean keyboard, HoldRepeat repeat, String button, boolean down,
                                 StickDirection dir) {
        if (!repeat.tick(down, REPEAT_DELAY, REPEAT_INTERVAL)) return;
        if (!down) return;
        tickAnalog(host, binds, kb, keyboard, button, dir);
    }

    /**
     * Picks one handler in priority order: an open list-edit menu takes up/down and swallows
     * left/right; then suggestion stealing, keycap movement in the keyboard region,
     * region-specific up/down selection, and finally any analog-covered bindings for the button.
     */
    private static void tickAnalog(ChatKeyboardHost host, ChatBinds binds, KeyboardBindings kb,
                                   boolean keyboard, String button, StickDirection dir) {
        if (host == null || dir == null) return;
        boolean upDown = dir == StickDirection.UP || dir == StickDirection.DOWN;

        if (host.listEditMenuOpen()) {
            if (upDown) host.cycleListEditMenu(dir == StickDirection.UP);
            return;
        }

        if (upDown && binds != null && binds.usesSuggestStealButton(button)) {
            host.cycleSuggestion(dir == StickDirection.UP);
            return;
        }
        if (keyboard && kb != null && kb.usesKeycapMoveButton(button)) {
            host.moveKeycap(dir);
            return;
        }

        ChatFocusController.Region region = host.focus().region();
        if (upDown && binds != null) {
            if (region == ChatFocusController.Region.HISTORY && binds.usesHistSelectButton(button)) {
                // Up maps to -1 and down to +1, so up moves toward earlier entries in index order.
                host.moveHistory(dir == StickDirection.UP ? -1 : 1);
                return;
            }
            if (region == ChatFocusController.Region.QUICK && binds.usesQuickSelectButton(button)) {
                host.moveQuick(dir == StickDirection.UP ? -1 : 1);
                return;
            }
            if (region == ChatFocusController.Region.SUGGESTIONS && binds.usesSuggestSelectButton(button)) {
                host.cycleSuggestion(dir == StickDirection.UP);
                return;
            }
        }

        fireMatchingKbAnalog(host, kb, button);
        fireMatchingAnalog(host, binds, button);
    }

    /**
     * Runs every analog-covered keyboard action whose slot is exactly this single button; more
     * than one action can fire for the same button, and multi-button slots never match.
     */
    private static void fireMatchingKbAnalog(ChatKeyboardHost host, KeyboardBindings kb, String button) {
        if (host == null || kb == null || button == null) return;
        for (String action : KeyboardBindings.ACTIONS) {
            if (!kb.analogCovered(action)) continue;
            KeyboardBindings.Slot slot = kb.get(action);
            if (slot.buttons().size() != 1) continue;
            if (!button.equals(slot.buttons().get(0))) continue;
            host.runShortcut(action);
        }
    }

    /**
     * Same single-button match for chat actions, but only for slots set to repeat while held, so
     * each repeat fire from the stick or d-pad runs the action again.
     */
    private static void fireMatchingAnalog(ChatKeyboardHost host, ChatBinds binds, String button) {
        if (host == null || binds == null || button == null) return;
        for (String action : ChatBinds.ACTIONS) {
            if (!binds.analogCovered(action)) continue;
            KeyboardBindings.Slot slot = binds.get(action);
            if (!slot.repeatsWhileHeld()) continue;
            if (slot.buttons().size() != 1) continue;
            if (!button.equals(slot.buttons().get(0))) continue;
            host.runChatShortcut(action);
        }
    }

    /**
     * Builds the button id, for example the right stick pushed up gives "rightStickUp", so stick
     * directions can be matched against bindings like other buttons.
     */
    private static String stickButton(boolean right, StickDirection dir) {
        return switch (dir) {
            case UP -> right ? "rightStickUp" : "leftStickUp";
            case DOWN -> right ? "rightStickDown" : "leftStickDown";
            case LEFT -> right ? "rightStickLeft" : "leftStickLeft";
            case RIGHT -> right ? "rightStickRight" : "leftStickRight";
        };
    }

    /**
     * The overlay reads only the current button map for the d-pad, unlike the chat path, which
     * also checks the raw controller state.
     */
    private static void tickOverlay(KeyboardLayer layer, ControllerState state,
                                    Map<String, Boolean> current) {
        KeyboardBindings kb = ControlFlex.getKeyboardBindings();
        StickDirection left = StickDirection.fromAxes(state.leftStickX, state.leftStickY, STICK_DZ);
        if (layer.leftRepeat().tick(left != null, REPEAT_DELAY, REPEAT_INTERVAL)) {
            // Sticks move keycaps only when the keycap-move binding names that stick; otherwise a
            // stick fire has no effect on the overlay.
            if (left != null && kb != null && kb.usesKeycapMove("leftStick")) layer.moveKeycap(left);
        }
        StickDirection right = StickDirection.fromAxes(state.rightStickX, state.rightStickY, STICK_DZ);
        if (layer.rightRepeat().tick(right != null, REPEAT_DELAY, REPEAT_INTERVAL)) {
            if (right != null && kb != null && kb.usesKeycapMove("rightStick")) layer.moveKeycap(right);
        }

        // The last argument is the caret step used when the d-pad does not move keycaps: left
        // gives -1, right gives +1, and up and down give 0, so they do nothing in that case.
        tickOverlayDpad(layer, kb, layer.dpadLeftRepeat(),
                current.getOrDefault("dpadLeft", false), StickDirection.LEFT, -1);
        tickOverlayDpad(layer, kb, layer.dpadRightRepeat(),
                current.getOrDefault("dpadRight", false), StickDirection.RIGHT, 1);
        tickOverlayDpad(layer, kb, layer.dpadUpRepeat(),
                current.getOrDefault("dpadUp", false), StickDirection.UP, 0);
        tickOverlayDpad(layer, kb, layer.dpadDownRepeat(),
                current.getOrDefault("dpadDown", false), StickDirection.DOWN, 0);

        tickHoldShortcuts(kb, current, layer::shortcutHold, layer::runShortcut);
    }

    private static void tickHoldShortcuts(KeyboardBindings kb, Map<String, Boolean> current,
                                          Function<String, HoldRepeat> repeats, Consumer<String> run) {
        if (run == null) return;
        // KeyboardHoldBindings.tick returns the actions due this tick, using the per-action
        // HoldRepeat supplied by the keyboard, and each is run in returned order.
        for (String action : KeyboardHoldBindings.tick(kb, current, repeats, REPEAT_DELAY, REPEAT_INTERVAL)) {
            run.accept(action);
        }
    }

    private static void tickOverlayDpad(KeyboardLayer layer, KeyboardBindings kb, HoldRepeat repeat,
                                        boolean down, StickDirection dir, int caret) {
        if (!repeat.tick(down, REPEAT_DELAY, REPEAT_INTERVAL)) return;
        if (!down) return;
        if (kb != null && kb.usesKeycapMove("dpad")) {
            layer.moveKeycap(dir);
        } else if (caret != 0) {
            layer.moveCaret(caret);
        }
    }

    /**
     * Detects a rising edge on any button: pressed now and not pressed before, where a key missing
     * from previous counts as not pressed; a null current map gives false.
     */
    public static boolean anyButtonJustPressed(Map<String, Boolean> current,
                                               Map<String, Boolean> previous) {
        if (current == null) return false;
        for (Map.Entry<String, Boolean> e : current.entrySet()) {
            if (Boolean.TRUE.equals(e.getValue()) && !Boolean.TRUE.equals(previous.get(e.getKey()))) {
                return true;
            }
        }
        return false;
    }
}
