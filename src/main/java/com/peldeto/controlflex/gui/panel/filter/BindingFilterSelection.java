/*
 * Static helpers that read and edit the three-way selection in BindingFilterState for mods and for
 * buttons. A false none flag with an empty set means all are selected, a true none flag means none
 * are, and a non-empty set means exactly those ids. Checks and unchecks keep this form canonical:
 * checking the last missing catalog id collapses the set back to "all", and unchecking from "all"
 * expands to the catalog minus that id. Removing the last explicit id switches to "none" instead
 * of leaving an empty set, which would read as "all". Mod ids treat null as "", matching how
 * BindingFilterState stores them; button ids are passed through as given.
 */
package com.peldeto.controlflex.gui.panel.filter;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * 绑定面板过滤选中逻辑。
 * <p>空集合 = 全选；modFilterNone / buttonFilterNone = 全不选。</p>
 */
public final class BindingFilterSelection {

    private BindingFilterSelection() {
    }

    public static boolean isModChecked(BindingFilterState state, String modId) {
        if (state.modFilterNone()) {
            return false;
        }
        if (state.modIds().isEmpty()) {
            return true;
        }
        return state.modIds().contains(modId == null ? "" : modId);
    }

    public static boolean isButtonChecked(BindingFilterState state, String buttonId) {
        if (state.buttonFilterNone()) {
            return false;
        }
        if (state.buttonIds().isEmpty()) {
            return true;
        }
        return state.buttonIds().contains(buttonId);
    }

    public static boolean isAllModsSelected(BindingFilterState state) {
        return !state.modFilterNone() && state.modIds().isEmpty();
    }

    public static boolean isAllButtonsSelected(BindingFilterState state) {
        return !state.buttonFilterNone() && state.buttonIds().isEmpty();
    }

    public static boolean isModFilterRestricting(BindingFilterState state) {
        return state.modFilterNone() || !state.modIds().isEmpty();
    }

    public static boolean isButtonFilterRestricting(BindingFilterState state) {
        return state.buttonFilterNone() || !state.buttonIds().isEmpty();
    }

    public static boolean isOnlyModSelected(BindingFilterState state, String modId) {
        // Requires exactly one explicit entry, so the "all" state returns false even when the
        // catalog holds a single mod.
        return !state.modFilterNone()
                && state.modIds().size() == 1
                && state.modIds().contains(modId == null ? "" : modId);
    }

    public static void selectAllMods(BindingFilterState state) {
        state.clearMods();
    }

    public static void selectNoMods(BindingFilterState state) {
        state.setModFilterNone(true);
    }

    public static void selectOnlyMod(BindingFilterState state, String modId) {
        // setMods also resets the none flag; the set then holds only this id.
        state.setModFilterNone(false);
        state.setMods(Set.of(modId == null ? "" : modId));
    }

    public static void selectAllButtons(BindingFilterState state) {
        state.clearButtons();
    }

    public static void selectNoButtons(BindingFilterState state) {
        state.setButtonFilterNone(true);
    }

    public static void selectOnlyButton(BindingFilterState state, String buttonId) {
        state.setButtonFilterNone(false);
        // Set.of throws NullPointerException for a null buttonId, unlike the mod variant, which
        // maps null to "" first.
        state.setButtons(Set.of(buttonId));
    }

    /** 已选中则取消，否则选中 */
    public static void toggleMod(BindingFilterState state, String modId, Collection<String> catalogModIds) {
        // The id is normalized once so the check, the uncheck and the stored key all use the same
        // value.
        String id = modId == null ? "" : modId;
        if (isModChecked(state, id)) {
            uncheckMod(state, id, catalogModIds);
        } else {
            checkMod(state, id, catalogModIds);
        }
    }

    /** 已选中则取消，否则选中 */
    public static void toggleButton(BindingFilterState state, String buttonId, Collection<String> catalogButtonIds) {
        if (isButtonChecked(state, buttonId)) {
            uncheckButton(state, buttonId, catalogButtonIds);
        } else {
            checkButton(state, buttonId, catalogButtonIds);
        }
    }

    /** 选中全部可见 mod；可见即全部时直接全选 */
    public static void selectAllVisibleMods(BindingFilterState state,
            List<ModFilterDropdown.Row> visible, List<ModFilterDropdown.Row> catalogRows) {
        // When every catalog row is visible, it goes straight to the empty set, meaning all
        // selected.
        if (visible.size() >= catalogRows.size()) {
            selectAllMods(state);
        } else {
            // Each unchecked visible row is checked against the full catalog, so completing the
            // catalog collapses to "all". When the state is already "all", every row reads as
            // checked and nothing changes.
            Collection<String> catalog = catalogModIds(catalogRows);
            for (ModFilterDropdown.Row row : visible) {
                if (!isModChecked(state, row.modId())) {
                    checkMod(state, row.modId(), catalog);
                }
            }
        }
    }

    /** 可见 mod 全部取消选中 */
    public static void uncheckAllVisibleMods(BindingFilterState state,
            List<ModFilterDropdown.Row> visible, List<ModFilterDropdown.Row> catalogRows) {
        // Unchecks run one after another and each sees the previous result. For example, with
        // catalog {a,b,c}, "all" selected and visible {a,b}, unchecking a gives {b,c} and
        // unchecking b then gives {c}.
        Collection<String> catalog = catalogModIds(catalogRows);
        for (ModFilterDropdown.Row row : visible) {
            if (isModChecked(state, row.modId())) {
                uncheckMod(state, row.modId(), catalog);
            }
        }
    }

    /** 可见 mod 反选 */
    public static void invertVisibleMods(BindingFilterState state,
            List<ModFilterDropdown.Row> visible, List<ModFilterDropdown.Row> catalogRows) {
        // Toggles chain through state transitions. For example, with catalog {a,b,c}, selection
        // {a} and visible {a,b}, toggling a empties the set and switches to "none", and toggling b
        // then yields {b}.
        Collection<String> catalog = catalogModIds(catalogRows);
        for (ModFilterDropdown.Row row : visible) {
            toggleMod(state, row.modId(), catalog);
        }
    }

    /** 选中全部可见按钮；可见即全部时直接全选 */
    public static void selectAllVisibleButtons(BindingFilterState state,
            List<ButtonFilterDropdown.Row> visible, List<ButtonFilterDropdown.Row> catalogRows) {
        // Same rules as selectAllVisibleMods, applied to button ids.
        if (visible.size() >= catalogRows.size()) {
            selectAllButtons(state);
        } else {
            Collection<String> catalog = catalogButtonIds(catalogRows);
            for (ButtonFilterDropdown.Row row : visible) {
                if (!isButtonChecked(state, row.buttonId())) {
                    checkButton(state, row.buttonId(), catalog);
                }
            }
        }
    }

    /** 可见按钮全部取消选中 */
    public static void uncheckAllVisibleButtons(BindingFilterState state,
            List<ButtonFilterDropdown.Row> visible, List<ButtonFilterDropdown.Row> catalogRows) {
        Collection<String> catalog = catalogButtonIds(catalogRows);
        for (ButtonFilterDropdown.Row row : visible) {
            if (isButtonChecked(state, row.buttonId())) {
                uncheckButton(state, row.buttonId(), catalog);
            }
        }
    }

    /** 可见按钮反选 */
    public static void invertVisibleButtons(BindingFilterState state,
            List<ButtonFilterDropdown.Row> visible, List<ButtonFilterDropdown.Row> catalogRows) {
        Collection<String> catalog = catalogButtonIds(catalogRows);
        for (ButtonFilterDropdown.Row row : visible) {
            toggleButton(state, row.buttonId(), catalog);
        }
    }

    // —— check：加入选中集合，覆盖整个目录时回到全选 ——

    private static void checkMod(BindingFilterState state, String modId, Collection<String> catalogModIds) {
        // From "none" the result is a one-entry set, and from "all" nothing changes because the id
        // is already checked. Otherwise the id is added, e.g. catalog {a,b} with {a} plus b
        // becomes {a,b}, which covers the catalog and is cleared back to "all".
        if (state.modFilterNone()) {
            state.setModFilterNone(false);
            state.addMod(modId);
            return;
        }
        if (state.modIds().isEmpty()) {
            return;
        }
        state.addMod(modId);
        if (containsAllCatalog(state.modIds(), catalogModIds)) {
            selectAllMods(state);
        }
    }

    private static void uncheckMod(BindingFilterState state, String modId, Collection<String> catalogModIds) {
        // An empty set here means "all", so it expands to every catalog id except this one.
        if (state.modIds().isEmpty()) {
            state.setModFilterNone(false);
            for (String id : catalogModIds) {
                if (!id.equals(modId)) {
                    state.addMod(id);
                }
            }
            return;
        }
        state.removeMod(modId);
        // Without this switch, the empty set would flip the meaning from nothing selected to
        // everything selected.
        if (state.modIds().isEmpty()) {
            selectNoMods(state);
        }
    }

    private static void checkButton(BindingFilterState state, String buttonId, Collection<String> catalogButtonIds) {
        // Mirrors checkMod for buttons.
        if (state.buttonFilterNone()) {
            state.setButtonFilterNone(false);
            state.addButton(buttonId);
            return;
        }
        if (state.buttonIds().isEmpty()) {
            return;
        }
        state.addButton(buttonId);
        if (containsAllCatalog(state.buttonIds(), catalogButtonIds)) {
            selectAllButtons(state);
        }
    }

    private static void uncheckButton(BindingFilterState state, String buttonId, Collection<String> catalogButtonIds) {
        // Mirrors uncheckMod for buttons.
        if (state.buttonIds().isEmpty()) {
            state.setButtonFilterNone(false);
            for (String id : catalogButtonIds) {
                if (!id.equals(buttonId)) {
                    state.addButton(id);
                }
            }
            return;
        }
        state.removeButton(buttonId);
        if (state.buttonIds().isEmpty()) {
            selectNoButtons(state);
        }
    }

    private static boolean containsAllCatalog(Set<String> selected, Collection<String> catalog) {
        // An empty catalog counts as covered only when nothing is explicitly selected, which
        // avoids collapsing a selection against no catalog.
        if (catalog.isEmpty()) {
            return selected.isEmpty();
        }
        return selected.containsAll(catalog);
    }

    private static Collection<String> catalogModIds(List<ModFilterDropdown.Row> visible) {
        // The HashSet drops duplicate ids from the given rows.
        Set<String> ids = new HashSet<>();
        for (ModFilterDropdown.Row row : visible) {
            ids.add(row.modId());
        }
        return ids;
    }

    private static Collection<String> catalogButtonIds(List<ButtonFilterDropdown.Row> visible) {
        Set<String> ids = new HashSet<>();
        for (ButtonFilterDropdown.Row row : visible) {
            ids.add(row.buttonId());
        }
        return ids;
    }
}
