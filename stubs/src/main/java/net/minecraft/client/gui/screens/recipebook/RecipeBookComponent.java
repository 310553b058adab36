// Stand-in for the game's net.minecraft.client.gui.screens.recipebook.RecipeBookComponent, written from this mod's calls.
package net.minecraft.client.gui.screens.recipebook;

import net.minecraft.world.inventory.AbstractContainerMenu;

public class RecipeBookComponent<T extends AbstractContainerMenu> {
    private final T menu;
    private boolean visible;

    public RecipeBookComponent(T menu) { this.menu = menu; }

    /**
     * In this stub nothing ever sets visible, so this is always false; the game takes the value
     * from the player's recipe book settings.
     */
    public boolean isVisible() { return visible; }
}
