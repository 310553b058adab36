// Stand-in for the game's net.minecraft.client.player.KeyboardInput, written from this mod's calls.
package net.minecraft.client.player;

import net.minecraft.client.Options;
import net.minecraft.world.entity.player.Input;
import net.minecraft.world.phys.Vec2;

public class KeyboardInput extends ClientInput {
    private final Options options;

    public KeyboardInput(Options options) { this.options = options; }

    @Override
    public void tick() {
        keyPresses = new Input(options.keyUp.isDown(), options.keyDown.isDown(), options.keyLeft.isDown(),
                options.keyRight.isDown(), options.keyJump.isDown(), options.keyShift.isDown(), options.keySprint.isDown());
        // Forward plus left gives (1, 1), unnormalized, unlike the game's unit-length vector.
        float forward = (keyPresses.forward() ? 1 : 0) - (keyPresses.backward() ? 1 : 0);
        float left = (keyPresses.left() ? 1 : 0) - (keyPresses.right() ? 1 : 0);
        moveVector = new Vec2(left, forward);
    }
}
