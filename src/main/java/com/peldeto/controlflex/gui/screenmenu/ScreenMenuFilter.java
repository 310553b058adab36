package com.peldeto.controlflex.gui.screenmenu;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

/**
 * Drops slots a menu must not contain, so the wheel never shows an action that
 * cannot run in the current context and never contains a menu-open action.
 * <p>
 * Pure and Minecraft-free: the context checks arrive as predicates.
 */
public final class ScreenMenuFilter {

    private ScreenMenuFilter() {}

    /**
     * Returns {@code slots} minus every entry that {@link #isUsable} rejects,
     * preserving order.
     */
    public static List<ScreenMenuSlot> usable(List<ScreenMenuSlot> slots,
                                              Predicate<String> guiRelevant,
                                              Predicate<String> resolvable) {
        if (slots == null || slots.isEmpty()) {
            return List.of();
        }
        List<ScreenMenuSlot> out = new ArrayList<>();
        for (ScreenMenuSlot slot : slots) {
            // Null slots are skipped rather than passed to isUsable.
            if (slot == null) continue;
            if (isUsable(slot.actionId(), guiRelevant, resolvable)) {
                out.add(slot);
            }
        }
        return out;
    }

    /**
     * True if {@code actionId} may appear in a wheel.
     * <p>
     * Rejected: blank ids, the synthetic gui_press and inv_select actions,
     * screen_menu trigger actions (no cascading menus), and actions the supplied
     * predicates reject. A null predicate accepts everything.
     */
    public static boolean isUsable(String actionId,
                                   Predicate<String> guiRelevant,
                                   Predicate<String> resolvable) {
        if (actionId == null || actionId.isBlank()) return false;
        // Explicit blocklist first: these two synthetic actions are excluded by name.
        if ("gui_press".equals(actionId)
                || "inv_select".equals(actionId)) {
            return false;
        }
        // Any menu-open action is rejected, so a wheel cannot open another menu.
        if (actionId.startsWith("screen_menu_open_")) {
            return false;
        }
        // The context predicates run only after the name checks, so blocked ids never reach caller
        // code.
        if (guiRelevant != null && !guiRelevant.test(actionId)) {
            return false;
        }
        return resolvable == null || resolvable.test(actionId);
    }
}
