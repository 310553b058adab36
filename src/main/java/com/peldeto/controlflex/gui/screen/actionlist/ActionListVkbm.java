/*
 * Static helpers for virtual KBM action ids, which are a key definition prefixed with "vkbm:".
 * They build ids from the manager's entry keys, strip the prefix back off, map ids to the "vkbm"
 * group, make display names, and check layer bindings and search matches.
 */
package com.peldeto.controlflex.gui.screen.actionlist;

import com.peldeto.controlflex.binding.BindingRegistry;
import com.peldeto.controlflex.binding.VirtualKbmKeyDef;
import com.peldeto.controlflex.binding.VirtualKbmManager;
import com.peldeto.controlflex.binding.VkbmKeyEntry;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Virtual KBM entries ({@code vkbm:<keyDef>}) — ids, labels, and group mapping.
 */
public final class ActionListVkbm {

    private ActionListVkbm() {
    }

    public static boolean isVkbmId(String actionId) {
        return actionId != null && actionId.startsWith("vkbm:");
    }

    /**
     * Does not check the prefix, so callers must pass an id for which isVkbmId is true; "vkbm:abc"
     * gives "abc".
     */
    public static String keyDefOf(String actionId) {
        return actionId.substring("vkbm:".length());
    }

    /**
     * Gives null for other ids, whereas filterGroupOf falls back to the registry's group.
     */
    public static String groupOf(String actionId) {
        return isVkbmId(actionId) ? "vkbm" : null;
    }

    /** Filter group for GUI cards / tab totals; VKBM ids always map to the "vkbm" group. */
    public static String filterGroupOf(String actionId) {
        return isVkbmId(actionId)
                ? "vkbm"
                : BindingRegistry.getActionFilterGroup(actionId);
    }

    public static List<String> idsOf(VirtualKbmManager vkbm) {
        List<String> ids = new ArrayList<>();
        for (String keyDef : vkbm.entries().keySet()) {
            ids.add("vkbm:" + keyDef);
        }
        return ids;
    }

    /**
     * Falls back to the raw key definition when parsing gives null.
     */
    public static String keyDisplayNameOf(String keyDef) {
        VirtualKbmKeyDef def = VirtualKbmKeyDef.parse(keyDef);
        return def != null ? def.displayName() : keyDef;
    }

    public static String rowNameOf(String keyDef) {
        return "Virtual KBM <" + keyDisplayNameOf(keyDef) + ">";
    }

    /**
     * Under the keyboard filter any virtual KBM id counts as bound, even one with no entry; other
     * layers need an entry with that layer enabled.
     */
    public static boolean hasValidBinding(VirtualKbmManager vkbm, String actionId, String layer) {
        if (vkbm == null || !isVkbmId(actionId)) {
            return false;
        }
        if (ActionListLayerSelection.isKeyboardFilter(layer)) {
            return true;
        }
        VkbmKeyEntry entry = vkbm.getEntry(keyDefOf(actionId));
        return entry != null && entry.isLayerEnabled(layer);
    }

    /**
     * Expects an already lowercased query, and an empty query never matches. The query can match
     * either the raw id or the row name.
     */
    public static boolean matchesSearch(String actionId, String queryLower) {
        if (!isVkbmId(actionId) || queryLower.isEmpty()) {
            return false;
        }
        String display = rowNameOf(keyDefOf(actionId)).toLowerCase(Locale.ROOT);
        return actionId.toLowerCase(Locale.ROOT).contains(queryLower) || display.contains(queryLower);
    }

}
