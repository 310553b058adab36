/*
 * Makes synthetic key presses and virtual modifiers visible to isKeyDown. At HEAD, keys that
 * cannot be polled from GLFW are answered only from GlfwPollKeyState, and pollable keys other than
 * left shift are forced down when a synthetic press exists. At RETURN, a false result becomes true
 * when the key belongs to a virtual modifier family that is currently held.
 */
package com.peldeto.controlflex.mixin;

import com.peldeto.controlflex.binding.BindingKeyboardIds;
import com.peldeto.controlflex.binding.BindingMapper;
import com.peldeto.controlflex.input.GlfwPollKeyState;
import com.peldeto.controlflex.platform.services.ModifierKey;
import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.input.InputQuirks;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * 按键绑定 / GLFW 轮询：合成按下与虚拟修饰键。
 */
@Mixin(InputConstants.class)
public class InputConstantsMixin {
    @Inject(method = "isKeyDown", at = @At("HEAD"), cancellable = true)
    private static void controlflex$isKeyDownGlfwPoll(int key, CallbackInfoReturnable<Boolean> cir) {
        // For keys that cannot be polled, the real query never runs, and the result is whatever
        // the synthetic state says, true or false.
        if (!BindingKeyboardIds.isPollableGlfwKey(key)) {
            cir.setReturnValue(GlfwPollKeyState.isSyntheticDown(key));
            return;
        }

        // 键码 225 不在 HEAD 覆盖，交由原始结果与 RETURN 阶段判定
        if (key == InputConstants.KEY_LSHIFT) {
            return;
        }

        if (GlfwPollKeyState.isSyntheticDown(key)) {
            cir.setReturnValue(true);
        }
    }

    @Inject(method = "isKeyDown", at = @At("RETURN"), cancellable = true)
    private static void controlflex$isKeyDownVirtualModifier(int key, CallbackInfoReturnable<Boolean> cir) {
        // A key already reported down is left alone; this stage can only turn false into true.
        if (cir.getReturnValueZ()) {
            return;
        }

        // The command-key quirk flag decides which family a key maps to; unrelated keys yield NONE
        // and keep their false result.
        ModifierKey family = BindingMapper.virtualModifierFamily(key, InputQuirks.REPLACE_CTRL_KEY_WITH_CMD_KEY);
        if (family == ModifierKey.NONE) {
            return;
        }

        if (BindingMapper.isVirtualModifierDown(family)) {
            cir.setReturnValue(true);
        }
    }
}
