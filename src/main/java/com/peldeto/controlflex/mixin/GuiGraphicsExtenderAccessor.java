/*
 * Reads the cursor type that GuiGraphicsExtractor holds in its private pendingCursor field, so
 * callers can see which pointer has been requested.
 */
package com.peldeto.controlflex.mixin;

import com.mojang.blaze3d.platform.cursor.CursorType;

import net.minecraft.client.gui.GuiGraphicsExtractor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(GuiGraphicsExtractor.class)
public interface GuiGraphicsExtenderAccessor {

    @Accessor("pendingCursor")
    CursorType controlflex$getPendingCursor();
}
