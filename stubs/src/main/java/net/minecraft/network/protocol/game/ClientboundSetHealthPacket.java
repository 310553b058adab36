// Stand-in for the game's net.minecraft.network.protocol.game.ClientboundSetHealthPacket, written from this mod's calls.
package net.minecraft.network.protocol.game;

/**
 * This stub carries only health; the game's packet also carries food and saturation.
 */
public class ClientboundSetHealthPacket {
    private final float health;

    public ClientboundSetHealthPacket(float health) { this.health = health; }

    public float getHealth() { return health; }
}
