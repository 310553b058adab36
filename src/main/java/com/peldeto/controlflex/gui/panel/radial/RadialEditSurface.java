package com.peldeto.controlflex.gui.panel.radial;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;

/**
 * Host surface for ControlFlex screens that embed a {@link RadialEditModal}.
 */
public interface RadialEditSurface {

    int editSurfaceWidth();

    int editSurfaceHeight();

    /**
     * Enables scissoring for modal content in the given rectangle.
     */
    void enableEditScissor(GuiGraphicsExtractor g, int x, int y, int w, int h);

    void showEditToast(Component message);

    /**
     * Uniform scale applied to the radial ring while editing.
     */
    default float editUiScale() {
        return 1f;
    }

    /** Called when the modal stack empties (e.g. Escape or Back from root view). */
    default void onEditModalClosed() {
    }
}
