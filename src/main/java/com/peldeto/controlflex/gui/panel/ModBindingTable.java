/*
 * Places a per-mod action table inside a content area and picks which actions it shows. Both
 * layout methods inset the table by CONTENT_MARGIN_X on each side and reserve 18 px for the header
 * before the list; e.g. contentX 0 with width 300 gives tableX 10 and tableW 280.
 */
package com.peldeto.controlflex.gui.panel;

import com.peldeto.controlflex.binding.BindingRegistry;
import com.peldeto.controlflex.compat.ModCompatManager;
import com.peldeto.controlflex.compat.RegisteredActionRegistry;
import com.peldeto.controlflex.gui.screen.actionlist.ActionListColumns;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Layout and action filtering for per-mod binding tables.
 */
public final class ModBindingTable {

    public static final int CONTENT_MARGIN_X = 10;

    private ModBindingTable() {}

    /**
     * Column layout plus table origin: headerY is the content top, and listTop is the first row,
     * 18 px lower.
     */
    public record Layout(ActionListColumns.Layout cols, int tableX, int headerY, int listTop, int tableW) {}

    public static Layout layout(int contentX, int contentY, int contentW) {
        ActionListColumns.Layout cols = ActionListColumns.layout(contentW - 2 * CONTENT_MARGIN_X, contentX + CONTENT_MARGIN_X);
        return new Layout(cols, contentX + CONTENT_MARGIN_X, contentY, contentY + 18, contentW - 2 * CONTENT_MARGIN_X);
    }

    /**
     * Returns the same layout as layout for the same arguments.
     */
    public static Layout layoutPreview(int contentX, int contentY, int contentW) {
        ActionListColumns.Layout cols = ActionListColumns.layout(contentW - 2 * CONTENT_MARGIN_X, contentX + CONTENT_MARGIN_X);
        return new Layout(cols, contentX + CONTENT_MARGIN_X, contentY, contentY + 18, contentW - 2 * CONTENT_MARGIN_X);
    }

    /**
     * Returns, in registry order, the actions whose filter group equals modId, skipping stale
     * dynamic and screen- or overlay-only actions. Objects.equals lets a null modId match actions
     * that have no group.
     */
    public static List<String> actionsForMod(String modId) {
        List<String> out = new ArrayList<>();
        RegisteredActionRegistry registered = RegisteredActionRegistry.getInstance();
        ModCompatManager mcm = ModCompatManager.getInstance();
        for (String actionId : BindingRegistry.getActionIds()) {
            if (mcm.isStaleDynamicAction(actionId)) continue;
            if (!Objects.equals(BindingRegistry.getActionFilterGroup(actionId), modId)) continue;
            if (registered.isScreenOrOverlayOnly(actionId)) continue;
            out.add(actionId);
        }
        return out;
    }
}
