/*
 * Feeds on-screen keyboard input into an EditBox. Each edit first focuses the box, then either
 * sends it through the box's own event handlers or inserts text directly. Afterwards the edit
 * writes the current cursor position back through setCursorPosition, so whatever the setter
 * derives from the cursor is recomputed.
 */
package com.peldeto.controlflex.keyboard;

import com.peldeto.controlflex.input.KeyEvents;

import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.input.CharacterEvent;

public final class EditBoxInputTarget implements InputTarget {
    private final EditBox box;

    public EditBoxInputTarget(EditBox box) {
        this.box = box;
    }

    public EditBox box() {
        return box;
    }

    @Override
    public void acceptChar(char ch) {
        box.setFocused(true);
        // If the box's charTyped does not take the character and it is not a control character
        // (code 32 or above), the character is inserted directly.
        if (!box.charTyped(new CharacterEvent(ch)) && ch >= 32) {
            box.insertText(String.valueOf(ch));
        }
        box.setCursorPosition(box.getCursorPosition());
    }

    /**
     * Null or empty text returns before focusing the box, so nothing changes.
     */
    @Override
    public void acceptText(String text) {
        if (text == null || text.isEmpty()) {
            return;
        }
        box.setFocused(true);
        box.insertText(text);
        box.setCursorPosition(box.getCursorPosition());
    }

    /**
     * Modifiers travel with the synthesized press, so the box's handler sees the same combination.
     */
    @Override
    public void acceptKeyCode(int glfwKey, int modifiers) {
        box.setFocused(true);
        box.keyPressed(KeyEvents.press(glfwKey, modifiers));
        box.setCursorPosition(box.getCursorPosition());
    }

    @Override
    public String value() {
        return box.getValue();
    }

    @Override
    public void setValue(String text) {
        box.setValue(text == null ? "" : text);
    }

    @Override
    public void moveCursor(int delta) {
        // Movement happens only if the cursor can go that way. A delta of 0, a cursor already at
        // the end for a positive delta, or a cursor at 0 for a negative delta leaves the box
        // untouched and unfocused.
        boolean canMove = delta > 0
                ? box.getCursorPosition() < box.getValue().length()
                : delta < 0 && box.getCursorPosition() > 0;
        if (canMove) {
            box.setFocused(true);
            box.moveCursor(delta, false);
            box.setCursorPosition(box.getCursorPosition());
        }
    }

    @Override
    public void moveCursorToStart() {
        if (box.getCursorPosition() > 0) {
            box.setFocused(true);
            box.moveCursorToStart(false);
            box.setCursorPosition(box.getCursorPosition());
        }
    }

    @Override
    public void moveCursorToEnd() {
        if (box.getCursorPosition() < box.getValue().length()) {
            box.setFocused(true);
            box.moveCursorToEnd(false);
            box.setCursorPosition(box.getCursorPosition());
        }
    }

    @Override
    public int cursor() {
        return box.getCursorPosition();
    }

    @Override
    public int length() {
        return box.getValue().length();
    }
}
