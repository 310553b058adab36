// Stand-in for the game's net.minecraft.world.level.Level, written from this mod's calls.
package net.minecraft.world.level;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.state.BlockState;

public class Level {
    /**
     * Nothing here adds blocks, so every position reads as BlockState.AIR.
     */
    private final Map<BlockPos, BlockState> blocks = new HashMap<>();
    private final Map<Integer, Entity> entities = new HashMap<>();

    public BlockState getBlockState(BlockPos pos) { return blocks.getOrDefault(pos, BlockState.AIR); }
    public Entity getEntity(int id) { return entities.get(id); }
    public void addEntity(Entity entity) { entities.put(entity.getId(), entity); }
}
