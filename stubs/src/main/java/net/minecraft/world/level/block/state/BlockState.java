// Stand-in for the game's net.minecraft.world.level.block.state.BlockState, written from this mod's calls.
package net.minecraft.world.level.block.state;

import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;

public class BlockState {
    public static final BlockState AIR = new BlockState(new Block(Items.AIR));
    private final Block block;

    public BlockState(Block block) { this.block = block; }

    public Block getBlock() { return block; }
}
