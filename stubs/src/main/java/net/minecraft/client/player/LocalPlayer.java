// Stand-in for the game's net.minecraft.client.player.LocalPlayer, written from this mod's calls.
package net.minecraft.client.player;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.world.entity.player.Player;

public class LocalPlayer extends Player {
    public final ClientPacketListener connection;
    public ClientInput input;

    public LocalPlayer(Minecraft minecraft, ClientLevel level, ClientPacketListener connection) {
        super(level);
        this.connection = connection;
        this.input = new KeyboardInput(minecraft.options);
    }

    public void aiStep() {
        tickCount++;
        input.tick();
        setShiftKeyDown(input.keyPresses.shift());
        if (input.keyPresses.sprint() && input.getMoveVector().y > 0) setSprinting(true);
        else if (input.getMoveVector().y <= 0) setSprinting(false);
        getCooldowns().tick();
        float speed = isSprinting() ? 0.13f : isShiftKeyDown() ? 0.03f : 0.1f;
        double yaw = Math.toRadians(getYRot());
        float strafe = input.getMoveVector().x * speed, forward = input.getMoveVector().y * speed;
        // The player steps at a fixed speed each tick with no vertical motion, where the game uses
        // its own acceleration, friction and gravity.
        move(strafe * Math.cos(yaw) - forward * Math.sin(yaw), 0, forward * Math.cos(yaw) + strafe * Math.sin(yaw));
    }

    public void hurtTo(float health) { setHealth(health); }
}
