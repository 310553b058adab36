/*
 * Slot kinds, each tied to the lowercase name that configName() returns.
 */
package com.peldeto.controlflex.gui.panel.radial;

public enum SlotType {
    KEYBINDING("keybinding"),
    COMMAND("command"),
    USE_ITEM("use_item");

    private final String configName;

    SlotType(String configName) {
        this.configName = configName;
    }

    public String configName() {
        return configName;
    }
}
