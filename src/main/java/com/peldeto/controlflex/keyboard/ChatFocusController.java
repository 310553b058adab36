package com.peldeto.controlflex.keyboard;

/**
 * Текущая сессия фокуса в чате. {@link #next} и {@link #previous} перескакивают
 * скрытые сессии.
 */
public final class ChatFocusController {

    /** Сессия: что сейчас владеет управлением в чате. */
    public enum Region { CHAT_STREAM, SUGGESTIONS, HISTORY, KEYBOARD, QUICK, INPUT }

    /** Эффект подтверждения текущей сессии ({@link #onConfirm}). */
    public enum ConfirmEffect { PRESS_KEYCAP, FILL_HISTORY, INSERT_QUICK, APPLY_SUGGESTION, NONE }

    private static final Region[] ORDER = Region.values();

    private Region region = Region.KEYBOARD;

    public Region region() {
        return region;
    }

    /** Следующая видимая сессия, по кругу. */
    public Region next(boolean clipboardOn, boolean autocompleteOn, boolean hasSuggestions) {
        return move(1, clipboardOn, autocompleteOn, hasSuggestions);
    }

    /** Предыдущая видимая сессия, по кругу. */
    public Region previous(boolean clipboardOn, boolean autocompleteOn, boolean hasSuggestions) {
        return move(-1, clipboardOn, autocompleteOn, hasSuggestions);
    }

    /**
     * Фокус на {@code target}: {@link Region#INPUT} ставится всегда, {@link Region#CHAT_STREAM} —
     * только без подсказок; остальные — если видимы, иначе фокус сбрасывается на клавиатуру.
     */
    public void set(Region target, boolean clipboardOn, boolean autocompleteOn, boolean hasSuggestions) {
        if (target == Region.INPUT) {
            region = Region.INPUT;
            return;
        }
        if (target == Region.CHAT_STREAM && !hasSuggestions) {
            region = Region.CHAT_STREAM;
            return;
        }
        // A hidden target does not keep the old focus; it falls back to KEYBOARD, which is always
        // visible.
        region = visible(target, clipboardOn, autocompleteOn, hasSuggestions) ? target : Region.KEYBOARD;
    }

    /** Что делает подтверждение в текущей сессии. */
    public ConfirmEffect onConfirm(boolean clipboardEmpty, boolean quickEmpty) {
        return switch (region) {
            case CHAT_STREAM, INPUT -> ConfirmEffect.NONE;
            case SUGGESTIONS -> ConfirmEffect.APPLY_SUGGESTION;
            // Confirm with an empty history or quick-text list does nothing rather than inserting
            // an empty entry.
            case HISTORY -> clipboardEmpty ? ConfirmEffect.NONE : ConfirmEffect.FILL_HISTORY;
            case KEYBOARD -> ConfirmEffect.PRESS_KEYCAP;
            case QUICK -> quickEmpty ? ConfirmEffect.NONE : ConfirmEffect.INSERT_QUICK;
        };
    }

    /** {@code index}, сдвинутый на {@code delta} и свёрнутый в {@code [0, size)}; пусто — 0. */
    public static int wrap(int index, int delta, int size) {
        // floorMod keeps negative results in range: wrap(0, -1, 5) gives 4.
        return size <= 0 ? 0 : Math.floorMod(index + delta, size);
    }

    private Region move(int delta, boolean clipboardOn, boolean autocompleteOn, boolean hasSuggestions) {
        int i = region.ordinal();
        // At most one full lap is made, so the current region is picked again only if no other is
        // visible.
        for (int k = 0; k < ORDER.length; k++) {
            i = Math.floorMod(i + delta, ORDER.length);
            if (visible(ORDER[i], clipboardOn, autocompleteOn, hasSuggestions)) {
                region = ORDER[i];
                return region;
            }
        }
        // KEYBOARD is always visible, so in practice the loop always returns before this line.
        region = Region.KEYBOARD; // дойти сюда может только если все скрыты — безопасно
        return region;
    }

    /**
     * Может ли сессия получить фокус при обходе. {@link Region#CHAT_STREAM} и
     * {@link Region#INPUT} обходом не выбираются — только через {@link #set}.
     */
    private static boolean visible(Region r, boolean clipboardOn, boolean autocompleteOn, boolean hasSuggestions) {
        return switch (r) {
            case CHAT_STREAM -> false;
            case SUGGESTIONS -> hasSuggestions;
            case HISTORY -> clipboardOn;
            case KEYBOARD -> true;
            case QUICK -> autocompleteOn;
            case INPUT -> false;
        };
    }
}
