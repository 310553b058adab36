/*
 * Treats layer selection as three states held in ActionListFilterState: the none flag, an empty id
 * set meaning all layers, and a non-empty set listing the chosen layers. The check, uncheck and
 * bulk operations move between these states and keep them canonical. A set that grows to cover the
 * whole catalog collapses back to "all", and a set emptied by unchecking becomes "none". The
 * dropdown passes the catalog as ids built from its rows, while CATALOG holds the registry layers
 * plus the keyboard pseudo-layer.
 */
package com.peldeto.controlflex.gui.screen.actionlist;

import com.peldeto.controlflex.binding.BindingRegistry;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Модель выбора слоёв для вкладки списка действий.
 * {@link ActionListFilterState#layerFilterNone()} = ни один слой;
 * {@code layerIds} пуст при {@code none=false} = все слои;
 * непустой {@code layerIds} = только перечисленные слои.
 */
public final class ActionListLayerSelection {
    /**
     * Pseudo-layer id that lets the keyboard column be filtered like a layer.
     */
    public static final String FILTER_KEYBOARD = "__keyboard__";

    private static final List<String> CATALOG;

    static {
        // Copied from BindingRegistry.LAYERS with the keyboard filter appended, then made
        // read-only.
        List<String> ids = new ArrayList<>(BindingRegistry.LAYERS);
        ids.add(FILTER_KEYBOARD);
        CATALOG = Collections.unmodifiableList(ids);
    }

    private ActionListLayerSelection() {}

    public static boolean isLayerChecked(ActionListFilterState state, String layer) {
        if (state.layerFilterNone()) {
            return false;
        }
        if (state.layerIds().isEmpty()) {
            return true;
        }
        return state.layerIds().contains(layer);
    }

    public static boolean isAllLayersSelected(ActionListFilterState state) {
        return !state.layerFilterNone() && state.layerIds().isEmpty();
    }

    public static boolean isLayerFilterRestricting(ActionListFilterState state) {
        return state.layerFilterNone() || !state.layerIds().isEmpty();
    }

    public static void selectAllLayers(ActionListFilterState state) {
        state.clearLayers();
    }

    public static void selectNoLayers(ActionListFilterState state) {
        state.setLayerFilterNone(true);
    }

    public static void selectOnlyLayer(ActionListFilterState state, String layer) {
        state.setLayerFilterNone(false);
        state.setLayers(Set.of(layer));
    }

    /**
     * The direction depends on the current effective state, so a layer shown checked under "all"
     * gets unchecked.
     */
    public static void toggleLayer(ActionListFilterState state, String layer, Collection<String> catalog) {
        if (isLayerChecked(state, layer)) {
            uncheckLayer(state, layer, catalog);
        } else {
            checkLayer(state, layer, catalog);
        }
    }

    public static void selectAllVisible(ActionListFilterState state, List<ActionListLayerDropdown.Row> visible,
                                        List<ActionListLayerDropdown.Row> catalogRows) {
        // When the search hides nothing, select-all collapses to the all-layers state.
        if (visible.size() >= catalogRows.size()) {
            selectAllLayers(state);
            return;
        }
        Collection<String> catalog = catalogIds(catalogRows);
        for (ActionListLayerDropdown.Row row : visible) {
            if (!isLayerChecked(state, row.layerId())) {
                checkLayer(state, row.layerId(), catalog);
            }
        }
    }

    /**
     * Each toggle may change the state's form mid-loop. Example: catalog {A,B,C} under "all" with
     * A and B visible; toggling A gives {B,C}, then toggling B gives {C}.
     */
    public static void invertVisible(ActionListFilterState state, List<ActionListLayerDropdown.Row> visible,
                                     List<ActionListLayerDropdown.Row> catalogRows) {
        Collection<String> catalog = catalogIds(catalogRows);
        for (ActionListLayerDropdown.Row row : visible) {
            toggleLayer(state, row.layerId(), catalog);
        }
    }

    public static Collection<String> catalogLayers() {
        return CATALOG;
    }

    public static boolean isKeyboardFilter(String layerId) {
        return FILTER_KEYBOARD.equals(layerId);
    }

    /**
     * From "none" this clears the flag and adds the layer. Under "all" the layer is already
     * checked, so nothing changes. Otherwise the layer is added, and the set collapses to "all"
     * once it covers the catalog, e.g. {main} plus gui with catalog {main,gui}.
     */
    private static void checkLayer(ActionListFilterState state, String layer, Collection<String> catalog) {
        if (state.layerFilterNone()) {
            state.setLayerFilterNone(false);
            state.addLayer(layer);
            return;
        }
        if (state.layerIds().isEmpty()) {
            return;
        }
        state.addLayer(layer);
        if (state.layerIds().containsAll(catalog)) {
            selectAllLayers(state);
        }
    }

    /**
     * Under "all" the selection is expanded into an explicit set of every catalog id except this
     * one. Otherwise the id is removed, and removing the last id, e.g. unchecking main from
     * {main}, switches to "none" instead of the empty set that means "all".
     */
    private static void uncheckLayer(ActionListFilterState state, String layer, Collection<String> catalog) {
        if (state.layerIds().isEmpty()) {
            state.setLayerFilterNone(false);
            for (String id : catalog) {
                if (!id.equals(layer)) {
                    state.addLayer(id);
                }
            }
            return;
        }
        state.removeLayer(layer);
        if (state.layerIds().isEmpty()) {
            selectNoLayers(state);
        }
    }

    /**
     * A HashSet is used because checkLayer runs containsAll against this catalog.
     */
    private static Collection<String> catalogIds(List<ActionListLayerDropdown.Row> rows) {
        Set<String> ids = new HashSet<>();
        for (ActionListLayerDropdown.Row row : rows) {
            ids.add(row.layerId());
        }
        return ids;
    }
}
