/*
 * Turns the binding rows into the entries of the button filter dropdown and decides which rows
 * each entry matches. Entries are of three kinds: plain button ids from ButtonId, one group entry
 * covering every F1–F25 binding, and one group entry per back-button category that
 * BackButtonKeyPolicy enables, formed from a prefix plus the category's config key.
 * buildDropdownRows counts usage over each row's effective buttons, adds the entries and sorts
 * them by group rank, then used before unused, then by name. rowMatchesFilterEntry and
 * dropdownRowMatchesSearch split ids three ways in the same manner: Fn group, category group, or
 * plain id.
 */
package com.peldeto.controlflex.gui.panel.filter;

import com.peldeto.controlflex.binding.ActionBinding;
import com.peldeto.controlflex.binding.BackButtonCategory;
import com.peldeto.controlflex.binding.BackButtonKeyPolicy;
import com.peldeto.controlflex.binding.BindingKeyboardIds;
import com.peldeto.controlflex.binding.ButtonId;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.resources.language.I18n;

/**
 * 构建按键下拉列表中出现的「物理按钮 / 后向等键规则」条目。
 */
public final class ButtonFilterCatalog {

    /** Fn 含键盘 F1–F25（绑定侧与 {@link BindingKeyboardIds} 一致）。 */
    public static final String FILTER_FN_F1_F25 = "filter:keyboard_fn_f1_f25";

    /** 某 {@link BackButtonCategory#configKey()} 下任意后向键。 */
    public static final String FILTER_KEYBOARD_PREFIX = "filter:keyboard:";

    /**
     * Holds only static helpers, so no instance is ever made.
     */
    private ButtonFilterCatalog() {}

    public static boolean isCatalogFilterId(String id) {
        // True for both kinds of group entry, including a prefixed key that names no known
        // category; plain button ids give false, and null is handled without error.
        return FILTER_FN_F1_F25.equals(id) || (id != null && id.startsWith(FILTER_KEYBOARD_PREFIX));
    }

    public static String displayNameForFilterId(String filterId) {
        // Resolves the label in three steps. The Fn group uses a fixed translation key, and a
        // known category uses its own nameKey. Anything else falls back to the button's display
        // name, including a prefixed id whose category is not found.
        if (FILTER_FN_F1_F25.equals(filterId)) {
            return tr("controlflex.binding_panel.filter.buttons.fn_keys");
        }
        BackButtonCategory cat = categoryFromFilterId(filterId);
        if (cat != null) {
            return tr(cat.nameKey());
        }
        return ActionBinding.getButtonDisplayName(filterId);
    }

    public static boolean isFnFunctionKeyBinding(String bindingId) {
        return BindingKeyboardIds.isFnF1ToF25(bindingId);
    }

    /** 某行是否包含当前筛选条目（对 Fn / 键盘后向分类为「属于该组之一」）。 */
    public static boolean rowMatchesFilterEntry(RawRow row, String filterId) {
        // Group entries match when any one of the row's buttons falls into the group, so a row
        // bound to F3 alone matches the Fn entry.
        if (FILTER_FN_F1_F25.equals(filterId)) {
            for (String btn : row.effectiveButtonsSet()) {
                if (isFnFunctionKeyBinding(btn)) {
                    return true;
                }
            }
            return false;
        }
        BackButtonCategory cat = categoryFromFilterId(filterId);
        if (cat != null) {
            for (String btn : row.effectiveButtonsSet()) {
                if (cat == BackButtonCategory.ofBindingId(btn)) {
                    return true;
                }
            }
            return false;
        }
        // A plain id must appear exactly among the row's effective buttons; a prefixed id that
        // maps to no category also ends up here.
        return row.effectiveButtonsSet().contains(filterId);
    }

    public static boolean rowMatchesAnyFilterEntry(RawRow row, Set<String> filterIds) {
        // An empty set of filter ids yields false.
        for (String filterId : filterIds) {
            if (rowMatchesFilterEntry(row, filterId)) {
                return true;
            }
        }
        return false;
    }

    /** 与某行按键有交集的行数（F1–F25 为占用合计：一行最多计 1）。 */
    public static int countFnKeyRowUsage(List<RawRow> rawRows) {
        int count = 0;
        for (RawRow row : rawRows) {
            for (String btn : row.effectiveButtonsSet()) {
                if (isFnFunctionKeyBinding(btn)) {
                    count++;
                    // The break stops a row with several Fn bindings, say F1 and F2, from being
                    // counted twice, so the total is a number of rows, not of bindings.
                    break;
                }
            }
        }
        return count;
    }

    public static int countCategoryRowUsage(List<RawRow> rawRows, BackButtonCategory cat) {
        // Uses the same once-per-row counting as the Fn version, but for one back-button category;
        // buildDropdownRows calls it once per enabled category.
        int count = 0;
        for (RawRow row : rawRows) {
            for (String btn : row.effectiveButtonsSet()) {
                if (cat == BackButtonCategory.ofBindingId(btn)) {
                    count++;
                    break;
                }
            }
        }
        return count;
    }

    /** 与 {@link ButtonFilterDropdown} 列表一致的行与排序。 */
    public static List<ButtonFilterDropdown.Row> buildDropdownRows(List<RawRow> rawRows) {
        // Counts each occurrence of an id across all rows' effective buttons; for example, two
        // rows that both use the same button give it 2.
        Map<String, Integer> usage = new HashMap<>();
        for (RawRow row : rawRows) {
            for (String btn : row.effectiveButtonsSet()) {
                usage.merge(btn, 1, Integer::sum);
            }
        }

        List<ButtonFilterDropdown.Row> rows = new ArrayList<>();

        // Every digital button and direction gets an entry even when unused, with count 0, so it
        // stays listed and only moves lower in the sort.
        for (String id : ButtonId.ALL_DIGITAL) {
            rows.add(new ButtonFilterDropdown.Row(id, ActionBinding.getButtonDisplayName(id), usage.getOrDefault(id, 0)));
        }
        for (String id : ButtonId.ALL_DIRECTIONS) {
            rows.add(new ButtonFilterDropdown.Row(id, ActionBinding.getButtonDisplayName(id), usage.getOrDefault(id, 0)));
        }

        // The Fn entry is added whatever the policy says, while the category entries below depend
        // on which categories the policy enables.
        rows.add(new ButtonFilterDropdown.Row(
                FILTER_FN_F1_F25,
                displayNameForFilterId(FILTER_FN_F1_F25),
                countFnKeyRowUsage(rawRows)));

        // Categories are visited in enum order and skipped when disabled, so a disabled category
        // is absent from the list even if rows still use it.
        Set<String> enabled = BackButtonKeyPolicy.get().enabledCategories();
        for (BackButtonCategory cat : BackButtonCategory.values()) {
            if (!enabled.contains(cat.configKey())) {
                continue;
            }
            String filterId = FILTER_KEYBOARD_PREFIX + cat.configKey();
            rows.add(new ButtonFilterDropdown.Row(
                    filterId,
                    displayNameForFilterId(filterId),
                    countCategoryRowUsage(rawRows, cat)));
        }

        // The final order comes from the comparator alone; the insertion order above does not
        // survive it.
        rows.sort(BUTTON_ROW_ORDER);
        return rows;
    }

    public static boolean dropdownRowMatchesSearch(ButtonFilterDropdown.Row row, String qLower) {
        // Expects the query already trimmed and lower-cased with Locale.ROOT, as filterVisible
        // supplies it; an empty query shows every row. Matching tries the label, then the id, then
        // the group-specific keywords.
        if (qLower.isEmpty()) {
            return true;
        }
        if (row.displayName().toLowerCase(Locale.ROOT).contains(qLower)) {
            return true;
        }
        if (row.buttonId().toLowerCase(Locale.ROOT).contains(qLower)) {
            return true;
        }
        if (FILTER_FN_F1_F25.equals(row.buttonId())) {
            // The Fn entry also matches fixed keywords and any query containing f1 to f25; for
            // example, "f12" contains "f1", so it hits on the first loop pass.
            if (qLower.contains("fn") || qLower.contains("功能")) {
                return true;
            }
            for (int i = 1; i <= 25; i++) {
                if (qLower.contains("f" + i)) {
                    return true;
                }
            }
        }
        BackButtonCategory cat = categoryFromFilterId(row.buttonId());
        if (cat != null) {
            if (cat.configKey().toLowerCase(Locale.ROOT).contains(qLower)) {
                return true;
            }
            // Suffixes must equal the whole query, either bare or with a key_ prefix, unlike the
            // substring tests above; a suffix "X" matches "x" or "key_x" but not "ke".
            for (String s : cat.suffixes()) {
                String sl = s.toLowerCase(Locale.ROOT);
                if (qLower.equals(sl) || qLower.equals("key_" + sl)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static BackButtonCategory categoryFromFilterId(String filterId) {
        // Returns null for null or non-prefixed ids; otherwise it returns whatever byConfigKey
        // gives for the text after the prefix.
        if (filterId == null || !filterId.startsWith(FILTER_KEYBOARD_PREFIX)) {
            return null;
        }
        return BackButtonCategory.byConfigKey(filterId.substring(FILTER_KEYBOARD_PREFIX.length()));
    }

    private static String tr(String key) {
        // Catches every Throwable and shows the raw key instead, so a failing lookup cannot abort
        // building the list.
        try {
            return I18n.get(key);
        } catch (Throwable t) {
            return key;
        }
    }

    /**
     * Orders by group rank, then rows with usage ahead of unused ones, then by label ignoring
     * case; for example, an unused id at rank 0 still comes before a used trigger at rank 2.
     */
    private static final Comparator<ButtonFilterDropdown.Row> BUTTON_ROW_ORDER = (a, b) -> {
        int ga = groupOrder(a.buttonId());
        int gb = groupOrder(b.buttonId());
        if (ga != gb) {
            return Integer.compare(ga, gb);
        }
        boolean az = a.usageCount() == 0;
        boolean bz = b.usageCount() == 0;
        if (az != bz) {
            return az ? 1 : -1;
        }
        return a.displayName().compareToIgnoreCase(b.displayName());
    };

    private static int groupOrder(String buttonId) {
        // Lower ranks sort first: group entries get 4, stick directions 3, triggers 2, and dpad,
        // bumper and stick-click ids 1. Ids starting with button or paddle get 0, and any other id
        // gets 3. Checks run in this order, so an id that is a stick direction gets 3 even if it
        // also fits a later pattern.
        if (FILTER_FN_F1_F25.equals(buttonId) || (buttonId != null && buttonId.startsWith(FILTER_KEYBOARD_PREFIX))) {
            return 4;
        }
        if (ButtonId.isStickDirection(buttonId)) {
            return 3;
        }
        if (ButtonId.isTrigger(buttonId)) {
            return 2;
        }
        if (buttonId.startsWith("dpad") || buttonId.contains("Bumper") || buttonId.contains("StickClick")) {
            return 1;
        }
        if (buttonId.startsWith("button") || buttonId.startsWith("paddle")) {
            return 0;
        }
        return 3;
    }
}
