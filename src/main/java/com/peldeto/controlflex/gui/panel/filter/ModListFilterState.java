/*
 * Keeps the mod list's own filter: a mod selection, a name query and an adaptation filter.
 * modSelection returns the live object, so callers change the selection in place.
 */
package com.peldeto.controlflex.gui.panel.filter;

/**
 * 模组管理列表与动作区独立的筛选状态（仅用于左侧模组列表显示）。
 */
public final class ModListFilterState {

    private final BindingFilterState modSelection = new BindingFilterState();
    private String nameQuery = "";
    private ModAdaptFilter adaptFilter = ModAdaptFilter.ALL;

    public BindingFilterState modSelection() {
        return modSelection;
    }

    public String nameQuery() {
        return nameQuery;
    }

    public void setNameQuery(String q) {
        // Null becomes empty and text is trimmed, so whitespace alone counts as no query.
        this.nameQuery = q == null ? "" : q.trim();
    }

    public ModAdaptFilter adaptFilter() {
        return adaptFilter;
    }

    public void setAdaptFilter(ModAdaptFilter f) {
        this.adaptFilter = f == null ? ModAdaptFilter.ALL : f;
    }

    public void reset() {
        modSelection.clear();
        nameQuery = "";
        adaptFilter = ModAdaptFilter.ALL;
    }

    /**
     * Default means an empty query, the ALL filter and every mod selected.
     */
    public boolean isDefault() {
        return nameQuery.isEmpty()
                && adaptFilter == ModAdaptFilter.ALL
                && BindingFilterSelection.isAllModsSelected(modSelection);
    }
}
