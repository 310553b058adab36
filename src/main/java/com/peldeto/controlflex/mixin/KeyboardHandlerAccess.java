/*
 * Calls KeyboardHandler's private keyPress with a window handle, an action and a key event, so
 * synthetic keystrokes take the handler's own path.
 */
package com.peldeto.controlflex.mixin;

import net.minecraft.client.KeyboardHandler;
import net.minecraft.client.input.KeyEvent;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(KeyboardHandler.class)
public interface KeyboardHandlerAccess {
    @Invoker("keyPress")
    void controlflex$invokeKeyPress(long window, int action, KeyEvent input);
}
