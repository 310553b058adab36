package com.peldeto.controlflex.keyboard;

/**
 * How binding-driven text edits interact with the existing draft:
 * replace the whole draft, or append to it. {@link #apply} performs the edit.
 *
 * <p>Display names are translatable ({@link #langKey}) so the settings
 * screen can show them in the active game language; the stored {@link #id} is
 * a stable config value and is never localized.</p>
 */
public enum ChatInputMode {
    /** Replace the draft with the inserted text. */
    REPLACE("replace", "controlflex.chat_settings.input_mode.replace"),
    /** Append the inserted text to the end of the current draft. */
    APPEND("append", "controlflex.chat_settings.input_mode.append");

    private final String id;
    private final String langKey;

    ChatInputMode(String id, String langKey) {
        this.id = id;
        this.langKey = langKey;
    }

    /** The stable config id stored in JSON (never translated). */
    public String id() {
        return id;
    }

    /** The translation key for this mode's display name. */
    public String langKey() {
        return langKey;
    }

    /** The mode for a stored id, matched ignoring case; unknown/null falls back to {@link #REPLACE}. */
    public static ChatInputMode fromId(String id) {
        if (id == null) {
            return REPLACE;
        }
        for (ChatInputMode mode : values()) {
            // Matching ignores case, so "APPEND" in config also selects APPEND.
            if (mode.id.equalsIgnoreCase(id)) {
                return mode;
            }
        }
        // An unknown id falls back to REPLACE rather than failing, so a bad config value still
        // loads.
        return REPLACE;
    }

    /**
     * Applies this mode to a text edit: {@link #REPLACE} discards {@code current}
     * and takes {@code incoming}; {@link #APPEND} keeps {@code current} and adds
     * {@code incoming} to its end.
     *
     * @param current  the draft before the edit (may be null)
     * @param incoming the text being inserted (may be null — treated as "")
     * @return the draft after the edit
     */
    public String apply(String current, String incoming) {
        String inc = incoming == null ? "" : incoming;
        // A null current is only normalised when appending, because REPLACE ignores it.
        if (this == APPEND) {
            String cur = current == null ? "" : current;
            return cur + inc;
        }
        return inc;
    }
}
