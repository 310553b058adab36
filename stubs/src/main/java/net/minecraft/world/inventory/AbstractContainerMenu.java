// Stand-in for the game's net.minecraft.world.inventory.AbstractContainerMenu, written from this mod's calls.
package net.minecraft.world.inventory;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

public abstract class AbstractContainerMenu {
    public final List<Slot> slots = new ArrayList<>();
    public final int containerId;
    private ItemStack carried = new ItemStack(Items.AIR);

    protected AbstractContainerMenu(int containerId) { this.containerId = containerId; }

    protected Slot addSlot(Slot slot) {
        slot.index = slots.size();
        slots.add(slot);
        return slot;
    }

    public ItemStack getCarried() { return carried; }

    public void clicked(int slotId, int button, ContainerInput input, Player player) {
        if (slotId < 0 || slotId >= slots.size()) return;
        Slot slot = slots.get(slotId);
        // Each action only swaps whole stacks: PICKUP ignores the button, QUICK_MOVE picks the
        // first other empty slot; the game merges, splits and asks the menu's quickMoveStack.
        switch (input) {
            case PICKUP -> {
                ItemStack held = carried;
                carried = slot.getItem();
                slot.set(held);
            }
            case SWAP -> {
                ItemStack hotbar = player.getInventory().getItem(button);
                player.getInventory().setItem(button, slot.getItem());
                slot.set(hotbar);
            }
            case QUICK_MOVE -> {
                for (Slot target : slots) {
                    if (target != slot && target.getItem().isEmpty()) {
                        target.set(slot.getItem());
                        slot.set(new ItemStack(Items.AIR));
                        return;
                    }
                }
            }
        }
    }
}
