// Stand-in for the game's net.minecraft.client.DeltaTracker, written from this mod's calls.
package net.minecraft.client;

public class DeltaTracker {
    private float partialTick;
    private float deltaTicks;

    public float getGameTimeDeltaPartialTick(boolean ignoreFrozenGame) { return partialTick; }
    public float getGameTimeDeltaTicks() { return deltaTicks; }

    public void advance(float deltaTicks, float partialTick) {
        this.deltaTicks = deltaTicks;
        this.partialTick = partialTick;
    }
}
