/*
 * An immutable row of the key-detection log: every field is final and set only by the constructor,
 * and the getters just return them. DetectionLogStore builds a copy when it must correct the
 * same-tick flag, and DetectionLogRenderer reads the fields to draw one table row per entry.
 */
package com.peldeto.controlflex.gui.panel.detection;

import com.peldeto.controlflex.binding.TriggerMode;

public final class DetectionLogEntry {
    final int tick;
    final String layer;
    final String physicalKeys;
    /**
     * Comma-separated states; the renderer draws each trimmed part green when it is "1" and light
     * red otherwise.
     */
    final String physicalStates;
    final String virtualKeys;
    final VirtualState virtualState;
    final String actionId;
    final String actionDisplay;
    final TriggerMode triggerMode;
    final int holdTicks;
    final String phase;
    /**
     * Explain text behind the "?" column; null or empty hides that marker, and em dashes split it
     * into separate tooltip lines.
     */
    final String tooltip;
    /**
     * True when the previous stored entry has the same tick; the renderer then leaves the tick,
     * layer, physical key and physical state cells blank.
     */
    final boolean sameTickAsPrev;
    /**
     * ARGB colour used for the virtual key, virtual state and action cells.
     */
    final int color;

    public DetectionLogEntry(int tick, String layer, String physicalKeys, String physicalStates,
                              String virtualKeys, VirtualState virtualState, String actionId,
                              String actionDisplay, TriggerMode triggerMode, int holdTicks,
                              String phase, String tooltip, boolean sameTickAsPrev, int color) {
        this.tick = tick;
        this.layer = layer;
        this.physicalKeys = physicalKeys;
        this.physicalStates = physicalStates;
        this.virtualKeys = virtualKeys;
        this.virtualState = virtualState;
        this.actionId = actionId;
        this.actionDisplay = actionDisplay;
        this.triggerMode = triggerMode;
        this.holdTicks = holdTicks;
        this.phase = phase;
        this.tooltip = tooltip;
        this.sameTickAsPrev = sameTickAsPrev;
        this.color = color;
    }

    public int getTick() { return tick; }

    public String getLayer() { return layer; }

    public String getPhysicalKeys() { return physicalKeys; }

    public String getPhysicalStates() { return physicalStates; }

    public String getVirtualKeys() { return virtualKeys; }

    public VirtualState getVirtualState() { return virtualState; }

    public String getActionId() { return actionId; }

    public String getActionDisplay() { return actionDisplay; }

    public TriggerMode getTriggerMode() { return triggerMode; }

    public int getHoldTicks() { return holdTicks; }

    public String getPhase() { return phase; }

    public String getTooltip() { return tooltip; }

    public boolean isSameTickAsPrev() { return sameTickAsPrev; }

    public int getColor() { return color; }
}
