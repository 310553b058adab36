package com.peldeto.controlflex.platform.services;

import net.minecraft.client.gui.screens.inventory.CreativeModeInventoryScreen;

/**
 * Cross-platform abstraction for creative inventory tab switching.
 */
public interface ICreativeTabHelper {
    /**
     * Cycles to the next (forward) or previous (backward) creative tab.
     *
     * @param screen  the active creative inventory screen
     * @param forward true for next tab, false for previous
     */
    void cycleTab(CreativeModeInventoryScreen screen, boolean forward);
}
