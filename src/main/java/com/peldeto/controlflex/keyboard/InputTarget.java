/*
 * Common editing contract that the keyboard uses for every kind of text field: typing, key
 * presses, value access and cursor movement.
 */
package com.peldeto.controlflex.keyboard;

public interface InputTarget {
    void acceptChar(char ch);

    /**
     * The default types text one char at a time. Null is ignored, and an empty string does
     * nothing.
     */
    default void acceptText(String text) {
        if (text == null) {
            return;
        }
        for (int i = 0; i < text.length(); i++) {
            acceptChar(text.charAt(i));
        }
    }

    void acceptKeyCode(int glfwKey, int modifiers);
    String value();
    void setValue(String text);
    void moveCursor(int delta);
    void moveCursorToStart();
    void moveCursorToEnd();
    int cursor();
    int length();
}
