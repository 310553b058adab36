package com.peldeto.controlflex.gui.screenmenu;

import com.peldeto.controlflex.ControlFlex;
import com.peldeto.controlflex.binding.BindingMapper;

/** Routes a radial menu's slot pick into the CF binding action mapper. One source path: GUI action. */
public final class ScreenMenuDispatcher {

    private ScreenMenuDispatcher() {}

    /**
     * Dispatches a menu slot's action id.
     * Empty ids are no-ops.
     */
    public static void dispatch(String actionId) {
        // A blank id is ignored, so an empty slot never reaches the handler.
        if (actionId == null || actionId.isBlank()) {
            return;
        }

        BindingMapper mapper = ControlFlex.getBindingMapper();
        // Without a binding mapper the pick is dropped silently rather than failing.
        if (mapper == null) {
            return;
        }

        // Slot actions run through the GUI action handler.
        mapper.getGuiActionHandler().handleGUIAction(actionId);
    }
}
