// Stand-in for the game's net.minecraft.client.gui.screens.inventory.AbstractRecipeBookScreen, written from this mod's calls.
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.client.gui.screens.recipebook.RecipeBookComponent;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;

public abstract class AbstractRecipeBookScreen<T extends AbstractContainerMenu> extends AbstractContainerScreen<T> {
    private final RecipeBookComponent<T> recipeBookComponent;

    public AbstractRecipeBookScreen(T menu, RecipeBookComponent<T> recipeBookComponent, Inventory playerInventory, Component title) {
        super(menu, playerInventory, title);
        this.recipeBookComponent = recipeBookComponent;
    }

    @Override
    protected void init() {
        super.init();
        // Shifts by 77 whenever the book is visible; the game keeps the centred position on narrow
        // screens.
        if (recipeBookComponent.isVisible()) leftPos += 77;
    }
}
