/*
 * Calls the chat component's private getWidth and getHeight, so other code can read the size of
 * the chat area.
 */
package com.peldeto.controlflex.mixin;

import net.minecraft.client.gui.components.ChatComponent;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(ChatComponent.class)
public interface ChatComponentSizeAccessor {
    @Invoker("getWidth")
    int controlflex$getWidth();

    @Invoker("getHeight")
    int controlflex$getHeight();
}
