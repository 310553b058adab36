/*
 * Immutable value for one guide line: an action id, a label, an optional display override, a HUD
 * flag and a binding layer.
 */
package com.peldeto.controlflex.guide;

import net.minecraft.network.chat.Component;

public final class GuideLineEntry {
    private final String actionId;
    private final Component label;
    private final String displayOverride;
    private final boolean hud;
    private final GuideBindingLayer bindingLayer;

    public GuideLineEntry(String actionId, Component label, String displayOverride, boolean hud) {
        // Entries built without a layer resolve through AUTO.
        this(actionId, label, displayOverride, hud, GuideBindingLayer.AUTO);
    }

    public GuideLineEntry(String actionId, Component label, String displayOverride, boolean hud, GuideBindingLayer bindingLayer) {
        this.actionId = actionId;
        this.label = label;
        this.displayOverride = displayOverride;
        this.hud = hud;
        // A null layer is normalised to AUTO, so getBindingLayer never returns null.
        this.bindingLayer = bindingLayer != null ? bindingLayer : GuideBindingLayer.AUTO;
    }

    public String getActionId() { return actionId; }

    public Component getLabel() { return label; }

    public String getDisplayOverride() { return displayOverride; }

    public boolean hasDisplayOverride() {
        // An empty override is treated the same as null.
        return displayOverride != null && !displayOverride.isEmpty();
    }

    public boolean showInHud() { return hud; }

    public GuideBindingLayer getBindingLayer() { return bindingLayer; }
}
