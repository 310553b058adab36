// Stand-in for the game's net.minecraft.client.multiplayer.ClientPacketListener, written from this mod's calls.
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.network.protocol.game.ClientboundDamageEventPacket;
import net.minecraft.network.protocol.game.ClientboundSetHealthPacket;
import net.minecraft.world.entity.Entity;

public class ClientPacketListener {
    private final Minecraft minecraft;
    private final ClientLevel level;
    private final List<String> sent = new ArrayList<>();

    public ClientPacketListener(Minecraft minecraft, ClientLevel level) {
        this.minecraft = minecraft;
        this.level = level;
    }

    public ClientLevel getLevel() { return level; }
    public List<String> sent() { return sent; }
    /**
     * Commands and chat are only added to the sent list, with a slash before commands, whereas the
     * game sends them to the server.
     */
    public void sendCommand(String command) { sent.add("/" + command); }
    public void sendChat(String message) { sent.add(message); }

    public void handleDamageEvent(ClientboundDamageEventPacket packet) {
        Entity entity = level.getEntity(packet.entityId());
        if (entity != null) entity.handleDamageEvent(packet.getSource(level));
    }

    public void handleSetHealth(ClientboundSetHealthPacket packet) {
        if (minecraft.player != null) minecraft.player.hurtTo(packet.getHealth());
    }
}
