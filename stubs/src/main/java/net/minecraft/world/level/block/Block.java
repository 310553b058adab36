// Stand-in for the game's net.minecraft.world.level.block.Block, written from this mod's calls.
package net.minecraft.world.level.block;

import net.minecraft.world.item.Item;

public class Block {
    private final Item item;

    public Block(Item item) { this.item = item; }

    public Item asItem() { return item; }
}
