/*
 * Runs a controller-driven soft keyboard docked under a chat screen, with optional history and
 * quick-text columns beside it and a hint bar above it. Only one host is live at a time: attach
 * installs it in the static `active` slot after detaching any previous one, and detach clears the
 * slot and puts the chat edit box back at the bottom. Each render, mouse click and scroll first
 * calls layout, which rereads settings, decides which side columns fit, sizes the keyboard panel
 * and moves the edit box above it. Hit testing then reuses the same cached column widths and
 * geometry calls, so clicks land where things were drawn. Focus moves between ChatFocusController
 * regions through setFocus or noteFocusChange, which also resets the list overflow tooltip, the
 * list-edit option menu and any pending long-press state.
 */
package com.peldeto.controlflex.keyboard;

import com.peldeto.controlflex.ControlFlex;
import com.peldeto.controlflex.compat.MCCompat;
import com.peldeto.controlflex.gui.util.GuiHelper;
import com.peldeto.controlflex.guide.GuideEntryResolver.GlyphContext;
import com.peldeto.controlflex.guide.GuideManager;
import com.peldeto.controlflex.guide.font.ControllerGlyphRenderer;
import com.peldeto.controlflex.input.ICursorVisible;
import com.peldeto.controlflex.input.KeyEvents;
import com.peldeto.controlflex.mixin.AbstractWidgetAccessor;
import com.peldeto.controlflex.mixin.ChatComponentSizeAccessor;
import com.peldeto.controlflex.mixin.ChatScreenAccessor;
import com.peldeto.controlflex.mixin.CommandSuggestionsAccessor;
import com.peldeto.controlflex.mixin.SuggestionsListAccessor;
import com.mojang.brigadier.suggestion.Suggestion;

import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.ChatComponent;
import net.minecraft.client.gui.components.CommandSuggestions;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.ChatScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.Rect2i;

/**
 * Owns the controller chat keyboard state for one chat screen: layout, focus, the history and
 * quick-text lists, and the hint rendering around the keyboard.
 */
public final class ChatKeyboardHost {
    /**
     * Colour of the 1px outline that `outline` draws around the focused region.
     */
    private static final int FOCUS = 0xFF55AAFF;
    /**
     * Colour for the joiner text drawn between button glyphs in `drawJoin`, kept dimmer than
     * labels.
     */
    private static final int HINT_MUTED = 0xFF8A8A96;
    /** Extra pixel offset added to chip label y. */
    private static final int CHIP_TEXT_NUDGE_Y = 1;
    /**
     * Fixed gap returned by `suggestionHintLift`; it does not vary with screen size or with
     * whether suggestions are open.
     */
    private static final int SUGGESTION_GAP = 2;
    /**
     * The single live host, or null when no chat keyboard is attached. Static so that `lift`,
     * `isActiveScreen` and other static callers can reach it without a reference.
     */
    private static ChatKeyboardHost active;
    private final ChatScreen screen;
    /**
     * Draws and hit-tests the keycaps. `attach` turns its own background off because `render`
     * fills the keyboard card itself.
     */
    private final SoftKeyboardPanel panel = new SoftKeyboardPanel();
    private final ChatFocusController focus = new ChatFocusController();
    /**
     * One repeat timer per stick and d-pad direction. They are only handed out through the getters
     * below, so the caller drives their timing.
     */
    private final HoldRepeat leftRepeat = new HoldRepeat();
    private final HoldRepeat rightRepeat = new HoldRepeat();
    private final HoldRepeat dpadLeft = new HoldRepeat();
    private final HoldRepeat dpadRight = new HoldRepeat();
    private final HoldRepeat dpadUp = new HoldRepeat();
    private final HoldRepeat dpadDown = new HoldRepeat();
    /**
     * Lazily filled by `shortcutHold`: one repeat timer per distinct action key, kept for the
     * whole life of the host. LinkedHashMap keeps the order in which keys first appeared.
     */
    private final java.util.Map<String, HoldRepeat> shortcutHolds = new java.util.LinkedHashMap<>();
    /**
     * Long-lived list cursors (current + scroll offset). Kept here, not freshly built each frame,
     * so a list scrolls on its own — the selection stays put and only the visible window slides.
     */
    private final ChatListWindow historyList = new ChatListWindow();
    /**
     * Cursor for the quick-text column. Like `historyList` it survives across frames and is
     * clamped against the live list size on each draw.
     */
    private final ChatListWindow quickList = new ChatListWindow();

    /** Long-press / hold {@code listEdit}: open the history/quick list-options menu. */
    private final ChatOptionMenu listEditMenu = new ChatOptionMenu();

    /**
     * Tracks press duration for `listEdit` when its trigger is LONG_PRESS. It is reset whenever
     * the focus region changes.
     */
    private final ChatLongPress listEditHold = new ChatLongPress();
    /**
     * Held state from the previous tick for a HOLD-triggered `listEdit`, so `runListEdit` fires
     * only on the press edge, not on every tick the buttons stay down.
     */
    private boolean listEditHeld;
    /** A short {@code gui_press} on a list is waiting to see if {@code listEdit} becomes a long-press. */
    private boolean pendingListConfirm;
    /**
     * Outer bounds and row height of the option menu as last drawn, written by
     * `renderListEditMenu` and read by `clickListEditMenu`. A click is therefore hit-tested
     * against the previous frame's menu.
     */
    private int listEditMenuX;
    private int listEditMenuY;
    private int listEditMenuW;
    private int listEditMenuH;
    private int listEditRowH;
    /** Last frame's cursor position, to ignore "the cursor didn't move" on menu open. */
    private int lastListMx = Integer.MIN_VALUE;
    private int lastListMy = Integer.MIN_VALUE;
    /**
     * Region and row index where the overflow tooltip was dismissed by an input-box action. The
     * tooltip stays hidden while that same row in that same region stays selected. Null and -1
     * mean nothing is dismissed.
     */
    private ChatFocusController.Region overflowTipDismissRegion;
    private int overflowTipDismissIndex = -1;
    /** Selection moved / menu opened — hide tooltip until list input or stabilization. */
    private boolean overflowTipNeedsReveal;
    /** Cached column widths from the last {@link #layout()} so hit + render never disagree. */
    private int histW, kbW, quickW;
    /** Which side cards are visible this frame (dynamic columns / side hint strips). */
    private boolean histOn = true;
    private boolean quickOn = true;
    /** Per-list title toggles from settings (read each layout). */
    private boolean histTitle;
    private boolean quickTitle;
    /**
     * Starts true and is overwritten from the dock layout on every `layout` call.
     */
    private boolean hintBar = true;
    /** Side hint strips fill both side columns instead of the lists. */
    private boolean sideHintsOn;

    /** Top padding above a list title. */
    private static final int LIST_TITLE_TOP_PAD = 3;
    /** Gap between the empty-state text and the edit hint rows. */
    private static final int EMPTY_STATE_GAP = 4;

    /**
     * Only `attach` creates hosts.
     */
    private ChatKeyboardHost(ChatScreen screen) {
        this.screen = screen;
    }

    /**
     * Null whenever no chat keyboard is attached.
     */
    public static ChatKeyboardHost active() {
        return active;
    }

    /**
     * Pixels reserved at the bottom of the screen for the dock, or 0 with no host. Recomputed from
     * the active screen size and current settings on each call rather than cached.
     */
    public static int lift() {
        return active == null ? 0 : KeyboardGeometry.lift(active.screen.height, active.screen.width,
                active.hintBar, active.kbScale(), ControlFlex.getChatKeyboardStyle());
    }

    /** Extra pixels above {@link #lift()} reserved for the suggestion list. */
    public static int suggestionHintLift() {
        return SUGGESTION_GAP;
    }

    /** Total bottom reservation matched by render and click routing (keyboard lift only). */
    public static int bottomExtra() {
        return lift();
    }

    private float kbScale() {
        ControlFlex.getKeyboardSettings();
        return ControlFlex.getChatKeyboardScale();
    }

    /**
     * Minimum width ratio a side card must keep, passed to `sideCardsVisible`. Falls back to 0.20
     * when keyboard settings are not available.
     */
    private float sideMinRatio() {
        KeyboardSettings ks = ControlFlex.getKeyboardSettings();
        return ks == null ? 0.20f : ks.sideMinRatio();
    }

    public static boolean isActiveScreen(Screen screen) {
        // Compares by identity, so only the exact screen instance this host was attached to
        // matches.
        return active != null && active.screen == screen;
    }

    public static ChatKeyboardHost attach(ChatScreen screen) {
        // Detaching first restores the previous host's edit box and cursor before this one takes
        // over.
        detach();
        ChatKeyboardHost host = new ChatKeyboardHost(screen);
        host.panel.setDrawBackground(false);
        // Layout runs before the host is published so that `hintBar`, which `lift` reads, already
        // reflects the current settings.
        host.layout();
        ((ICursorVisible) screen).controlflex$setCursorVisible(false);
        active = host;
        return host;
    }

    public static void detach() {
        if (active == null) return;
        ChatKeyboardHost host = active;
        // The static slot is cleared first, so `lift` already returns 0 while the cursor and edit
        // box are being restored. With nothing attached the method returns immediately.
        active = null;
        ((ICursorVisible) host.screen).controlflex$setCursorVisible(true);
        host.restoreInputY();
    }

    public SoftKeyboardPanel panel() {
        return panel;
    }

    public ChatFocusController focus() {
        return focus;
    }

    public ChatScreen screen() {
        return screen;
    }

    public EditBox input() {
        // Read through the screen accessor and may be null. Every caller here checks for that.
        return ((ChatScreenAccessor) screen).controlflex$input();
    }

    public CommandSuggestions suggestions() {
        return ((ChatScreenAccessor) screen).controlflex$commandSuggestions();
    }

    public EditBoxInputTarget target() {
        EditBox box = input();
        // A new wrapper is built on each call. Null when the screen has no edit box.
        return box == null ? null : new EditBoxInputTarget(box);
    }

    /**
     * Resolves the complete-key caption from the current input text, plus the done and send words
     * and the labels for keycap shortcuts. It runs on every layout, which is every frame, so the
     * caption follows what the user types.
     */
    private void refreshActionCaption() {
        EditBox box = input();
        String text = box == null ? "" : box.getValue();
        panel.setCompleteCaption(net.minecraft.client.resources.language.I18n.get(
                com.peldeto.controlflex.keyboard.KeyboardActionLabel.of(true, text).langKey(),
                new Object[0]));
        String done = net.minecraft.client.resources.language.I18n.get(
                com.peldeto.controlflex.keyboard.KeyboardActionLabel.DONE.langKey(), new Object[0]);
        String send = net.minecraft.client.resources.language.I18n.get(
                com.peldeto.controlflex.keyboard.KeyboardActionLabel.SEND.langKey(), new Object[0]);
        panel.setEnterWords(done, send);
        panel.applyKeycapShortcuts(
                ControlFlex.getKeyboardBindings(),
                net.minecraft.client.resources.language.I18n.get("controlflex.hint.space", new Object[0]),
                panel.completeCaption(),
                net.minecraft.client.resources.language.I18n.get("controlflex.hint.delete", new Object[0]),
                net.minecraft.client.resources.language.I18n.get("controlflex.hint.clear", new Object[0]));
    }

    public boolean hasSuggestions() {
        CommandSuggestions cs = suggestions();
        if (cs == null) return false;
        // True only while the suggestion popup object exists, not merely when suggestions could be
        // offered.
        return ((CommandSuggestionsAccessor) cs).controlflex$suggestions() != null;
    }

    /**
     * Called at the start of render, of mouseClicked (unless the option menu is open) and of
     * mouseScrolled, and by attach. Settings are reread each time, and the resulting column widths
     * are cached in fields for hit testing.
     */
    public void layout() {
        KeyboardSettings ks = ControlFlex.getKeyboardSettings();
        ChatDockLayout dock = ks == null ? ChatDockLayout.DEFAULT : ks.layout();
        hintBar = dock.hintBar();
        histTitle = ks != null && ks.historyTitle();
        quickTitle = ks != null && ks.quickTitle();

        int h = screen.height, w = screen.width;
        boolean wantCols = dock.showsSideCards();
        float scale = kbScale();
        float minRatio = sideMinRatio();
        // Graceful degradation: on narrow screens a side card can't keep enough width, so it's
        // auto-HIDDEN (and the keyboard reclaims full width) rather than squeezed unreadable.
        // A user-disabled card is never requested, so this never overrides turning a list off;
        // only side *info* hints fill a hidden column when enabled and both columns still fit.
        boolean[] vis = com.peldeto.controlflex.keyboard.KeyboardGeometry.sideCardsVisible(
                w, h, wantCols, wantCols, scale, minRatio);
        // Hint strips need both columns to fit; if either side card was hidden for width, neither
        // column shows hints.
        sideHintsOn = dock.sideHints() && vis[0] && vis[1];
        boolean dropLists = !dock.showsLists();
        // A column can stay reserved with its list dropped, and then only the hint strips (if on)
        // fill it.
        histOn = !dropLists && vis[0];
        quickOn = !dropLists && vis[1];
        // A side column takes width when either its list or a hint strip occupies it. `columns`
        // returns the history, keyboard and quick widths in that order.
        boolean leftBar = histOn || sideHintsOn;
        boolean rightBar = quickOn || sideHintsOn;
        int[] cols = KeyboardGeometry.columns(w, h, leftBar, rightBar, scale);
        histW = cols[0];
        kbW = cols[1];
        quickW = cols[2];
        KeyboardStyle kbStyle = ControlFlex.getChatKeyboardStyle();
        // These three geometry calls use the same arguments as render, mouseClicked and
        // mouseScrolled, so drawn and clicked positions agree.
        int inputY = KeyboardGeometry.inputY(h, w, hintBar, scale, kbStyle);
        int kbY = KeyboardGeometry.keyboardY(h, w, hintBar, scale, kbStyle);
        int kbH = KeyboardGeometry.chatKeyboardHeight(h, w, scale, kbStyle);
        panel.setStyle(kbStyle);
        // `kbX` depends on the `histW` just assigned, so the bounds must be set after the column
        // widths.
        panel.setBounds(kbX(), kbY, kbW, kbH);
        // Drive the banner/keycap text size from the drawn cell height (which already folds in the
        // bottom+portrait floor), so labels scale and wrap with the actual keyboard — not the raw
        // slider — when a low "键盘高度" gets floor-clamped. Geometry itself is untouched.
        panel.setContentScale(com.peldeto.controlflex.keyboard.KeyboardGeometry
                .contentScaleForCell(Math.max(1,
                        Math.round((float) kbH / Math.max(1, kbStyle.rows())))));
        refreshActionCaption();

        EditBox box = input();
        if (box != null) {
            // The edit box spans the screen with 4px margins. For example, a 427px-wide screen
            // gives width 419, and Math.max keeps at least 8 on tiny screens.
            box.setX(4);
            box.setY(inputY);
            box.setWidth(Math.max(8, w - 8));
        }
        // A hidden side column can't hold focus: drop the user to the keyboard.
        if ((focus.region() == ChatFocusController.Region.HISTORY && !histOn)
                || (focus.region() == ChatFocusController.Region.QUICK && !quickOn)) {
            setFocus(ChatFocusController.Region.KEYBOARD);
        } else if (focus.region() == ChatFocusController.Region.SUGGESTIONS && !hasSuggestions()) {
            // Suggestion focus without an open popup would point at nothing, so it falls back to
            // the keyboard.
            setFocus(ChatFocusController.Region.KEYBOARD);
        } else if (focus.region() == ChatFocusController.Region.CHAT_STREAM && hasSuggestions()) {
            // 建议打开覆盖聊天流：浏览模式自动切到建议区
            setFocus(ChatFocusController.Region.SUGGESTIONS);
        }
    }

    private boolean suggestionsOn() {
        return hasSuggestions();
    }

    /** Move chat focus and clear interactive overlays when they would float over a new region. */
    private void setFocus(ChatFocusController.Region region) {
        // The current column and suggestion visibility are passed along so the controller knows
        // which regions exist right now.
        ChatFocusController.Region prev = focus.region();
        focus.set(region, histOn, quickOn, suggestionsOn());
        noteFocusChange(prev);
    }

    /**
     * Does nothing when the region did not change, so a repeated setFocus on the same region keeps
     * the menu and tooltip state. Entering a list region hides the overflow tooltip until it is
     * revealed. Any change cancels a deferred confirm and the long-press in progress.
     */
    private void noteFocusChange(ChatFocusController.Region prev) {
        ChatFocusController.Region next = focus.region();
        if (prev == next) return;
        overflowTipNeedsReveal = next == ChatFocusController.Region.HISTORY
                || next == ChatFocusController.Region.QUICK;
        clearListOverflowTipDismiss();
        closeListEditMenu();
        pendingListConfirm = false;
        listEditHeld = false;
        listEditHold.reset();
    }

    public void render(GuiGraphicsExtractor g, Font font, int mouseX, int mouseY) {
        // Draw order is layout, dock background, left column, keyboard, right column, hint bar,
        // focus outline, then the popups.
        layout();
        int h = screen.height, w = screen.width;
        float s = kbScale();
        int inputY = KeyboardGeometry.inputY(h, w, hintBar, s, ControlFlex.getChatKeyboardStyle());
        int kbY = KeyboardGeometry.keyboardY(h, w, hintBar, s, ControlFlex.getChatKeyboardStyle());
        int kbH = KeyboardGeometry.chatKeyboardHeight(h, w, s, ControlFlex.getChatKeyboardStyle());
        // With the hint bar on, the dock background starts at the bar's y so the bar sits inside
        // the dark area. Without it, the background starts at the keyboard top.
        int dockTop = hintBar
                ? KeyboardGeometry.inputHintY(h, w, true, s, ControlFlex.getChatKeyboardStyle())
                : kbY;
        g.fill(0, dockTop, screen.width, h, KeyboardGeometry.DOCK_BG);

        int cardBottom = kbY + kbH;
        // A cursor that didn't move (e.g. popped up under a stationary mouse) is not real hover,
        // so it won't shift a list selection out from under a pending long-press menu.
        boolean mouseMoved = lastListMx != Integer.MIN_VALUE
                && (mouseX != lastListMx || mouseY != lastListMy);
        // The first frame still sees MIN_VALUE, so `mouseMoved` is false until the cursor has a
        // previous position to compare with.
        lastListMx = mouseX;
        lastListMy = mouseY;
        // Width can come back as 0 from the column split, so a visible flag alone is not enough to
        // draw.
        if (histOn && histW > 0) {
            g.fill(0, kbY, histW, cardBottom, KeyboardGeometry.BLOCK_BG);
            renderList(g, font, 0, kbY, histW, kbH, true, mouseMoved, mouseX, mouseY);
        } else if (sideHintsOn && histW > 0) {
            renderSideHints(g, font, 0, kbY, histW, kbH, true);
        }
        g.fill(kbX(), kbY, kbX() + kbW, cardBottom, KeyboardGeometry.BLOCK_BG);
        // The flag tells the panel whether to draw its selection as focused.
        panel.render(g, font, focus.region() == ChatFocusController.Region.KEYBOARD);
        if (quickOn && quickW > 0) {
            int qx = quickX();
            g.fill(qx, kbY, qx + quickW, cardBottom, KeyboardGeometry.BLOCK_BG);
            renderList(g, font, qx, kbY, quickW, kbH, false, mouseMoved, mouseX, mouseY);
        } else if (sideHintsOn && quickW > 0) {
            renderSideHints(g, font, quickX(), kbY, quickW, kbH, false);
        }
        if (hintBar) {
            renderInputHintBar(g, font,
                    KeyboardGeometry.inputHintY(h, w, true, s, ControlFlex.getChatKeyboardStyle()));
        }
        // Drawn after every card fill so the outline is not painted over.
        renderFocus(g, inputY, kbY, kbH);
        // Popups draw last, over the focus outline.
        renderListOverflowTooltip(g, font, kbY);
        renderListEditMenu(g, font);
    }

    public boolean mouseClicked(double mx, double my, int button) {
        // Only mouse button 1 is handled; every other button returns false so the screen handles
        // it.
        if (button != 1) return false;
        // An open option menu takes every click before layout runs: a click outside closes it, a
        // click inside picks a row.
        if (listEditMenu.isOpen()) return clickListEditMenu((int) mx, (int) my);
        layout();
        int h = screen.height;
        float s = kbScale();
        int inputY = KeyboardGeometry.inputY(h, screen.width, hintBar, s, ControlFlex.getChatKeyboardStyle());
        // Anything above the input row focuses suggestions when the popup is open, otherwise the
        // chat stream. Returning false lets the chat screen still process the click.
        if (my < inputY) {
            setFocus(hasSuggestions()
                    ? ChatFocusController.Region.SUGGESTIONS
                    : ChatFocusController.Region.CHAT_STREAM);
            return false;
        }
        // The input band only moves focus; the click still falls through to the screen so the edit
        // box can place its cursor.
        if (my >= inputY && my < inputY + KeyboardGeometry.INPUT_BAND) {
            setFocus(ChatFocusController.Region.INPUT);
            return false;
        }
        int kbY = KeyboardGeometry.keyboardY(h, screen.width, hintBar, s, ControlFlex.getChatKeyboardStyle());
        int kbH = KeyboardGeometry.chatKeyboardHeight(h, screen.width, s, ControlFlex.getChatKeyboardStyle());
        // Columns are tested in order: history, keycaps, quick, then the rest of the keyboard
        // card.
        if (histOn && histW > 0
                && KeyboardGeometry.overlaps((int) mx, (int) my, 1, 1, 0, kbY, histW, kbH)) {
            clickList(mx, my, 0, kbY, true);
            return true;
        }
        InputTarget target = target();
        // The panel types directly into the target for an ordinary key. NONE means no keycap was
        // hit.
        SoftKeyboardPanel.PressResult result = panel.click(mx, my, target);
        if (result != SoftKeyboardPanel.PressResult.NONE) {
            setFocus(ChatFocusController.Region.KEYBOARD);
            applyPress(result);
            return true;
        }
        if (quickOn && quickW > 0
                && KeyboardGeometry.overlaps((int) mx, (int) my, 1, 1, quickX(), kbY, quickW, kbH)) {
            clickList(mx, my, quickX(), kbY, false);
            return true;
        }
        // A click inside the keyboard card but between keys still takes focus and is consumed.
        if (KeyboardGeometry.overlaps((int) mx, (int) my, 1, 1, kbX(), kbY, kbW, kbH)) {
            setFocus(ChatFocusController.Region.KEYBOARD);
            return true;
        }
        return false;
    }

    public boolean mouseScrolled(double mx, double my, double delta) {
        layout();
        int h = screen.height;
        float s = kbScale();
        int kbY = KeyboardGeometry.keyboardY(h, screen.width, hintBar, s, ControlFlex.getChatKeyboardStyle());
        int kbH = KeyboardGeometry.chatKeyboardHeight(h, screen.width, s, ControlFlex.getChatKeyboardStyle());
        // Computed with the history title setting. The quick branch computes its own count because
        // the two titles can be toggled separately.
        int vis = listVisibleCount(Minecraft.getInstance().font, true);
        if (histOn && histW > 0
                && KeyboardGeometry.overlaps((int) mx, (int) my, 1, 1, 0, kbY, histW, kbH)) {
            historyList.scroll(delta, ChatHistoryStore.get().entries().size(), vis);
            return true;
        }
        if (quickOn && quickW > 0
                && KeyboardGeometry.overlaps((int) mx, (int) my, 1, 1, quickX(), kbY, quickW, kbH)) {
            quickList.scroll(delta, quickEntries().size(),
                    listVisibleCount(Minecraft.getInstance().font, false));
            return true;
        }
        return false;
    }

    /** Left stick: moves the keycap selection. */
    public void onLeftStick(StickDirection dir, boolean fire) {
        // Null directions and non-firing ticks are ignored; the caller's repeat timer decides when
        // `fire` is true.
        if (dir == null || !fire) return;
        panel.move(dir);
    }

    public HoldRepeat leftRepeat() {
        return leftRepeat;
    }

    public HoldRepeat rightRepeat() {
        return rightRepeat;
    }

    public HoldRepeat dpadLeftRepeat() {
        return dpadLeft;
    }

    public HoldRepeat dpadRightRepeat() {
        return dpadRight;
    }

    public HoldRepeat dpadUpRepeat() {
        return dpadUp;
    }

    public HoldRepeat dpadDownRepeat() {
        return dpadDown;
    }

    /** Per-action hold-repeat for configured chat shortcuts (backspace, space, arrows, …). */
    public HoldRepeat shortcutHold(String actionKey) {
        // The first request for a key creates its timer; later requests return the same one.
        return shortcutHolds.computeIfAbsent(actionKey, k -> new HoldRepeat());
    }

    public void onDpadLeft(boolean fire) {
        if (!fire) return;
        // Moving the text cursor counts as an input-box action, so the tooltip for the current
        // list row is suppressed.
        dismissListOverflowTip();
        InputTarget t = target();
        if (t != null) t.moveCursor(-1);
    }

    public void onDpadRight(boolean fire) {
        if (!fire) return;
        dismissListOverflowTip();
        InputTarget t = target();
        if (t != null) t.moveCursor(1);
    }

    public void confirm() {
        // With the menu open, confirm picks the highlighted option instead of acting on the
        // region.
        if (listEditMenu.isOpen()) {
            applyListEditChoice(listEditMenu.current());
            return;
        }
        // When a long-press `listEdit` shares a button with `gui_press`, confirm waits.
        // `tickListEdit` later either opens the menu on a long press or runs this confirm on a
        // short release.
        if (shouldDeferListConfirm()) {
            pendingListConfirm = true;
            return;
        }
        applyConfirm();
    }

    /** Perform the region's confirm action immediately (no list-edit deferral). */
    private void applyConfirm() {
        List<String> hist = ChatHistoryStore.get().entries();
        boolean quickEmpty = quickEmpty();
        // The focus controller picks the effect for the current region, given whether each list is
        // empty. Effects not listed below do nothing here.
        ChatFocusController.ConfirmEffect eff = focus.onConfirm(hist.isEmpty(), quickEmpty);
        switch (eff) {
            case PRESS_KEYCAP -> applyPress(panel.pressSelected(target()));
            case FILL_HISTORY -> fillHistory();
            case INSERT_QUICK -> insertSelectedQuick();
            case APPLY_SUGGESTION -> applySuggestion();
            default -> {
            }
        }
    }

    public void applyPress(SoftKeyboardPanel.PressResult result) {
        // Only COMPLETE needs the host to act; the panel already applied ordinary keys to the
        // target.
        if (result == SoftKeyboardPanel.PressResult.COMPLETE) sendChat();
    }

    /** Runs a bindable chat-scope action. */
    public void runChatShortcut(String actionKey) {
        // Region-gated actions must not fire from the wrong pane — a binding pressed elsewhere is
        // just ignored, not an error.
        com.peldeto.controlflex.keyboard.ChatFocusController.Region gated =
                com.peldeto.controlflex.keyboard.ChatBinds.gatedSelectRegion(actionKey);
        // A gated action only runs while focus is on its region. For example, a region-specific
        // select bound to a button does nothing while the keyboard is focused.
        if (gated != null && focus.region() != gated) return;
        switch (actionKey) {
            case "complete" -> applySuggestion();
            // These call the controller directly instead of setFocus, then run the same change
            // handling so overlays reset as usual.
            case "focusPrev" -> {
                ChatFocusController.Region prev = focus.region();
                focus.previous(histOn, quickOn, suggestionsOn());
                noteFocusChange(prev);
            }
            case "focusNext" -> {
                ChatFocusController.Region prev = focus.region();
                focus.next(histOn, quickOn, suggestionsOn());
                noteFocusChange(prev);
            }
            case "focusKeyboard" -> setFocus(ChatFocusController.Region.KEYBOARD);
            // The guards keep a binding from moving focus into a hidden column.
            case "focusHistory" -> { if (histOn) setFocus(ChatFocusController.Region.HISTORY); }
            case "focusQuick" -> { if (quickOn) setFocus(ChatFocusController.Region.QUICK); }
            case "openSettings" -> openChatSettings(null);
            case "listEdit" -> runListEdit();
            case "listOverflow" -> revealListOverflowTip();
            default -> {
            }
        }
    }

    private void openChatSettings(String scrollTo) {
        Minecraft mc = Minecraft.getInstance();
        if (mc != null) {
            // Replaces the current screen with chat settings, handing it this chat screen and the
            // optional section key; null means no section to scroll to.
            MCCompat.setScreen(mc, new com.peldeto.controlflex.gui.screen.ChatScreenSettingsScreen(screen, scrollTo));
        }
    }

    // ---- List-edit option menu ----

    public boolean listEditMenuOpen() {
        return listEditMenu.isOpen();
    }

    /** Close the option menu. Returns false if it wasn't open. */
    public boolean closeListEditMenu() {
        // The boolean lets a caller tell whether anything was closed. `noteFocusChange` ignores
        // it.
        if (!listEditMenu.isOpen()) return false;
        listEditMenu.close();
        return true;
    }

    public void cycleListEditMenu(boolean up) {
        // Up maps to a step of -1, down to +1.
        listEditMenu.cycle(up ? -1 : 1);
    }

    /** {@code listEdit} long-press / hold → opens the history/quick list-options menu. */
    public void tickListEdit(Map<String, Boolean> now) {
        // Called every tick with the current button states, keyed by button name. Nothing happens
        // unless `listEdit` is bound. A HOLD trigger opens the menu on the press edge. A
        // LONG_PRESS trigger feeds the long-press tracker: a long press drops any deferred confirm
        // and opens the menu, and a short release runs the deferred confirm. Other trigger modes
        // are not handled here.
        ChatBinds binds = ControlFlex.getChatBinds();
        if (binds == null) return;
        KeyboardBindings.Slot slot = binds.get("listEdit");
        if (slot == null || !slot.bound()) return;
        if (slot.trigger() == com.peldeto.controlflex.binding.TriggerMode.HOLD) {
            boolean held = KeyboardShortcutMatcher.allDown(slot.buttons(), now);
            if (held && !listEditHeld) runListEdit();
            listEditHeld = held;
            return;
        }
        // Cleared so that switching a binding away from HOLD leaves no stale edge state.
        listEditHeld = false;
        if (slot.trigger() != com.peldeto.controlflex.binding.TriggerMode.LONG_PRESS) return;
        boolean down = KeyboardShortcutMatcher.allDown(slot.buttons(), now);
        // Twenty ticks is used when no binding registry is available.
        int threshold = 20;
        var registry = ControlFlex.getBindingRegistry();
        if (registry != null) {
            threshold = registry.getLongPressThresholdTicks();
        }
        ChatLongPress.Pulse pulse = listEditHold.tick(down, threshold);
        if (pulse == ChatLongPress.Pulse.LONG_PRESS) {
            pendingListConfirm = false;
            runListEdit();
        } else if (pulse == ChatLongPress.Pulse.SHORT_RELEASE && pendingListConfirm && !listEditMenu.isOpen()) {
            pendingListConfirm = false;
            applyConfirm();
        }
    }

    private void runListEdit() {
        // A second request while the menu is open is ignored, so holding the buttons does not
        // reopen or reset it.
        if (listEditMenu.isOpen()) return;
        ChatFocusController.Region r = focus.region();
        if (r == ChatFocusController.Region.HISTORY) {
            openListEdit(ChatListEdit.historyActions(ChatHistoryStore.get().entries().size()));
        } else if (r == ChatFocusController.Region.QUICK) {
            // With no quick entries there is nothing to edit, so the settings screen opens at its
            // quick section instead. Outside the two list regions nothing happens.
            if (quickEntries().isEmpty()) {
                openChatSettings("quick");
            } else {
                openListEdit(ChatListEdit.quickActions(quickList.current(),
                        quickEntries().size(), inputHasText()));
            }
        }
    }

    private void openListEdit(List<String> ids) {
        // Null or empty action lists leave the menu closed.
        if (ids == null || ids.isEmpty()) return;
        java.util.List<ChatOptionMenu.Option> options = new java.util.ArrayList<>(ids.size());
        for (String id : ids) {
            options.add(new ChatOptionMenu.Option(id, listEditLabel(id)));
        }
        listEditMenu.open(options);
    }

    /**
     * Maps an action id to its localized menu label. Unknown ids are shown as the raw id.
     */
    private static String listEditLabel(String id) {
        return switch (id) {
            case "historySave" -> net.minecraft.client.resources.language.I18n.get("controlflex.chat_settings.history_edit_save");
            case "historyDelete" -> net.minecraft.client.resources.language.I18n.get("controlflex.chat_settings.history_edit_delete");
            case "quickTop" -> net.minecraft.client.resources.language.I18n.get("controlflex.chat_settings.quick_edit_top");
            case "quickUp" -> net.minecraft.client.resources.language.I18n.get("controlflex.chat_settings.quick_edit_up");
            case "quickDown" -> net.minecraft.client.resources.language.I18n.get("controlflex.chat_settings.quick_edit_down");
            case "quickDelete" -> net.minecraft.client.resources.language.I18n.get("controlflex.chat_settings.quick_edit_delete");
            case "quickAdd" -> net.minecraft.client.resources.language.I18n.get("controlflex.chat_settings.quick_edit_add");
            default -> id;
        };
    }

    private void applyListEditChoice(int index) {
        String action = listEditMenu.idAt(index);
        // The menu closes before the action runs, so a quick edit that re-renders sees it already
        // shut.
        listEditMenu.close();
        if (action.isEmpty()) return;
        if ("historySave".equals(action) || "historyDelete".equals(action)) {
            applyHistoryEdit(action);
            return;
        }
        QuickTextStore quick = ControlFlex.getQuickText();
        int vis = listVisibleCount(Minecraft.getInstance().font, false);
        // The quick edit returns the index that should be selected afterwards. `select` with the
        // visible count then slides the window so that row stays in view.
        int current = ChatListEdit.applyQuick(quick, action, quickList.current(), inputValue());
        quickList.select(current, quickEntries().size(), vis);
    }

    private void applyHistoryEdit(String action) {
        List<String> hist = ChatHistoryStore.get().entries();
        int i = historyList.current();
        // An out-of-range selection, for example after the history shrank, makes the edit a no-op.
        if (i < 0 || i >= hist.size()) return;
        if ("historySave".equals(action)) {
            QuickTextStore quick = ControlFlex.getQuickText();
            // Saving copies the selected history line to the front of the quick-text store; the
            // history itself is unchanged.
            if (quick != null) quick.addFirst(hist.get(i));
        } else if ("historyDelete".equals(action)) {
            ChatHistoryStore.get().remove(i);
            // After a delete the cursor is clamped to the new size, so deleting the last row
            // selects the one above it.
            historyList.clamp(ChatHistoryStore.get().entries().size(),
                    listVisibleCount(Minecraft.getInstance().font, true));
        }
    }

    private boolean inputHasText() {
        String v = inputValue();
        // Whitespace-only input counts as having no text.
        return !v.isBlank();
    }

    private String inputValue() {
        EditBox box = input();
        if (box == null || box.getValue() == null) return "";
        return box.getValue();
    }

    /** True when {@code gui_press} and {@code listEdit} can be told apart only by their gesture. */
    private boolean shouldDeferListConfirm() {
        // Deferral only applies in the history and quick regions, with `listEdit` bound as
        // LONG_PRESS and sharing at least one button with `gui_press`. For example, `listEdit` on
        // [buttonA] long-press and `gui_press` on [buttonA] share buttonA, so confirm waits.
        ChatFocusController.Region r = focus.region();
        if (r != ChatFocusController.Region.HISTORY && r != ChatFocusController.Region.QUICK) return false;
        ChatBinds binds = ControlFlex.getChatBinds();
        if (binds == null) return false;
        KeyboardBindings.Slot slot = binds.get("listEdit");
        if (slot == null || !slot.bound()) return false;
        if (slot.trigger() != com.peldeto.controlflex.binding.TriggerMode.LONG_PRESS) return false;
        return !java.util.Collections.disjoint(slot.buttons(), guiPressButtons());
    }

    private static java.util.List<String> guiPressButtons() {
        var registry = ControlFlex.getBindingRegistry();
        // When there is no registry or the binding is missing or empty, `gui_press` is assumed to
        // be buttonA.
        if (registry == null) return java.util.List.of("buttonA");
        com.peldeto.controlflex.binding.ActionBinding binding =
                registry.getEffectiveBinding("gui_press", "gui");
        if (binding == null || !binding.isBound() || binding.getControllerButtons().isEmpty()) {
            return java.util.List.of("buttonA");
        }
        return binding.getControllerButtons();
    }

    private boolean clickListEditMenu(int mx, int my) {
        // A click outside the last drawn menu box closes it and is still consumed.
        if (mx < listEditMenuX || mx >= listEditMenuX + listEditMenuW
                || my < listEditMenuY || my >= listEditMenuY + listEditMenuH) {
            listEditMenu.close();
            return true;
        }
        // The row lookup is measured from the first label's top, which sits below the 1px border
        // and the 4px top padding.
        int textY = listEditMenuY + 1 + 4; // border inset + pad-y
        int idx = ChatOptionMenu.indexAt(my - textY, listEditRowH, listEditMenu.labels().size());
        if (idx >= 0) applyListEditChoice(idx);
        return true;
    }

    private void renderListEditMenu(GuiGraphicsExtractor g, Font font) {
        if (!listEditMenu.isOpen()) return;
        java.util.List<String> labels = listEditMenu.labels();
        // Row height is the scaled line height plus a fixed gap; the 1px border sits outside the
        // tooltip fill.
        int padX = 6, padY = 4, border = 1;
        // Labels are drawn at 0.7 scale, so each row is the scaled line height plus a 4px gap. For
        // example, a 9px font gives round(6.3) = 6, so rows are 10px apart.
        int scaleLine = Math.max(1, Math.round(font.lineHeight * 0.7f));
        int rowGap = 4;
        listEditRowH = scaleLine + rowGap;
        int innerW = 80;
        // The inner width is at least 80 and grows to the widest scaled label. A 150px label gives
        // 105, so boxW is 117 and outW is 119.
        for (String s : labels) innerW = Math.max(innerW, Math.round(font.width(s) * 0.7f));
        boolean history = focus.region() == ChatFocusController.Region.HISTORY;
        int listX = history ? 0 : quickX();
        int boxW = innerW + padX * 2;
        int boxH = KeyboardGeometry.optionMenuBoxHeight(labels.size(), scaleLine, rowGap, padY);
        int outW = boxW + border * 2, innerBoxW = outW - border * 2, outH = boxH + border * 2;
        int itemY = selectedListItemY(font, history);
        int textBottom = itemY + Math.max(1, Math.round(font.lineHeight * ChatFonts.listText(history)));
        // The menu hangs off the focused list: against the right edge of the history column, or
        // from the left edge of the quick column. Its y comes from the bottom of the selected
        // row's text.
        int x = history
                ? KeyboardGeometry.optionMenuXRight(listX + histW, outW, screen.width)
                : KeyboardGeometry.optionMenuX(listX, outW, screen.width);
        int y = KeyboardGeometry.optionMenuY(textBottom, outH, screen.height);
        // Saved for `clickListEditMenu`, which hit-tests against these values.
        listEditMenuX = x;
        listEditMenuY = y;
        listEditMenuW = outW;
        listEditMenuH = outH;
        g.pose().pushMatrix();
        g.pose().translate(0, 0);
        GuiHelper.drawTooltipChrome(g, x, y, innerBoxW, boxH);
        int tx = x + border + padX, ty = y + border + padY;
        float ls = 0.7f;
        for (int i = 0; i < labels.size(); i++) {
            // The highlighted option is yellow; the rest are grey.
            int color = i == listEditMenu.current() ? 0xFFFFFF55 : 0xFF9A9AA4;
            drawScaled(g, font, labels.get(i), tx, ty + i * listEditRowH, color, ls);
        }
        g.pose().popMatrix();
    }

    private int selectedListItemY(Font font, boolean history) {
        ChatListWindow list = history ? historyList : quickList;
        int kbY = KeyboardGeometry.keyboardY(screen.height, screen.width, hintBar, kbScale(), ControlFlex.getChatKeyboardStyle());
        int vis = listVisibleCount(font, history);
        // The selection's row within the visible window is clamped to 0..vis-1, so a selection
        // scrolled out of view anchors the menu at the window's edge.
        int visIdx = KeyboardGeometry.clamp(0, Math.max(0, vis - 1), list.current() - list.offset());
        return listBodyY(kbY, showListTitle(history))
                + visIdx * listLineH(font, history);
    }

    public void runShortcut(String actionKey) {
        // Edits to the input box hide the overflow tooltip for the current list row.
        if (isInputBoxShortcut(actionKey)) dismissListOverflowTip();
        InputTarget target = target();
        switch (actionKey) {
            // `done` sends the chat, or just closes the screen when the input is blank.
            case "done" -> sendChat();
            case "newline" -> type(target, '\n');
            case "clear" -> { if (target != null) target.setValue(""); }
            // `delete` and `tab` forward fixed key codes to the target as key presses rather than
            // typing characters.
            case "delete" -> { if (target != null) target.acceptKeyCode(42, 0); }
            case "slash" -> type(target, '/');
            case "space" -> type(target, ' ');
            case "tab" -> { if (target != null) target.acceptKeyCode(43, 0); }
            case "home" -> { if (target != null) target.moveCursorToStart(); }
            case "end" -> { if (target != null) target.moveCursorToEnd(); }
            case "cursorLeft" -> onDpadLeft(true);
            case "cursorRight" -> onDpadRight(true);
            default -> {
            }
        }
    }

    public void insertQuickText(String text) {
        putListText(false, text);
    }

    /**
     * Place the selected list item into the input per the history/quick "输入框内容" mode
     * (replace / append). Append joins onto the existing text.
     */
    private void putListText(boolean history, String text) {
        // Does nothing without a target or text. REPLACE is used when settings are unavailable.
        // The cursor is moved to the end afterwards so typing continues after the inserted text.
        InputTarget t = target();
        if (t == null || text == null) return;
        KeyboardSettings ks = ControlFlex.getKeyboardSettings();
        ChatInputMode mode = ChatInputMode.REPLACE;
        if (ks != null) mode = history ? ks.historyInputMode() : ks.quickInputMode();
        t.setValue(mode.apply(t.value(), text));
        t.moveCursorToEnd();
    }

    private static boolean isInputBoxShortcut(String actionKey) {
        // The shortcuts that edit the input box or move its cursor; these dismiss the overflow
        // tooltip before running.
        return switch (actionKey) {
            case "cursorLeft", "cursorRight", "clear", "delete", "space", "slash", "tab",
                    "home", "end", "newline" -> true;
            default -> false;
        };
    }

    private void dismissListOverflowTip() {
        ChatFocusController.Region r = focus.region();
        if (r != ChatFocusController.Region.HISTORY && r != ChatFocusController.Region.QUICK) return;
        // Records the region and row so that only this row stays hidden. Selecting another row or
        // pressing the reveal binding brings the tooltip back.
        overflowTipDismissRegion = r;
        overflowTipDismissIndex = r == ChatFocusController.Region.HISTORY
                ? historyList.current() : quickList.current();
    }

    /** Controller binding: show the truncated-row tooltip on demand. */
    private void revealListOverflowTip() {
        ChatFocusController.Region r = focus.region();
        if (r != ChatFocusController.Region.HISTORY && r != ChatFocusController.Region.QUICK) return;
        // Clears both the wait flag and any dismissal, so the tooltip shows at once if the row
        // overflows.
        overflowTipNeedsReveal = false;
        clearListOverflowTipDismiss();
    }

    /** After entering or changing selection: optionally wait for stationary idle before tooltip. */
    private void onInListSelect() {
        boolean history = focus.region() == ChatFocusController.Region.HISTORY;
        // Whether to wait after a new selection depends on that list's auto-overflow setting. When
        // not waiting, any old dismissal is cleared so the new row can show immediately.
        overflowTipNeedsReveal = ChatListOverflow.waitForRevealAfterSelect(autoOverflow(history));
        if (!overflowTipNeedsReveal) clearListOverflowTipDismiss();
    }

    /** Whether the list's overflow tooltip reveals automatically; {@code true} without settings. */
    private static boolean autoOverflow(boolean history) {
        KeyboardSettings ks = ControlFlex.getKeyboardSettings();
        if (ks == null) return true;
        return history ? ks.historyAutoOverflow() : ks.quickAutoOverflow();
    }

    private void clearListOverflowTipDismiss() {
        overflowTipDismissRegion = null;
        overflowTipDismissIndex = -1;
    }

    private boolean listOverflowTipDismissed() {
        ChatFocusController.Region r = focus.region();
        // True only when the same region is focused and the same row is still selected as when the
        // dismissal was recorded.
        return overflowTipDismissRegion != null
                && overflowTipDismissRegion == r
                && (r == ChatFocusController.Region.HISTORY
                    ? historyList.current() : quickList.current()) == overflowTipDismissIndex;
    }

    private static void type(InputTarget target, char ch) {
        if (target != null) target.acceptChar(ch);
    }

    /**
     * Unlike `onLeftStick`, this also moves focus to the keyboard before stepping the selection.
     */
    public void moveKeycap(StickDirection dir) {
        setFocus(ChatFocusController.Region.KEYBOARD);
        panel.move(dir);
    }

    private int kbX() {
        // The keyboard starts after the left column only when something occupies that column.
        return KeyboardGeometry.keyboardX(histW, histOn || sideHintsOn);
    }

    private int quickX() {
        return KeyboardGeometry.quickX(histW, kbW, histOn || sideHintsOn, quickOn || sideHintsOn);
    }

    private boolean quickEmpty() {
        return quickEntries().isEmpty();
    }

    private java.util.List<QuickTextStore.Entry> quickEntries() {
        QuickTextStore s = ControlFlex.getQuickText();
        // An empty immutable list stands in when the quick-text store is unavailable.
        return s == null ? java.util.List.of() : s.entries();
    }

    private void insertSelectedQuick() {
        java.util.List<QuickTextStore.Entry> entries = quickEntries();
        if (entries.isEmpty()) return;
        // Clamped before indexing so an index left over from a longer list stays in range.
        quickList.clamp(entries.size(), listVisibleCount(Minecraft.getInstance().font, false));
        insertQuickText(entries.get(quickList.current()).text());
    }

    private void sendChat() {
        EditBox box = input();
        if (box == null) return;
        String text = box.getValue();
        // Null or blank text closes the chat without sending anything.
        if (text == null || text.trim().isEmpty()) {
            // Nothing to send: just close the chat.
            MCCompat.setScreen(Minecraft.getInstance(), null);
            return;
        }
        // The text is handed to the chat screen first; the screen is closed afterwards.
        screen.handleChatInput(text, true);
        MCCompat.setScreen(Minecraft.getInstance(), null);
    }

    private void fillHistory() {
        java.util.List<String> hist = ChatHistoryStore.get().entries();
        if (hist.isEmpty()) return;
        historyList.clamp(hist.size(), listVisibleCount(Minecraft.getInstance().font, true));
        // Uses the history input mode (replace or append) rather than the quick one.
        putListText(true, hist.get(historyList.current()));
    }

    public void moveHistory(int delta) {
        // Ignored while the history column is hidden or empty. `cycle` gets the visible count so
        // the window scrolls with the selection.
        if (!histOn) return;
        java.util.List<String> hist = ChatHistoryStore.get().entries();
        if (hist.isEmpty()) return;
        historyList.cycle(delta, hist.size(), listVisibleCount(Minecraft.getInstance().font, true));
        onInListSelect();
    }

    public void moveQuick(int delta) {
        // Same rules as `moveHistory`, applied to the quick-text list.
        if (!quickOn) return;
        java.util.List<QuickTextStore.Entry> entries = quickEntries();
        if (entries.isEmpty()) return;
        quickList.cycle(delta, entries.size(), listVisibleCount(Minecraft.getInstance().font, false));
        onInListSelect();
    }

    public void cycleSuggestion(boolean up) {
        CommandSuggestions cs = suggestions();
        if (cs == null) return;
        boolean opened = false;
        if (!hasSuggestions()) {
            // Opens the popup when it is closed. If it still does not exist there is nothing to
            // select, so focus is left unchanged.
            cs.showSuggestions(true);
            opened = true;
        }
        if (!hasSuggestions()) return;
        // Vanilla already moved the highlight when showSuggestions auto-opened; re-pressing Up/Down
        // would advance twice and look like "skipping" when the list only has one row.
        if (!opened) {
            // Sends one key code for up and another for down to the suggestion list.
            cs.keyPressed(KeyEvents.press(up ? 82 : 81, 0));
        }
        setFocus(ChatFocusController.Region.SUGGESTIONS);
    }

    private void applySuggestion() {
        // Accepting a suggestion edits the input, so the list tooltip for the current row is
        // dismissed.
        dismissListOverflowTip();
        CommandSuggestions cs = suggestions();
        if (cs != null) cs.keyPressed(KeyEvents.press(43, 0));
    }

    /** Pixel height of one list row for a list's text size. */
    private static int listLineH(Font font, boolean history) {
        // One row is the scaled line height plus 1px, but never less than 7. For example, a 9px
        // font at 0.8 gives round(7.2)+1 = 8.
        return Math.max(7, Math.round(font.lineHeight * ChatFonts.listText(history)) + 1);
    }

    /**
     * Color of one list row: the selected row takes the yellow accent ({@code 0xFFFFFF55}) while
     * its list is focused and a dim tone otherwise; every other row renders grey.
     */
    private static int listItemColor(boolean isSelected, boolean focused) {
        if (!isSelected) return KeyboardGeometry.LIST_ITEM;
        return focused ? KeyboardGeometry.LIST_ITEM_ACTIVE : KeyboardGeometry.LIST_ITEM_CURRENT;
    }

    private boolean showListTitle(boolean history) {
        return history ? histTitle : quickTitle;
    }

    /**
     * Zero when the title is off, so the body starts at `listBodyOffset(0)`.
     */
    private static int listHeaderH(boolean titleOn) {
        // Top pad + scaled title line + gap below the title.
        if (!titleOn) return 0;
        return LIST_TITLE_TOP_PAD + Math.round(9 * KeyboardGeometry.LIST_TITLE_SCALE) + 2;
    }

    private static int listBodyOffset(boolean titleOn) {
        return KeyboardGeometry.listBodyOffset(listHeaderH(titleOn));
    }

    private static int listBodyY(int columnY, boolean titleOn) {
        return columnY + listBodyOffset(titleOn);
    }

    /**
     * Uses the full keyboard card height, the same h that `render` passes to `renderList`, so this
     * count matches the one used when drawing.
     */
    private int listVisibleCount(Font font, boolean history) {
        int bodyH = KeyboardGeometry.chatKeyboardHeight(
                screen.height, screen.width, kbScale(), ControlFlex.getChatKeyboardStyle())
                - listBodyOffset(showListTitle(history));
        return ChatListWindow.visibleCount(bodyH, listLineH(font, history));
    }

    private static void drawScaled(GuiGraphicsExtractor g, Font font, String text,
                                   int x, int y, int color, float scale) {
        // Translating before scaling keeps x and y in screen pixels while the text itself is
        // scaled from that origin.
        g.pose().pushMatrix();
        g.pose().translate(x, y);
        g.pose().scale(scale, scale);
        g.text(font, text, 0, 0, color, false);
        g.pose().popMatrix();
    }

    /**
     * Clamps the stored cursor against the live list size every frame, since the stores can change
     * between frames. The mouse can pick a row, then the visible window of rows is drawn, with the
     * selected row coloured.
     */
    private void renderList(GuiGraphicsExtractor g, Font font, int x, int y, int w, int h, boolean history,
                            boolean mouseMoved, int mouseX, int mouseY) {
        boolean focused = focus.region() == (history
                ? ChatFocusController.Region.HISTORY : ChatFocusController.Region.QUICK);
        boolean showTitle = showListTitle(history);
        ChatListWindow list = history ? historyList : quickList;
        int size = history ? ChatHistoryStore.get().entries().size() : quickEntries().size();
        int lineH = listLineH(font, history);
        int vis = ChatListWindow.visibleCount(h - listBodyOffset(showTitle), lineH);
        // The stores can shrink between frames, so the cursor and scroll offset are pulled back
        // into range before drawing.
        list.clamp(size, vis);
        if (showTitle) {
            renderListHeader(g, font, x, y, w,
                    net.minecraft.client.resources.language.I18n.get(
                            history ? "controlflex.chat.col.history" : "controlflex.chat.col.quick",
                            new Object[0]));
        }
        int bodyY = listBodyY(y, showTitle);
        int bodyH = y + h - bodyY;
        // An empty list draws its empty-state text (and possibly the edit hint) and returns before
        // any row work.
        if (size == 0) {
            drawEmptyList(g, font, x, bodyY, w, bodyH, history, focused);
            return;
        }
        float ls = ChatFonts.listText(history);
        // The column width minus 8px of padding, converted to unscaled font pixels. For example, w
        // 100 at scale 0.8 gives 92 / 0.8 = 115.
        int clipW = Math.max(1, Math.round((w - 8) / ls));
        int end = Math.min(size, list.offset() + vis);
        int shown = end - list.offset();
        // Hover only selects after the mouse actually moved and only over drawn rows, so a resting
        // cursor cannot override a controller selection.
        if (mouseMoved && mouseX >= x && mouseX < x + w
                && mouseY >= bodyY && mouseY < bodyY + shown * lineH) {
            int hit = ChatListWindow.indexAt(mouseY - bodyY, lineH, list.offset(), size);
            if (hit >= 0) {
                int before = list.current();
                list.select(hit, size, vis);
                // A hover that changes the selection restarts the tooltip reveal logic, but only
                // while this list has focus.
                if (focused && list.current() != before) onInListSelect();
            }
        }
        for (int i = list.offset(); i < end; i++) {
            String line = history
                    ? ChatHistoryStore.get().entries().get(i)
                    : quickEntries().get(i).text();
            int color = listItemColor(i == list.current(), focused);
            // The column width is converted back to unscaled font px, the text cut there (never
            // wrapped), then drawn scaled.
            drawScaled(g, font, font.plainSubstrByWidth(line, clipW),
                    x + 4, bodyY + (i - list.offset()) * lineH, color, ls);
        }
    }

    /**
     * 把自然宽度缩放进可用宽度的比例，最大为 1（只缩小、不放大）。
     * 任一宽度非正时返回 1。
     */
    static float fitScale(int naturalW, int availW) {
        // For example, natural width 150 in 100 available gives about 0.667, and 80 in 100 gives
        // 1.
        if (naturalW <= 0 || availW <= 0) return 1f;
        return Math.min(1f, (float) availW / naturalW);
    }

    /**
     * Lays out a vertically centred block made of the empty-state text and, for a focused quick
     * list with `listEdit` bound, the edit hint. In STACKED hint mode the empty-state text is left
     * out and only the hint rows are drawn.
     */
    private void drawEmptyList(GuiGraphicsExtractor g, Font font, int x, int y, int w, int h,
                               boolean history, boolean focused) {
        float ls = ChatFonts.listText(history);
        String text = net.minecraft.client.resources.language.I18n.get(
                history ? "controlflex.chat.empty.history" : "controlflex.chat.empty.quick",
                new Object[0]);
        // Only the quick list can show the edit hint; history never looks up the slot.
        KeyboardBindings.Slot edit = history ? null : listEditSlot();
        boolean editHint = com.peldeto.controlflex.keyboard.ChatListEmpty.showQuickEditHint(
                !history, focused, edit != null && edit.bound());
        // 空状态文字放不下列宽时整行等比缩小；放得下则原样、不放大。
        int innerW = listInnerWidth(w);
        float emptyFit = fitScale(font.width(text), innerW);
        float emptyLs = ls * emptyFit;
        int emptyW = 0, emptyH = Math.max(1, Math.round(font.lineHeight * emptyLs));
        QuickEditHint hint = null;
        int hintH = 0;
        float hintLs = ls;
        QuickEditHint.Mode hintMode = null;
        if (editHint) {
            hint = quickEditHint();
            if (hint != null) {
                // 提示行用列表字号乘 fitScale，占位与渲染同一套尺寸。
                hintLs = ls * hintFitScale(hint, innerW);
                hintH = Math.max(1, Math.round(font.lineHeight * hintLs));
                // 按这个提示的实际宽度选择单行或堆叠形态。
                hintMode = QuickEditHint.mode(hint,
                        Math.max(1, Math.round(innerW / hintLs)));
                if (hintMode == QuickEditHint.Mode.STACKED) {
                    // Stacked height is two text rows plus the glyph row plus two 4px gaps,
                    // matching the spacing in `drawQuickEditHint`. For example, 7px text and 13px
                    // glyphs give 2*7 + 13 + 8 = 35.
                    hintH = 2 * hintH + Math.max(1, Math.round(glyphRowH(hintLs))) + 8;
                }
            }
        }
        int blockH = 0;
        if (hintMode != QuickEditHint.Mode.STACKED) {
            blockH += emptyH + (hint == null ? 0 : EMPTY_STATE_GAP);
        }
        if (hint != null) blockH += hintH;
        // Centred in the body. Math.max keeps the block at the top rather than above it when the
        // block is taller than the body.
        int blockY = y + Math.max(0, (h - blockH) / 2);
        int cy = blockY;
        if (hintMode != QuickEditHint.Mode.STACKED) {
            emptyW = Math.round(font.width(text) * emptyLs);
            drawScaled(g, font, text, x + Math.max(0, (w - emptyW) / 2), cy, 0xFF9AA0B4, emptyLs);
            cy += emptyH + (hint == null ? 0 : EMPTY_STATE_GAP);
        }
        if (hint != null) {
            drawQuickEditHint(g, font, x, cy, w, hintLs, edit, hint, hintMode);
        }
    }

    /** 提示行摆不下完整一行时，填满列宽的比例——最宽一段或图标中较宽者决定。 */
    private static float hintFitScale(QuickEditHint hint, int innerW) {
        // The widest single part sets the scale. For example, parts of 60, 90 and 40 in an 80px
        // column give 80/90, about 0.89.
        int wider = Math.max(hint.glyphWidth(),
                Math.max(hint.modeWidth(), hint.actionWidth()));
        return fitScale(wider, innerW);
    }

    /** 按比例缩放后的图标行高。 */
    private static int glyphRowH(float scale) {
        // Glyphs are 16px tall before scaling; 0.5 gives 8.
        return Math.max(1, Math.round(16 * scale));
    }

    /** 列表内容宽度：左右各留 4 像素，与渲染处裁剪用的 {@code w - 8} 一致。 */
    private static int listInnerWidth(int w) {
        return Math.max(1, w - 8);
    }

    /**
     * Null when `listEdit` is unbound. The glyph width is measured unscaled with a "+" joiner, as
     * the glyphs are drawn.
     */
    private static QuickEditHint quickEditHint() {
        KeyboardBindings.Slot edit = listEditSlot();
        if (edit == null) return null;
        Font font = Minecraft.getInstance().font;
        GlyphContext ctx = glyphContext();
        int glyphW = measureButtons(font, ctx, edit.buttons(), "+");
        return QuickEditHint.measured(
                glyphW, font,
                net.minecraft.client.resources.language.I18n.get(
                        QuickEditHint.modeKey(edit.trigger())),
                net.minecraft.client.resources.language.I18n.get("controlflex.hint.edit.action"));
    }

    private static void drawQuickEditHint(GuiGraphicsExtractor g, Font font, int x, int y, int w,
                                          float ls, KeyboardBindings.Slot edit, QuickEditHint hint,
                                          QuickEditHint.Mode mode) {
        GlyphContext ctx = glyphContext();
        int lineH = Math.max(1, Math.round(font.lineHeight * ls));
        int glyphH = glyphRowH(ls);
        int cx = x + w / 2;
        // Stacked mode draws each row centred on its own. Each row carries either a glyph width or
        // a text width; the other stays 0 from array initialisation.
        if (mode == QuickEditHint.Mode.STACKED) {
            // 摆不进一行时拆成多行、各自居中：方式文字、图标、动作文字。
            String[] rows = QuickEditHint.stackedRows(hint);
            int[] glyphWidths = new int[rows.length];
            int[] textWidths = new int[rows.length];
            int[] heights = new int[rows.length];
            glyphWidths[QuickEditHint.GLYPH_ROW] = hint.glyphWidth();
            heights[QuickEditHint.GLYPH_ROW] = glyphH;
            textWidths[QuickEditHint.MODE_ROW] = hint.modeWidth();
            heights[QuickEditHint.MODE_ROW] = lineH;
            textWidths[QuickEditHint.ACTION_ROW] = hint.actionWidth();
            heights[QuickEditHint.ACTION_ROW] = lineH;
            int yy = y;
            for (int i = 0; i < rows.length; i++) {
                drawEditHintRow(g, font, ctx, edit, cx, yy, ls, glyphWidths[i], rows[i], textWidths[i]);
                // The gap is added after every row, including the last. The height reserved by
                // `drawEmptyList` only counts two gaps.
                yy += heights[i] + EMPTY_STATE_GAP;
            }
            return;
        }
        // 单行：方式、图标、动作依次排开，整体居中。
        int modeW = hint.modeWidth();
        int glyphW = hint.glyphWidth();
        int gap = QuickEditHint.GAP;
        int row = modeW + gap + glyphW + gap + hint.actionWidth();
        // Centres the scaled row. For example, a 100px row at 0.5 starts 25px left of the column
        // centre.
        int rowX = x + w / 2 - Math.round(row * ls / 2f);
        drawEditHintPart(g, font, ctx, edit, rowX, y, ls, hint.mode(),
                0xFFF8F8FF, false);
        // The middle part draws the bound buttons' glyphs instead of text, so its text is empty.
        drawEditHintPart(g, font, ctx, edit, rowX + Math.round((modeW + gap) * ls), y, ls, "",
                0xFFF8F8FF, true);
        drawEditHintPart(g, font, ctx, edit, rowX + Math.round((modeW + gap + glyphW + gap) * ls), y, ls,
                hint.action(), 0xFFF8F8FF, false);
    }

    /** 提示行的一个字段（文字或图标）——缩放后绘制。 */
    private static void drawEditHintPart(GuiGraphicsExtractor g, Font font,
                                          GlyphContext ctx, KeyboardBindings.Slot edit,
                                          int x, int y, float scale, String text, int color,
                                          boolean glyphs) {
        g.pose().pushMatrix();
        g.pose().translate(x, y);
        g.pose().scale(scale, scale);
        if (glyphs) {
            drawButtons(g, font, ctx, 0, 0, edit.buttons(), "+");
        } else {
            // Text sits on the chip baseline used by the hint bar so it lines up with the glyphs.
            g.text(font, text, 0, chipTextY(font, 0), color, false);
        }
        g.pose().popMatrix();
    }

    private static void drawEditHintRow(GuiGraphicsExtractor g, Font font, GlyphContext ctx,
                                        KeyboardBindings.Slot edit, int centerX, int y,
                                        float ls, int glyphW, String textKey, int textW) {
        int w = Math.max(glyphW, textW);
        // A row with neither glyphs nor text is skipped.
        if (w <= 0) return;
        g.pose().pushMatrix();
        g.pose().translate(centerX - Math.round(w * ls / 2f), y);
        g.pose().scale(ls, ls);
        int x = 0;
        if (glyphW > 0) {
            x = drawButtons(g, font, ctx, x, 0, edit.buttons(), "+");
        }
        if (!textKey.isEmpty()) {
            // Text that follows glyphs gets a 3px gap, the same spacing a chip uses.
            g.text(font, textKey, x + (glyphW > 0 ? 3 : 0), chipTextY(font, 0), 0xFFF8F8FF, false);
        }
        g.pose().popMatrix();
    }

    private static KeyboardBindings.Slot listEditSlot() {
        ChatBinds binds = ControlFlex.getChatBinds();
        if (binds == null) return null;
        KeyboardBindings.Slot s = binds.get("listEdit");
        // Null when chat binds are missing or `listEdit` is unbound, so callers treat both cases
        // alike.
        return s != null && s.bound() ? s : null;
    }

    private void renderListOverflowTooltip(GuiGraphicsExtractor g, Font font, int kbY) {
        // The whole-text list-overflow tooltip isn't drawn while the option menu is open.
        if (listEditMenu.isOpen()) return;
        boolean history = focus.region() == ChatFocusController.Region.HISTORY;
        // Shown only for a focused, visible list with a non-zero width, when the reveal and
        // dismiss state allows it, and when the selected row's full text is wider than the clipped
        // row.
        if (!history && focus.region() != ChatFocusController.Region.QUICK) return;
        if (history && (!histOn || histW <= 0)) return;
        if (!history && (!quickOn || quickW <= 0)) return;
        if (!ChatListOverflow.show(overflowTipNeedsReveal, listOverflowTipDismissed())) return;
        ChatListWindow list = history ? historyList : quickList;
        String text = selectedListText(history);
        if (text.isEmpty()) return;
        int listX = history ? 0 : quickX();
        int listW = history ? histW : quickW;
        float ls = ChatFonts.listText(history);
        int clipW = Math.max(1, Math.round((listW - 8) / ls));
        if (font.width(text) <= clipW) return;
        int vis = listVisibleCount(font, history);
        int visibleRow = list.current() - list.offset();
        // A selection scrolled outside the visible window gets no tooltip.
        if (visibleRow < 0 || visibleRow >= vis) return;

        float scale = ChatFonts.overflow(history);
        int wrapPx = KeyboardGeometry.listTooltipInnerWidth(history, listX, listW, screen.width);
        // The wrap width is converted from screen pixels to unscaled font pixels, and the text is
        // fitted into at most OVERFLOW_TOOLTIP_LINES lines.
        int wrapFont = Math.max(1, Math.round(wrapPx / scale));
        java.util.List<String> lines = ChatListWindow.fitLines(text, wrapFont, ChatListWindow.OVERFLOW_TOOLTIP_LINES, font::width);
        if (lines.isEmpty()) return;

        int innerW = 0;
        for (String line : lines) innerW = Math.max(innerW, Math.round(font.width(line) * scale));
        int lineH = Math.max(1, Math.round(font.lineHeight * scale));
        int innerH = lineH * lines.size();
        int padX = KeyboardGeometry.LIST_TOOLTIP_PAD, padY = KeyboardGeometry.LIST_TOOLTIP_PAD_Y;
        int tipBorder = KeyboardGeometry.LIST_TOOLTIP_BORDER;
        int startX = KeyboardGeometry.listTooltipStartX(history, listX, listW);
        int endX = KeyboardGeometry.listTooltipEndX(history, listX, screen.width);
        int maxBoxW = Math.max(1, endX - startX - tipBorder * 2);
        int contentW = innerW + padX * 2;
        // The box shrinks to its content but never extends past the space between the start and
        // end bounds.
        int boxW = Math.min(maxBoxW, contentW);
        int boxH = innerH + padY * 2;
        int x = KeyboardGeometry.listTooltipX(history, listX, listW, boxW, screen.width);
        // The tooltip is anchored to the selected row's y, using the same body offset and row
        // height as `renderList`.
        int rowY = listBodyY(kbY, showListTitle(history)) + visibleRow * listLineH(font, history);
        int y = KeyboardGeometry.listTooltipY(rowY, boxH, screen.height);

        g.pose().pushMatrix();
        g.pose().translate(0, 0);
        GuiHelper.drawTooltipChrome(g, x, y, boxW, boxH);
        int tx = x + tipBorder + padX, ty = y + tipBorder + padY;
        for (int j = 0; j < lines.size(); j++) {
            drawScaled(g, font, lines.get(j), tx, ty + j * lineH, 0xFFFFFFFF, scale);
        }
        g.pose().popMatrix();
    }

    private String selectedListText(boolean history) {
        if (history) {
            java.util.List<String> hist = ChatHistoryStore.get().entries();
            int i = historyList.current();
            // An out-of-range cursor yields an empty string, which makes the tooltip skip drawing.
            return i >= 0 && i < hist.size() ? hist.get(i) : "";
        }
        java.util.List<QuickTextStore.Entry> entries = quickEntries();
        int i = quickList.current();
        return i >= 0 && i < entries.size() ? entries.get(i).text() : "";
    }

    private void renderListHeader(GuiGraphicsExtractor g, Font font, int x, int y, int w, String label) {
        int hdrH = listHeaderH(true);
        // Column titles draw small and muted above the rows, with a rule underneath.
        float hs = KeyboardGeometry.LIST_TITLE_SCALE;
        int textY = y + LIST_TITLE_TOP_PAD;
        // Titles are cut to the padded column width in unscaled font pixels, like row text.
        int clipW = Math.max(1, Math.round((w - 8) / hs));
        drawScaled(g, font, font.plainSubstrByWidth(label, clipW), x + 4, textY, KeyboardGeometry.TITLE_COLOR, hs);
        // The rule sits on the last pixel row of the header band.
        int ruleY = y + hdrH - 1;
        g.fill(x + 4, ruleY, x + w - 4, ruleY + 1, KeyboardGeometry.HEADER_DIVIDER);
    }

    /**
     * Turns the click y into a row index. The click focuses the list even when it hits no row. A
     * hit row is selected and its text goes straight into the input, so one click both selects and
     * fills.
     */
    private void clickList(double mx, double my, int x, int y, boolean history) {
        Font font = Minecraft.getInstance().font;
        int vis = listVisibleCount(font, history);
        ChatListWindow list = history ? historyList : quickList;
        int size = history ? ChatHistoryStore.get().entries().size() : quickEntries().size();
        int idx = ChatListWindow.indexAt((int) (my - listBodyY(y, showListTitle(history))),
                listLineH(font, history), list.offset(), size);
        // Rows past the visible window are treated as a miss.
        if (idx >= list.offset() + vis) idx = -1;
        if (history) {
            boolean already = focus.region() == ChatFocusController.Region.HISTORY;
            int before = list.current();
            setFocus(ChatFocusController.Region.HISTORY);
            if (idx >= 0) {
                list.select(idx, size, vis);
                // Only a real change of selection inside an already focused list counts as a
                // new list selection.
                if (already && list.current() != before) onInListSelect();
                fillHistory();
            }
        } else {
            boolean already = focus.region() == ChatFocusController.Region.QUICK;
            int before = list.current();
            setFocus(ChatFocusController.Region.QUICK);
            if (idx >= 0) {
                list.select(idx, size, vis);
                if (already && list.current() != before) onInListSelect();
                insertSelectedQuick();
            }
        }
    }

    private java.util.List<Suggestion> suggestionItems() {
        CommandSuggestions cs = suggestions();
        if (cs == null) return java.util.List.of();
        CommandSuggestions.SuggestionsList list = ((CommandSuggestionsAccessor) cs).controlflex$suggestions();
        if (list == null) return java.util.List.of();
        java.util.List<Suggestion> items = ((SuggestionsListAccessor) list).controlflex$suggestionList();
        return items == null ? java.util.List.of() : items;
    }

    private Rect2i suggestionRect() {
        CommandSuggestions cs = suggestions();
        // Null when the popup is closed; the focus outline then falls back to the input box.
        if (cs == null) return null;
        CommandSuggestions.SuggestionsList list = ((CommandSuggestionsAccessor) cs).controlflex$suggestions();
        if (list == null) return null;
        return ((SuggestionsListAccessor) list).controlflex$rect();
    }

    /**
     * Rebuilt on every call from the current input text, suggestion state, visible columns and
     * focus, so chips always match the current state.
     */
    private java.util.List<ChatHintLayout.Chip> hintChips() {
        EditBox box = input();
        String text = box == null ? "" : box.getValue();
        String enterLabel = net.minecraft.client.resources.language.I18n.get(
                com.peldeto.controlflex.keyboard.KeyboardActionLabel.of(true, text).langKey(),
                new Object[0]);
        return com.peldeto.controlflex.keyboard.ChatHintLayout.inputBarChips(
                ControlFlex.getChatBinds(), ControlFlex.getKeyboardBindings(),
                enterLabel,
                new com.peldeto.controlflex.keyboard.ChatHintLayout.HintBarState(
                        hasSuggestions(), !text.isEmpty(), histOn, quickOn, focus.region()),
                guiPressButtons(), guiBackButtons());
    }

    /** gui_back buttons; falls back to 'buttonB' when unbound or unavailable. */
    private static java.util.List<String> guiBackButtons() {
        var registry = ControlFlex.getBindingRegistry();
        // Falls back to buttonB when there is no registry, when the binding is missing or unbound,
        // and when the lookup throws.
        if (registry == null) return java.util.List.of("buttonB");
        try {
            com.peldeto.controlflex.binding.ActionBinding b =
                    registry.getEffectiveBinding("gui_back", "gui");
            return b == null || !b.isBound() ? java.util.List.of("buttonB")
                    : java.util.List.copyOf(b.getControllerButtons());
        } catch (RuntimeException ignored) {
            return java.util.List.of("buttonB");
        }
    }

    /**
     * Draws the bar background with 1px edge lines, then as many chips as fit. Chips are measured
     * unscaled and compared with the scaled-down width budget. Between chips there are 6px, a 1px
     * separator and another 6px before the next chip.
     */
    private void renderInputHintBar(GuiGraphicsExtractor g, Font font, int y) {
        java.util.List<ChatHintLayout.Chip> chips = hintChips();
        int barH = KeyboardGeometry.INPUT_HINT_H;
        int barTop = y;
        int barBot = barTop + barH;
        g.fill(0, barTop, screen.width, barBot, KeyboardGeometry.INPUT_HINT_BG);
        g.fill(0, barTop, screen.width, barTop + 1, KeyboardGeometry.INPUT_HINT_EDGE);
        g.fill(0, barBot - 1, screen.width, barBot, KeyboardGeometry.INPUT_HINT_EDGE);
        if (chips.isEmpty()) return;

        float s = ChatFonts.hintBar();
        GlyphContext ctx = glyphContext();
        int[] widths = new int[chips.size()];
        for (int i = 0; i < chips.size(); i++) widths[i] = measureChip(font, ctx, chips.get(i));
        // Budget in unscaled pixels after 6px margins on each side. For example, a 427px screen at
        // scale 0.75 gives 415 / 0.75, about 553.
        int maxW = Math.max(1, Math.round((screen.width - 12) / s));
        int shown = com.peldeto.controlflex.keyboard.ChatHintLayout.visibleCount(widths, ChatHintLayout.CHIP_GAP, maxW);
        if (shown <= 0) return;
        int glyphH = Math.round(16 * s);
        // Vertically centres the scaled 16px glyph row inside the bar.
        int barY = barTop + Math.max(0, (barH - glyphH) / 2);
        g.pose().pushMatrix();
        g.pose().translate(6, barY);
        g.pose().scale(s, s);
        int h = 16;
        int x = 0;
        for (int i = 0; i < shown; i++) {
            if (i > 0) {
                x += 6;
                g.fill(x, 1, x + 1, h - 1, KeyboardGeometry.INPUT_HINT_SEP);
                x += 7;
            }
            x = drawChip(g, font, ctx, x, 0, chips.get(i), KeyboardGeometry.INPUT_HINT_TEXT);
        }
        g.pose().popMatrix();
    }

    private void renderSideHints(GuiGraphicsExtractor g, Font font, int x, int y, int w, int h, boolean leftColumn) {
        g.fill(x, y, x + w, y + h, KeyboardGeometry.BLOCK_BG);
        java.util.List<ChatHintLayout.Chip> all = hintChips();
        if (all.isEmpty()) return;
        // The left column gets the first half of the chips, rounded up. For example, 5 chips split
        // at 3: the left shows 0 to 2, the right 3 and 4.
        int split = (all.size() + 1) / 2;
        int start = leftColumn ? 0 : Math.min(split, all.size());
        int end = leftColumn ? Math.min(split, all.size()) : all.size();
        float s = ChatFonts.sideHint(w);
        GlyphContext ctx = glyphContext();
        int row = Math.max(8, Math.round(16 * s) + 3);
        int rowY = y + 4;
        // Rows stop once the next one would pass 2px above the column bottom; chips that don't fit
        // are not drawn.
        for (int i = start; i < end && rowY + row <= y + h - 2; i++, rowY += row) {
            g.pose().pushMatrix();
            g.pose().translate(x + 4, rowY);
            g.pose().scale(s, s);
            drawChip(g, font, ctx, 0, 0, all.get(i), 0xFFF8F8FF);
            g.pose().popMatrix();
        }
    }

    /** Label text y: centered on the 16px glyph row, plus the fixed nudge. */
    private static int chipTextY(Font font, int chipY) {
        // For example, a 9px font gives (16-9)/2 = 3, plus the 1px nudge, so labels sit 4px below
        // the chip top.
        return chipY + Math.max(0, (16 - font.lineHeight) / 2) + CHIP_TEXT_NUDGE_Y;
    }

    private static String chipLabel(ChatHintLayout.Chip chip) {
        if (chip.label().isEmpty()) return "";
        // Labels starting with "controlflex." are translation keys; anything else is shown as
        // written.
        return chip.label().startsWith("controlflex.")
                ? net.minecraft.client.resources.language.I18n.get(chip.label(), new Object[0])
                : chip.label();
    }

    private static int measureChip(Font font, GlyphContext ctx, ChatHintLayout.Chip chip) {
        int w = measureButtons(font, ctx, chip.buttons(), chip.joiner());
        String label = chipLabel(chip);
        // Must mirror `drawChip`: 3px before the label and 4px after it.
        if (!label.isEmpty()) w += 3 + font.width(label) + 4;
        return w;
    }

    private static int drawChip(GuiGraphicsExtractor g, Font font, GlyphContext ctx,
                                int x, int y, ChatHintLayout.Chip chip, int labelColor) {
        int textY = chipTextY(font, y);
        x = drawButtons(g, font, ctx, x, y, chip.buttons(), chip.joiner());
        String label = chipLabel(chip);
        if (!label.isEmpty()) {
            x += 3;
            g.text(font, label, x, textY, labelColor, false);
            x += font.width(label) + 4;
        }
        return x;
    }

    private static int measureButtons(Font font, GlyphContext ctx, java.util.List<String> buttons, String joiner) {
        int w = 0;
        for (int i = 0; i < buttons.size(); i++) {
            // Each joiner takes 1px on each side of its text, matching `drawJoin`.
            if (i > 0) w += 1 + font.width(joiner) + 1;
            w += buttonWidth(font, ctx, buttons.get(i));
        }
        return w;
    }

    private static int buttonWidth(Font font, GlyphContext ctx, String button) {
        // Without a usable glyph context the button is shown and measured as bracketed text.
        // Otherwise it is measured as a glyph at least 16px wide.
        if (ctx == null || ctx.glyphMapper() == null || ctx.skin() == null) {
            return font.width("[" + button + "]");
        }
        return Math.max(16,
                ControllerGlyphRenderer.measureWidth(
                        font, ctx.skin(), java.util.List.of(button),
                        ctx.glyphMapper(), 16));
    }

    private static int drawButtons(GuiGraphicsExtractor g, Font font, GlyphContext ctx,
                                   int x, int y, java.util.List<String> buttons, String joiner) {
        int textY = chipTextY(font, y);
        // Returns the x just past the last button so callers can place a label after it.
        for (int i = 0; i < buttons.size(); i++) {
            if (i > 0) x = drawJoin(g, font, x, textY, joiner);
            String button = buttons.get(i);
            if (ctx == null || ctx.glyphMapper() == null || ctx.skin() == null) {
                String text = "[" + button + "]";
                g.text(font, text, x, textY, 0xFFCCCCCC, false);
                x += font.width(text);
            } else {
                x += ControllerGlyphRenderer.drawInSlot(
                        g, font, x, y, 0xFFFFFFFF, ctx.skin(), java.util.List.of(button),
                        ctx.glyphMapper(), 1f);
            }
        }
        return x;
    }

    private static int drawJoin(GuiGraphicsExtractor g, Font font, int x, int y, String join) {
        // The connector is muted; weight-bearing text keeps the brightest foreground.
        g.text(font, join, x + 1, y, HINT_MUTED, false);
        return x + 1 + font.width(join) + 1;
    }

    /**
     * Null when the guide manager is missing or throws; callers then fall back to bracketed text
     * buttons.
     */
    private static GlyphContext glyphContext() {
        try {
            GuideManager manager = GuideManager.getInstance();
            return manager == null ? null : manager.createDisplayGlyphContext();
        } catch (RuntimeException ignored) {
            return null;
        }
    }

    private void renderFocus(GuiGraphicsExtractor g, int inputY, int kbY, int kbH) {
        int kbHeight = kbH;
        // Outlines the focused region. A hidden or zero-width column gets no outline even if focus
        // is still on it.
        switch (focus.region()) {
            case KEYBOARD -> outline(g, kbX(), kbY, kbW, kbHeight);
            case HISTORY -> { if (histOn && histW > 0) outline(g, 0, kbY, histW, kbHeight); }
            case QUICK -> { if (quickOn && quickW > 0) outline(g, quickX(), kbY, quickW, kbHeight); }
            case INPUT -> {
                EditBox box = input();
                if (box != null) {
                    outline(g, box.getX() - 2, box.getY() - 2,
                            box.getWidth() + 4, ((AbstractWidgetAccessor) box).controlflex$getHeight() + 4);
                } else {
                    // Fallback box used when the screen has no edit box.
                    outline(g, 2, inputY - 2, screen.width - 4, 16);
                }
            }
            case SUGGESTIONS -> outlineSuggestions(g, inputY);
            case CHAT_STREAM -> outlineChatStream(g, inputY);
            default -> {
            }
        }
    }

    private void outlineChatStream(GuiGraphicsExtractor g, int inputY) {
        ChatComponent chat = MCCompat.getChat(Minecraft.getInstance());
        // Uses the chat component's width, at least 40, or min(320, screen width - 4) when there
        // is no chat component.
        int w = chat == null ? Math.min(320, screen.width - 4) : Math.max(40, ((ChatComponentSizeAccessor) chat)
                .controlflex$getWidth());
        int bottom = Math.max(8, inputY - 2);
        // The outline ends 2px above the input row, and its height is capped so it never goes
        // above the screen top.
        int h = chat == null ? Math.max(8, bottom - 2) : Math.min(((ChatComponentSizeAccessor) chat)
                .controlflex$getHeight(), Math.max(8, bottom - 2));
        outline(g, 2, bottom - h, w, h);
    }

    private void outlineSuggestions(GuiGraphicsExtractor g, int inputY) {
        Rect2i rect = suggestionRect();
        // Prefers the popup's own rectangle, grown by 1px on each side; without one, it outlines
        // the input box like INPUT focus.
        if (rect != null && rect.getWidth() > 0 && rect.getHeight() > 0) {
            outline(g, rect.getX() - 1, rect.getY() - 1, rect.getWidth() + 2, rect.getHeight() + 2);
            return;
        }
        EditBox box = input();
        if (box != null) {
            outline(g, box.getX() - 2, box.getY() - 2, box.getWidth() + 4,
                    ((AbstractWidgetAccessor) box).controlflex$getHeight() + 4);
        } else {
            outline(g, 2, inputY - 2, screen.width - 4, 16);
        }
    }

    private static void outline(GuiGraphicsExtractor g, int x, int y, int w, int h) {
        // Draws four 1px edges inside the given box; a non-positive width or height draws nothing.
        if (w <= 0 || h <= 0) return;
        g.fill(x, y, x + w, y + 1, FOCUS);
        g.fill(x, y + h - 1, x + w, y + h, FOCUS);
        g.fill(x, y, x + 1, y + h, FOCUS);
        g.fill(x + w - 1, y, x + w, y + h, FOCUS);
    }

    private void restoreInputY() {
        EditBox box = input();
        if (box != null) {
            box.setX(4);
            // Puts the edit box back at y = height - 12 with width screen width - 4, so detaching
            // returns it to a full-width bottom row.
            box.setY(screen.height - 12);
            box.setWidth(Math.max(8, screen.width - 4));
        }
    }
}
