/*
 * Plain data holder for the radial menu settings, with public mutable fields whose initializers
 * give the defaults. A config holds a list of menu entries, and each menu entry holds its own slot
 * entries. Mode, layer and icon are stored as plain strings.
 */
package com.peldeto.controlflex.gui.radial;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 环形菜单配置骨架。
 */
public class RadialMenuConfig {
    /**
     * Starts at 2 unless it is overwritten.
     */
    public int version = 2;
    public String selectionStick = "BOTH";
    public List<RadialMenuEntry> menus = new ArrayList<>();

    public static class RadialMenuEntry {
        public int id;
        public String name;
        public Map<String, String> translations;
        /**
         * The mode name is kept as a string and defaults to "HOLD".
         */
        public String mode = "HOLD";
        public String assignedLayer = "main";
        /** 环径缩放（默认 1.0） */
        public float menuScale = 1.0f;
        public List<RadialSlotEntry> slots = new ArrayList<>();
    }

    public static class RadialSlotEntry {
        public String type;
        public String target;
        /**
         * Defaults to "auto", unlike the default spec used by the icon registry.
         */
        public String icon = "auto";
        /** Custom display name. */
        public String name;
        /** Custom label translations per locale. */
        public Map<String, String> translations;
        public String interaction;
    }
}
