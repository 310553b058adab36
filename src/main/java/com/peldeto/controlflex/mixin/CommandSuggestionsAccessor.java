/*
 * Reads the private suggestions list of a CommandSuggestions, so keyboard code can reach the list
 * currently held there.
 */
package com.peldeto.controlflex.mixin;

import net.minecraft.client.gui.components.CommandSuggestions;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(CommandSuggestions.class)
public interface CommandSuggestionsAccessor {
    @Accessor("suggestions")
    CommandSuggestions.SuggestionsList controlflex$suggestions();
}
