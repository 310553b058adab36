/*
 * Remembers which guide entries have already been shown, backed by the "guide_shown" string list
 * in the client config. load fills the in-memory set from config, and isShown reads only that set.
 * markShown adds an id and writes the whole set back.
 */
package com.peldeto.controlflex.guide;

import com.peldeto.controlflex.config.TemplateManager;
import com.peldeto.controlflex.util.ControlFlexLogger;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

/** 已显示记录：客户端配置中的 guide_shown 数组。 */
public final class ShownMemory {

    private final TemplateManager templateManager;
    private final Set<String> shown = new HashSet<>();

    public ShownMemory(TemplateManager templateManager) {
        this.templateManager = templateManager;
    }

    public void load() {
        // Clearing first makes a repeated load replace the earlier entries rather than merge with
        // them.
        shown.clear();
        try {
            shown.addAll(templateManager.getClientConfigStringList("guide_shown"));
        } catch (Exception e) {
            ControlFlexLogger.logWarning("[Guide] guide_shown data corrupted, resetting: " + e.getMessage());
            // The unreadable value is overwritten in config with an empty list.
            shown.clear();
            persist();
        }
    }

    public boolean isShown(String fullId) {
        return shown.contains(fullId);
    }

    public void markShown(String fullId) {
        // HashSet.add returns false for a duplicate, so marking the same id twice writes config
        // only once.
        if (shown.add(fullId)) persist();
    }

    private void persist() {
        // The list is copied from a HashSet, so the stored order follows hash iteration, not the
        // order ids were marked.
        templateManager.setClientConfigArray("guide_shown", new ArrayList<>(shown));
        templateManager.flushClientConfigIfDirty();
    }
}
