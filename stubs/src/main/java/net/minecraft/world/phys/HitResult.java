// Stand-in for the game's net.minecraft.world.phys.HitResult, written from this mod's calls.
package net.minecraft.world.phys;

public abstract class HitResult {
    public enum Type { MISS, BLOCK, ENTITY }

    public abstract Type getType();
}
