package com.peldeto.controlflex.keyboard;

/**
 * Пресет чат-дока. {@link #DEFAULT} и {@link #NO_HINT} показывают боковые списки,
 * {@link #KEYBOARD_HINTS} — боковые подсказки клавиш, {@link #MINIMAL} — только клавиатуру.
 */
public enum ChatDockLayout {
    DEFAULT,
    NO_HINT,
    KEYBOARD_HINTS,
    MINIMAL;

    /**
     * These strings are the stored form read back by fromId; renaming one makes saved values fall
     * back to DEFAULT.
     */
    public String id() {
        return switch (this) {
            case DEFAULT -> "default";
            case NO_HINT -> "no_hint";
            case KEYBOARD_HINTS -> "keyboard_hints";
            case MINIMAL -> "minimal";
        };
    }

    /** Блок подсказок над клавиатурой (только default). */
    public boolean hintBar() {
        return this == DEFAULT;
    }

    /** Боковые блоки истории / быстрого текста (default + no_hint). */
    public boolean showsLists() {
        return this == DEFAULT || this == NO_HINT;
    }

    /** Подсказки клавиш в боковых блоках вместо списков (только keyboard_hints). */
    public boolean sideHints() {
        return this == KEYBOARD_HINTS;
    }

    /**
     * Есть ли боковые карточки — со списками или с подсказками клавиш;
     * на {@link #MINIMAL} их нет.
     */
    public boolean showsSideCards() {
        return showsLists() || sideHints();
    }

    public static ChatDockLayout fromId(String id) {
        // Null, empty or unknown ids all give DEFAULT, so a bad stored value never throws.
        if (id == null || id.isEmpty()) return DEFAULT;
        return switch (id) {
            case "no_hint" -> NO_HINT;
            case "keyboard_hints" -> KEYBOARD_HINTS;
            case "minimal" -> MINIMAL;
            default -> DEFAULT;
        };
    }

    /** Нет истории и быстрого текста — {@link #MINIMAL}; иначе {@link #DEFAULT}. */
    public static ChatDockLayout infer(boolean clipboardEnabled, boolean autocompleteEnabled) {
        // Only when both features are off is MINIMAL chosen; either one alone keeps the side
        // lists.
        return (!clipboardEnabled && !autocompleteEnabled) ? MINIMAL : DEFAULT;
    }
}
