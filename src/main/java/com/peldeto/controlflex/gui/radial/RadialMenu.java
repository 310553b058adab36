/*
 * Mutable model of one radial menu: id, localized name, mode, bound layer, slots, last selection
 * and ring scale. Every scale write is clamped through RadialRingLayout, which also derives the
 * slot pixel size on demand. The slot list is copied on construction and in setSlots, but getSlots
 * returns the held list, so callers' edits change the menu.
 */
package com.peldeto.controlflex.gui.radial;

import com.peldeto.controlflex.util.LocalizedName;

import java.util.ArrayList;
import java.util.List;

/**
 * 单个环形菜单：包含名称、模式、绑定层与槽位列表。
 */
public class RadialMenu {
    private final int id;
    private LocalizedName customName;
    private RadialMenuMode mode;
    private String assignedLayer;

    private List<RadialItem> slots;
    /**
     * Starts at -1 and changes only through setLastSelectedSlot.
     */
    private int lastSelectedSlot = -1;

    /** 环径缩放 */
    private float menuScale = 1.0f;

    /**
     * Uses a ring scale of 1.0 when none is given.
     */
    public RadialMenu(int id, LocalizedName name, RadialMenuMode mode, String assignedLayer, List<RadialItem> slots) {
        this(id, name, mode, assignedLayer, slots, 1.0f);
    }

    public RadialMenu(int id, LocalizedName name, RadialMenuMode mode, String assignedLayer, List<RadialItem> slots, float menuScale) {
        this.id = id;
        this.customName = name;
        this.mode = mode;
        this.assignedLayer = assignedLayer;
        this.slots = new ArrayList<>(slots);
        this.menuScale = RadialRingLayout.clampScale(menuScale);
    }

    public int getId() {
        return id;
    }

    public String getName() {
        // Falls back to "Menu <id>" when there is no custom name or it yields null for the current
        // language; id 3 gives "Menu 3".
        String resolved = customName != null ? customName.resolve(RadialMenuManager.currentLanguage()) : null;
        return resolved != null ? resolved : "Menu " + id;
    }

    public LocalizedName getCustomName() {
        return customName;
    }

    public void setCustomName(LocalizedName name) {
        this.customName = name;
    }

    public RadialMenuMode getMode() {
        return mode;
    }

    public void setMode(RadialMenuMode mode) {
        this.mode = mode;
    }

    public String getAssignedLayer() {
        return assignedLayer;
    }

    public void setAssignedLayer(String assignedLayer) {
        this.assignedLayer = assignedLayer;
    }

    /**
     * Returns the live list rather than a copy.
     */
    public List<RadialItem> getSlots() {
        return slots;
    }

    public void setSlots(List<RadialItem> slots) {
        this.slots = new ArrayList<>(slots);
    }

    public int getLastSelectedSlot() {
        return lastSelectedSlot;
    }

    public void setLastSelectedSlot(int lastSelectedSlot) {
        this.lastSelectedSlot = lastSelectedSlot;
    }

    public float getMenuScale() {
        return menuScale;
    }

    public void setMenuScale(float menuScale) {
        this.menuScale = RadialRingLayout.clampScale(menuScale);
    }

    /** 槽位像素尺寸（由 menuScale 计算） */
    public int getSlotSize() {
        return RadialRingLayout.slotSizeFromScale(menuScale);
    }
}
