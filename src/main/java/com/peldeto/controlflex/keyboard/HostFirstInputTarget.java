/*
 * Sends on-screen keyboard input through the host screen before writing into the field, so the
 * screen's own key and char handlers run. If the screen's focused listener is the field's source,
 * input goes to the host's handlers and falls back to the field's own target when not consumed.
 * Otherwise input is offered to OskTypeEvents and then to the host, and the field is written
 * directly only if the served EditBox's value did not change. Clearing to empty first tries
 * backspacing through the same routes. The trace fields are static and shared by all instances.
 */
package com.peldeto.controlflex.keyboard;

import com.peldeto.controlflex.input.KeyEvents;
import com.peldeto.controlflex.util.ControlFlexLogger;

import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.CharacterEvent;

public final class HostFirstInputTarget implements InputTarget {
    private final Screen host;
    private final OskField field;
    private final InputTarget delegate;
    /**
     * This is the hook that gets the first chance at each char or key on the offer path. The
     * two-argument constructor passes OskTypeEvents.NONE.
     */
    private final OskTypeEvents events;

    /**
     * These hold the last logged route signature and the time of that log, shared across instances
     * to throttle logging.
     */
    private static String tracedRoute;
    private static long tracedAt;

    public HostFirstInputTarget(Screen host, OskField field) {
        this(host, field, OskTypeEvents.NONE);
    }

    public HostFirstInputTarget(Screen host, OskField field, OskTypeEvents events) {
        this.host = host;
        this.field = field;
        // The delegate is fetched once, so this wrapper keeps writing to the same target object
        // for its lifetime.
        this.delegate = field.input();
        this.events = events;
    }

    /**
     * A source that is not a GuiEventListener cannot be compared with the host's focus, so it is
     * treated as routed through the host.
     */
    private boolean hostRoutesToField() {
        Object source = field.source();
        if (!(source instanceof GuiEventListener)) {
            return true;
        }
        return host.getFocused() == source;
    }

    @Override
    public void acceptChar(char ch) {
        if (!hostRoutesToField()) {
            offerThenWrite(ch);
            return;
        }
        // The route is logged with reached fixed to true, because this path does not inspect the
        // box value.
        traceTyping("host", false, true);
        // The delegate writes only if the host's charTyped returns false, so a consumed character
        // is not typed twice.
        if (!host.charTyped(new CharacterEvent(ch))) {
            delegate.acceptChar(ch);
        }
    }

    @Override
    public void acceptText(String text) {
        if (text == null || text.isEmpty()) {
            return;
        }
        for (int i = 0; i < text.length(); i++) {
            acceptChar(text.charAt(i));
        }
    }

    @Override
    public void acceptKeyCode(int glfwKey, int modifiers) {
        if (!hostRoutesToField()) {
            offerThenWrite(glfwKey, modifiers);
            return;
        }
        traceTyping("host:key:" + glfwKey, false, true);
        boolean consumed = host.keyPressed(KeyEvents.press(glfwKey, modifiers));
        if (!consumed) {
            delegate.acceptKeyCode(glfwKey, modifiers);
        }
    }

    /**
     * The box is focused before offering so the host can deliver to it. Comparing its value before
     * and after is the only check for whether the input landed.
     */
    private void offerThenWrite(char ch) {
        var box = servedBox();
        focus(box);
        String before = box == null ? null : box.getValue();
        boolean taken = events.offerChar(host, ch, 0);
        if (!taken) {
            host.charTyped(new CharacterEvent(ch));
        }
        // When the source is not an EditBox, box is null, reached is false, and the delegate
        // always writes the character, whatever the offer or host did.
        boolean reached = box != null && !box.getValue().equals(before);
        traceTyping("char", taken, reached);
        if (!reached) {
            delegate.acceptChar(ch);
        }
    }

    private void offerThenWrite(int glfwKey, int modifiers) {
        var box = servedBox();
        focus(box);
        String before = box == null ? null : box.getValue();
        boolean taken = events.offerKey(host, glfwKey, 0, modifiers);
        if (!taken) {
            host.keyPressed(KeyEvents.press(glfwKey, modifiers));
        }
        boolean reached = box != null && !box.getValue().equals(before);
        traceTyping("key:" + glfwKey, taken, reached);
        if (!reached) {
            delegate.acceptKeyCode(glfwKey, modifiers);
        }
    }

    /**
     * Returns null for any source that is not an EditBox, such as an EditTextField.
     */
    private EditBox servedBox() {
        Object source = field.source();
        return source instanceof EditBox ? (EditBox) source : null;
    }

    private static void focus(EditBox box) {
        if (box != null) {
            box.setFocused(true);
        }
    }

    /**
     * A log line is written only when the signature differs from the last logged one and at least
     * 1000 ms have passed since then. A new route arriving within that second is dropped and not
     * remembered.
     */
    private void traceTyping(String kind, boolean taken, boolean reached) {
        String focus = host.getFocused() == null ? "null" : host.getFocused().getClass().getSimpleName();
        String signature = kind + "|" + taken + "|" + reached + "|"
                + field.getClass().getSimpleName() + "|" + focus;
        if (signature.equals(tracedRoute)) {
            return;
        }
        long now = System.currentTimeMillis();
        if (now - tracedAt < 1000L) {
            return;
        }
        tracedRoute = signature;
        tracedAt = now;
        ControlFlexLogger.logInfo("[OSK type] kind=" + kind + " taken=" + taken
                + " reached=" + reached + " field=" + field.getClass().getSimpleName()
                + " hostFocus=" + focus);
    }

    @Override
    public String value() {
        return delegate.value();
    }

    @Override
    public void setValue(String text) {
        // Only a null or empty value tries the host first. Any other text is set directly on the
        // delegate.
        if ((text == null || text.isEmpty()) && backspaceAwayThroughHost()) {
            return;
        }
        delegate.setValue(text);
    }

    /**
     * Presses key 42 once per current character. For length 3 that is three presses. It stops at
     * the first press the host does not consume, and succeeds only if the delegate ends up empty.
     */
    private boolean backspaceAwayThroughHost() {
        if (!hostRoutesToField()) {
            return backspaceAwayThroughOffer();
        }
        int len = delegate.length();
        if (len == 0) {
            return false;
        }
        for (int i = 0; i < len; i++) {
            if (!host.keyPressed(KeyEvents.press(42, 0))) {
                return false;
            }
        }
        // When this returns false, setValue still clears the field through the delegate, so a
        // partial deletion still ends with an empty field.
        return delegate.value().isEmpty();
    }

    private boolean backspaceAwayThroughOffer() {
        int len = delegate.length();
        if (len == 0) {
            return false;
        }
        var box = servedBox();
        focus(box);
        // Each press must visibly change the box. A press that leaves the value unchanged, or a
        // missing EditBox, aborts the loop so setValue falls back to the delegate.
        for (int i = 0; i < len; i++) {
            String before = box == null ? null : box.getValue();
            boolean taken = events.offerKey(host, 42, 0, 0);
            if (!taken) {
                host.keyPressed(KeyEvents.press(42, 0));
            }
            boolean reached = box != null && !box.getValue().equals(before);
            traceTyping("key:42", taken, reached);
            if (!reached) {
                return false;
            }
        }
        return delegate.value().isEmpty();
    }

    /**
     * Cursor movement and the read-only queries bypass the host and go straight to the delegate.
     */
    @Override
    public void moveCursor(int delta) {
        delegate.moveCursor(delta);
    }

    @Override
    public void moveCursorToStart() {
        delegate.moveCursorToStart();
    }

    @Override
    public void moveCursorToEnd() {
        delegate.moveCursorToEnd();
    }

    @Override
    public int cursor() {
        return delegate.cursor();
    }

    @Override
    public int length() {
        return delegate.length();
    }
}
