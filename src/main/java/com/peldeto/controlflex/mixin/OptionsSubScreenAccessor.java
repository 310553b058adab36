/*
 * Exposes the options list held privately by OptionsSubScreen through a generated getter, for code
 * that reads it directly.
 */
package com.peldeto.controlflex.mixin;

import net.minecraft.client.gui.components.OptionsList;
import net.minecraft.client.gui.screens.options.OptionsSubScreen;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Accessor for {@link OptionsSubScreen#list}.
 */
@Mixin(OptionsSubScreen.class)
public interface OptionsSubScreenAccessor {

    @Accessor("list")
    OptionsList controlflex$getList();
}
