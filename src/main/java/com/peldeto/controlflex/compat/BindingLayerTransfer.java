package com.peldeto.controlflex.compat;

import com.peldeto.controlflex.binding.ActionBinding;
import com.peldeto.controlflex.binding.BindingRegistry;
import com.peldeto.controlflex.gui.panel.filter.BindingPanelCache;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Moves a mod-compat action's binding between the "game" layer set (main + shifts) and the GUI-only
 * layer set, clearing it from the source set on the way.
 */
public final class BindingLayerTransfer {

    private BindingLayerTransfer() {}

    /** Linear preference list: prefer main, fall back through shifts in declaration order. */
    public static ActionBinding pickBindingForMigration(String actionId, BindingRegistry registry) {
        // The first bound binding wins, so a bound main binding hides any bound shift binding.
        for (String layer : List.of("main", "shift1", "shift2", "shift3", "shift4")) {
            ActionBinding ab = registry.getActionBindingsForLayer(layer).get(actionId);
            if (ab != null && ab.isBound()) return ab;
        }
        return null;
    }

    public static ActionBinding cloneBinding(ActionBinding src) {
        // The button list is copied so edits to the clone do not affect the source binding.
        return new ActionBinding(src.getActionId(),
                new ArrayList<>(src.getControllerButtons()),
                src.getTriggerMode());
    }

    // ── Public API ────────────────────────────────────────────────────────

    /**
     * Migrate a mod-compat action into the GUI-only layer set. Whatever binding lived on main/shift
     * layers wins (preference: main, then shift1-4); main and shifts are cleared. No-op if the action
     * is already a GUI action. Writes through via {@link BindingRegistry#saveBindings()}.
     */
    public static void transferToGui(String actionId, BindingRegistry registry) {
        ModCompatManager mcm = ModCompatManager.getInstance();
        if (mcm.isGuiAction(actionId)) return;

        // The compat default is read before any mutation so the later re-apply sees its declared
        // value.
        String compatDefault = mcm.getCompatDefaultLayer(actionId);

        ActionBinding src = pickBindingForMigration(actionId, registry);
        Map<String, ActionBinding> guiBindings = registry.getGuiActionBindings();
        // With no bound source, nothing is written to GUI, but the game layers are still cleared.
        if (src != null) guiBindings.put(actionId, cloneBinding(src));
        removeFromGameLayers(registry, actionId);

        LayerMembershipStore store = mcm.getLayerMembershipStore();
        // Membership is set before applyEffectiveLayer so the re-apply sees the new GUI
        // membership.
        store.setEnabled(actionId, "gui", true);

        // Re-apply the effective layer with the compat-declared default as fallback.
        mcm.applyEffectiveLayer(actionId, Set.of(compatDefault));

        // Persistence and cache invalidation run last, after all in-memory edits.
        store.save();
        registry.invalidateBoundKeyboardKeysCache();
        registry.saveBindings();
        BindingPanelCache.invalidateAllRawRows();
    }

    /**
     * Reverse of {@link #transferToGui}: clears GUI-layer assignments for this action and parks the
     * binding on {@code main} so the action becomes gameplay-accessible. No-op if the action is not a
     * GUI action. Writes through via {@link BindingRegistry#saveBindings()}.
     */
    public static void transferToGame(String actionId, BindingRegistry registry) {
        ModCompatManager mcm = ModCompatManager.getInstance();
        if (!mcm.isGuiAction(actionId)) return;

        String compatDefault = mcm.getCompatDefaultLayer(actionId);

        ActionBinding src = registry.getGuiActionBindings().get(actionId);
        Map<String, ActionBinding> mainBindings = registry.getMainActionBindings();
        // An unbound GUI binding is dropped, not copied to main.
        if (src != null && src.isBound()) mainBindings.put(actionId, cloneBinding(src));

        registry.getGuiActionBindings().remove(actionId);
        for (String shift : List.of("shift1", "shift2", "shift3", "shift4")) {
            // Shift entries are cleared while main keeps the copied binding.
            registry.getActionBindingsForLayer(shift).remove(actionId);
        }

        LayerMembershipStore store = mcm.getLayerMembershipStore();
        store.setEnabled(actionId, "main", true);

        // Re-apply the effective layer with the compat-declared default as fallback.
        mcm.applyEffectiveLayer(actionId, Set.of(compatDefault));

        store.save();
        registry.invalidateBoundKeyboardKeysCache();
        registry.saveBindings();
        BindingPanelCache.invalidateAllRawRows();
    }

    // ── Internal helpers ──────────────────────────────────────────────────

    private static void removeFromGameLayers(BindingRegistry registry, String actionId) {
        registry.getMainActionBindings().remove(actionId);
        for (String shift : List.of("shift1", "shift2", "shift3", "shift4")) {
            registry.getActionBindingsForLayer(shift).remove(actionId);
        }
    }
}
