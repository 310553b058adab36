/*
 * Keeps at most one on-screen keyboard open at a time, in a static instance bound to the screen it
 * was opened on and to one text field. Opening goes through the tryOpen methods: they check the
 * overlay gate and the host, then either retarget the open layer to a new field or create a fresh
 * one. tick closes the layer once its host is no longer the current screen or the gate stops
 * keeping it. Each rendered frame recomputes placement (one board, a split pair or a board with a
 * mirror band), refreshes the captions and draws everything. Selection moves, presses and
 * shortcuts go through a host-first input target, and a COMPLETE press result closes the layer.
 */
package com.peldeto.controlflex.keyboard;

import com.mojang.blaze3d.platform.InputConstants;
import com.peldeto.controlflex.ControlFlex;
import com.peldeto.controlflex.compat.MCCompat;
import com.peldeto.controlflex.gui.util.GuiHelper;
import com.peldeto.controlflex.input.CursorRenderer;
import com.peldeto.controlflex.util.ControlFlexLogger;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.ChatScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.language.I18n;

/**
 * Controller on-screen keyboard layer: focused field + split-aware panel.
 *
 * <p>Placement comes from {@link KeyboardPlacement}: the board is placed around
 * the field and the host's other widgets, and may be split into two halves
 * (A and B) or shown with a mirror band of the field's text.
 */
public final class KeyboardLayer {

    /**
     * The single open layer, or null when closed. open replaces it and close clears it; the static
     * handlers copy it into a local so each call works on one snapshot.
     */
    private static KeyboardLayer instance;
    /**
     * Shared by every layer and handed to each target() built; the setter maps null to NONE, so it
     * is never null.
     */
    private static OskTypeEvents typeEvents = OskTypeEvents.NONE;

    /**
     * Screen the layer was opened for; tick compares it by identity with the current screen.
     */
    private final Screen host;
    /**
     * Not final because a retarget swaps the field and keeps the panels, selection and hold state.
     */
    private OskField field;

    private final SoftKeyboardPanel panel = new SoftKeyboardPanel();
    /** Second half (right); {@code null} when the board is not split. */
    private SoftKeyboardPanel panelB;
    /** Which half currently owns keycap selection. */
    private KeyboardLayout.Half activeHalf = KeyboardLayout.Half.A;
    /**
     * Recomputed on every applyPlacement call; null until the first one.
     */
    private KeyboardPlacement.Placement placement;

    /** Mirror band rect when the placement mode is MIRROR; {@code null} otherwise. */
    private KeyboardPlacement.Rect mirrorRect;

    /** Dedupes the placement trace: re-log only when the placement changes. */
    private String tracedPlacement;
    /**
     * Time in ms of the last logged placement line. It starts at 0, so the first trace is never
     * held back by the 2 s window.
     */
    private long tracedAt;
    /**
     * Set when a changed placement was not logged because the window was still open.
     */
    private boolean tracedPending;

    /** Hold-to-repeat state for the sticks, the d-pad and shortcut actions. */
    private final HoldRepeat leftRepeat = new HoldRepeat();
    private final HoldRepeat rightRepeat = new HoldRepeat();
    private final HoldRepeat dpadLeft = new HoldRepeat();
    private final HoldRepeat dpadRight = new HoldRepeat();
    private final HoldRepeat dpadUp = new HoldRepeat();
    private final HoldRepeat dpadDown = new HoldRepeat();
    /**
     * One hold state per shortcut action name, created on first request and kept for the layer's
     * lifetime.
     */
    private final Map<String, HoldRepeat> shortcutHolds = new LinkedHashMap<>();

    /**
     * The panels draw no background of their own, because onScreenRendered draws the backing card
     * behind them.
     */
    KeyboardLayer(Screen host, OskField field) {
        this.host = host;
        this.field = field;
        panel.setDrawBackground(false);
    }

    /**
     * Null when no keyboard is open.
     */
    public static KeyboardLayer get() {
        return instance;
    }

    public static boolean isOpen() {
        return instance != null;
    }

    /** Opens from Minecraft keyboard focus when an {@link EditBox} has focus. */
    public static boolean tryOpen(Screen screen) {
        if (screen == null) {
            return false;
        }
        // A null result, with no focused or tracked box, makes this open attempt fail.
        EditBox editBox = screenFocusedBox(screen);
        if (editBox == null) {
            return false;
        }
        Minecraft mc = Minecraft.getInstance();
        // Opening needs the gate's show flag, an allowed host, the open state and whether the
        // pointer is over the box, all judged together by canOpenFromScreenFocus.
        if (!KeyboardOverlayOpen.canOpenFromScreenFocus(
                OnScreenKeyboardGate.get().shouldShowOverlay(),
                isAllowedHost(screen),
                instance != null,
                true,
                isPointerOver(mc, editBox))) {
            return false;
        }
        // Wraps the box so the layer works through the OskField interface.
        return open(screen, new EditBoxField(editBox));
    }

    /** The focused (or tracked) {@link EditBox} on {@code screen}, if any. */
    private static EditBox screenFocusedBox(Screen screen) {
        if (screen.getFocused() instanceof EditBox focused) {
            return focused;
        }
        // Used only when the screen's own focus is not an EditBox.
        return OskFocusTracker.trackedOn(screen);
    }

    public static boolean tryOpen(Screen screen, EditBox box) {
        // A null or inactive box is refused before any gate check.
        if (box == null || !box.isActive()) {
            return false;
        }
        return tryOpenForField(screen, new EditBoxField(box));
    }

    public static boolean tryOpenForField(Screen screen, OskField field) {
        if (field == null) {
            return false;
        }
        OnScreenKeyboardGate gate = OnScreenKeyboardGate.get();
        // With a layer already open, the field is retargeted in place rather than a new layer
        // made. canRetarget also gets whether the new field has the same source object as the
        // current one.
        if (instance != null) {
            if (!KeyboardOverlayOpen.canRetarget(
                    gate.shouldShowOverlay(),
                    isAllowedHost(screen),
                    instance.field.source() == field.source())) {
                return false;
            }
            // The host is not changed, so a retarget from another screen still leaves the layer
            // tied to its original host for tick.
            instance.field = field;
            TextFieldFocus.note(screen, field);
            ControlFlexLogger.logInfo("OSK layer retarget to " + field.getClass().getSimpleName());
            return true;
        }
        // Fresh open, with no layer existing at this point.
        if (!KeyboardOverlayOpen.canOpenForBox(
                gate.shouldShowOverlay(),
                isAllowedHost(screen),
                false,
                true)) {
            return false;
        }
        return open(screen, field);
    }

    private static boolean open(Screen screen, OskField field) {
        // Replaces any existing instance unconditionally; the public callers do the gate checks
        // first.
        instance = new KeyboardLayer(screen, field);
        instance.loggedFirstRender = false;
        TextFieldFocus.note(screen, field);
        ControlFlexLogger.logInfo("OSK layer open for " + field.getClass().getSimpleName()
                + " on " + screen.getClass().getName());
        return true;
    }

    /**
     * Only drops the reference; tick, input and render all see null from then on.
     */
    public static void close() {
        instance = null;
    }

    public static void tick() {
        KeyboardLayer layer = instance;
        if (layer == null) {
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        Screen hostScreen = MCCompat.getScreen(mc);
        // Identity comparison, so a new instance of the same screen class counts as a different
        // host.
        boolean hostCurrent = hostScreen != null && hostScreen == layer.host;
        boolean switchesOn = OnScreenKeyboardGate.get().shouldKeepOverlay();
        if (shouldClose(hostCurrent, switchesOn)) {
            close();
        }
    }

    /** @return true when the overlay must close */
    static boolean shouldClose(boolean hostStillCurrent, boolean switchesOn) {
        // For example, host still current but switches off gives true, and the layer closes.
        return !hostStillCurrent || !switchesOn;
    }

    /**
     * Escape (key code 41, action 1) dismisses the keyboard while it is open;
     * passes through otherwise.
     */
    static boolean consumesEscape(boolean layerOpen, int keyCode, int action) {
        // Only a press action counts, so other actions on the same key pass through.
        return layerOpen && keyCode == InputConstants.KEY_ESCAPE && action == 1;
    }

    /** Modal ESC handler; cancels only when the overlay consumes the key. */
    public static boolean keyPressed(int keyCode, int action) {
        // Returns false so the caller leaves the key to the screen when the layer is closed or the
        // key is anything else.
        if (!consumesEscape(instance != null, keyCode, action)) {
            return false;
        }
        close();
        return true;
    }

    /**
     * Half-open bounds: with x=10 and width=100, mx=10 is inside and mx=110 is not.
     */
    public boolean isOverPanel(double mx, double my) {
        return mx >= panel.x() && mx < panel.x() + panel.width()
                && my >= panel.y() && my < panel.y() + panel.height();
    }

    private boolean isOverPanelB(double mx, double my) {
        return panelB != null
                && mx >= panelB.x() && mx < panelB.x() + panelB.width()
                && my >= panelB.y() && my < panelB.y() + panelB.height();
    }

    /**
     * Mouse handler for button 1. A keycap click (routed to whichever half contains
     * the pointer) fires its key; a click anywhere outside the panel dismisses it.
     */
    public static boolean mouseClicked(double mx, double my, int button) {
        KeyboardLayer layer = instance;
        if (layer == null) return false;
        // Other buttons return false and reach the host screen untouched.
        if (button == 1) {
            SoftKeyboardPanel.PressResult r = SoftKeyboardPanel.PressResult.NONE;
            // Half A is tested first; the halves come from disjoint rects, so at most one matches
            // in practice.
            if (layer.isOverPanel(mx, my)) {
                r = layer.panel.click(mx, my, layer.target());
            } else if (layer.isOverPanelB(mx, my)) {
                r = layer.panelB.click(mx, my, layer.target());
            } else {
                close();
                return true;
            }
            // The clicked key is applied first, then a COMPLETE result closes the layer.
            if (r == SoftKeyboardPanel.PressResult.COMPLETE) {
                close();
            }
            return true;
        }
        return false;
    }

    public static boolean isAllowedHost(Screen screen) {
        // Chat screens never host the overlay, and null is rejected too.
        return screen != null && !(screen instanceof ChatScreen);
    }

    public OskField field() {
        return field;
    }

    /** Routes keycaps to the host screen's own handlers first. */
    public InputTarget target() {
        // A new target is built each call, so it always sees the current field and type-event
        // callbacks.
        return new HostFirstInputTarget(host, field, typeEvents);
    }

    /** Installs the type-event callbacks; {@code null} resets to none. */
    public static void setTypeEvents(OskTypeEvents events) {
        typeEvents = events == null ? OskTypeEvents.NONE : events;
    }

    public SoftKeyboardPanel panel() {
        return panel;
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

    public HoldRepeat shortcutHold(String action) {
        // Lazily creates the hold state, so repeated calls with the same name share one instance.
        return shortcutHolds.computeIfAbsent(action, k -> new HoldRepeat());
    }

    public void moveKeycap(StickDirection dir) {
        // Half B is used only while panelB exists. applyPlacement resets activeHalf to A whenever
        // it drops panelB.
        if (activeHalf == KeyboardLayout.Half.B && panelB != null) {
            if (crossFromB(dir)) return;
            panelB.move(dir);
        } else {
            if (crossFromA(dir)) return;
            panel.move(dir);
        }
    }

    /** Crossing right off half A's last key moves selection into half B. */
    private boolean crossFromA(StickDirection dir) {
        if (dir != StickDirection.RIGHT || panelB == null) return false;
        // Crossing happens only from the last column of the selected row. With a 10-key row and
        // selectedCol 9, RIGHT selects column 0 of the same row in B instead of moving within A.
        java.util.List<KeyboardKey> row = panel.rowsForTest().get(panel.selectedRow());
        if (panel.selectedCol() == row.size() - 1) {
            activeHalf = KeyboardLayout.Half.B;
            // Keeps the row index, so both split halves need matching row counts.
            panelB.select(panel.selectedRow(), 0);
            // Makes the highlight show only on the newly active half.
            applySelectionVisibility();
            return true;
        }
        return false;
    }

    /** Crossing left off half B's first key moves selection back into half A. */
    private boolean crossFromB(StickDirection dir) {
        if (dir != StickDirection.LEFT || panelB == null) return false;
        if (panelB.selectedCol() == 0) {
            activeHalf = KeyboardLayout.Half.A;
            // Lands on the last key of the same row in A, mirroring crossFromA.
            panel.select(panelB.selectedRow(), panel.rowsForTest().get(panelB.selectedRow()).size() - 1);
            applySelectionVisibility();
            return true;
        }
        return false;
    }

    public void moveCaret(int delta) {
        // Moves the caret straight on the field's input, not through the host-first target.
        field.input().moveCursor(delta);
    }

    public void pressSelected() {
        SoftKeyboardPanel active = (activeHalf == KeyboardLayout.Half.B && panelB != null)
                ? panelB : panel;
        applyPress(active.pressSelected(target()));
        // A page or caps change made on one half is copied to the other, so both halves stay
        // consistent after any press.
        syncPages(active);
    }

    /** Mirror page + caps from {@code from} into the other half. */
    private void syncPages(SoftKeyboardPanel from) {
        // With no split, other is null and nothing is copied.
        SoftKeyboardPanel other = (from == panel) ? panelB : panel;
        if (other != null) {
            other.adoptPage(from.page());
            other.adoptCaps(from.capsOn());
        }
    }

    public void applyPress(SoftKeyboardPanel.PressResult result) {
        if (result == SoftKeyboardPanel.PressResult.COMPLETE) {
            close();
        }
    }

    public void runShortcut(String action) {
        InputTarget in = target();
        // Unknown action names are ignored.
        switch (action) {
            case "done" -> close();
            case "newline" -> in.acceptChar('\n');
            case "clear" -> in.setValue("");
            // 42: backspace key code
            case "delete" -> in.acceptKeyCode(42, 0);
            case "slash" -> in.acceptChar('/');
            case "space" -> in.acceptChar(' ');
            // 43: tab key code
            case "tab" -> in.acceptKeyCode(43, 0);
            case "home" -> in.moveCursorToStart();
            case "end" -> in.moveCursorToEnd();
            // The caret shortcuts move by one character through moveCaret, unlike home and end,
            // which go through the target.
            case "cursorLeft" -> moveCaret(-1);
            case "cursorRight" -> moveCaret(1);
            default -> {
            }
        }
    }

    public void insertQuickText(String text) {
        if (text == null) {
            return;
        }
        InputTarget in = target();
        // Sends each char separately through acceptChar so the host handlers see every one; an
        // empty string sends nothing.
        for (int i = 0; i < text.length(); i++) {
            in.acceptChar(text.charAt(i));
        }
    }

    /**
     * Pushes keybind glyphs, the SPACE/DEL/CLEAR hints, and the enter-key words
     * (Done/Send) onto each half. Runs every frame.
     */
    private void applyKeycapShortcuts() {
        applyKeycapShortcuts(panel);
        if (panelB != null) {
            applyKeycapShortcuts(panelB);
        }
    }

    private void applyKeycapShortcuts(SoftKeyboardPanel keyboard) {
        // Captions are re-read from I18n on every call, so a language change shows on the next
        // frame.
        keyboard.setCompleteCaption(I18n.get(KeyboardActionLabel.DONE.langKey()));
        keyboard.setEnterWords(
                I18n.get(KeyboardActionLabel.DONE.langKey()),
                I18n.get(KeyboardActionLabel.SEND.langKey()));
        keyboard.applyKeycapShortcuts(
                ControlFlex.getKeyboardBindings(),
                I18n.get("controlflex.hint.space"),
                keyboard.completeCaption(),
                I18n.get("controlflex.hint.delete"),
                I18n.get("controlflex.hint.clear"));
    }

    /** Places and sizes the board(s) for this frame via {@link KeyboardPlacement}. */
    void applyPlacement(int screenW, int screenH, KeyboardStyle style, float scale) {
        // A null style falls back to three rows.
        int rows = (style != null && style.fourRow()) ? 4 : 3;
        // The width comes from the screen width and scale, and the height from that width and the
        // row count.
        int kbW = KeyboardPlacement.keyboardWidth(screenW, scale);
        int kbH = KeyboardGeometry.layerKeyboardHeight(kbW, rows);
        // Rectangles of the host's other widgets, which the placement keeps the board clear of.
        java.util.List<KeyboardPlacement.Rect> others =
                KeyboardObstacles.on(host, field.source());
        placement = KeyboardPlacement.place(field.fieldX(), field.fieldY(),
                field.fieldWidth(), field.fieldHeight(),
                others, screenW, screenH, kbH, scale);
        tracePlacement(others, screenW, screenH, scale);
        // The content scale is derived from the cell size of the full board width and shared by
        // both halves.
        float content = KeyboardGeometry.contentScaleForCell(KeyboardGeometry.layerCell(kbW));
        panel.setContentScale(content);
        mirrorRect = (placement.mode() == KeyboardPlacement.Mode.MIRROR)
                ? placement.mirror() : null;
        // In split mode a is the left half; in the other modes it is the whole board.
        KeyboardPlacement.Rect board = placement.a();
        panel.setStyle(style);
        panel.setBounds(board.x(), board.y(), board.w(), board.h());
        // The split cut point comes from the placement, and each half gets only its own side's
        // rows.
        if (placement.mode() == KeyboardPlacement.Mode.SPLIT) {
            panel.setRowsOverride(KeyboardLayout.splitRows(
                    style, placement.cutLeftOfSpace(), KeyboardLayout.Half.A));
            // panelB is created once and reused across frames while the board stays split, so its
            // selection survives re-placement.
            if (panelB == null) {
                panelB = new SoftKeyboardPanel();
                panelB.setDrawBackground(false);
            }
            panelB.setContentScale(content);
            KeyboardPlacement.Rect secondBoard = placement.b();
            panelB.setStyle(style);
            panelB.setBounds(secondBoard.x(), secondBoard.y(), secondBoard.w(), secondBoard.h());
            panelB.setRowsOverride(KeyboardLayout.splitRows(
                    style, placement.cutLeftOfSpace(), KeyboardLayout.Half.B));
            // Both halves show the same page.
            panelB.adoptPage(panel.page());
        } else {
            // Leaving split mode restores the full rows, drops half B and returns selection to A,
            // so later moves and presses never target a missing half.
            panel.setRowsOverride(null);
            panelB = null;
            activeHalf = KeyboardLayout.Half.A;
        }
        // Runs after activeHalf may have been reset so the highlight matches.
        applySelectionVisibility();
    }

    /** Trace of the placement decision, logged only when it changes. */
    private void tracePlacement(java.util.List<KeyboardPlacement.Rect> others,
                                int screenW, int screenH, float scale) {
        // The signature holds the placement and the obstacles only; a field or screen-size change
        // that leaves both unchanged is not traced.
        String sig = placement.mode() + "|" + placement.a() + "|"
                + placement.b() + "|" + placement.mirror() + "|"
                + placement.cutLeftOfSpace() + "|" + others;
        long now = System.currentTimeMillis();
        boolean changed = !sig.equals(tracedPlacement);
        tracedPlacement = sig;
        // A change logs at once, but at most once per 2 s. A suppressed change
        // sets `tracedPending` so the current layout is still logged once the
        // window clears.
        if (changed && now - tracedAt < 2_000L) {
            tracedPending = true;
            return;
        }
        if (!changed && !tracedPending) {
            return; // identical to the last line, nothing pending
        }
        // Reached with a pending change inside the window. Example: logged at t=0 ms, a change at
        // t=500 sets pending, unchanged frames up to t=1999 return here, and the frame at t=2100
        // logs the current layout.
        if (now - tracedAt < 2_000L) {
            return;
        }
        // Restarts the 2 s window and clears the pending flag only when a line is actually logged.
        tracedAt = now;
        tracedPending = false;
        ControlFlexLogger.logInfo("[OSK place] mode=" + placement.mode()
                + " a=" + placement.a() + " b=" + placement.b()
                + " mirror=" + placement.mirror()
                + " field=(" + field.fieldX() + "," + field.fieldY() + ","
                + field.fieldWidth() + "," + field.fieldHeight()
                + ") src=" + field.getClass().getSimpleName()
                + " others=" + others
                + " screen=" + screenW + "x" + screenH + " scale=" + scale
                + " drawn=" + KeyboardObstacles.drawnSourceNames());
    }

    private void applySelectionVisibility() {
        // Without a split, half A always shows its highlight; when split, only the active half
        // does.
        panel.setSelectionVisible(panelB == null || activeHalf == KeyboardLayout.Half.A);
        if (panelB != null) {
            panelB.setSelectionVisible(activeHalf == KeyboardLayout.Half.B);
        }
    }

    /** Floating backing card with a 2px pad around the given rect. */
    private static void drawCard(GuiGraphicsExtractor g, int x, int y, int w, int h) {
        // The pad widens the card on each side: a rect at (10,20) sized 100x50 gives a card at
        // (8,18) sized 104x54.
        int pad = 2;
        GuiHelper.drawFloatingCard(g, x - pad, y - pad, w + pad * 2, h + pad * 2, 5);
    }

    /** Draws the keyboard overlay and the pointer cursor on top of the current screen. */
    public static void onScreenRendered(GuiGraphicsExtractor g) {
        KeyboardLayer layer = instance;
        if (layer == null) return;
        Minecraft mc = Minecraft.getInstance();
        Font font = mc.font;
        int w = mc.getWindow().getGuiScaledWidth();
        int h = mc.getWindow().getGuiScaledHeight();
        // Placement and captions are redone every frame, so window resizes and field moves are
        // picked up without other hooks.
        layer.applyPlacement(w, h, ControlFlex.getKeyboardStyle(),
                ControlFlex.getKeyboardScale());
        layer.applyKeycapShortcuts();
        g.pose().pushMatrix();
        g.pose().translate(0, 0);
        if (layer.mirrorRect != null) {
            // Mirror: one card spanning the mirror band and the keyboard.
            KeyboardPlacement.Rect m = layer.mirrorRect;
            // The card spans the horizontal union of both rects. Panel 50..250 and mirror 40..260
            // give a card from 40 to 260.
            int cardX = Math.min(layer.panel.x(), m.x());
            int cardRight = Math.max(layer.panel.x() + layer.panel.width(), m.x() + m.w());
            // Runs from the mirror band's top to the keyboard's bottom, so it covers both only
            // when the band sits above the board.
            int cardY = m.y(); // the mirror band's top
            int cardBottom = layer.panel.y() + layer.panel.height();
            drawCard(g, cardX, cardY, cardRight - cardX, cardBottom - cardY);
        } else {
            drawCard(g, layer.panel.x(), layer.panel.y(),
                    layer.panel.width(), layer.panel.height());
            if (layer.panelB != null) {
                drawCard(g, layer.panelB.x(), layer.panelB.y(),
                        layer.panelB.width(), layer.panelB.height());
            }
        }
        // Panels are drawn after the cards so keys appear over the backing.
        layer.panel.render(g, font);
        if (layer.panelB != null) {
            layer.panelB.render(g, font);
        }
        if (layer.mirrorRect != null) {
            KeyboardPlacement.Rect m = layer.mirrorRect;
            // The mirror band shows the field input's live value and caret.
            InputTarget in = layer.field.input();
            SyncFieldRenderer.render(g, font, in.value(), in.cursor(),
                    m.x(), m.y(), m.w(), m.h());
        }
        g.pose().popMatrix();
        // Pointer cursor drawn on top of the keyboard.
        double scaleX = w / (double) Math.max(1, mc.getWindow().getScreenWidth());
        double scaleY = h / (double) Math.max(1, mc.getWindow().getScreenHeight());
        int mouseX = (int) (mc.mouseHandler.xpos() * scaleX);
        int mouseY = (int) (mc.mouseHandler.ypos() * scaleY);
        CursorRenderer cursor = ControlFlex.getCursorRenderer();
        if (cursor != null) {
            cursor.render(g, mouseX, mouseY);
        }
    }

    /**
     * Same conversion as the render cursor but kept as doubles; a null client, window or box gives
     * false.
     */
    static boolean isPointerOver(Minecraft mc, EditBox box) {
        if (mc == null || mc.getWindow() == null || box == null) {
            return false;
        }
        double scaleX = mc.getWindow().getGuiScaledWidth()
                / (double) Math.max(1, mc.getWindow().getScreenWidth());
        double scaleY = mc.getWindow().getGuiScaledHeight()
                / (double) Math.max(1, mc.getWindow().getScreenHeight());
        double mx = mc.mouseHandler.xpos() * scaleX;
        double my = mc.mouseHandler.ypos() * scaleY;
        return box.isMouseOver(mx, my);
    }

    /**
     * Test hooks that expose internal state without widening the real API.
     */
    static EditBox focusedBoxForTest(Screen screen) {
        return screenFocusedBox(screen);
    }

    Screen hostForTest() {
        return host;
    }

    OskField fieldForTest() {
        return field;
    }

    SoftKeyboardPanel panelForTest() {
        return panel;
    }

    SoftKeyboardPanel panelBForTest() {
        return panelB;
    }

    KeyboardLayout.Half activeHalfForTest() {
        return activeHalf;
    }

    KeyboardPlacement.Rect mirrorRectForTest() {
        return mirrorRect;
    }

    KeyboardPlacement.Placement placementForTest() {
        return placement;
    }

    void applyPlacementForTest(int screenW, int screenH, KeyboardStyle style) {
        // Runs placement at scale 1.
        applyPlacement(screenW, screenH, style, 1f);
    }

    void applyPlacementForTest(int screenW, int screenH, KeyboardStyle style, float scale) {
        applyPlacement(screenW, screenH, style, scale);
    }

    private boolean loggedFirstRender;
}
