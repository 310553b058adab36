// Stand-in for the game's net.minecraft.world.inventory.InventoryMenu, written from this mod's calls.
package net.minecraft.world.inventory;

import net.minecraft.world.entity.player.Inventory;

public class InventoryMenu extends AbstractContainerMenu {
    /**
     * Game ids differ: 0–8 crafting and armor, hotbar 36–44.
     */
    public InventoryMenu(Inventory inventory) {
        super(0);
        // Slot id = inventory slot: the mod swaps backpack slot 9..35 with a hotbar slot by that id.
        for (int col = 0; col < 9; col++) addSlot(new Slot(inventory, col, 8 + col * 18, 142));
        for (int row = 0; row < 3; row++)
            for (int col = 0; col < 9; col++) addSlot(new Slot(inventory, 9 + row * 9 + col, 8 + col * 18, 84 + row * 18));
    }
}
