/*
 * Turns controller and keyboard input into binding ids while the binding GUI waits for one, in two
 * modes: combo capture for an action and layer, and a single-button filter pick that hands one id
 * to a callback. The GUI calls startCapture or startFilterPick, then tick every frame and
 * handleKeyPressed for each key. Controller input is read from the input poller and reduced to
 * rising edges against the previous frame, while keys go through a static code-to-name table.
 * finalizeCapture sends a finished combo to a working-copy consumer, a Virtual KBM consumer or the
 * live BindingRegistry, in that order of priority. Combo capture holds the BindingMapper capture
 * lock under one owner name, and each path that ends it releases the lock before any consumer
 * runs.
 */
package com.peldeto.controlflex.gui.handler;

import com.peldeto.controlflex.ControlFlex;
import com.peldeto.controlflex.binding.ActionBinding;
import com.peldeto.controlflex.binding.ActionId;
import com.peldeto.controlflex.binding.BackButtonKeyPolicy;
import com.peldeto.controlflex.binding.BindingKeyboardIds;
import com.peldeto.controlflex.binding.BindingMapper;
import com.peldeto.controlflex.binding.BindingRegistry;
import com.peldeto.controlflex.binding.ButtonId;
import com.peldeto.controlflex.binding.TriggerEventMatcher;
import com.peldeto.controlflex.binding.TriggerMode;
import com.peldeto.controlflex.compat.ModCompatManager;
import com.peldeto.controlflex.gui.radial.RadialMenuManager;
import com.peldeto.controlflex.input.ControllerState;
import com.peldeto.controlflex.input.InputPoller;
import com.peldeto.controlflex.util.ControlFlexLogger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Consumer;

import net.minecraft.client.resources.language.I18n;

import org.lwjgl.glfw.GLFW;

/**
 * Handles controller button capture for the binding GUI.
 *
 * <p>When the user clicks "Capture" for an action, this handler listens
 * for controller button input and builds up a combo (e.g., A then Y).
 * Capture finalizes when:</p>
 * <ul>
 *   <li>The combo window expires without new presses (500ms)</li>
 *   <li>The capture times out (10 seconds)</li>
 *   <li>The capture is dismissed while buttons are already recorded</li>
 * </ul>
 * 
 * <p>Also handles keyboard key capture for the same purpose.</p>
 */
public class BindingCaptureHandler {

    /** Owner passed to {@link BindingMapper#acquireCapturingBinding} while the binding GUI owns capture. */
    private static final String CAPTURE_OWNER = "BindingCapture";

    /**
     * Receives short warnings during keyboard capture (e.g. out-of-range key, conflicts). Empty when unused.
     */
    private Consumer<String> keyboardRejectListener = s -> {};

    /** Register a listener to surface keyboard-capture rejections (out-of-range keys etc.) in the GUI. */
    public void setKeyboardRejectListener(Consumer<String> listener) {
        // A null listener is replaced by a no-op, so the rest of the class can call
        // keyboardRejectListener without a null check.
        this.keyboardRejectListener = (listener != null) ? listener : s -> {};
    }

    // ═══════════════════════════════════════════════════════════════════════
    //  Key code → keyboard binding id mapping
    // ═══════════════════════════════════════════════════════════════════════

    private static final Map<Integer, String> GLFW_KEY_NAMES = new HashMap<>();
    /**
     * The static block below fills GLFW_KEY_NAMES with integer codes mapped to key names, then
     * inverts it into GLFW_KEY_CODES. glfwKeyToBindingId reads the forward table and
     * bindingIdToGlfwKey reads the inverted one.
     */
    private static final Map<String, Integer> GLFW_KEY_CODES;

    static {
        // F1–F24
        for (int i = 1; i <= 24; i++) {
            // F1 to F12 occupy 58 to 69, and F13 to F24 occupy 104 to 115.
            GLFW_KEY_NAMES.put(i <= 12 ? 58 + i - 1 : 104 + i - 13, "F" + i);
        }
        // F25 takes the code just after F24, which the loop above puts at 115.
        GLFW_KEY_NAMES.put(116, "F25");

        // Numpad
        GLFW_KEY_NAMES.put(98, "KP_0");
        // KP_1 through KP_9 take 89 through 97, for example KP_5 gets 89 + 5 - 1 = 93. KP_0 sits
        // apart at 98.
        for (int i = 1; i <= 9; i++) {
            GLFW_KEY_NAMES.put(89 + i - 1, "KP_" + i);
        }
        GLFW_KEY_NAMES.put(99, "KP_DOT");
        GLFW_KEY_NAMES.put(84, "KP_DIV");
        GLFW_KEY_NAMES.put(85, "KP_MUL");
        GLFW_KEY_NAMES.put(86, "KP_SUB");
        GLFW_KEY_NAMES.put(87, "KP_ADD");
        GLFW_KEY_NAMES.put(88, "KP_ENTER");
        GLFW_KEY_NAMES.put(103, "KP_EQ");

        // Letters A–Z (output as uppercase)
        for (int i = 0; i < 26; i++) {
            // 'A' gets 4 and each later letter one more, so 'C' gets 4 + 2 = 6 and 'Z' gets 29.
            GLFW_KEY_NAMES.put(4 + i, String.valueOf((char) ('A' + i)));
        }

        // Number row 0–9
        for (int i = 1; i <= 9; i++) {
            // Digits 1 to 9 take 30 to 38, for example 9 gets 30 + 9 - 1 = 38. Zero is placed
            // after them at 39.
            GLFW_KEY_NAMES.put(30 + i - 1, String.valueOf(i));
        }
        GLFW_KEY_NAMES.put(39, "0");

        // Common keys
        GLFW_KEY_NAMES.put(41, "ESCAPE");
        GLFW_KEY_NAMES.put(40, "ENTER");
        GLFW_KEY_NAMES.put(43, "TAB");
        GLFW_KEY_NAMES.put(42, "BACKSPACE");
        GLFW_KEY_NAMES.put(73, "INSERT");
        GLFW_KEY_NAMES.put(76, "DELETE");
        GLFW_KEY_NAMES.put(75, "PAGE_UP");
        GLFW_KEY_NAMES.put(78, "PAGE_DOWN");
        GLFW_KEY_NAMES.put(74, "HOME");
        GLFW_KEY_NAMES.put(77, "END");
        GLFW_KEY_NAMES.put(82, "UP");
        GLFW_KEY_NAMES.put(81, "DOWN");
        GLFW_KEY_NAMES.put(80, "LEFT");
        GLFW_KEY_NAMES.put(79, "RIGHT");
        GLFW_KEY_NAMES.put(57, "CAPS_LOCK");
        GLFW_KEY_NAMES.put(71, "SCROLL_LOCK");
        GLFW_KEY_NAMES.put(83, "NUM_LOCK");
        GLFW_KEY_NAMES.put(225, "LSHIFT");
        GLFW_KEY_NAMES.put(224, "LCTRL");
        GLFW_KEY_NAMES.put(226, "LALT");
        GLFW_KEY_NAMES.put(227, "LSUPER");
        GLFW_KEY_NAMES.put(229, "RSHIFT");
        GLFW_KEY_NAMES.put(228, "RCTRL");
        GLFW_KEY_NAMES.put(230, "RALT");
        GLFW_KEY_NAMES.put(231, "RSUPER");
        GLFW_KEY_NAMES.put(70, "PRTSC");
        GLFW_KEY_NAMES.put(72, "PAUSE");
        GLFW_KEY_NAMES.put(118, "MENU");

        // Punctuation keys
        GLFW_KEY_NAMES.put(53, "GRAVE");
        GLFW_KEY_NAMES.put(45, "MINUS");
        GLFW_KEY_NAMES.put(46, "EQUAL");
        GLFW_KEY_NAMES.put(47, "LBRACKET");
        GLFW_KEY_NAMES.put(48, "RBRACKET");
        GLFW_KEY_NAMES.put(49, "BACKSLASH");
        GLFW_KEY_NAMES.put(51, "SEMICOLON");
        GLFW_KEY_NAMES.put(52, "APOSTROPHE");
        GLFW_KEY_NAMES.put(54, "COMMA");
        GLFW_KEY_NAMES.put(55, "PERIOD");
        GLFW_KEY_NAMES.put(56, "SLASH");
        GLFW_KEY_NAMES.put(44, "SPACE");
        GLFW_KEY_NAMES.put(100, "WORLD_1");
        GLFW_KEY_NAMES.put(135, "WORLD_2");

        // Every name in the forward table is distinct, so the inverted map holds exactly one code
        // per name and nothing is overwritten.
        GLFW_KEY_CODES = new HashMap<>();
        for (Map.Entry<Integer, String> e : GLFW_KEY_NAMES.entrySet()) {
            GLFW_KEY_CODES.put(e.getValue(), e.getKey());
        }
    }

    /** All keyboard binding ids ({@code key_*}) that can be stored. */
    public static List<String> allKeyboardBindingIds() {
        // Only names from the static table are listed. Ids produced by the GLFW-name fallback in
        // glfwKeyToBindingId never appear here.
        List<String> out = new ArrayList<>(GLFW_KEY_NAMES.size());
        // The TreeSet sorts the names alphabetically, so the result has a stable order, for
        // example key_A, key_APOSTROPHE, key_B.
        for (String name : new TreeSet<>(GLFW_KEY_NAMES.values())) {
            out.add("key_" + name);
        }
        return out;
    }

    /** Map a captured key code to a {@code key_*} binding id. */
    public static String glfwKeyToBindingId(int keyCode) {
        // Zero and negative codes never map to an id. handleKeyPressed filters codes 0 to 8
        // earlier as mouse buttons.
        if (keyCode <= 0) {
            return null;
        }
        // The table is checked first, so a listed code always gets its fixed name, whatever the
        // current keyboard layout.
        String name = GLFW_KEY_NAMES.get(keyCode);
        if (name != null) {
            return "key_" + name;
        }
        // Fallback: ask GLFW for the key's name.
        // Keys missing from the table fall back to the GLFW name, upper-cased. Such ids are not in
        // the reverse table, so bindingIdToGlfwKey returns 0 for them.
        String lwjglName = GLFW.glfwGetKeyName(keyCode, 0);
        // GLFW.glfwGetKeyName returns null for keys it has no printable name for, and the method
        // then yields null as well.
        if (lwjglName != null && !lwjglName.isEmpty()) {
            return "key_" + lwjglName.toUpperCase();
        }
        return null;
    }

    /** Map a {@code key_*} binding id to a key code, or 0 when unknown. */
    public static int bindingIdToGlfwKey(String bindingId) {
        // Anything without the key_ prefix, including controller button ids, maps to 0 rather than
        // failing.
        if (bindingId == null || !bindingId.startsWith("key_")) {
            return 0;
        }
        // substring(4) drops the four-character key_ prefix, so key_PAGE_UP looks up PAGE_UP.
        String keyName = bindingId.substring(4);
        Integer code = GLFW_KEY_CODES.get(keyName);
        return code != null ? code : 0;
    }

    // ── Capture state ────────────────────────────────────────────────────

    private String awaitingActionId = null;
    /**
     * A non-null awaitingActionId is what marks combo capture as open. awaitingLayer names the
     * layer that finalizeCapture writes to in the registry.
     */
    private String awaitingLayer = null;
    private long awaitStartTime = 0;
    /**
     * Measured from awaitStartTime. tick finalizes whatever has been collected once more than
     * 10000 ms have passed. The clock restarts whenever continueCaptureAfterComboWindow opens a
     * fresh capture.
     */
    private static final long AWAIT_TIMEOUT_MS = 10000;

    /**
     * Ordered list of captured ids, with no repeats within one combo. Entries can be digital
     * buttons, analog directions or key_ ids.
     */
    private final List<String> comboButtons = new ArrayList<>();
    private long lastComboButtonTime = 0;
    /**
     * A new press at least this long after the previous one starts a new combo. The controller
     * path also finalizes once strictly more than this has passed. For example, A at 0 ms and Y at
     * 300 ms give [A, Y], and a B at 900 ms commits [A, Y] and starts [B].
     */
    private static final long COMBO_WINDOW_MS = 500;

    // ── Single-button filter-pick mode ──────────────────────────────────
    private boolean filterPickActive;
    /**
     * Filter pick is separate from combo capture: it does not set awaitingActionId, and it ends
     * after one id is delivered.
     */
    private Consumer<String> filterPickConsumer;

    // ── Virtual KBM capture mode ─────────────────────────────────────────
    private Consumer<ActionBinding> vkbmCaptureConsumer;

    // ── Working-copy capture mode: result goes to the caller's consumer
    //     rather than the live registry. ─────────────────────────────────
    private Consumer<ActionBinding> workingCopyConsumer;
    /**
     * The mode given to the binding sent to workingCopyConsumer. continueCaptureAfterComboWindow
     * restores it together with the consumer.
     */
    private TriggerMode workingCopyMode;

    // ── Edge detection for GUI capture ───────────────────────────────────
    private final Set<String> blockedUntilRelease = new HashSet<>();
    /**
     * blockedUntilRelease holds digital buttons that were already down when capture began. They
     * are ignored until they are seen released. prevDigitalDown holds the buttons that were down
     * on the last processed frame, and is used for rising-edge detection.
     */
    private final Set<String> prevDigitalDown = new HashSet<>();
    /**
     * Previous analog values. A trigger or stick direction counts only on the frame it crosses the
     * threshold, not while it stays past it.
     */
    private float prevLeftTrigger = 0.0f, prevRightTrigger = 0.0f;
    private float prevLeftStickX = 0.0f, prevLeftStickY = 0.0f;
    private float prevRightStickX = 0.0f, prevRightStickY = 0.0f;
    /**
     * Triggers count at 0.5 and above. Sticks count at 0.5 and above, or -0.5 and below, on either
     * axis.
     */
    private static final float CAPTURE_TRIGGER_THRESHOLD = 0.5f;
    private static final float CAPTURE_STICK_THRESHOLD = 0.5f;

    // ═══════════════════════════════════════════════════════════════════════
    //  Capture lifecycle
    // ═══════════════════════════════════════════════════════════════════════

    public void startCapture(String actionId, String layer) {
        // Uses the poller's current state as the held-input snapshot, or null when there is no
        // poller, in which case nothing is blocked.
        startCapture(actionId, layer, pollerStateOrNull());
    }

    /**
     * Package-private overload that takes the held-input snapshot directly instead of reading it
     * from the poller.
     */
    void startCapture(String actionId, String layer, ControllerState heldSnapshot) {
        // Ending an open capture first goes through dismissCapture. If the previous capture had
        // buttons, they are committed and their consumer fires before the new capture's state is
        // set.
        if (awaitingActionId != null) {
            dismissCapture();
        }
        // Both routing consumers are cleared here. This is why startVirtualKbmCapture and
        // startWorkingCopyCapture set their consumer only after calling this method.
        vkbmCaptureConsumer = null;
        workingCopyConsumer = null;
        workingCopyMode = null;
        stopFilterPickInternal();

        this.awaitingActionId = actionId;
        this.awaitingLayer = layer;
        // The timeout clock and combo state start fresh. lastComboButtonTime of 0 is harmless
        // because the combo-window checks only apply once comboButtons is non-empty.
        awaitStartTime = System.currentTimeMillis();
        comboButtons.clear();
        lastComboButtonTime = 0;

        // Snapshot held inputs so they don't auto-capture on the first frame.
        snapshotHeldInputs(heldSnapshot);

        // Suppress keyboard/mouse bindings while capturing.
        BindingMapper mapper = ControlFlex.getBindingMapper();
        // Every path that ends capture releases the lock under the same CAPTURE_OWNER string.
        if (mapper != null) {
            mapper.acquireCapturingBinding(CAPTURE_OWNER);
        }
    }

    /**
     * Start capture mode for Virtual KBM, which passes the result to
     * {@code onCaptured} instead of the live BindingRegistry.
     */
    public void startVirtualKbmCapture(String actionId, String layer, Consumer<ActionBinding> onCaptured) {
        // The consumer must be set after startCapture, because startCapture nulls
        // vkbmCaptureConsumer.
        startCapture(actionId, layer);
        // Captures sent this way always use TriggerMode.PRESS, as set in finalizeCapture.
        this.vkbmCaptureConsumer = onCaptured;
    }

    /**
     * Start capture mode that writes the result to an explicit
     * {@code onCaptured} consumer rather than the live registry.
     * {@code null} is passed on cancel/clear. The new binding uses
     * {@code existingMode}, or {@link TriggerMode#PRESS} when it is null.
     */
    public void startWorkingCopyCapture(String actionId, String layer, TriggerMode existingMode,
                                        Consumer<ActionBinding> onCaptured) {
        startCapture(actionId, layer);
        // The fallback happens here, so workingCopyMode is never null while a working-copy capture
        // is open.
        this.workingCopyMode = existingMode != null ? existingMode : TriggerMode.PRESS;
        this.workingCopyConsumer = onCaptured;
    }

    /** True while a Virtual KBM-routed capture is in progress. */
    public boolean isVkbmCaptureActive() {
        return awaitingActionId != null && vkbmCaptureConsumer != null;
    }

    /** True while a working-copy-routed capture is in progress. */
    public boolean isWorkingCopyCaptureActive() {
        return awaitingActionId != null && workingCopyConsumer != null;
    }

    /**
     * Build the binding the working-copy consumer would receive for the
     * given capture state, without touching the live registry. Returns
     * {@code null} when there are no captured buttons.
     *
     * <p>When {@code snapshotMode} is null the helper defaults to
     * {@link TriggerMode#PRESS}.</p>
     *
     * @param actionId     the fully-qualified action id
     * @param capturedButtons the list the capture handler accumulated
     * @param snapshotMode the working-copy snapshot mode for the action;
     *                     null triggers the PRESS fallback
     * @return an {@link ActionBinding} carrying a copy of the captured
     *         buttons and the resolved mode, or null if nothing was
     *         captured
     */
    static ActionBinding commitWorkingCopy(String actionId,
            List<String> capturedButtons, TriggerMode snapshotMode) {
        // An empty capture gives null, which the consumer receives the same way as a cancel.
        if (capturedButtons == null || capturedButtons.isEmpty()) return null;
        TriggerMode mode = snapshotMode != null ? snapshotMode : TriggerMode.PRESS;
        // The list is copied because finalizeCapture clears comboButtons right after this returns.
        return new ActionBinding(actionId, new ArrayList<>(capturedButtons), mode);
    }

    /**
     * Escape-style ending: a non-empty combo is committed, and an empty one is cancelled, so
     * consumers receive null.
     */
    public void dismissCapture() {
        // An active filter pick is stopped without delivering anything to its consumer.
        if (filterPickActive) {
            stopFilterPickInternal();
            return;
        }
        if (awaitingActionId == null) return;

        // finalizeCapture routes the buttons to whichever consumer or registry is set.
        if (!comboButtons.isEmpty()) {
            finalizeCapture();
        } else {
            clearCapture();
        }
    }

    /**
     * Cancels without committing anything. Both routing consumers, if set, receive null.
     */
    public void clearCapture() {
        stopFilterPickInternal();

        // Read and null both consumers before releasing the capture lock.
        Consumer<ActionBinding> vkbmCb = vkbmCaptureConsumer;
        vkbmCaptureConsumer = null;
        Consumer<ActionBinding> workingCb = workingCopyConsumer;
        workingCopyConsumer = null;
        workingCopyMode = null;
        awaitingActionId = null;
        awaitingLayer = null;
        comboButtons.clear();

        // stopFilterPickInternal has already cleared this set, and this line repeats it.
        blockedUntilRelease.clear();

        BindingMapper mapper = ControlFlex.getBindingMapper();
        if (mapper != null) {
            mapper.releaseCapturingBinding(CAPTURE_OWNER);
        }

        // Fire consumers after the lock release.
        if (vkbmCb != null) vkbmCb.accept(null);
        if (workingCb != null) workingCb.accept(null);
    }

    /**
     * True only for combo capture. Filter pick is reported by isFilterPickActive.
     */
    public boolean isCapturing() {
        return awaitingActionId != null;
    }

    public boolean isFilterPickActive() {
        return filterPickActive;
    }

    /**
     * Uses the poller's current state so buttons held at this moment do not count as the pick.
     */
    public void startFilterPick(Consumer<String> onButton) {
        startFilterPick(onButton, pollerStateOrNull());
    }

    /**
     * Switches to filter pick. Any combo in progress is dropped without being committed.
     */
    void startFilterPick(Consumer<String> onButton, ControllerState heldSnapshot) {
        // Clearing awaitingActionId means tick and handleKeyPressed take the filter-pick branches
        // from now on.
        awaitingActionId = null;
        awaitingLayer = null;
        comboButtons.clear();

        // Filter-pick does not hold the capture lock.
        BindingMapper mapper = ControlFlex.getBindingMapper();
        // The lock is released first because filter pick runs without it.
        if (mapper != null) {
            mapper.releaseCapturingBinding(CAPTURE_OWNER);
        }

        filterPickActive = true;
        filterPickConsumer = onButton;

        // The snapshot comes last so blockedUntilRelease and the previous analog values describe
        // the state at the moment the pick began.
        snapshotHeldInputs(heldSnapshot);
    }

    public void stopFilterPick() {
        stopFilterPickInternal();
    }

    /**
     * Also clears blockedUntilRelease, so a later capture must take a new snapshot before its held
     * buttons are ignored again.
     */
    private void stopFilterPickInternal() {
        filterPickActive = false;
        filterPickConsumer = null;
        blockedUntilRelease.clear();
    }

    public String getAwaitingActionId() {
        return awaitingActionId;
    }

    public String getAwaitingLayer() {
        return awaitingLayer;
    }

    /**
     * Returns the live list, not a copy. Callers see it change during capture and see it cleared
     * when capture ends.
     */
    public List<String> getComboButtons() {
        return comboButtons;
    }

    // ═══════════════════════════════════════════════════════════════════════
    //  Per-tick / per-frame dispatch
    // ═══════════════════════════════════════════════════════════════════════

    public void tick() {
        // Filter pick takes precedence over combo capture. In normal use the two are never active
        // together, since each start method clears the other mode.
        if (filterPickActive) {
            tickFilterPick();
            return;
        }
        if (awaitingActionId == null) return;

        // The timeout commits whatever was collected. With no buttons, finalizeCapture still
        // closes the capture, and a routing consumer receives null.
        if (System.currentTimeMillis() - awaitStartTime > AWAIT_TIMEOUT_MS) {
            finalizeCapture();
            return;
        }

        // Combo-window finalization happens inside checkControllerInputFrom, so it only runs when
        // SDL3 is initialized and a controller is connected.
        checkControllerInput();
    }

    /**
     * Returns true when Escape was used to end a filter pick or a capture, so the caller can skip
     * its own Escape handling.
     */
    public boolean handleEscape() {
        if (filterPickActive) {
            stopFilterPickInternal();
            return true;
        }
        if (awaitingActionId != null) {
            dismissCapture();
            return true;
        }
        return false;
    }

    /**
     * Returns true when the key was consumed by capture or filter pick, and false when neither
     * mode is active or a capture key has no id.
     */
    public boolean handleKeyPressed(int keyCode) {
        // Mouse buttons arrive via this same callback; consume them without
        // producing a binding (we only accept keyboard captures).
        if (isMouseButtonCode(keyCode)) {
            // Codes 0 to 8 are consumed while either mode is active, and never reach
            // glfwKeyToBindingId here.
            return filterPickActive || awaitingActionId != null;
        }

        // In filter pick, an allowed key is delivered and ends the pick, a disallowed key shows a
        // warning, and a key with no id is ignored. All three return true.
        if (filterPickActive) {
            String keyId = glfwKeyToBindingId(keyCode);
            if (keyId != null && BindingKeyboardIds.isAllowedInUserBinding(keyId)) {
                fireFilterPick(keyId);
            } else if (keyId != null && !BindingKeyboardIds.isAllowedInUserBinding(keyId)) {
                rejectOutOfRange(keyId);
            }
            return true;
        }

        // Below this point combo capture is active.
        if (awaitingActionId == null) return false;

        String keyId = glfwKeyToBindingId(keyCode);
        // Returning false for an unknown key lets the caller handle it normally.
        if (keyId == null) return false;

        // ControlFlex's own actions don't accept keyboard keys.
        if (ActionId.isControlFlexOwnAction(awaitingActionId)) {
            keyboardRejectListener.accept(
                    tr("controlflex.binding.capture.reject_keyboard_for_own_action"));
            // Returning true still consumes the key, so it does not also reach the screen.
            return true;
        }

        // Keys outside the allowed user-binding set are refused with a localized message.
        if (!BindingKeyboardIds.isAllowedInUserBinding(keyId)) {
            rejectOutOfRange(keyId);
            return true;
        }

        // The key joins the combo by the same window rule the controller path uses, but with >=
        // where the controller finalize test uses >.
        ControlFlexLogger.logInfo("[BindingCapture] Keyboard key captured: " + keyId);
        // With a non-empty combo whose last press is at least 500 ms old, the old combo is
        // committed and a fresh capture for the same action and layer begins with this key.
        if (!comboButtons.isEmpty() && (System.currentTimeMillis() - lastComboButtonTime) >= COMBO_WINDOW_MS) {
            continueCaptureAfterComboWindow();
            comboButtons.add(keyId);
            lastComboButtonTime = System.currentTimeMillis();
            if (BackButtonKeyPolicy.get().isTypingKey(keyId)) {
                keyboardRejectListener.accept(
                        tr("controlflex.binding.capture.warn_typing_shared"));
            }
        } else if (!comboButtons.contains(keyId)) {
            // Inside the window a repeated key is ignored, but still consumed. A new key extends
            // the combo and restarts the window.
            comboButtons.add(keyId);
            lastComboButtonTime = System.currentTimeMillis();
            if (BackButtonKeyPolicy.get().isTypingKey(keyId)) {
                keyboardRejectListener.accept(
                        tr("controlflex.binding.capture.warn_typing_shared"));
            }
        }
        // The typing-key warning above is only advice: the key has already been added to the
        // combo.
        return true;
    }

    /**
     * Surface a "keyboard key out of range" rejection to the GUI listener. Picks the localized
     * message ({@code controlflex.binding.capture.reject_key_out_of_range}) parameterised with
     * the key label.
     */
    private void rejectOutOfRange(String keyId) {
        // The message takes the label text as its argument, not the raw key_ id.
        String label = keyboardKeyLabel(keyId);
        keyboardRejectListener.accept(
                tr("controlflex.binding.capture.reject_key_out_of_range", label));
    }

    /** Localized label for a keyboard binding id, built from the name without its {@code key_} prefix. */
    static String keyboardKeyLabel(String keyId) {
        // A null id gives an empty suffix, and an id without the prefix is used whole. For
        // example, key_F5 gives F5 and leftTrigger stays leftTrigger.
        String suffix = keyId != null && keyId.startsWith("key_") ? keyId.substring(4)
                : keyId == null ? "" : keyId;
        return tr("controlflex.binding.capture.keyboard_key_label", suffix);
    }

    /** True for codes 0..8, which are treated as mouse buttons. */
    static boolean isMouseButtonCode(int keyCode) {
        // Checked before any key lookup in handleKeyPressed. Negative codes fall outside this
        // range.
        return keyCode >= 0 && keyCode <= 8;
    }

    /**
     * Localized string, falling back to the key itself when {@link I18n#get} fails.
     */
    private static String tr(String key, Object... args) {
        // With no arguments the plain I18n.get overload is used. Any Throwable, including one
        // raised while language data is unavailable, returns the raw key so the GUI still shows
        // some text.
        try {
            return (args.length == 0) ? I18n.get(key) : I18n.get(key, args);
        } catch (Throwable t) {
            return key;
        }
    }

    /**
     * Closing commits a non-empty combo, and clearCapture then resets everything and releases the
     * lock. With an empty combo, clearCapture sends null to any routing consumer.
     */
    public void finalizeBeforeClose() {
        stopFilterPickInternal();
        // After finalizeCapture the consumers are already null, so the clearCapture that follows
        // does not call them a second time.
        if (awaitingActionId != null && !comboButtons.isEmpty()) {
            finalizeCapture();
        }
        // Runs in every case, so the lock is released even when nothing was captured.
        clearCapture();
    }

    /**
     * Scroll input ends capture (the wheel is not a button). Dismisses
     * combo-capture and stops filter-pick.
     */
    public void exitCaptureOnScroll() {
        // A combo with buttons is committed, and an empty one is cancelled, following
        // dismissCapture.
        if (awaitingActionId != null) {
            dismissCapture();
        }
        if (filterPickActive) {
            stopFilterPick();
        }
    }

    /**
     * Delivers one id, then ends filter pick whether or not a consumer was set.
     */
    private void fireFilterPick(String buttonId) {
        if (filterPickConsumer != null && buttonId != null) {
            filterPickConsumer.accept(buttonId);
        }
        stopFilterPickInternal();
    }

    /**
     * Without SDL3 or a poller, filter pick waits for keyboard input or an explicit stop.
     */
    private void tickFilterPick() {
        if (!ControlFlex.isSDL3Initialized()) return;
        InputPoller poller = ControlFlex.getInputPoller();
        if (poller == null) return;
        tickFilterPickFrom(poller.getControllerState());
    }

    /**
     * Checks run in a fixed order: digital buttons in ButtonId.ALL_DIGITAL order, then left
     * trigger, right trigger, left stick and right stick directions. Only the first rising edge is
     * delivered.
     */
    private void tickFilterPickFrom(ControllerState state) {
        // A disconnect drops the held-button block, so every button must be released and pressed
        // again after reconnecting.
        if (state == null || !state.isConnected) {
            blockedUntilRelease.clear();
            return;
        }

        // Runs first so that a blocked button released since the last frame can register on its
        // next press.
        releaseHeldDigitalThatAreUp(state);

        // 1. Digital buttons — first rising edge fires the filter pick.
        for (String btn : ButtonId.ALL_DIGITAL) {
            if (allowDigitalPress(btn, state)) {
                fireFilterPick(btn);
                updatePrevInputState(state);
                return;
            }
        }

        // 2. Analog triggers — first rising edge.
        boolean ltJustCrossed = state.leftTrigger >= CAPTURE_TRIGGER_THRESHOLD && prevLeftTrigger < CAPTURE_TRIGGER_THRESHOLD;
        boolean rtJustCrossed = state.rightTrigger >= CAPTURE_TRIGGER_THRESHOLD && prevRightTrigger < CAPTURE_TRIGGER_THRESHOLD;
        // Previous values are stored before returning, so the same crossing cannot fire again on
        // the next frame if the mode is reused.
        if (ltJustCrossed) {
            fireFilterPick("leftTrigger");
            updatePrevInputState(state);
            return;
        }
        if (rtJustCrossed) {
            fireFilterPick("rightTrigger");
            updatePrevInputState(state);
            return;
        }

        // 3. Analog stick directions — first rising edge.
        boolean lsUpJustCrossed = state.leftStickY <= -CAPTURE_STICK_THRESHOLD && prevLeftStickY > -CAPTURE_STICK_THRESHOLD;
        // Negative Y is treated as up and positive as down. For example, prevLeftStickY of -0.3
        // followed by -0.7 is an up crossing, while -0.7 followed by -0.8 is not.
        boolean lsDownJustCrossed = state.leftStickY >= CAPTURE_STICK_THRESHOLD && prevLeftStickY < CAPTURE_STICK_THRESHOLD;
        boolean lsLeftJustCrossed = state.leftStickX <= -CAPTURE_STICK_THRESHOLD && prevLeftStickX > -CAPTURE_STICK_THRESHOLD;
        boolean lsRightJustCrossed = state.leftStickX >= CAPTURE_STICK_THRESHOLD && prevLeftStickX < CAPTURE_STICK_THRESHOLD;
        boolean rsUpJustCrossed = state.rightStickY <= -CAPTURE_STICK_THRESHOLD && prevRightStickY > -CAPTURE_STICK_THRESHOLD;
        boolean rsDownJustCrossed = state.rightStickY >= CAPTURE_STICK_THRESHOLD && prevRightStickY < CAPTURE_STICK_THRESHOLD;
        boolean rsLeftJustCrossed = state.rightStickX <= -CAPTURE_STICK_THRESHOLD && prevRightStickX > -CAPTURE_STICK_THRESHOLD;
        boolean rsRightJustCrossed = state.rightStickX >= CAPTURE_STICK_THRESHOLD && prevRightStickX < CAPTURE_STICK_THRESHOLD;

        // At most one stick direction is picked per frame, even on a diagonal.
        if (lsUpJustCrossed) { fireFilterPick("leftStickUp"); updatePrevInputState(state); return; }
        if (lsDownJustCrossed) { fireFilterPick("leftStickDown"); updatePrevInputState(state); return; }
        if (lsLeftJustCrossed) { fireFilterPick("leftStickLeft"); updatePrevInputState(state); return; }
        if (lsRightJustCrossed) { fireFilterPick("leftStickRight"); updatePrevInputState(state); return; }

        if (rsUpJustCrossed) { fireFilterPick("rightStickUp"); updatePrevInputState(state); return; }
        if (rsDownJustCrossed) { fireFilterPick("rightStickDown"); updatePrevInputState(state); return; }
        if (rsLeftJustCrossed) { fireFilterPick("rightStickLeft"); updatePrevInputState(state); return; }
        if (rsRightJustCrossed) { fireFilterPick("rightStickRight"); updatePrevInputState(state); return; }

        // The previous state is updated even when nothing crossed, so the next frame compares
        // against this one.
        updatePrevInputState(state);
    }

    /**
     * Same guards as tickFilterPick. If either fails, neither presses nor the combo-window
     * finalize are checked this frame.
     */
    private void checkControllerInput() {
        if (!ControlFlex.isSDL3Initialized()) return;
        InputPoller poller = ControlFlex.getInputPoller();
        if (poller == null) return;
        checkControllerInputFrom(poller.getControllerState());
    }

    /**
     * Adds at most one digital button per frame and returns. Otherwise it adds any trigger or
     * stick crossings, then ends the combo once the window has passed.
     */
    private void checkControllerInputFrom(ControllerState state) {
        // Returning early also skips the window check at the end, so with no controller a combo
        // ends only by timeout, dismiss, or a key press after the window.
        if (state == null || !state.isConnected) {
            blockedUntilRelease.clear();
            return;
        }
        // Has to run before allowDigitalPress so that released buttons leave the block.
        releaseHeldDigitalThatAreUp(state);

        // Only the first newly pressed digital button in ALL_DIGITAL order is handled this frame.
        // Others pressed in the same frame are already recorded in prevDigitalDown and will not
        // count later.
        for (String btn : ButtonId.ALL_DIGITAL) {
            if (!allowDigitalPress(btn, state)) {
                continue;
            }
            // Same rule as the keyboard path: a press at least 500 ms after the last one commits
            // the old combo and starts a new combo with this button.
            if (!comboButtons.isEmpty() && (System.currentTimeMillis() - lastComboButtonTime) >= COMBO_WINDOW_MS) {
                continueCaptureAfterComboWindow();
                comboButtons.add(btn);
                lastComboButtonTime = System.currentTimeMillis();
            } else if (!comboButtons.contains(btn)) {
                comboButtons.add(btn);
                lastComboButtonTime = System.currentTimeMillis();
            }
            // Returning here skips the finalize check for this frame, since a button was just
            // recorded.
            updatePrevInputState(state);
            return;
        }

        // Left trigger wins when both triggers cross in the same frame. The right trigger's
        // previous value is then stored past the threshold, so it is not added later.
        boolean ltJustCrossed = state.leftTrigger >= CAPTURE_TRIGGER_THRESHOLD && prevLeftTrigger < CAPTURE_TRIGGER_THRESHOLD;
        boolean rtJustCrossed = state.rightTrigger >= CAPTURE_TRIGGER_THRESHOLD && prevRightTrigger < CAPTURE_TRIGGER_THRESHOLD;
        // Triggers are added to the combo with no window check, so they never split a combo the
        // way digital buttons and keys do.
        if (ltJustCrossed) {
            addAnalogToCombo("leftTrigger");
            updatePrevInputState(state);
            return;
        }
        if (rtJustCrossed) {
            addAnalogToCombo("rightTrigger");
            updatePrevInputState(state);
            return;
        }

        // Stick crossings use the same rising-edge test as filter pick, with negative Y meaning
        // up.
        boolean lsUpJustCrossed = state.leftStickY <= -CAPTURE_STICK_THRESHOLD && prevLeftStickY > -CAPTURE_STICK_THRESHOLD;
        boolean lsDownJustCrossed = state.leftStickY >= CAPTURE_STICK_THRESHOLD && prevLeftStickY < CAPTURE_STICK_THRESHOLD;
        boolean lsLeftJustCrossed = state.leftStickX <= -CAPTURE_STICK_THRESHOLD && prevLeftStickX > -CAPTURE_STICK_THRESHOLD;
        boolean lsRightJustCrossed = state.leftStickX >= CAPTURE_STICK_THRESHOLD && prevLeftStickX < CAPTURE_STICK_THRESHOLD;
        boolean rsUpJustCrossed = state.rightStickY <= -CAPTURE_STICK_THRESHOLD && prevRightStickY > -CAPTURE_STICK_THRESHOLD;
        boolean rsDownJustCrossed = state.rightStickY >= CAPTURE_STICK_THRESHOLD && prevRightStickY < CAPTURE_STICK_THRESHOLD;
        boolean rsLeftJustCrossed = state.rightStickX <= -CAPTURE_STICK_THRESHOLD && prevRightStickX > -CAPTURE_STICK_THRESHOLD;
        boolean rsRightJustCrossed = state.rightStickX >= CAPTURE_STICK_THRESHOLD && prevRightStickX < CAPTURE_STICK_THRESHOLD;

        // Up and down exclude each other, but the X and Y axes are checked separately. A left
        // stick moving from rest to (0.6, -0.6) adds both leftStickUp and leftStickRight in one
        // frame.
        if (lsUpJustCrossed) addAnalogToCombo("leftStickUp");
        else if (lsDownJustCrossed) addAnalogToCombo("leftStickDown");
        // Like triggers, stick directions are added through addAnalogToCombo and never split a
        // combo.
        if (lsLeftJustCrossed) addAnalogToCombo("leftStickLeft");
        else if (lsRightJustCrossed) addAnalogToCombo("leftStickRight");

        if (rsUpJustCrossed) addAnalogToCombo("rightStickUp");
        else if (rsDownJustCrossed) addAnalogToCombo("rightStickDown");
        if (rsLeftJustCrossed) addAnalogToCombo("rightStickLeft");
        else if (rsRightJustCrossed) addAnalogToCombo("rightStickRight");

        // Stored before the finalize check so the next frame's edges are measured from this frame.
        updatePrevInputState(state);

        // Strictly greater than 500 ms: a combo whose last press was exactly 500 ms ago stays open
        // on this frame.
        if (!comboButtons.isEmpty() && (System.currentTimeMillis() - lastComboButtonTime) > COMBO_WINDOW_MS) {
            finalizeCapture();
        }
    }

    /**
     * Ignores duplicates and restarts the combo window only when something new is added.
     */
    private void addAnalogToCombo(String triggerId) {
        if (!comboButtons.contains(triggerId)) {
            comboButtons.add(triggerId);
            lastComboButtonTime = System.currentTimeMillis();
        }
    }

    /**
     * Commits the current combo and reopens capture for the same action and layer, keeping the
     * routing consumers so the next combo goes to the same place.
     */
    private void continueCaptureAfterComboWindow() {
        String pendingActionId = awaitingActionId;
        String pendingLayer = awaitingLayer;
        Consumer<ActionBinding> vkbm = vkbmCaptureConsumer;
        Consumer<ActionBinding> working = workingCopyConsumer;
        TriggerMode workingMode = workingCopyMode;
        // finalizeCapture nulls the fields, so they are saved to locals first.
        finalizeCapture();
        // startCapture takes a new held-input snapshot, which blocks the button that triggered
        // this call until it is released. The caller then adds that button to the new combo
        // itself.
        startCapture(pendingActionId, pendingLayer);
        // Consumers are restored after startCapture because startCapture clears them.
        if (vkbm != null) {
            vkbmCaptureConsumer = vkbm;
        }
        if (working != null) {
            workingCopyConsumer = working;
            workingCopyMode = workingMode;
        }
    }

    /**
     * Records analog values and the set of digital buttons that are down, which the next frame's
     * rising-edge tests compare against.
     */
    private void updatePrevInputState(ControllerState state) {
        prevLeftTrigger = state.leftTrigger;
        prevRightTrigger = state.rightTrigger;
        prevLeftStickX = state.leftStickX;
        prevLeftStickY = state.leftStickY;
        prevRightStickX = state.rightStickX;
        prevRightStickY = state.rightStickY;
        // The set is rebuilt from scratch, so a button released this frame leaves it right away.
        prevDigitalDown.clear();
        for (String btn : ButtonId.ALL_DIGITAL) {
            if (state.isButtonPressed(btn)) {
                prevDigitalDown.add(btn);
            }
        }
    }

    /**
     * Unlike tick's paths, this does not check SDL3 initialization. It only needs a poller.
     */
    private ControllerState pollerStateOrNull() {
        InputPoller poller = ControlFlex.getInputPoller();
        if (poller == null) return null;
        return poller.getControllerState();
    }

    /**
     * Digital buttons held now are blocked until released. Analog inputs are not blocked: storing
     * their current values as previous means an input already past the threshold does not count as
     * a crossing.
     */
    private void snapshotHeldInputs(ControllerState state) {
        blockedUntilRelease.clear();
        if (state == null || !state.isConnected) {
            return;
        }
        // With a null or disconnected state nothing is blocked and the previous values stay as
        // they were.
        for (String btn : ButtonId.ALL_DIGITAL) {
            if (state.isButtonPressed(btn)) {
                blockedUntilRelease.add(btn);
            }
        }
        // Also fills prevDigitalDown, which blocks held buttons a second way until their next
        // rising edge.
        updatePrevInputState(state);
    }

    /**
     * A missing or disconnected controller clears the block entirely rather than keeping stale
     * entries.
     */
    private void releaseHeldDigitalThatAreUp(ControllerState state) {
        if (state == null || !state.isConnected) {
            blockedUntilRelease.clear();
            return;
        }
        // A blocked button leaves the set as soon as one frame shows it up. Its next press then
        // counts as a normal rising edge.
        blockedUntilRelease.removeIf(btn -> !state.isButtonPressed(btn));
    }

    /**
     * A press counts only if the button is not blocked, is down now, and was up on the previous
     * frame.
     */
    private boolean allowDigitalPress(String buttonId, ControllerState state) {
        return !blockedUntilRelease.contains(buttonId)
                && state.isButtonPressed(buttonId)
                && !prevDigitalDown.contains(buttonId);
    }

    // ═══════════════════════════════════════════════════════════════════════
    //  Direct state input
    // ═══════════════════════════════════════════════════════════════════════

    /** Feed a ControllerState through the capture/filter-pick path. */
    void ingestControllerState(ControllerState state) {
        // Lets a caller supply the controller state directly instead of reading the poller,
        // bypassing the SDL3 and poller checks. It also skips tick's timeout test.
        if (filterPickActive) {
            tickFilterPickFrom(state);
            return;
        }
        // With neither mode active, the state is ignored and the previous-frame values are not
        // updated.
        if (awaitingActionId != null) {
            checkControllerInputFrom(state);
        }
    }

    /**
     * Routes the combo in priority order: working-copy consumer, then Virtual KBM consumer, then
     * the live registry. Each route resets capture state and releases the lock.
     */
    private void finalizeCapture() {
        // For the two consumer routes, the binding is built first, state is reset, the lock is
        // released, and the consumer is called last.
        if (workingCopyConsumer != null) {
            Consumer<ActionBinding> cb = workingCopyConsumer;
            // commitWorkingCopy copies comboButtons, so the binding is unaffected by the clear
            // below.
            ActionBinding committed = commitWorkingCopy(awaitingActionId,
                    comboButtons, workingCopyMode);
            workingCopyConsumer = null;
            workingCopyMode = null;
            awaitingActionId = null;
            awaitingLayer = null;
            comboButtons.clear();
            // Release the capture lock before the consumer fires.
            BindingMapper mapper = ControlFlex.getBindingMapper();
            if (mapper != null) mapper.releaseCapturingBinding(CAPTURE_OWNER);
            cb.accept(committed);
            return;
        }
        // Virtual KBM results always use PRESS, ignoring any stored or default mode.
        if (vkbmCaptureConsumer != null) {
            Consumer<ActionBinding> cb = vkbmCaptureConsumer;
            // An empty combo sends null, which the consumer sees the same way as a cancel.
            ActionBinding captured = comboButtons.isEmpty() ? null
                : new ActionBinding(awaitingActionId, new ArrayList<>(comboButtons), TriggerMode.PRESS);
            vkbmCaptureConsumer = null;
            awaitingActionId = null;
            awaitingLayer = null;
            comboButtons.clear();
            BindingMapper mapper = ControlFlex.getBindingMapper();
            if (mapper != null) mapper.releaseCapturingBinding(CAPTURE_OWNER);
            cb.accept(captured);
            return;
        }
        // Without an action id or a layer there is nothing to write. State is reset and the lock
        // released without touching the registry.
        if (awaitingActionId == null || awaitingLayer == null) {
            awaitingActionId = null;
            awaitingLayer = null;
            comboButtons.clear();
            BindingMapper mapper = ControlFlex.getBindingMapper();
            if (mapper != null) {
                mapper.releaseCapturingBinding(CAPTURE_OWNER);
            }
            return;
        }
        // An empty combo, or a missing registry, writes nothing, but the reset and lock release
        // below still run.
        if (!comboButtons.isEmpty()) {
            BindingRegistry registry = ControlFlex.getBindingRegistry();
            if (registry != null) {
                // The mode is resolved in steps: start with PRESS, take the stored binding's mode
                // if there is one, otherwise a configured default if not null, then force HOLD for
                // phase-persistent actions, then clamp for radial-menu-open actions.
                TriggerMode mode = TriggerMode.PRESS;
                ActionBinding existingBinding = registry.getStoredBinding(awaitingActionId, awaitingLayer);
                if (existingBinding != null) {
                    mode = existingBinding.getTriggerMode();
                }
                // The configured default applies only to an action with no stored binding, so a
                // rebind keeps the mode the user already had.
                if (!registry.hasStoredBinding(awaitingActionId, awaitingLayer)) {
                    TriggerMode configuredDefaultMode = ModCompatManager.getInstance()
                            .defaultModeOf(awaitingActionId, awaitingLayer);
                    if (configuredDefaultMode != null) {
                        mode = configuredDefaultMode;
                    }
                }
                // Phase-persistent actions are always stored as HOLD.
                if (ModCompatManager.getInstance().isPhasePersistentAction(awaitingActionId)) {
                    mode = TriggerMode.HOLD;
                }
                // The clamp runs after the HOLD override, so its result is the final mode for
                // radial-menu-open actions.
                if (ActionId.isRadialMenuOpen(awaitingActionId)) {
                    mode = TriggerEventMatcher.clampRadialMenuMode(mode);
                }
                // The new binding takes comboButtons itself, and the clear below runs after the
                // registry write and save.
                ActionBinding binding = new ActionBinding(awaitingActionId, comboButtons, mode);
                // The new binding replaces the one stored for this action on this layer.
                registry.setActionBinding(awaitingActionId, binding, awaitingLayer);
                if (ActionId.isRadialMenuOpen(awaitingActionId)) {
                    // Sync the radial menu's mode with the captured binding.
                    RadialMenuManager.getInstance()
                            .applyModeFromBinding(ActionId.radialMenuIndex(awaitingActionId), mode);
                }
                // Called before comboButtons is cleared below, because it reads the same list.
                warnIfLayerSwitchConflict(registry, awaitingActionId, awaitingLayer, comboButtons);
                // Bindings are saved immediately after each committed capture.
                registry.saveBindings();
            }
        }
        // Reached for both empty and written combos, ending capture and releasing the lock.
        awaitingActionId = null;
        awaitingLayer = null;
        comboButtons.clear();

        BindingMapper mapper = ControlFlex.getBindingMapper();
        if (mapper != null) {
            mapper.releaseCapturingBinding(CAPTURE_OWNER);
        }
    }

    /**
     * Warn when a phase-persistent action is bound to a button that already
     * hosts a bound Layer-Switch on the same layer.
     */
    private void warnIfLayerSwitchConflict(BindingRegistry registry,
            String actionId, String layer, List<String> capturedButtons) {
        // Only phase-persistent actions are checked. Others return without warning.
        if (!ModCompatManager.getInstance().isPhasePersistentAction(actionId)) {
            return;
        }
        // The captured ids are put into a set for membership tests against each layer-switch
        // binding's buttons.
        Set<String> captured = new TreeSet<>(capturedButtons);
        // Only bound layer-switch actions on the same layer are compared. Unbound ones are
        // skipped.
        for (Map.Entry<String, ActionBinding> entry
                : registry.getActionBindingsForLayer(layer).entrySet()) {
            if (!ActionId.isLayerSwitch(entry.getKey())) {
                continue;
            }
            ActionBinding other = entry.getValue();
            if (!other.isBound()) {
                continue;
            }
            for (String btn : other.getControllerButtons()) {
                if (captured.contains(btn)) {
                    // Uses I18n.get directly, without the fallback that tr provides.
                    keyboardRejectListener.accept(I18n.get(
                            "controlflex.binding.warn.layer_switch_conflict_with_ppa"));
                    // Returns after the first overlap, so at most one warning is shown per
                    // capture.
                    return;
                }
            }
        }
    }
}
