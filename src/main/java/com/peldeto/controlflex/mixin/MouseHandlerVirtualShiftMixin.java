package com.peldeto.controlflex.mixin;

import com.peldeto.controlflex.binding.BindingMapper;

import net.minecraft.client.MouseHandler;
import net.minecraft.client.input.MouseButtonInfo;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

/**
 * Injects virtual SHIFT modifiers into MouseButtonInfo for vanilla Screen interactions.
 *
 * <p>e.g. shift+left-click on a component.
 *
 * <p>Injects at the HEAD of {@link MouseHandler#onButton} and replaces the
 * {@link MouseButtonInfo} argument with a copy containing the modifier bits
 * {@code 3} (GLFW shift | control) if the binding mapper's virtual SHIFT is
 * currently down.
 */
@Mixin(MouseHandler.class)
public class MouseHandlerVirtualShiftMixin {

    @ModifyVariable(
        method = "onButton",
        at = @At("HEAD"),
        argsOnly = true
    )
    private MouseButtonInfo controlflex$injectVirtualShiftModifiers(MouseButtonInfo info) {
        // Runs before other onButton HEAD hooks see the argument, so downstream handlers and the
        // Screen receive the modified modifiers.
        if (!BindingMapper.isVirtualShiftDown()) {
            return info;
        }
        int original = info.modifiers();
        // Any real shift or control bit is kept as-is, so a physical modifier is never overridden.
        if ((original & 3) != 0) {
            // Shift or control already present — no change needed
            return info;
        }
        // Example: modifiers 0 become 3 (shift 1 | control 2). Other modifier bits, such as alt 4,
        // are preserved by the OR.
        return new MouseButtonInfo(info.button(), original | 3);
    }
}
