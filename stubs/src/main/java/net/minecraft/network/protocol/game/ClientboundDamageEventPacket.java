// Stand-in for the game's net.minecraft.network.protocol.game.ClientboundDamageEventPacket, written from this mod's calls.
package net.minecraft.network.protocol.game;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.level.Level;

public record ClientboundDamageEventPacket(int entityId, DamageSource source) {
    /**
     * The level is ignored and the stored source comes back as is; the game rebuilds the source
     * from the level's damage types.
     */
    public DamageSource getSource(Level level) { return source; }
}
