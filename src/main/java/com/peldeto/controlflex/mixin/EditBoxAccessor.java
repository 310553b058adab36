/*
 * Reads an edit box's font and reads or writes its displayPos scroll offset, so other code can
 * move the visible text window.
 */
package com.peldeto.controlflex.mixin;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.components.EditBox;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(EditBox.class)
public interface EditBoxAccessor {
    @Accessor("displayPos")
    int controlflex$displayPos();

    @Accessor("displayPos")
    void controlflex$setDisplayPos(int displayPos);

    @Accessor("font")
    Font controlflex$font();
}
