/*
 * Exposes the three private widget lists of the game's Screen (input listeners, render entries and
 * narration entries) through Mixin-generated getters, so other code can read or change them
 * directly.
 */
package com.peldeto.controlflex.mixin;

import java.util.List;

import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.narration.NarratableEntry;
import net.minecraft.client.gui.screens.Screen;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(Screen.class)
public interface ScreenAccessor {
    @Accessor("children")
    List<GuiEventListener> controlflex$getChildren();

    @Accessor("renderables")
    List<Renderable> controlflex$getRenderables();

    @Accessor("narratables")
    List<NarratableEntry> controlflex$getNarratables();
}
