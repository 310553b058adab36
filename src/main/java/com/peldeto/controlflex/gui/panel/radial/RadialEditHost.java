package com.peldeto.controlflex.gui.panel.radial;

import net.minecraft.network.chat.Component;

/**
 * Host surface for radial edit sub-views and {@link RadialEditModal}.
 */
public interface RadialEditHost {

    void pushView(RadialSubView view);

    void popView();

    void closeModal();

    void showToast(Component message);

    /** Uniform scale of the radial ring in edit mode. */
    default float ringVisualScaleFactor() {
        return 1f;
    }

    /** Logical panel width for sub-view layout; 0 when unknown. */
    default int editSurfaceWidth() {
        return 0;
    }

    /** Logical panel height for sub-view layout; 0 when unknown. */
    default int editSurfaceHeight() {
        return 0;
    }
}
