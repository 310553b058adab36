// Stand-in for the game's net.minecraft.client.multiplayer.MultiPlayerGameMode, written from this mod's calls.
package net.minecraft.client.multiplayer;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

public class MultiPlayerGameMode {
    private BlockPos destroyingPos;

    public void handleContainerInput(int containerId, int slotId, int button, ContainerInput input, Player player) {
        // The click is only applied to the local menu; the game also sends the click to the
        // server.
        if (player.containerMenu.containerId == containerId) player.containerMenu.clicked(slotId, button, input, player);
    }

    public void dropItem(LocalPlayer player, boolean fullStack) {
        int slot = player.getInventory().getSelectedSlot();
        ItemStack stack = player.getInventory().getItem(slot);
        if (stack.isEmpty()) return;
        if (fullStack || stack.getCount() <= 1) player.getInventory().setItem(slot, new ItemStack(Items.AIR));
        else stack.setCount(stack.getCount() - 1);
    }

    public void continueDestroyBlock(BlockPos pos) { destroyingPos = pos; }

    public BlockPos destroyingPos() { return destroyingPos; }
}
