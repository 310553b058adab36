/*
 * Provides the action list's stateless filtering, ordering and per-action text matching. filter
 * walks the ids once and keeps those that pass the mod check, the search check and the layer
 * check, in that order. It uses callbacks for category lookup, the binding test and extra search
 * matching. sortBySection orders ids by built-in section rank, and matchesActionSearch matches one
 * action by id, localized name or pinyin.
 */
package com.peldeto.controlflex.gui.screen.actionlist;

import com.peldeto.controlflex.binding.ActionCategory;
import com.peldeto.controlflex.binding.BindingRegistry;
import com.peldeto.controlflex.gui.panel.filter.BindingFilterSelection;
import com.peldeto.controlflex.gui.panel.filter.BindingFilterState;
import com.peldeto.controlflex.util.pinyin.PinyinIndex;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.function.BiPredicate;
import java.util.function.Function;
import java.util.function.Predicate;

/**
 * 动作列表包内共享的筛选 / 排序 / 动作级文本匹配。
 */
public final class ActionListFilters {

    private ActionListFilters() {}

    public static List<String> filter(
        List<String> allIds,
        ActionListFilterState state,
        Function<String, String> categoryOf,
        BiPredicate<String, String> hasValidBinding,
        Predicate<String> matchesSearch) {
        BindingFilterState modFilter = state.modFilter();
        // Each check is decided once for the whole list, so a check that is switched off costs
        // nothing per id.
        boolean categoryRestricting = BindingFilterSelection.isModFilterRestricting(modFilter);
        String query = modFilter.query();
        boolean searchActive = !query.isEmpty();
        String queryLower = query.toLowerCase(Locale.ROOT);
        boolean layerRestricting = ActionListLayerSelection.isLayerFilterRestricting(state);
        // With the none flag set the selected collection is empty, and an empty selection under a
        // restricting layer filter drops every id below.
        Collection<String> selectedLayers = layerRestricting
            ? (state.layerFilterNone() ? List.<String>of() : state.layerIds())
            : List.of();

        List<String> out = new ArrayList<>(allIds.size());
        for (String id : allIds) {
            if (categoryRestricting) {
                String category = categoryOf.apply(id);
                // A null category is compared as the empty string.
                if (!BindingFilterSelection.isModChecked(modFilter, category == null ? "" : category)) {
                    continue;
                }
            }
            if (searchActive) {
                // The raw id is matched case-insensitively first; the predicate runs only when
                // that fails.
                boolean matches = id.toLowerCase(Locale.ROOT).contains(queryLower)
                    || matchesSearch.test(id);
                if (!matches) {
                    continue;
                }
            }
            if (layerRestricting) {
                if (selectedLayers.isEmpty()) {
                    continue;
                }
                boolean any = false;
                // An action passes if any one selected layer has a valid binding.
                for (String layer : selectedLayers) {
                    if (hasValidBinding.test(id, layer)) {
                        any = true;
                        break;
                    }
                }
                if (!any) {
                    continue;
                }
            }
            out.add(id);
        }
        return out;
    }

    public static List<String> sortBySection(List<String> ids, Function<String, String> categoryOf) {
        // Sorts the caller's list in place and returns the same list. Rank comes from sectionRank,
        // with ties broken by category name ignoring case. List.sort is stable, so ids within one
        // category keep their input order.
        ids.sort(Comparator
            .comparingInt((String id) -> sectionRank(categoryOf.apply(id)))
            .thenComparing(id -> nullToEmpty(categoryOf.apply(id)), String.CASE_INSENSITIVE_ORDER));
        return ids;
    }

    /**
     * 动作级搜索匹配（不含绑定按钮展示）。
     * <ul>
     *   <li>动作 id 包含小写 query</li>
     *   <li>当前语言本地化名称包含小写 query</li>
     *   <li>纯 ASCII 字母：拼音首字母包含 / 全拼音节前缀</li>
     * </ul>
     */
    public static boolean matchesActionSearch(String actionId, String query) {
        // Checks run in order and stop at the first match; a blank query matches everything.
        String q = query == null ? "" : query.trim().toLowerCase(Locale.ROOT);
        if (q.isEmpty()) {
            return true;
        }
        if (actionId.toLowerCase(Locale.ROOT).contains(q)) {
            return true;
        }
        String name = BindingRegistry.getActionLocalizedName(actionId).toLowerCase(Locale.ROOT);
        if (name.contains(q)) {
            return true;
        }
        // Pinyin is tried only for letter-only queries, so a query like ab1 that misses both the
        // id and the name returns false here.
        if (!isPureAsciiLetters(q)) {
            return false;
        }
        PinyinIndex.Entry entry = PinyinIndex.INSTANCE.getForAction(
            actionId,
            name,
            BindingRegistry.getActionDisplayName(actionId).toLowerCase(Locale.ROOT));
        // Matches when the query is a substring of the initials, or when
        // PinyinIndex.matchSyllablePrefix accepts it against the syllables.
        return entry.initials().contains(q) || PinyinIndex.matchSyllablePrefix(q, entry.syllables());
    }

    private static boolean isPureAsciiLetters(String s) {
        // Empty input counts as not letters.
        if (s.isEmpty()) {
            return false;
        }
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if ((c < 'a' || c > 'z') && (c < 'A' || c > 'Z')) {
                return false;
            }
        }
        return true;
    }

    /**
     * Built-in sections rank by their position in BUILTIN_SECTION_ORDER, any other group ranks at
     * size, right after them, and vkbm ranks last at size + 1. With four built-in sections, an
     * unknown group ranks 4 and vkbm ranks 5.
     */
    static int sectionRank(String group) {
        if ("vkbm".equals(group)) {
            return ActionCategory.BUILTIN_SECTION_ORDER.size() + 1;
        }
        int idx = ActionCategory.BUILTIN_SECTION_ORDER.indexOf(group);
        if (idx >= 0) {
            return idx;
        }
        return ActionCategory.BUILTIN_SECTION_ORDER.size();
    }

    private static String nullToEmpty(String s) {
        return s == null ? "" : s;
    }
}
