// Stand-in for the game's net.minecraft.world.inventory.Slot, written from this mod's calls.
package net.minecraft.world.inventory;

import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;

public class Slot {
    private final Inventory container;
    private final int containerSlot;
    public int index;
    public final int x;
    public final int y;

    public Slot(Inventory container, int containerSlot, int x, int y) {
        this.container = container;
        this.containerSlot = containerSlot;
        this.x = x;
        this.y = y;
    }

    public ItemStack getItem() { return container.getItem(containerSlot); }
    /**
     * Stores the stack without the game's follow-up setChanged call on the container.
     */
    public void set(ItemStack stack) { container.setItem(containerSlot, stack); }
    public boolean isActive() { return true; }
}
