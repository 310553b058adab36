/*
 * Exposes the bounding rectangle and the suggestion list held by a command-suggestion popup
 * through Mixin getters, so other code can locate the popup on screen and read its entries.
 */
package com.peldeto.controlflex.mixin;

import com.mojang.brigadier.suggestion.Suggestion;

import java.util.List;

import net.minecraft.client.gui.components.CommandSuggestions;
import net.minecraft.client.renderer.Rect2i;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(CommandSuggestions.SuggestionsList.class)
public interface SuggestionsListAccessor {

    @Accessor("rect") Rect2i controlflex$rect();
    @Accessor("suggestionList") List<Suggestion> controlflex$suggestionList();
}
