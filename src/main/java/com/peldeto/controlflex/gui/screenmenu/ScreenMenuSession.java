package com.peldeto.controlflex.gui.screenmenu;

import com.peldeto.controlflex.keyboard.HoldRepeat;
import com.peldeto.controlflex.util.ControlFlexLogger;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * State machine for the Screen Menu overlay.
 *
 * <ul>
 *   <li>{@link State#CLOSED} - not visible; screen events flow normally.</li>
 *   <li>{@link State#OPENING} - visible; activation suppressed (anti-insta-click).</li>
 *   <li>{@link State#OPEN} - visible; slot navigation and activation active.</li>
 * </ul>
 *
 * The slot list is frozen at {@link #open(int, List, long, String, boolean)}. The session closes when the
 * active screen no longer matches the one it was opened on.
 *
 * <p>Activation: the highlight is driven by nav actions and {@link #takePendingAction()} returns the
 * chosen slot's {@code actionId} once the session is closed; the caller dispatches it.</p>
 */
public final class ScreenMenuSession {

    public enum State { CLOSED, OPENING, OPEN }

    /** Anti-insta-click suppression window after open, in milliseconds. */
    public static final long OPEN_ANIM_MS = 120L;

    /**
     * Result of {@link #intercept}: whether the session handled (and the caller must swallow) the action.
     * {@code handled == false} means the event should flow normally.
     */
    public record Intercept(boolean handled) {
        public static final Intercept NONE = new Intercept(false);

        /** The action was handled by the session and must be swallowed. */
        static final Intercept SWALLOW = new Intercept(true);
    }

    /**
     * All session state is static; only one menu can exist at a time, and every field below is
     * restored to these initial values by close(), except wrap, openToken, pendingAction and
     * consumedThisTick.
     */
    private static State state = State.CLOSED;

    private static int menuId = -1;
    private static List<ScreenMenuSlot> slots = List.of();
    private static int highlighted = 0;
    private static String screenFqn = null;
    private static boolean holdMode = false;
    private static long openedAt = 0L;
    private static boolean wrap = true;
    /**
     * Never reset on close, so a renderer can compare tokens to tell a fresh open from a reopen of
     * the same menu id.
     */
    private static long openToken = 0L;
    /** {@code true} = mouse drives the highlight; keyboard/gamepad input turns it off. */
    private static boolean mouseHoverActive = false;
    /** Action captured on activation; handed out by {@link #takePendingAction()} after the session is closed. */
    private static String pendingAction = null;

    /**
     * Actions already seen by the session this tick, so the same action arriving from several hooks
     * does not move or activate twice.
     */
    private static final Set<String> consumedThisTick = new HashSet<>();

    // Hold-repeat gates for keyboard nav and stick; reset on open, close and release.
    private static final NavHoldGate NAV_UP = new NavHoldGate();
    private static final NavHoldGate NAV_DOWN = new NavHoldGate();
    private static final NavHoldGate STICK_UP = new NavHoldGate();
    private static final NavHoldGate STICK_DOWN = new NavHoldGate();
    /** Tick-based hold-repeat for held wheel buttons. */
    private static final HoldRepeat REPEAT_WHEEL_UP = new HoldRepeat();
    private static final HoldRepeat REPEAT_WHEEL_DOWN = new HoldRepeat();

    private ScreenMenuSession() {}

    public static State state() {
        return state;
    }

    public static boolean isOpen() {
        return state != State.CLOSED;
    }

    /** {@code true} while the menu is visible (OPENING or OPEN). */
    public static boolean blocksCursor() {
        return state != State.CLOSED;
    }

    public static int menuId() {
        return menuId;
    }

    /** Monotonic open id; advances only when the menu actually opens. */
    public static long openToken() {
        return openToken;
    }

    public static List<ScreenMenuSlot> slots() {
        return slots;
    }

    public static int highlighted() {
        return highlighted;
    }

    public static String screenFqn() {
        return screenFqn;
    }

    public static boolean holdMode() {
        return holdMode;
    }

    /** Slot under the nav highlight, or {@code null} when out of range / closed. */
    public static ScreenMenuSlot highlightedSlot() {
        if (highlighted < 0 || highlighted >= slots.size()) return null;
        return slots.get(highlighted);
    }

    /** Mouse hover drives the highlight; cleared by any keyboard/gamepad input. */
    public static boolean isMouseHoverActive() {
        return mouseHoverActive;
    }

    public static void noteMouseMoved() {
        mouseHoverActive = true;
    }

    /** Leaves mouse hover mode. */
    public static void noteGamepadInput() {
        mouseHoverActive = false;
    }

    /**
     * Opens the menu. Rejected (returns {@code false}, stays as is) when already open or when there are no slots.
     *
     * @param menuId menu to render
     * @param menuSlots resolved slots; the overlay renders and navigates exactly these
     * @param now open time (ms) used as the anchor for anti-insta-click
     * @param fqn fully-qualified name of the screen the menu was opened on (close-on-screen-change reference)
     * @param hold {@code true} for hold mode (closes on trigger release)
     */
    public static boolean open(int menuId, List<ScreenMenuSlot> menuSlots, long now, String fqn, boolean hold) {
        if (state != State.CLOSED) {
            return false;
        }
        // An empty menu is refused so that an open session always has at least one slot and
        // highlighted stays a valid index.
        if (menuSlots == null || menuSlots.isEmpty()) {
            return false;
        }
        state = State.OPENING;
        ScreenMenuSession.menuId = menuId;
        // The copy freezes the slot list; later changes to the caller's list do not reach the open
        // session.
        slots = List.copyOf(menuSlots);
        highlighted = 0;
        screenFqn = fqn;
        holdMode = hold;
        openedAt = now;
        openToken++;
        mouseHoverActive = false;
        pendingAction = null;
        // Clearing here lets the action that opened the menu, if seen again this tick, reach the
        // new session instead of being swallowed as a duplicate.
        consumedThisTick.clear();
        NAV_UP.reset();
        NAV_DOWN.reset();
        STICK_UP.reset();
        STICK_DOWN.reset();
        ControlFlexLogger.logInfo("[ScreenMenu] open menu=" + menuId + " fqn=" + fqn + " hold=" + hold + " slots="
                + menuSlots.size());
        return true;
    }

    /**
     * Handles the trigger release edge. A hold-mode menu whose opening trigger was released is closed.
     * Tap-mode menus ignore release.
     *
     * @return {@code true} when the menu was closed by this release
     */
    public static boolean onTriggerReleased(int menuId) {
        if (state == State.CLOSED) {
            return false;
        }
        // A release of some other menu's trigger must not close this one.
        if (!holdMode || menuId != ScreenMenuSession.menuId) {
            return false;
        }
        close("hold_release");
        return true;
    }

    /** Nav wrap mode (default {@code true}). */
    public static void configure(boolean wrapEnabled) {
        wrap = wrapEnabled;
    }

    public static void close() {
        close("external");
    }

    /** Drops the pending action and, if open, logs and resets the session state. No-op otherwise. */
    public static void close(String reason) {
        // Cleared before the closed check, so closing an already closed session still discards an
        // undispatched action.
        pendingAction = null;
        if (state == State.CLOSED) {
            return;
        }
        ControlFlexLogger.logInfo("[ScreenMenu] close menu=" + menuId + " reason=" + reason + " state=" + state
                + " hold=" + holdMode + " openFor=" + (openedAt == 0L ? 0L : (System.currentTimeMillis() - openedAt))
                + "ms fqn=" + screenFqn);
        state = State.CLOSED;
        menuId = -1;
        slots = List.of();
        highlighted = 0;
        screenFqn = null;
        holdMode = false;
        openedAt = 0L;
        mouseHoverActive = false;
        resetRepeats();
        NAV_UP.reset();
        NAV_DOWN.reset();
        STICK_UP.reset();
        STICK_DOWN.reset();
        ScreenMenuMask.restorePointer();
    }

    /**
     * Transitions OPENING to OPEN after the anti-insta-click window and closes if the active screen changed.
     */
    public static void tick(long now, String fqn) {
        if (state == State.CLOSED) {
            return;
        }
        // A null name always closes, even if the menu was opened with a null name.
        if (fqn == null || !fqn.equals(screenFqn)) {
            close("tick screen_changed fqn=" + fqn + " openedOn=" + screenFqn);
            return;
        }
        // For example, opened at 1000 ms, the state turns OPEN on the first tick at 1120 ms or
        // later.
        if (state == State.OPENING && (now - openedAt) >= OPEN_ANIM_MS) {
            state = State.OPEN;
        }
    }

    /** Clears the per-tick consumed-action set. */
    public static void clearTickState() {
        consumedThisTick.clear();
    }

    /**
     * Intercepts a tick-level action. An action already seen this tick is swallowed. While open,
     * {@code gui_back} closes, {@code gui_press} activates the highlighted slot once {@code OPEN} is reached,
     * up/down actions move the highlight, and every other action is swallowed.
     */
    public static Intercept intercept(String actionId, long now) {
        if (actionId == null) {
            return Intercept.NONE;
        }
        // Consume once per tick: the same action can be intercepted from several hooks; act only once.
        if (!consumedThisTick.add(actionId)) {
            return Intercept.SWALLOW;
        }
        if (state == State.CLOSED) {
            return Intercept.NONE;
        }
        noteGamepadInput();

        if ("gui_press".equals(actionId)) {
            // During OPENING a press is swallowed rather than passed through, so the click that
            // opened the menu cannot activate a slot.
            if (state != State.OPEN) {
                return Intercept.SWALLOW;
            }
            // Activate the highlighted slot; if there is none, just close.
            ScreenMenuSlot hovered = highlightedSlot();
            String action = hovered == null ? null : hovered.actionId();
            // close() clears pendingAction, so the action must be stored after closing, not
            // before.
            close("dispatch");
            pendingAction = action;
            return Intercept.SWALLOW;
        }
        // gui_back closes the menu and is swallowed.
        if ("gui_back".equals(actionId)) {
            close("gui_back");
            return Intercept.SWALLOW;
        }
        if (isUp(actionId)) {
            // Wheel notches step every time; keyboard nav steps only when its hold gate allows.
            if (isWheel(actionId) || NAV_UP.shouldMove(now)) {
                moveHighlight(-1);
            }
            return Intercept.SWALLOW;
        }
        if (isDown(actionId)) {
            if (isWheel(actionId) || NAV_DOWN.shouldMove(now)) {
                moveHighlight(1);
            }
            return Intercept.SWALLOW;
        }
        // While open, unrecognised actions are still swallowed so they do not reach the screen
        // underneath.
        return Intercept.SWALLOW;
    }

    /** Reset the held-direction anchor on physical key-up so the next press is the first step. */
    public static void onNavReleased(String actionId) {
        if ("slot_navi_up".equals(actionId)) {
            NAV_UP.reset();
        } else if ("slot_navi_down".equals(actionId)) {
            NAV_DOWN.reset();
        }
    }

    /** Mouse-click activation: closes and flags the slot's action for later dispatch. */
    public static boolean takeSlot(int slotIndex) {
        // Only OPEN accepts clicks; an index outside the frozen list is rejected without closing.
        if (state != State.OPEN || slotIndex < 0 || slotIndex >= slots.size()) {
            return false;
        }
        String action = slots.get(slotIndex).actionId();
        close("mouse_click");
        pendingAction = action;
        return true;
    }

    /** Returns and clears the action flagged on activation, or {@code null} if none / still open. */
    public static String takePendingAction() {
        if (state != State.CLOSED) {
            return null; // wait until closed so the action runs outside the overlay
        }
        String action = pendingAction;
        pendingAction = null;
        return action;
    }

    /** Stick: rate-limited up/down highlight step. Returns true if stepped. */
    public static boolean scrollByStick(float y, long now) {
        if (state == State.CLOSED) {
            STICK_UP.reset();
            STICK_DOWN.reset();
            return false;
        }
        // The 0.3 dead zone keeps stick drift from stepping; moving to the opposite direction or
        // centre resets the other gate so the next push steps at once.
        if (y <= -0.3f) { // up
            STICK_DOWN.reset();
            if (STICK_UP.shouldMove(now)) {
                noteGamepadInput();
                moveHighlight(-1);
                return true;
            }
        } else if (y >= 0.3f) { // down
            STICK_UP.reset();
            if (STICK_DOWN.shouldMove(now)) {
                noteGamepadInput();
                moveHighlight(1);
                return true;
            }
        } else {
            STICK_UP.reset();
            STICK_DOWN.reset();
        }
        return false;
    }

    /**
     * Discrete wheel: one step per notch, same path as keyboard nav (incl. wrap), never gated.
     * Leaves mouse hover mode. Returns the step count (positive = down), or 0 when nothing moved.
     */
    public static int wheelStep(int notches) {
        if (state == State.CLOSED || notches == 0) {
            return 0;
        }
        noteGamepadInput();
        // Each notch is a separate step, so with wrap on, 5 notches in a 3-slot menu from slot 0
        // lands on slot 2.
        for (int i = 0, n = Math.abs(notches); i < n; i++) {
            moveHighlight(notches > 0 ? 1 : -1);
        }
        // Returns the requested count even when wrap is off and the highlight stopped at an edge.
        return notches;
    }

    /** Wheel actions step without the hold gate. */
    private static boolean isWheel(String actionId) {
        return "mouse_wheel_up".equals(actionId) || "mouse_wheel_down".equals(actionId);
    }

    private static boolean isUp(String actionId) {
        return "slot_navi_up".equals(actionId) || "mouse_wheel_up".equals(actionId)
                || "cycle_opt_forward".equals(actionId);
    }

    private static boolean isDown(String actionId) {
        return "slot_navi_down".equals(actionId) || "mouse_wheel_down".equals(actionId)
                || "cycle_opt_backward".equals(actionId);
    }

    /**
     * Once-per-tick wheel hold-repeat sampling. Holding a wheel button steps the highlight repeatedly,
     * every {@code wheelRepeatMs} converted to ticks.
     */
    public static void tickRepeat(boolean wheelUpHeld, boolean wheelDownHeld, int wheelRepeatMs) {
        if (state == State.CLOSED) {
            resetRepeats();
            return;
        }
        // Repeat interval in ticks (50 ms per tick), at least one.
        int wheelTicks = Math.max(1, Math.round(Math.max(1, wheelRepeatMs) / 50.0f));
        boolean wheelUp = REPEAT_WHEEL_UP.tickHeld(wheelUpHeld, wheelTicks, wheelTicks);
        boolean wheelDown = REPEAT_WHEEL_DOWN.tickHeld(wheelDownHeld, wheelTicks, wheelTicks);
        // Both directions held at once step up then down, leaving the highlight where it was
        // unless it sits at a non-wrapping edge.
        if (wheelUp) {
            moveHighlight(-1);
        }
        if (wheelDown) {
            moveHighlight(1);
        }
    }

    private static void resetRepeats() {
        REPEAT_WHEEL_UP.reset();
        REPEAT_WHEEL_DOWN.reset();
    }

    private static void moveHighlight(int delta) {
        int size = slots.size();
        if (size == 0) {
            highlighted = 0;
            return;
        }
        int next = highlighted + delta;
        // With wrap off the highlight clamps at the ends; with wrap on it jumps to the other end.
        if (next < 0) {
            next = wrap ? size - 1 : 0;
        } else if (next >= size) {
            next = wrap ? 0 : size - 1;
        }
        highlighted = next;
    }

    /** Test reset: drops session state (singleton). */
    static void resetForTest() {
        close();
        pendingAction = null;
        mouseHoverActive = false;
        consumedThisTick.clear();
        // Unlike close(), this also restores the default wrap mode.
        wrap = true;
    }
}
