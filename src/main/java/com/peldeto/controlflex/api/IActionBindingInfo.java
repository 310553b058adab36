package com.peldeto.controlflex.api;

import java.util.List;

/** Read-only snapshot of an action's current binding. */
public interface IActionBindingInfo {
    String getActionId();

    boolean isBound();

    /**
     * Several buttons can back one action, for example a chord.
     */
    List<String> getButtons();

    String getDisplayName();

    List<IControllerGlyph> getGlyphs();

    /** The layer the active binding lives in. */
    String getLayer();

    TriggerMode getTriggerMode();
}
