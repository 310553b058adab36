package com.peldeto.controlflex.keyboard;

/**
 * When a list's selected entry may show a tooltip with all of its text,
 * since an entry is clipped to what the list has room for.
 *
 * <p>The tooltip is not shown in the tick a strip takes focus, nor after the
 * user dismissed it.</p>
 */
public final class ChatListOverflow {

    private ChatListOverflow() {
    }

    /**
     * Whether the tooltip may be up.
     *
     * @param focusJustArrived the strip was brought into focus this tick
     * @param dismissed        the user closed it
     */
    public static boolean show(boolean focusJustArrived, boolean dismissed) {
        // Both conditions must hold: the strip did not just take focus, and the user has not
        // dismissed the tooltip.
        return !focusJustArrived && !dismissed;
    }

    /**
     * Whether selecting an entry should wait before revealing it: true when
     * the automatic behaviour is off.
     */
    public static boolean waitForRevealAfterSelect(boolean autoEnabled) {
        return !autoEnabled;
    }
}
