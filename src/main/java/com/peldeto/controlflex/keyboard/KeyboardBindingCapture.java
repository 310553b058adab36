package com.peldeto.controlflex.keyboard;

import com.peldeto.controlflex.ControlFlex;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Shared “press a button to assign” capture state for keyboard, chat and
 * quick-text bindings. While armed, newly pressed buttons are collected; once
 * every captured button has been released, the whole chord is committed.
 */
public final class KeyboardBindingCapture {

    /**
     * Action ID being captured; at most one of action, chatAction and quickIndex is set at a time,
     * which every arm method and cancel enforce.
     */
    private static String action;
    /** Chat action ID being captured; mutually exclusive with {@link #action}. */
    private static String chatAction;
    /** Quick-text slot index being captured, or -1 when not arming a quick-text row. */
    private static int quickIndex = -1;
    private static final List<String> captured = new ArrayList<>();

    private KeyboardBindingCapture() {}

    public static void armAction(String actionId) {
        action = actionId;
        chatAction = null;
        quickIndex = -1;
        // Each arm call starts a fresh chord, so buttons from an earlier, unfinished capture never
        // leak into the new target.
        captured.clear();
    }

    public static void armChat(String actionId) {
        action = null;
        chatAction = actionId;
        quickIndex = -1;
        captured.clear();
    }

    public static void armQuickText(int index) {
        action = null;
        chatAction = null;
        quickIndex = index;
        captured.clear();
    }

    public static void cancel() {
        action = null;
        chatAction = null;
        quickIndex = -1;
        captured.clear();
    }

    public static boolean armed() {
        return action != null || chatAction != null || quickIndex >= 0;
    }

    public static boolean armedAction(String actionId) {
        return actionId != null && actionId.equals(action);
    }

    public static boolean armedChat(String actionId) {
        return actionId != null && actionId.equals(chatAction);
    }

    public static boolean armedQuick(int index) {
        return quickIndex == index;
    }

    /** The buttons captured so far for the armed target. */
    public static List<String> capturedButtons() {
        // A copy, so callers cannot alter the chord being built.
        return List.copyOf(captured);
    }

    /** Gather newly-pressed buttons each game tick and commit once all of them are released. */
    public static void tick(Map<String, Boolean> current, Map<String, Boolean> previous) {
        // A null previous map is allowed: every button currently down then counts as newly
        // pressed.
        if (!armed() || current == null) return;
        for (Map.Entry<String, Boolean> e : current.entrySet()) {
            boolean down = Boolean.TRUE.equals(e.getValue());
            boolean was = previous != null && Boolean.TRUE.equals(previous.get(e.getKey()));
            // Only a released-to-pressed edge adds a button, so a button already held when arming
            // is ignored; duplicates are skipped so the chord keeps first-press order.
            if (down && !was && !captured.contains(e.getKey())) {
                captured.add(e.getKey());
            }
        }
        // Nothing pressed yet means there is nothing to commit; without this, an armed capture
        // would commit an empty chord on the first tick.
        if (captured.isEmpty()) return;
        boolean anyHeld = false;
        for (String b : captured) {
            // The chord commits only when every captured button is up, so a chord pressed over
            // several ticks, for example A then B, is captured as a whole.
            if (Boolean.TRUE.equals(current.get(b))) {
                anyHeld = true;
                break;
            }
        }
        if (!anyHeld) commit();
    }

    private static void commit() {
        // The target and chord are copied before cancel() clears them, because the assign calls
        // below need them after the state is reset.
        List<String> buttons = List.copyOf(captured);
        String committedAction = action;
        String committedChat = chatAction;
        int committedQuick = quickIndex;
        // Disarming before assigning means a later tick cannot commit the same chord again.
        cancel();
        KeyboardBindings bindings = ControlFlex.getKeyboardBindings();
        ChatBinds chat = ControlFlex.getChatBinds();
        QuickTextStore quick = ControlFlex.getQuickText();
        if (committedAction != null && bindings != null) {
            KeyboardBindings.Slot current = bindings.get(committedAction);
            // The existing trigger is kept; capture changes only the buttons. If assign refuses
            // the chord, the capture is still over and the old binding stays.
            bindings.assign(committedAction, buttons, current.trigger());
        } else if (committedChat != null && chat != null) {
            KeyboardBindings.Slot current = chat.get(committedChat);
            chat.assign(committedChat, buttons, current.trigger());
        } else if (committedQuick >= 0 && quick != null
                && committedQuick < quick.entries().size()) {
            QuickTextStore.Entry entry = quick.entries().get(committedQuick);
            quick.setBinding(committedQuick, buttons, entry.trigger());
        }
    }
}
