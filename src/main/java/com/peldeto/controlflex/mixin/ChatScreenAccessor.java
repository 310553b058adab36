/*
 * Reads the chat screen's private input box and command-suggestion helper, so keyboard code can
 * reach the chat line and its completions.
 */
package com.peldeto.controlflex.mixin;

import net.minecraft.client.gui.components.CommandSuggestions;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.ChatScreen;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(ChatScreen.class)
public interface ChatScreenAccessor {
    @Accessor("input")
    EditBox controlflex$input();

    @Accessor("commandSuggestions")
    CommandSuggestions controlflex$commandSuggestions();
}
