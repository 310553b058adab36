package com.peldeto.controlflex.mixin;

import com.peldeto.controlflex.ControlFlex;
import com.peldeto.controlflex.access.KeyMappingAccess;
import com.peldeto.controlflex.binding.BindingKeyboardIds;
import com.peldeto.controlflex.binding.BindingMapper;
import com.peldeto.controlflex.compat.MCCompat;
import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.entity.player.Input;

import org.lwjgl.glfw.GLFW;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Applies toggle Sneak / Sprint state each tick and detects
 * keyboard overrides to auto-disable the corresponding toggle.
 *
 * <ul>
 *   <li>HEAD: pressing the bound sneak / sprint key clears the toggle.</li>
 *   <li>After ClientInput.tick: force sneak state.</li>
 *   <li>TAIL: force sprint state.</li>
 * </ul>
 */
@Mixin(LocalPlayer.class)
public class LocalPlayerToggleMixin {

    /**
     * Runs before the player's input is read this tick, so a real key press clears the toggle
     * before the forced state would be reapplied later in the same aiStep.
     */
    @Inject(method = "aiStep", at = @At("HEAD"))
    private void controlflex$detectKeyboardOverride(CallbackInfo ci) {
        BindingMapper mapper = ControlFlex.getBindingMapper();
        Minecraft mc = Minecraft.getInstance();
        // There is no binding mapper or player yet, for example on the title screen, so there is
        // nothing to toggle.
        if (mapper == null || mc.player == null) {
            return;
        }
        long window = MCCompat.getWindowHandle(mc);

        // Pressing the bound sneak key while toggle sneak is on hands control back to the
        // keyboard; the toggle stays off until the mapper sets it again.
        if (mapper.isToggleSneakActive() && isBoundKeyPressed(mc.options.keyShift, window)) {
            mapper.setToggleSneakActive(false);
        }
        if (mapper.isToggleSprintActive() && isBoundKeyPressed(mc.options.keySprint, window)) {
            mapper.setToggleSprintActive(false);
        }
    }

    /**
     * Polls GLFW directly instead of KeyMapping state, so keys pressed by this mod's own input
     * injection are not mistaken for physical overrides.
     */
    private static boolean isBoundKeyPressed(KeyMapping keyMapping, long window) {
        InputConstants.Key key = ((KeyMappingAccess) keyMapping).controlflex$getKey();
        // Unbound, mouse-button and non-pollable bindings always count as not pressed, so they
        // never clear a toggle.
        return key != InputConstants.UNKNOWN
                && key.getType() == InputConstants.Type.KEYBOARD
                && BindingKeyboardIds.isPollableGlfwKey(key.getValue())
                && GLFW.glfwGetKey(window, key.getValue()) == GLFW.GLFW_PRESS;
    }

    /**
     * Must run right after ClientInput.tick. Earlier, tick would overwrite keyPresses with the
     * real key state; later, aiStep would already have read the unforced sneak flag.
     */
    @Inject(method = "aiStep",
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraft/client/player/ClientInput;tick()V",
                    shift = At.Shift.AFTER))
    private void controlflex$applyToggleSneak(CallbackInfo ci) {
        BindingMapper mapper = ControlFlex.getBindingMapper();
        if (mapper != null && mapper.isToggleSneakActive()) {
            forceSneakInput((LocalPlayer)(Object)this);
        }
    }

    /**
     * Replaces the held {@code Input} with a copy whose shift flag is set,
     * so later code in {@code aiStep} sees the forced sneak value, then
     * marks the player as holding shift via {@code setShiftKeyDown}.
     */
    private static void forceSneakInput(LocalPlayer player) {
        // Input is a record, so the flag cannot be set in place. All other fields are copied
        // unchanged so that movement, jump and sprint keep their real values.
        Input current = player.input.keyPresses;
        player.input.keyPresses = new Input(
                current.forward(),
                current.backward(),
                current.left(),
                current.right(),
                current.jump(),
                /* shift */ true,
                current.sprint());
        player.setShiftKeyDown(true);
    }

    /**
     * Sprint is forced at TAIL because aiStep itself can clear sprinting during the tick, for
     * example on sneak or low movement; setting it last keeps it on for this tick.
     */
    @Inject(method = "aiStep", at = @At("TAIL"))
    private void controlflex$applyToggleSprint(CallbackInfo ci) {
        BindingMapper mapper = ControlFlex.getBindingMapper();
        if (mapper != null && mapper.isToggleSprintActive()) {
            ((LocalPlayer)(Object)this).setSprinting(true);
        }
    }
}
