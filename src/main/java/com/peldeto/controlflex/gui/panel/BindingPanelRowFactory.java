package com.peldeto.controlflex.gui.panel;

import com.peldeto.controlflex.ControlFlex;
import com.peldeto.controlflex.binding.ActionBinding;
import com.peldeto.controlflex.binding.ActionId;
import com.peldeto.controlflex.binding.BindingRegistry;
import com.peldeto.controlflex.binding.TriggerMode;
import com.peldeto.controlflex.binding.VirtualKbmKeyDef;
import com.peldeto.controlflex.binding.VirtualKbmManager;
import com.peldeto.controlflex.binding.VkbmKeyEntry;
import com.peldeto.controlflex.compat.ModCompatManager;
import com.peldeto.controlflex.compat.RegisteredActionRegistry;
import com.peldeto.controlflex.gui.panel.filter.RawRow;
import com.peldeto.controlflex.gui.panel.filter.SectionKind;
import com.peldeto.controlflex.util.ControlFlexLogger;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Builds {@link RawRow} lists for the binding panel.
 *
 * <p>When {@code perScreen} is false: root-menu rows only ({@link
 * RegisteredActionRegistry#isScreenOrOverlayOnly} rows are omitted); still applies membership and
 * {@link BindingRegistry#isContextScopedAction(String)}.
 * When {@code perScreen} is true: same enumeration, but screen-only rows are allowed if membership
 * enables them; {@link BindingRegistry#isContextScopedAction(String)} rows remain excluded.
 */
public final class BindingPanelRowFactory {

    private BindingPanelRowFactory() {
    }

    /**
     * Same as {@link #build(String, BindingRegistry, Map, boolean)} with {@code perScreen=false}:
     * root-menu rows only ({@code !isScreenOrOverlayOnly}).
     */
    public static List<RawRow> build(String layer, BindingRegistry registry,
                                     Map<String, ActionBinding> bindings) {
        return build(layer, registry, bindings, false);
    }

    /**
     * @param perScreen when true (per-screen panel), allow screen/overlay-only rows; otherwise root-only.
     */
    static boolean includeInList(String actionId, boolean perScreen) {
        RegisteredActionRegistry registered = RegisteredActionRegistry.getInstance();
        // Screen- or overlay-only actions are decided here alone, so the context-scoped check
        // below never applies to them.
        if (registered.isScreenOrOverlayOnly(actionId)) {
            return perScreen;
        }
        if (BindingRegistry.isContextScopedAction(actionId)) {
            return false;
        }
        return true;
    }

    public static List<RawRow> build(String layer, BindingRegistry registry,
                                     Map<String, ActionBinding> bindings, boolean perScreen) {
        List<RawRow> out = new ArrayList<>();
        ModCompatManager mcm = ModCompatManager.getInstance();
        int radialInsertIndex = -1;

        // 1. Built-in actions, grouped structurally by their category constant
        for (String actionId : BindingRegistry.getActionIds()) {
            if (BindingRegistry.isDynamicAction(actionId)) continue;
            if (!includeInList(actionId, perScreen)) continue;
            if (!mcm.getLayerMembershipStore().isEnabled(actionId, layer, registry)) {
                continue;
            }
            // Registered actions come through the built-in id list but are shown under a MOD
            // section titled by their group mod, not under their category.
            if (RegisteredActionRegistry.getInstance().isRegistered(actionId)) {
                String groupModId = BindingRegistry.getActionGroupModId(actionId);
                String modTitle = mcm.getModDisplayName(groupModId);
                // Falls back to the raw group mod id when no display name is known, so the section
                // header is never blank.
                if (modTitle == null || modTitle.isEmpty()) {
                    modTitle = groupModId;
                }
                out.add(toRawRow(actionId, layer, registry, bindings, SectionKind.MOD, modTitle, groupModId,
                        BindingRegistry.getActionLocalizedName(actionId), BindingRegistry.getActionDisplayName(actionId)));
                continue;
            }
            String category = BindingRegistry.getActionCategory(actionId);
            out.add(toBuiltinRow(actionId, layer, registry, bindings, category));
            // Remember the position just after the last game_play_layer row so the
            // radial menu rows can be inserted there.
            if ("controlflex.category.game_play_layer".equals(category)) {
                // Stores the size after the add, so the index points just past this row; radial
                // rows inserted there follow the last game_play_layer row seen, even if rows of
                // other categories came between.
                radialInsertIndex = out.size();
            }
        }
        // Insert radial menu slot rows after the game_play_layer section (or at the top if there
        // is no such row).
        List<RawRow> radialRows = buildRadialRows(layer, registry, bindings, mcm);
        if (!radialRows.isEmpty()) {
            // With no game_play_layer row, radial rows go to the very top of the list instead of
            // being dropped.
            if (radialInsertIndex < 0) radialInsertIndex = 0;
            // Inserting at an index shifts every later row, so this runs after the built-in loop
            // finishes and before mod and VKBM rows are appended.
            out.addAll(radialInsertIndex, radialRows);
        }

        // 2. Dynamic (mod) actions grouped by owning mod
        if (mcm.getDynamicActionCount() > 0 || mcm.hasKeylessDynamicActions()) {
            LinkedHashMap<String, List<String>> modActions = mcm.getDynamicActionsGroupedByMod(layer);
            for (Map.Entry<String, List<String>> modEntry : modActions.entrySet()) {
                String modId = modEntry.getKey();
                List<String> actionIds = modEntry.getValue();
                List<String> visible = new ArrayList<>();
                for (String actionId : actionIds) {
                    // Radial-open actions are skipped here because buildRadialRows already emits
                    // them among the built-in rows; listing them again would duplicate them.
                    if (ActionId.isRadialMenuOpen(actionId)) continue;
                    if (mcm.isIgnoreKey(actionId)) continue;
                    if (mcm.isStaleDynamicAction(actionId)) continue;
                    if (!mcm.getLayerMembershipStore().isEnabled(actionId, layer, registry)) continue;
                    visible.add(actionId);
                }
                // A mod whose actions are all filtered out gets no rows at all, so no empty
                // section appears.
                if (visible.isEmpty()) continue;
                // Unlike the registered-action path, no fallback is applied here, so a null or
                // empty display name is passed into the row as is.
                String modTitle = mcm.getModDisplayName(modId);
                for (String actionId : visible) {
                    String displayEn = BindingRegistry.getActionDisplayName(actionId);
                    String displayLocal = BindingRegistry.getActionLocalizedName(actionId);
                    out.add(toRawRow(actionId, layer, registry, bindings, SectionKind.MOD, modTitle, modId,
                            displayLocal, displayEn));
                }
            }
        }

        // 3. Virtual KBM rows
        VirtualKbmManager vkbm = ControlFlex.getVirtualKbmManager();
        if (vkbm != null) {
            out.addAll(buildVirtualKbmRows(layer, vkbm.entries()));
        }
        return out;
    }

    /**
     * Builds VKBM rows scoped to the given layer from the given entry map.
     * Entries with an invalid key definition or disabled on this layer are skipped.
     *
     * @param layer  layer being viewed
     * @param entries the keyed entry map to build rows from
     */
    public static List<RawRow> buildVirtualKbmRows(String layer,
                                                    Map<String, VkbmKeyEntry> entries) {
        List<RawRow> rows = new ArrayList<>();
        for (var entry : entries.entrySet()) {
            String keyDef = entry.getKey();
            VirtualKbmKeyDef def = VirtualKbmKeyDef.parse(keyDef);
            if (def == null) {
                ControlFlexLogger.logWarning("[VKbm] row skipped: invalid keyDef '" + keyDef + "'");
                continue;
            }
            // Disabled entries are checked only after parsing, so an invalid key definition is
            // logged even when it is off on this layer.
            if (!entry.getValue().isLayerEnabled(layer)) continue;
            ActionBinding layerBinding = entry.getValue().layerBinding(layer);
            // An entry with no binding for this layer still shows as a row, with an empty HOLD
            // binding under the same "vkbm:" id.
            if (layerBinding == null) {
                layerBinding = new ActionBinding("vkbm:" + keyDef, new ArrayList<>(), TriggerMode.HOLD);
            }
            String displayName = "Virtual KBM <" + def.displayName() + ">";
            // Copying through a LinkedHashSet drops duplicate buttons before Set.copyOf, which
            // would throw on a null button but not on duplicates from a set.
            Set<String> btnSet = new java.util.LinkedHashSet<>(layerBinding.getControllerButtons());
            // VKBM rows are never marked auto-derived or fixed-hold.
            rows.add(new RawRow("vkbm:" + keyDef,
                    displayName, displayName,
                    "vkbm", "vkbm",
                    SectionKind.VKBM, layerBinding, Set.copyOf(btnSet),
                    false, false));
        }
        return rows;
    }

    /**
     * Builds pseudo-action rows for every radial-menu slot (1 to 5) available on {@code layer}.
     * They are grouped under the radial menu category header.
     */
    private static List<RawRow> buildRadialRows(String layer,
                                                BindingRegistry registry,
                                                Map<String, ActionBinding> bindings,
                                                ModCompatManager mcm) {
        List<RawRow> rows = new ArrayList<>();
        // Show one row per slot; only include slots whose action is registered as dynamic
        // and enabled on this layer.
        for (int n = 1; n <= 5; n++) {
            String actionId = "controlflex:key.controlflex.open_radial_menu_" + n;
            // These ids are dynamic, so the built-in loop skips them; this is the only place they
            // become built-in rows.
            if (BindingRegistry.isDynamicAction(actionId)
                    && mcm.getLayerMembershipStore().isEnabled(actionId, layer, registry)) {
                rows.add(toBuiltinRow(actionId, layer, registry, bindings, "controlflex.category.radial_menu"));
            }
        }
        return rows;
    }

    private static RawRow toBuiltinRow(String actionId, String layer, BindingRegistry registry,
                                       Map<String, ActionBinding> bindings,
                                       String category) {
        String displayEn = englishFallbackName(actionId);
        return toRawRow(actionId, layer, registry, bindings, SectionKind.BUILTIN_CATEGORY,
                category, category, BindingRegistry.getActionLocalizedName(actionId), displayEn);
    }

    /**
     * English name used for a row. Radial menu slots use a fixed id per slot instead of
     * {@link BindingRegistry#getActionDisplayName(String)}.
     */
    private static String englishFallbackName(String actionId) {
        if (ActionId.isRadialMenuOpen(actionId)) {
            int n = ActionId.radialMenuIndex(actionId);
            // A non-positive index falls through to the registry display name instead of a slot
            // id.
            if (n > 0) {
                // Slot 2 gives "controlflex.radial.menu_2".
                return "controlflex.radial.menu_" + n;
            }
        }
        return BindingRegistry.getActionDisplayName(actionId);
    }

    private static RawRow toRawRow(String actionId, String layer, BindingRegistry registry,
                                   Map<String, ActionBinding> bindings,
                                   SectionKind sectionKind, String category, String modId,
                                   String displayName, String displayEn) {
        boolean autoDerived = BindingRegistry.isAutoDerivedSlot(actionId, layer);
        boolean fixedHold = isFixedHoldLayerSwitch(actionId, layer);
        ActionBinding effective = registry.getEffectiveBinding(actionId, layer);
        // An action with no effective binding still gets a row, with an empty PRESS binding, so
        // the row never holds null.
        if (effective == null) {
            effective = new ActionBinding(actionId, new ArrayList<>(), TriggerMode.PRESS);
        }
        Set<String> btnSet = new java.util.LinkedHashSet<>(effective.getControllerButtons());
        return new RawRow(
                actionId,
                displayName,
                displayEn,
                category,
                modId,
                sectionKind,
                effective,
                Set.copyOf(btnSet),
                autoDerived,
                fixedHold);
    }

    // The layer-shift actions on the main layer
    private static boolean isFixedHoldLayerSwitch(String actionId, String layer) {
        // Fixed-hold applies only on the "main" layer; the same shift ids on other layers are
        // ordinary rows.
        if (!"main".equals(layer)) {
            return false;
        }
        return "layer_shift1".equals(actionId)
                || "layer_shift2".equals(actionId)
                || "layer_shift3".equals(actionId)
                || "layer_shift4".equals(actionId);
    }
}
