package com.peldeto.controlflex.keyboard;

import org.lwjgl.glfw.GLFW;

/**
 * Decides when the on-screen keyboard should appear.
 *
 * <p>Three facts decide it:
 * <ul>
 *   <li><b>What did the user just do?</b> ({@link #lastActionFromGamepad}) — the controller's chat
 *       action vs. a physical key. Only the controller action can raise the keyboard.</li>
 *   <li><b>Which UI is active?</b> ({@link #uiMode}) — gamepad vs KBM. The overlay is gated on
 *       this (gamepad-only).</li>
 *   <li><b>Which chat window is open?</b> Set via {@link #beginChatWindow}, which decides once, at
 *       open, whether that window shows the keyboard.</li>
 * </ul>
 * Appearance = <em>(controller was last used when the chat window opened)</em> together with the
 * enable and controller switches.
 */
public final class OnScreenKeyboardGate {
    private static final String CHAT_ACTION = "chat";

    public enum UiMode { GAMEPAD, KBM }

    private static final OnScreenKeyboardGate INSTANCE = new OnScreenKeyboardGate();

    /**
     * Starts enabled to mirror the config default until setEnabled syncs the stored value.
     */
    private boolean enabled = true;
    private boolean controllerEnabled = true;
    private UiMode uiMode = UiMode.KBM;
    // Did the user last use the controller's chat action rather than the keyboard?
    private boolean lastActionFromGamepad = false;
    // The chat window currently tracked, or null.
    private Object chatWindow = null;
    // Decision captured when the tracked chat window opened; null when no window is tracked.
    private Boolean chatWindowShows = null;

    public static OnScreenKeyboardGate get() {
        return INSTANCE;
    }

    /** True when the user enabled the keyboard in settings (default on). */
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /** Whether controller input is enabled. */
    public void setControllerEnabled(boolean controllerEnabled) {
        this.controllerEnabled = controllerEnabled;
    }

    /** Marks the UI as gamepad-driven. */
    public void markGamepadUi() {
        uiMode = UiMode.GAMEPAD;
    }

    /** Marks the UI as keyboard-mouse driven (the mirror of {@link #markGamepadUi}). */
    public void markKbmUi() {
        uiMode = UiMode.KBM;
    }

    /**
     * A physical keyboard key was pressed. A real keypress means the keyboard is in use, so it
     * switches to KBM mode and clears the "last used the controller" flag.
     */
    public void noteKbmKey() {
        uiMode = UiMode.KBM;
        lastActionFromGamepad = false;
    }

    /**
     * A controller action was performed. Only the chat action counts: it switches to gamepad mode
     * and marks the controller as last used.
     */
    public void noteGamepadAction(String actionId) {
        // Any other controller action leaves both the UI mode and the last-used flag untouched.
        if (!CHAT_ACTION.equals(actionId)) return;
        uiMode = UiMode.GAMEPAD;
        lastActionFromGamepad = true;
    }

    /** Did the user last use the controller's chat action? */
    public boolean lastActionFromGamepad() {
        return lastActionFromGamepad;
    }

    /**
     * A chat window opened. Re-entry of the same window keeps the result computed when it first
     * opened; a new window captures whether the controller was last used (and the switches are on).
     * The flag is one-shot: it is cleared here, so later windows need a fresh controller action.
     */
    public void beginChatWindow(Object window) {
        // Comparison is by identity, so re-opening the same window object keeps its first decision
        // and does not consume the flag again.
        if (window == null || chatWindow == window) return;
        chatWindow = window;
        // The switches are checked here at open and again in shouldShow, so turning a switch off
        // hides the keyboard immediately, but turning it back on cannot show it for a window that
        // opened while it was off.
        chatWindowShows = lastActionFromGamepad && switchesOn();
        // One-shot: this window's open has now decided; clear it so no later window reuses it.
        lastActionFromGamepad = false;
    }

    /**
     * A screen was closed. While another screen is current and a chat window is tracked, the
     * cached decision is kept; otherwise it is cleared.
     */
    public void endChatWindow(Object currentScreen) {
        // Both a current screen and a tracked window must exist to keep the decision; closing to
        // no screen always clears it.
        if (currentScreen != null && chatWindow != null) return;
        forgetChatWindow();
    }

    /** Clears the tracked chat window, its cached decision and the controller flag. */
    public void forgetChatWindow() {
        chatWindow = null;
        chatWindowShows = null;
        // Also clears the last-used flag, so a controller chat action made just before a close
        // does not carry over to the next window.
        lastActionFromGamepad = false;
    }

    /** Whether the keyboard enable switch is on. */
    public boolean isEnabled() {
        return enabled;
    }

    /** The current UI mode (defaults to {@link UiMode#KBM}). */
    public UiMode uiMode() {
        return uiMode;
    }

    /** True when the on-screen keyboard should be drawn for the tracked chat window. */
    public boolean shouldShow() {
        // A null decision, meaning no tracked window, reads as false.
        return switchesOn() && Boolean.TRUE.equals(chatWindowShows);
    }

    /** True when the overlay may be drawn: the switches are on and the UI is gamepad-driven. */
    public boolean shouldShowOverlay() {
        // Unlike shouldShow this does not need a tracked chat window, only gamepad mode.
        return switchesOn() && uiMode == UiMode.GAMEPAD;
    }

    /** Whether an already-open overlay may remain open. */
    public boolean shouldKeepOverlay() {
        // Ignores the UI mode, so a keyboard keypress switching to KBM does not close an overlay
        // that is already open.
        return switchesOn();
    }

    /**
     * True for a physical key press: a press action with a real (non-zero) scancode that was not
     * injected by the on-screen keyboard.
     */
    public static boolean isPhysicalKeyPress(int action, int scancode, boolean injecting) {
        // A scancode of zero and injected events are both excluded, so the on-screen keyboard's
        // own synthetic keys never flip the mode to KBM.
        return action == GLFW.GLFW_PRESS && scancode != 0 && !injecting;
    }

    private boolean switchesOn() {
        return enabled && controllerEnabled;
    }
}
