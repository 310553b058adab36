/*
 * Reads and writes a widget's protected height field, so callers can resize a widget after it has
 * been constructed.
 */
package com.peldeto.controlflex.mixin;

import net.minecraft.client.gui.components.AbstractWidget;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(AbstractWidget.class)
public interface AbstractWidgetAccessor {

    @Accessor("height")
    void controlflex$setHeight(int height);

    @Accessor("height")
    int controlflex$getHeight();
}
