// Stand-in for the game's net.minecraft.client.gui.screens.inventory.InventoryScreen, written from this mod's calls.
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.client.gui.screens.recipebook.RecipeBookComponent;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.InventoryMenu;

public class InventoryScreen extends AbstractRecipeBookScreen<InventoryMenu> {
    public InventoryScreen(Player player) {
        super(player.inventoryMenu, new RecipeBookComponent<>(player.inventoryMenu), player.getInventory(), Component.translatable("container.crafting"));
    }
}
