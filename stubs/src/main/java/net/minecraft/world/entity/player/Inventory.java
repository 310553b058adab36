// Stand-in for the game's net.minecraft.world.entity.player.Inventory, written from this mod's calls.
package net.minecraft.world.entity.player;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

public class Inventory {
    private final List<ItemStack> items = new ArrayList<>();
    private int selected;

    public Inventory() {
        for (int i = 0; i < 41; i++) items.add(new ItemStack(Items.AIR));
    }

    /**
     * A slot outside 0 to 40 throws here; the game's inventory gives an empty stack.
     */
    public ItemStack getItem(int slot) { return items.get(slot); }
    public void setItem(int slot, ItemStack stack) { items.set(slot, stack); }
    public int getSelectedSlot() { return selected; }

    public void setSelectedSlot(int slot) {
        if (slot < 0 || slot >= 9) throw new IllegalArgumentException("Invalid selected slot: " + slot);
        selected = slot;
    }

    public ItemStack getSelectedItem() { return items.get(selected); }
}
