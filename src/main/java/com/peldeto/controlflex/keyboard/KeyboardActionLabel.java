/*
 * Chooses the label of the keyboard's action key, and holds the translation key for each label.
 */
package com.peldeto.controlflex.keyboard;

public enum KeyboardActionLabel {
    DONE("controlflex.osk.key.done"),
    SEND("controlflex.osk.key.send");

    private final String langKey;

    KeyboardActionLabel(String langKey) {
        this.langKey = langKey;
    }

    public String langKey() {
        return langKey;
    }

    /**
     * SEND applies only to a chat host whose value contains non-whitespace. A value of "  " or any
     * non-chat host gives DONE.
     */
    public static KeyboardActionLabel of(boolean chatHost, String value) {
        if (chatHost && value != null && !value.trim().isEmpty()) {
            return SEND;
        }
        return DONE;
    }
}
