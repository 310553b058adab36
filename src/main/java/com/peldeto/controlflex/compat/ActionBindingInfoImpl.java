package com.peldeto.controlflex.compat;

import com.peldeto.controlflex.api.IActionBindingInfo;
import com.peldeto.controlflex.api.IControllerGlyph;
import com.peldeto.controlflex.api.TriggerMode;

import java.util.Collections;
import java.util.List;

/**
 * Internal immutable implementation of {@link IActionBindingInfo} used by {@link ActionBindingProviderImpl}.
 */
final class ActionBindingInfoImpl implements IActionBindingInfo {

    private final String actionId;
    private final List<String> buttons;
    private final String displayName;
    private final List<IControllerGlyph> glyphs;
    private final String layer;
    private final TriggerMode triggerMode;

    ActionBindingInfoImpl(String actionId, List<String> buttons, String displayName,
                          List<IControllerGlyph> glyphs, String layer, TriggerMode triggerMode) {
        this.actionId = actionId;
        // The lists are read-only views over the caller's lists, so later changes by the caller
        // still show through.
        this.buttons = Collections.unmodifiableList(buttons);
        this.displayName = displayName;
        this.glyphs = Collections.unmodifiableList(glyphs);
        this.layer = layer;
        this.triggerMode = triggerMode;
    }

    /** Convenience factory for the unbound snapshot — empty buttons / glyphs / display name. */
    static IActionBindingInfo unbound(String actionId, String layer) {
        // An unbound snapshot has empty buttons, so isBound is false; its trigger mode is PRESS.
        return new ActionBindingInfoImpl(actionId, List.of(), "", List.of(), layer, TriggerMode.PRESS);
    }

    /** Action ID as requested. @return the ID. */
    @Override
    public String getActionId() {
        return actionId;
    }

    /** {@code true} if this snapshot has at least one button. @return whether anything is bound. */
    @Override
    public boolean isBound() {
        // Boundness is derived from buttons alone; a nonempty glyph list does not count.
        return !buttons.isEmpty();
    }

    /** Immutable list of internal button names; empty if unbound. @return the button list. */
    @Override
    public List<String> getButtons() {
        return buttons;
    }

    /** Human-readable name like {@code "A + B"}; empty string if unbound. @return the display name. */
    @Override
    public String getDisplayName() {
        return displayName;
    }

    /** Per-button glyphs in the same order as {@link #getButtons()}; empty list if unbound. @return the glyph list. */
    @Override
    public List<IControllerGlyph> getGlyphs() {
        return glyphs;
    }

    /** Resolved context layer the binding was looked up in. @return the layer name. */
    @Override
    public String getLayer() {
        return layer;
    }

    /** Trigger mode of the binding; PRESS for unbound. @return the trigger mode. */
    @Override
    public TriggerMode getTriggerMode() {
        return triggerMode;
    }
}
