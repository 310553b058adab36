/*
 * Raises the command suggestion list and the usage text. It replaces the literal offsets in their
 * placement code with the offset plus the keyboard's lift, and require = 0 lets loading go on if a
 * literal is not found.
 */
package com.peldeto.controlflex.mixin;

import com.peldeto.controlflex.keyboard.ChatKeyboardHost;

import net.minecraft.client.gui.components.CommandSuggestions;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.Constant;
import org.spongepowered.asm.mixin.injection.ModifyConstant;

@Mixin(CommandSuggestions.class)
public class CommandSuggestionsKeyboardMixin {
    @ModifyConstant(method = "showSuggestions", constant = @Constant(intValue = 12), require = 0)
    private int controlflex$liftSuggestionAnchor(int original) {
        // The suggestion list also adds suggestionHintLift; offset 12 with lift 80 and hint lift
        // 10 becomes 102.
        return original + ChatKeyboardHost.lift() + ChatKeyboardHost.suggestionHintLift();
    }

    @ModifyConstant(method = "extractUsage", constant = @Constant(intValue = 27), require = 0)
    private int controlflex$liftUsageAnchor(int original) {
        return original + ChatKeyboardHost.lift();
    }
}
