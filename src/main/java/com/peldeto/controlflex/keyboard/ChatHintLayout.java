package com.peldeto.controlflex.keyboard;

import com.peldeto.controlflex.binding.TriggerMode;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Pure hint-bar layout math for the chat screen footer, unit-testable.
 * Given the chat binds, the keyboard bindings and the screen's state, it
 * returns the chips to draw, in display order:
 *
 * <ul>
 *   <li><b>Chat</b> — suggestion, list, focus, settings and keyboard binds,
 *       each shown as a chord of button glyphs.</li>
 *   <li><b>KeyboardBindings</b> — cursor move, space, send and delete; the
 *       {@code clear} chip is shown only while there is text to act on.</li>
 * </ul>
 *
 * <p>{@link #visibleCount} answers from the measured chip widths.
 * {@link #deviceSelectChip} builds a directional pad/stick selector chip;
 * {@link #pairChips} builds the chips for an action pair, showing a button
 * shared by both chords only once.</p>
 */
public final class ChatHintLayout {

    /** One gap between adjacent chips. */
    public static final int CHIP_GAP = 14;

    /**
     * Translation keys for chip labels, passed through as the chip's label rather than shown as
     * text.
     */
    public static final String HINT_HISTORY = "controlflex.hint.history";
    public static final String HINT_LIST = "controlflex.hint.list";
    public static final String HINT_PICK = "controlflex.hint.pick";
    public static final String HINT_SUGGEST = "controlflex.hint.suggest";
    public static final String HINT_COMPLETE = "controlflex.hint.complete";
    public static final String HINT_SPACE = "controlflex.hint.space";
    public static final String HINT_DELETE = "controlflex.hint.delete";
    public static final String HINT_CLEAR = "controlflex.hint.clear";
    public static final String HINT_QUICK = "controlflex.hint.quick";
    public static final String HINT_CURSOR = "controlflex.hint.cursor";
    public static final String HINT_FOCUS = "controlflex.hint.focus";
    public static final String HINT_KEYS = "controlflex.hint.keys";
    public static final String HINT_KEYBOARD = "controlflex.hint.keyboard";
    public static final String HINT_SETTINGS = "controlflex.hint.settings";
    public static final String HINT_CONFIRM = "controlflex.hint.confirm";
    public static final String HINT_EDIT = "controlflex.hint.edit";
    public static final String HINT_BACK = "controlflex.hint.back";
    /**
     * Device names accepted by the glyph lookups, alongside whatever else the select-device
     * collections hold.
     */
    public static final String LEFT_STICK = "leftStick";
    public static final String RIGHT_STICK = "rightStick";

    private ChatHintLayout() {
    }

    /** One hint: button glyphs joined by {@code joiner}, with a label key. */
    public record Chip(List<String> buttons, String joiner, String label) {
        /**
         * Normalises nulls so renderers never check: no buttons becomes an empty list, joiner
         * defaults to "+", label to "". The buttons list is copied, so later changes to the
         * caller's list do not reach the chip.
         */
        public Chip {
            buttons = buttons == null ? List.of() : List.copyOf(buttons);
            joiner = joiner == null ? "+" : joiner;
            label = label == null ? "" : label;
        }
    }

    /**
     * What the hint bar needs to know about the chat screen's state.
     *
     * <p>{@code focus} drives the device-select chips: only the focused region
     * lists its select devices.</p>
     */
    public record HintBarState(boolean suggestionsOn, boolean inputHasText,
                               boolean historyOn, boolean quickOn,
                               ChatFocusController.Region focus) {
        /** Whether there is a region to switch to — and so focus keys to show. */
        public boolean canSwitchFocus() {
            // Each of these makes a second region exist beside the keyboard, so there is somewhere
            // for the focus keys to move to.
            return suggestionsOn || historyOn || quickOn;
        }

        /** Whether a list strip holds focus. */
        public boolean listFocused() {
            return focus == ChatFocusController.Region.HISTORY
                    || focus == ChatFocusController.Region.QUICK;
        }

        public boolean keyboardFocused() {
            return focus == ChatFocusController.Region.KEYBOARD;
        }

        /** Whether the suggestion menu holds focus. */
        public boolean suggestionsFocused() {
            return focus == ChatFocusController.Region.SUGGESTIONS;
        }
    }

    /**
     * Builds the hint bar's chips in display order. A bind with no buttons is
     * simply absent. A null {@code state} is treated as an empty input with
     * the keyboard focused.
     */
    public static List<Chip> inputBarChips(ChatBinds chat, KeyboardBindings kb,
                                           String sendCaption,
                                           HintBarState state,
                                           List<String> confirmButtons,
                                           List<String> backButtons) {
        // A null state keeps only chips that need no list or suggestion region, so the bar still
        // shows the keyboard's own hints.
        HintBarState bar = state == null
                ? new HintBarState(false, false, false, false, ChatFocusController.Region.KEYBOARD)
                : state;
        List<Chip> chips = new ArrayList<>();

        // Clearing only means something while there is text.
        if (bar.inputHasText()) {
            // Placed first so the clear chip leads the bar whenever it is present.
            addChord(chips, kb, "clear", HINT_CLEAR);
        }

        if (bar.suggestionsOn()) {
            // The device that moves through the suggestion list.
            String steal = chat == null ? "dpad" : chat.suggestSteal();
            // A null or empty device from the chat binds means no navigation chip; the default is
            // used only when there are no chat binds at all.
            if (steal != null && !steal.isEmpty()) {
                add(chips, new Chip(List.of(KeyboardBindings.glyphOfVerticalDevice(steal)),
                        "/", HINT_LIST));
            }
            // The second slot is null, so pairChips takes its single-slot path for complete.
            addAll(chips, pairChips(slot(chat, "complete"), null, "+", HINT_COMPLETE));
            // Only the focused suggestion menu lists its select devices.
            if (bar.suggestionsFocused()) {
                add(chips, deviceSelectChip(chat == null ? ChatBinds.DEFAULT_SUGGEST_SELECT
                                : chat.suggestSelectDevices(),
                        HINT_PICK, true));
            }
        }
        // Only the focused list, or the focused keyboard, lists its select devices.
        if (bar.listFocused()) {
            // Any list focus other than HISTORY is QUICK here, since listFocused admits only those
            // two.
            Collection<String> devices = bar.focus() == ChatFocusController.Region.HISTORY
                    ? (chat == null ? ChatBinds.DEFAULT_HIST_SELECT : chat.histSelectDevices())
                    : (chat == null ? ChatBinds.DEFAULT_QUICK_SELECT : chat.quickSelectDevices());
            add(chips, deviceSelectChip(devices, HINT_PICK, true));
            // The label follows the bind's trigger mode, so the hint names how to press it, for
            // example long press.
            add(chips, boundChat(chat, "listEdit",
                    editHint(slot(chat, "listEdit").trigger())));
        } else if (bar.keyboardFocused()) {
            // Keyboard focus uses the plain glyph (vertical false), unlike the list and suggestion
            // selectors.
            add(chips, deviceSelectChip(kb == null ? KeyboardBindings.DEFAULT_KEYCAP_MOVE
                    : kb.keycapMoveDevices(), HINT_KEYS, false));
        }
        if (bar.canSwitchFocus()) {
            addAll(chips, pairChips(slot(chat, "focusPrev"),
                    slot(chat, "focusNext"), "/", HINT_FOCUS));
        }
        addAll(chips, pairChips(kbSlot(kb, "cursorLeft"),
                kbSlot(kb, "cursorRight"), "/", HINT_CURSOR));

        add(chips, boundChat(chat, "openSettings", HINT_SETTINGS));
        add(chips, boundChat(chat, "focusKeyboard", HINT_KEYBOARD));
        // Confirm and back chips come straight from the caller and are added only when non-empty,
        // since add also drops chips with no buttons.
        if (confirmButtons != null && !confirmButtons.isEmpty()) {
            add(chips, new Chip(confirmButtons, "+", HINT_CONFIRM));
        }
        if (backButtons != null && !backButtons.isEmpty()) {
            add(chips, new Chip(backButtons, "+", HINT_BACK));
        }

        // KeyboardBindings-scoped editing.
        addChord(chips, kb, "space", HINT_SPACE);
        // The send label is the caller's caption rather than a hint key; null becomes "" and the
        // chip is still drawn when bound.
        addChord(chips, kb, "done", sendCaption == null ? "" : sendCaption);
        addChord(chips, kb, "delete", HINT_DELETE);
        // Returned as an unmodifiable copy so callers cannot alter the layout.
        return List.copyOf(chips);
    }

    /**
     * How many leading chips fit on one line: the most that fit in
     * {@code maxWidth} at the measured widths and {@code gap}. Zero when
     * there are no widths, no room, or the first chip alone is too wide.
     */
    public static int visibleCount(int[] widths, int gap, int maxWidth) {
        // A null or empty width array, or a width of zero or less, gives 0 before the loop runs.
        if (widths == null || widths.length == 0 || maxWidth <= 0) {
            return 0;
        }
        int x = 0;
        int n = 0;
        for (int i = 0; i < widths.length; i++) {
            // The first chip has no gap before it.
            int extra = i == 0 ? 0 : gap;
            // Stops at the first chip that does not fit, even if a later, narrower one would, so
            // only a leading run is shown. For example widths {40,30,50}, gap 14, maxWidth 100:
            // 40, then 40+14+30=84, then 84+14+50=148 is over, so the result is 2.
            if (x + extra + widths[i] > maxWidth) {
                break;
            }
            x += extra + widths[i];
            n++;
        }
        return n;
    }

    /**
     * The single button a keyboard action is bound to, for drawing on its
     * keycap, or null when it has none or several.
     */
    public static String keycapButton(KeyboardBindings kb, String action) {
        KeyboardBindings.Slot slot = kbSlot(kb, action);
        // Only a single-button slot is drawn on its keycap; a chord of several buttons goes to a
        // chip instead.
        return slot != null && slot.buttons().size() == 1 ? slot.buttons().get(0) : null;
    }

    /** Whether the slot's one button is drawn on its keycap instead of as a chip. */
    public static boolean showsOnKeycap(KeyboardBindings.Slot slot) {
        // Must match keycapButton's rule, or a key would be shown on both its keycap and a chip,
        // or on neither.
        return slot != null && slot.buttons().size() == 1;
    }

    /**
     * The hint key naming a list-edit bind with the given trigger; a null
     * mode is treated as {@link TriggerMode#LONG_PRESS}.
     */
    public static String editHint(TriggerMode mode) {
        // Every TriggerMode constant has a case, so the switch has no default and a new constant
        // will fail to compile until it is added here.
        TriggerMode m = mode == null ? TriggerMode.LONG_PRESS : mode;
        return switch (m) {
            case PRESS -> "controlflex.hint.edit.press";
            case RELEASE -> "controlflex.hint.edit.release";
            case HOLD -> "controlflex.hint.edit.hold";
            case TAP -> "controlflex.hint.edit.tap";
            case DOUBLE_PRESS -> "controlflex.hint.edit.double_press";
            case DOUBLE_TAP -> "controlflex.hint.edit.double_tap";
            case DOUBLE_HOLD -> "controlflex.hint.edit.double_hold";
            case DOUBLE_TOGGLE -> "controlflex.hint.edit.double_toggle";
            case TOGGLE -> "controlflex.hint.edit.toggle";
            case DELAY_PRESS -> "controlflex.hint.edit.delay_press";
            case DELAY_HOLD -> "controlflex.hint.edit.delay_hold";
            case LONG_PRESS -> "controlflex.hint.edit.long_press";
            case LONG_HOLD -> "controlflex.hint.edit.long_hold";
        };
    }

    /**
     * A chip for the select devices, or null if none are given. {@code vertical}
     * picks the vertical glyph ({@link KeyboardBindings#glyphOfVerticalDevice});
     * false the plain one.
     */
    static Chip deviceSelectChip(java.util.Collection<String> devices, String label, boolean vertical) {
        if (devices == null || devices.isEmpty()) {
            return null;
        }
        List<String> glyphs = new ArrayList<>();
        for (String device : devices) {
            // Null or empty device names are skipped; if every name is skipped the result is null,
            // so add drops the chip.
            if (device == null || device.isEmpty()) {
                continue;
            }
            glyphs.add(vertical ? KeyboardBindings.glyphOfVerticalDevice(device)
                    : KeyboardBindings.glyphOfDevice(device));
        }
        return glyphs.isEmpty() ? null : new Chip(glyphs, "/", label);
    }

    private static void add(List<Chip> chips, Chip chip) {
        // Drops null chips and chips with no buttons, so an unbound bind never leaves an empty
        // chip.
        if (chip != null && !chip.buttons().isEmpty()) {
            chips.add(chip);
        }
    }

    private static void addAll(List<Chip> chips, List<Chip> extra) {
        if (extra != null) {
            chips.addAll(extra);
        }
    }

    /** Adds a bound kb chip — unless the key is drawn on its keycap, which already shows it. */
    private static void addChord(List<Chip> chips, KeyboardBindings kb, String action, String label) {
        Chip chip = bound(kb, action, label);
        // A single-button key is skipped here because its keycap already shows that button.
        if (chip == null || showsOnKeycap(kbSlot(kb, action))) {
            return;
        }
        chips.add(chip);
    }

    private static KeyboardBindings.Slot kbSlot(KeyboardBindings kb, String action) {
        // With no bindings the default slot stands in, so hints still appear before any config
        // loads.
        return kb == null ? KeyboardBindings.defaultSlot(action) : kb.get(action);
    }

    /** One bound slot rendered as a {@code +}-joined chip, or null when unbound. */
    private static Chip bound(KeyboardBindings kb, String action, String label) {
        KeyboardBindings.Slot slot = kbSlot(kb, action);
        return slot != null && slot.bound()
                ? new Chip(slot.buttons(), "+", label) : null;
    }

    private static Chip boundChat(ChatBinds chat, String action, String label) {
        KeyboardBindings.Slot s = slot(chat, action);
        return s != null && s.bound()
                ? new Chip(s.buttons(), "+", label) : null;
    }

    private static KeyboardBindings.Slot slot(ChatBinds chat, String action) {
        // Same fallback as kbSlot, using the chat defaults.
        return chat == null ? ChatBinds.defaultSlot(action) : chat.get(action);
    }

    /**
     * Chips for an action pair.
     *
     * <p>When both slots are bound to chords sharing their first button, that
     * button gets a bare chip of its own, followed by the remaining buttons
     * joined with {@code pairJoiner}. Otherwise both slots' buttons are joined
     * with {@code pairJoiner} into one chip. A lone bound slot joins its
     * buttons with {@code +} when it has several, else with
     * {@code pairJoiner}.</p>
     */
    static List<Chip> pairChips(KeyboardBindings.Slot a, KeyboardBindings.Slot b,
                                String pairJoiner, String label) {
        boolean aOn = a != null && a.bound();
        boolean bOn = b != null && b.bound();
        if (!aOn && !bOn) {
            return List.of();
        }
        if (aOn && bOn) {
            List<String> left = a.buttons();
            List<String> right = b.buttons();
            // Both chords need at least two buttons and the same first button. For example [LB,A]
            // and [LB,B] give a bare LB chip and then A/B.
            if (left.size() > 1 && right.size() > 1 && left.get(0).equals(right.get(0))) {
                List<String> rest = new ArrayList<>();
                rest.addAll(left.subList(1, left.size()));
                rest.addAll(right.subList(1, right.size()));
                // The shared first button is shown once, then the differing ones.
                return List.of(new Chip(List.of(left.get(0)), "+", ""),
                        new Chip(rest, pairJoiner, label));
            }
            // When there is no shared modifier, the buttons are joined flat: [A] and [B] with "/"
            // show as A/B.
            List<String> all = new ArrayList<>(left);
            all.addAll(right);
            return List.of(new Chip(all, pairJoiner, label));
        }
        KeyboardBindings.Slot only = aOn ? a : b;
        // A lone chord keeps "+" so it reads as buttons pressed together, not as alternatives.
        String joiner = only.buttons().size() > 1 ? "+" : pairJoiner;
        return List.of(new Chip(only.buttons(), joiner, label));
    }
}
