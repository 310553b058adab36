package com.peldeto.controlflex.keyboard;

/**
 * What an empty list shows in the space it was going to fill.
 */
public final class ChatListEmpty {

    private ChatListEmpty() {
    }

    /**
     * Whether the list should show the quick-text edit hint rather than sit blank:
     * only on the quick-text card, only while it is {@code focused}, and only
     * while the list-edit bind is bound.
     */
    public static boolean showQuickEditHint(boolean quickCard, boolean focused, boolean listEditBound) {
        return quickCard && focused && listEditBound;
    }
}
