// Stand-in for the game's net.minecraft.world.phys.BlockHitResult, written from this mod's calls.
package net.minecraft.world.phys;

import net.minecraft.core.BlockPos;

public class BlockHitResult extends HitResult {
    private final BlockPos blockPos;

    public BlockHitResult(BlockPos blockPos) { this.blockPos = blockPos; }

    public BlockPos getBlockPos() { return blockPos; }

    @Override
    public Type getType() { return Type.BLOCK; }
}
