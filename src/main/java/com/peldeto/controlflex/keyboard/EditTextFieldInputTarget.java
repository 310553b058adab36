/*
 * Feeds on-screen keyboard input into the mod's EditTextField using only its charTyped and
 * keyPressed entry points. Cursor moves are expressed as repeated key codes, and the value and
 * cursor are read straight from the field.
 */
package com.peldeto.controlflex.keyboard;

import com.peldeto.controlflex.gui.widget.EditTextField;

public final class EditTextFieldInputTarget implements InputTarget {
    private final EditTextField field;

    public EditTextFieldInputTarget(EditTextField field) {
        this.field = field;
    }

    @Override
    public void acceptChar(char ch) {
        field.setFocused(true);
        field.charTyped(ch);
    }

    /**
     * Text is typed one char at a time through charTyped, so the field applies its own
     * per-character rules to each one.
     */
    @Override
    public void acceptText(String text) {
        if (text == null || text.isEmpty()) {
            return;
        }
        field.setFocused(true);
        for (int i = 0; i < text.length(); i++) {
            field.charTyped(text.charAt(i));
        }
    }

    /**
     * The field's keyPressed takes only a key code, so modifiers are dropped here.
     */
    @Override
    public void acceptKeyCode(int glfwKey, int modifiers) {
        field.setFocused(true);
        field.keyPressed(glfwKey);
    }

    @Override
    public String value() {
        return field.getText();
    }

    @Override
    public void setValue(String text) {
        field.setText(text == null ? "" : text);
    }

    /**
     * Each unit of positive delta sends key 79, and each unit of negative delta sends key 80. A
     * delta of 3 means three presses.
     */
    @Override
    public void moveCursor(int delta) {
        for (; delta > 0; delta--) {
            field.keyPressed(79);
        }
        for (; delta < 0; delta++) {
            field.keyPressed(80);
        }
    }

    /**
     * Start and end send single key codes 74 and 77.
     */
    @Override
    public void moveCursorToStart() {
        field.keyPressed(74);
    }

    @Override
    public void moveCursorToEnd() {
        field.keyPressed(77);
    }

    @Override
    public int cursor() {
        return field.getCursorPos();
    }

    @Override
    public int length() {
        return field.getText().length();
    }
}
