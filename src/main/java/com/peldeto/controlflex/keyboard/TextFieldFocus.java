package com.peldeto.controlflex.keyboard;

/**
 * Remembers the last field noted as focused on a host screen, so {@link TextFieldBlur} can release
 * it.
 */
public final class TextFieldFocus {

    private static Object host;
    private static OskField field;

    private TextFieldFocus() {
    }

    /** Records {@code served} as the focused field on {@code hostScreen}; null arguments are ignored. */
    public static void note(Object hostScreen, OskField served) {
        if (hostScreen == null || served == null) return;
        // Only one field is remembered at a time; a new note replaces the previous host and field.
        host = hostScreen;
        field = served;
    }

    /**
     * The noted field, only while {@code hostScreen} is the same instance it was noted on and the
     * field still holds the typing focus; otherwise {@code null}.
     */
    public static OskField trackedOn(Object hostScreen) {
        // Host is compared by identity, so a fresh instance of the same screen class does not
        // match.
        if (field == null || hostScreen == null || hostScreen != host || !field.isFieldFocused()) {
            return null;
        }
        return field;
    }

    public static void forget() {
        host = null;
        field = null;
    }
}
