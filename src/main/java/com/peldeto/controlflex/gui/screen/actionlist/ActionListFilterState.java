/*
 * Holds the mutable filter choices for the action list: a mod filter plus a layer selection that
 * is either a set of layer ids or the none flag. Methods keep the flag and the set apart. Turning
 * the flag on empties the set, and setLayers and addLayer turn the flag off.
 */
package com.peldeto.controlflex.gui.screen.actionlist;

import com.peldeto.controlflex.gui.panel.filter.BindingFilterState;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * 动作列表筛选状态：模组（{@link BindingFilterState}）× 层（空集合=全部层）。
 * AND 组合：必须同时满足模组筛选与层筛选才显示该动作。
 */
public final class ActionListFilterState {

    private final BindingFilterState modFilter = new BindingFilterState();
    /** 空 = 不按层筛选；非空 = 仅显示在所选层中至少有一组绑定的动作。 */
    private final Set<String> layerIds = new LinkedHashSet<>();
    /** {@code true} = 任何层均无绑定。 */
    private boolean layerFilterNone;

    public BindingFilterState modFilter() {
        return modFilter;
    }

    public Set<String> layerIds() {
        // Read-only view over the live set, so later changes show through it; insertion order is
        // kept.
        return Collections.unmodifiableSet(layerIds);
    }

    public boolean layerFilterNone() {
        return layerFilterNone;
    }

    public void setLayerFilterNone(boolean none) {
        this.layerFilterNone = none;
        if (none) {
            layerIds.clear();
        }
    }

    public void clearLayers() {
        this.layerFilterNone = false;
        layerIds.clear();
    }

    /** 清除「无」并以给定集合替换所选层。 */
    public void setLayers(Set<String> layers) {
        this.layerFilterNone = false;
        layerIds.clear();
        if (layers != null) {
            layerIds.addAll(layers);
        }
    }

    /** 选中某层（加入集合）。 */
    public void addLayer(String layer) {
        this.layerFilterNone = false;
        if (layer != null) {
            layerIds.add(layer);
        }
    }

    /** 取消某层。 */
    public void removeLayer(String layer) {
        // Removing the last layer leaves an empty set with the flag off, which isDefault treats
        // like no layer filtering.
        if (layer != null) {
            layerIds.remove(layer);
        }
    }

    public void setQuery(String q) {
        modFilter.setQuery(q);
    }

    public void clear() {
        modFilter.clear();
        clearLayers();
    }

    public boolean isDefault() {
        // True only when the flag is off, no layer is selected and the mod filter is empty;
        // clear() restores this state.
        return !layerFilterNone && layerIds.isEmpty() && modFilter.isEmpty();
    }
}
