/*
 * Filters the mod catalog for the mod management list, separately from the action filter. A mod is
 * kept only when it is checked in the selection, matches the name query and passes the chosen
 * adaptation filter, tested in that order, and the output keeps input order. Capability checks
 * arrive as predicates, so the caller decides what counts as having keys, a screen, an overlay or
 * state.
 */
package com.peldeto.controlflex.gui.panel.filter;

import com.peldeto.controlflex.platform.services.ModDetails;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Predicate;

/**
 * 模组管理列表筛选（与动作区解耦）。
 */
public final class ModListFilterEngine {

    private ModListFilterEngine() {
    }

    public static List<ModDetails> apply(List<ModDetails> input, ModListFilterState state,
                                         Predicate<String> hasKeys,
                                         Predicate<String> hasScreen,
                                         Predicate<String> hasOverlay) {
        // Without a state predicate every mod fails the STATE filter.
        return apply(input, state, hasKeys, hasScreen, hasOverlay, id -> false);
    }

    public static List<ModDetails> apply(List<ModDetails> input, ModListFilterState state,
                                         Predicate<String> hasKeys,
                                         Predicate<String> hasScreen,
                                         Predicate<String> hasOverlay,
                                         Predicate<String> hasState) {
        List<ModDetails> out = new ArrayList<>();
        // The query is lower-cased here but not trimmed; setNameQuery already trims it.
        String q = state.nameQuery().toLowerCase(Locale.ROOT);
        for (ModDetails mod : input) {
            if (!BindingFilterSelection.isModChecked(state.modSelection(), mod.modId())) {
                continue;
            }
            if (!matchesName(mod, q)) {
                continue;
            }
            if (!matchesAdapt(mod.modId(), state.adaptFilter(), hasKeys, hasScreen, hasOverlay, hasState)) {
                continue;
            }
            out.add(mod);
        }
        return out;
    }

    static boolean matchesName(ModDetails mod, String qLower) {
        if (qLower.isEmpty()) {
            return true;
        }
        // A null display name is treated as empty; the action count plays no part in search, so 0
        // is passed.
        String display = mod.displayName() == null ? "" : mod.displayName();
        return ModFilterDropdown.rowMatchesSearch(new ModFilterDropdown.Row(mod.modId(), display, 0), qLower);
    }

    static boolean matchesAdapt(String modId, ModAdaptFilter filter,
                                Predicate<String> hasKeys,
                                Predicate<String> hasScreen,
                                Predicate<String> hasOverlay,
                                Predicate<String> hasState) {
        // Exhaustive switch over the filter; ALL keeps every mod.
        return switch (filter) {
            case ALL -> true;
            case KEYS -> hasKeys.test(modId);
            case SCREEN -> hasScreen.test(modId);
            case OVERLAY -> hasOverlay.test(modId);
            case STATE -> hasState.test(modId);
        };
    }
}
