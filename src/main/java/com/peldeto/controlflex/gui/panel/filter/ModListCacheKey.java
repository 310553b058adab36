/*
 * Holds every input that decides the mod list's rendered contents, so a cached list can be reused
 * while an equal key is produced and rebuilt when any part differs, including the language that
 * localizes display names. Instances are built only through from, which reads the current filter
 * state.
 */
package com.peldeto.controlflex.gui.panel.filter;

import java.util.Objects;
import java.util.Set;

/**
 * 模组列表渲染缓存键；语言变更时失效（展示名本地化）。
 */
public final class ModListCacheKey {

    private final int catalogEpoch;
    private final int compatEpoch;
    private final String lang;
    private final String query;
    private final ModAdaptFilter adapt;
    private final boolean allMods;
    private final boolean noneMods;
    private final Set<String> modIds;

    private ModListCacheKey(int catalogEpoch, int compatEpoch, String lang, String query, ModAdaptFilter adapt,
                            boolean allMods, boolean noneMods, Set<String> modIds) {
        this.catalogEpoch = catalogEpoch;
        this.compatEpoch = compatEpoch;
        // Null inputs become empty strings, ALL and an empty set, so a null and an empty value
        // give equal keys.
        this.lang = lang == null ? "" : lang;
        this.query = query == null ? "" : query;
        this.adapt = adapt == null ? ModAdaptFilter.ALL : adapt;
        this.allMods = allMods;
        this.noneMods = noneMods;
        // Set.copyOf takes an immutable snapshot, so later changes to the live selection cannot
        // alter a stored key.
        this.modIds = modIds == null ? Set.of() : Set.copyOf(modIds);
    }

    public static ModListCacheKey from(int catalogEpoch, int compatEpoch, String lang, ModListFilterState state) {
        BindingFilterState sel = state.modSelection();
        return new ModListCacheKey(
                catalogEpoch,
                compatEpoch,
                lang,
                state.nameQuery(),
                state.adaptFilter(),
                BindingFilterSelection.isAllModsSelected(sel),
                sel.modFilterNone(),
                sel.modIds()
        );
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof ModListCacheKey that)) return false;
        // adapt is compared by identity as an enum constant; the other fields by value.
        return catalogEpoch == that.catalogEpoch
                && compatEpoch == that.compatEpoch
                && allMods == that.allMods
                && noneMods == that.noneMods
                && Objects.equals(lang, that.lang)
                && Objects.equals(query, that.query)
                && adapt == that.adapt
                && Objects.equals(modIds, that.modIds);
    }

    @Override
    public int hashCode() {
        // Hashes exactly the fields equals compares, keeping the two consistent for map lookups.
        return Objects.hash(catalogEpoch, compatEpoch, lang, query, adapt, allMods, noneMods, modIds);
    }
}
