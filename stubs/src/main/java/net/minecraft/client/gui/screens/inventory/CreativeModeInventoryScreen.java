// Stand-in for the game's net.minecraft.client.gui.screens.inventory.CreativeModeInventoryScreen, written from this mod's calls.
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.CreativeModeTabs;

public class CreativeModeInventoryScreen extends AbstractContainerScreen<InventoryMenu> {
    private static CreativeModeTab selectedTab = CreativeModeTabs.tabs().get(0);

    public CreativeModeInventoryScreen(Player player) {
        super(player.inventoryMenu, player.getInventory(), Component.empty());
        imageWidth = 195;
        imageHeight = 136;
    }

    /**
     * This only records the tab; the game's screen also refills the item grid for the new tab and
     * resets its scrolling.
     */
    private void selectTab(CreativeModeTab tab) { selectedTab = tab; }
}
