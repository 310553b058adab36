package com.peldeto.controlflex.gui.screenmenu;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Merges fallback menus with user menu overrides. */
public final class ScreenMenuMerge {

    private ScreenMenuMerge() {}

    /**
     * Merges {@code user} menus onto {@code fallback}. For the same menu id, the
     * user entry overrides the fallback wholesale; fallback-only ids are kept;
     * the result is sorted by id.
     */
    public static List<ScreenMenu> merge(List<ScreenMenu> user, List<ScreenMenu> fallback) {
        Map<Integer, ScreenMenu> merged = new LinkedHashMap<>();
        if (fallback != null) {
            for (ScreenMenu menu : fallback) {
                // Fallback menus go in first so that user entries with the same id replace them.
                // Null menus on either side are skipped.
                if (menu != null) merged.put(menu.id(), menu);
            }
        }
        if (user != null) {
            for (ScreenMenu menu : user) {
                if (menu != null) merged.put(menu.id(), menu);
            }
        }
        List<ScreenMenu> out = new ArrayList<>(merged.values());
        out.sort(Comparator.comparingInt(ScreenMenu::id));
        return out;
    }
}
