package com.peldeto.controlflex.keyboard;

import java.util.List;

/**
 * The list-scoped edit actions offered on the history and quick-text strips,
 * and how a quick-text action is applied to the store.
 *
 * <p>Pure decisions, kept out of the screen so the actions and their order
 * are unit-testable.</p>
 */

public final class ChatListEdit {

    /**
     * Action ids compared by applyQuick and returned by the action lists; the order in which they
     * are added sets their display order.
     */
    public static final String HISTORY_SAVE = "historySave";

    /** Drops the selected history entry. */
    public static final String HISTORY_DELETE = "historyDelete";

    public static final String QUICK_TOP = "quickTop";
    public static final String QUICK_UP = "quickUp";
    public static final String QUICK_DOWN = "quickDown";
    public static final String QUICK_DELETE = "quickDelete";

    /** Adds the input text as the first quick-text entry. */
    public static final String QUICK_ADD = "quickAdd";

    private ChatListEdit() {
    }

    /** What the history strip offers when it holds {@code size} entries; nothing when empty. */
    public static List<String> historyActions(int size) {
        // A size of zero or less gives no actions, so an empty strip has nothing to edit.
        return size <= 0 ? List.of() : List.of(HISTORY_SAVE, HISTORY_DELETE);
    }

    /**
     * What the quick-text strip offers for the entry at {@code index} of
     * {@code size}.
     *
     * <p>Top and up only exist when the entry is not already first, down only
     * when it is not last. An empty list can only add, and only while there is
     * input text; an out-of-range index offers nothing.</p>
     */
    public static List<String> quickActions(int index, int size, boolean inputHasText) {
        if (size <= 0) {
            // Adding is offered only on an empty list, and only when there is text to add.
            return inputHasText ? List.of(QUICK_ADD) : List.of();
        }
        if (index < 0 || index >= size) {
            return List.of();
        }
        List<String> actions = new java.util.ArrayList<>();
        if (index > 0) {
            actions.add(QUICK_TOP);
            actions.add(QUICK_UP);
        }
        if (index < size - 1) {
            actions.add(QUICK_DOWN);
        }
        actions.add(QUICK_DELETE);
        return List.copyOf(actions);
    }

    /**
     * Applies {@code action} to {@code store}, with {@code input} as the text
     * to add for {@link #QUICK_ADD}.
     *
     * @return the index the selection now sits at, so the caller keeps
     *         pointing at the same entry after a move or a delete.
     */
    public static int applyQuick(QuickTextStore store, String action, int index, String input) {
        if (store == null || action == null) {
            // Without a store or an action nothing changes; a negative index is raised to 0.
            return Math.max(0, index);
        }
        int size = store.entries().size();
        // The index is clamped into range before use: index 7 of 3 entries becomes 2, and an empty
        // store gives 0.
        int safe = size <= 0 ? 0 : Math.max(0, Math.min(index, size - 1));
        return switch (action) {
            // Each move reports success, and the selection follows the entry only when the move
            // happened.
            case QUICK_ADD -> store.addFirst(input) ? 0 : safe;
            case QUICK_TOP -> store.moveToTop(safe) ? 0 : safe;
            case QUICK_UP -> store.move(safe, -1) ? safe - 1 : safe;
            case QUICK_DOWN -> store.move(safe, 1) ? safe + 1 : safe;
            case QUICK_DELETE -> {
                store.remove(safe);
                int n = store.entries().size();
                // After a delete the selection stays on the same slot, or moves to the new last
                // entry if the tail was removed. For example deleting index 2 of 3 gives 1.
                yield n <= 0 ? 0 : Math.min(safe, n - 1);
            }
            default -> safe;
        };
    }
}
