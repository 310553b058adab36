package com.peldeto.controlflex.keyboard;

/**
 * Шесть независимых масштабов текста чата.
 */
public enum ChatFontSlot {
    /** Поле ввода. */
    INPUT("inputFontScale", "controlflex.chat_settings.font.input"),
    /** Строки истории. */
    HISTORY("historyFontScale", "controlflex.chat_settings.font.history"),
    /** Элементы быстрого текста. */
    QUICK("quickFontScale", "controlflex.chat_settings.font.quick"),
    /** Строки списка автодополнения. */
    SUGGEST("suggestFontScale", "controlflex.chat_settings.font.suggest"),
    /** Строка подсказки и метки кнопок. */
    HINT("hintFontScale", "controlflex.chat_settings.font.hint"),
    /** Строки лога чата Minecraft. */
    CHAT("chatFontScale", "controlflex.chat_settings.font.chat");

    private final String jsonKey;
    private final String langKey;

    ChatFontSlot(String jsonKey, String langKey) {
        this.jsonKey = jsonKey;
        this.langKey = langKey;
    }

    /** Ключ JSON настройки клавиатуры. */
    public String jsonKey() {
        return jsonKey;
    }

    /** Ключ локализации подписи в настройках. */
    public String langKey() {
        return langKey;
    }

    /**
     * Нативный масштаб текста слота: {@link #INPUT}/{@link #SUGGEST}/{@link #CHAT} — 1.0,
     * история/быстрый текст/hint — 0.7.
     */
    public float nativeScale() {
        return switch (this) {
            // These defaults are also the base that sideHint divides by, so changing 0.7 here
            // changes side-hint scaling.
            case INPUT, SUGGEST, CHAT -> 1f;
            case HISTORY, QUICK, HINT -> 0.7f;
        };
    }
}
