package com.peldeto.controlflex.input;

import net.minecraft.client.player.ClientInput;
import net.minecraft.world.entity.player.Input;
import net.minecraft.world.phys.Vec2;

/**
 * Wraps keyboard and controller inputs; the keyboard wins on each axis it moves.
 */
public class DualInput extends ClientInput {

    private final ClientInput baseInput;
    private final ClientInput controllerInput;

    public DualInput(ClientInput baseInput, ClientInput controllerInput) {
        this.baseInput        = baseInput;
        this.controllerInput  = controllerInput;
    }

    public ClientInput baseInput() { return baseInput; }

    @Override
    public void tick() {
        // Tick both inputs first, then mix and overwrite this.keyPresses + this.moveVector.
        if (baseInput != null) baseInput.tick();
        // The controller input is required; only the base input may be null.
        controllerInput.tick();

        // Keyboard-takes-precedence mix
        float baseForward = baseInput != null ? baseInput.getMoveVector().y : 0f;
        float baseLeft    = baseInput != null ? baseInput.getMoveVector().x : 0f;
        // Mixed per axis: a nonzero keyboard forward with zero keyboard strafe takes forward from
        // the keyboard and strafe from the stick.
        float forward = (baseForward != 0f) ? baseForward : controllerInput.getMoveVector().y;
        float left    = (baseLeft    != 0f) ? baseLeft    : controllerInput.getMoveVector().x;

        // Write the final mixed value after both ticks.
        StickProcessor.Vec2 v = StickProcessor.clampLength(new StickProcessor.Vec2(left, forward));
        this.moveVector = new Vec2(v.x(), v.y());

        // Direction bits follow the mixed vector; jump/shift/sprint come from the base input.
        // Default to Input.EMPTY when baseInput is absent.
        Input baseKP = (baseInput != null) ? baseInput.keyPresses : Input.EMPTY; // cache once - avoids triple null-check
        this.keyPresses = new Input(
                v.y() > 0,
                v.y() < 0,
                v.x() > 0,
                v.x() < 0,
                baseKP.jump(),
                baseKP.shift(),
                baseKP.sprint()
        );
    }
}
