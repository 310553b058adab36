/*
 * Edits the per-layer controller bindings of one action inside one mod state entry, reusing the
 * ActionDetailModal layout with keyboard, channels and extra behaviors locked. Every edit goes
 * through CompatWriter and is followed by reloadUserConfig for the mod. Each read calls entry()
 * again, so it sees the reloaded data. Binding capture starts from onLayerBind or from the nested
 * host, runs in the BindingCaptureHandler advanced by tick, and its callback writes the captured
 * binding into the layer. render records the screen size that the host reports back.
 */
package com.peldeto.controlflex.gui.menu;

import com.peldeto.controlflex.ControlFlex;
import com.peldeto.controlflex.binding.ActionBinding;
import com.peldeto.controlflex.binding.BindingRegistry;
import com.peldeto.controlflex.binding.StateEntryRef;
import com.peldeto.controlflex.binding.TriggerMode;
import com.peldeto.controlflex.compat.CompatWriter;
import com.peldeto.controlflex.compat.ModCompatManager;
import com.peldeto.controlflex.compat.StateEntry;
import com.peldeto.controlflex.gui.handler.BindingCaptureHandler;
import com.peldeto.controlflex.gui.panel.BindingPanelHost;

import java.util.List;
import java.util.Map;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.language.I18n;

/**
 * Binding view for one entry from {@link com.peldeto.controlflex.compat.ModCompatManager#getStatesForMod}.
 * Channel, extra behavior and keyboard editing are not applicable.
 */
public class StateActionDetailModal extends ActionDetailModal {

    private final String modId;
    private final StateEntryRef ref;

    private final CompatWriter writer = new CompatWriter();

    private final BindingCaptureHandler capture = new BindingCaptureHandler();
    private final StateCaptureHost captureHost = new StateCaptureHost();
    /**
     * Layer being captured, or null when no capture is running; cleared by the capture callback
     * and by dismissCaptureIfCapturing.
     */
    private String captureLayer;
    /**
     * Zero until the first render call; the host returns these values as the screen size.
     */
    private int lastScreenWidth;
    private int lastScreenHeight;

    public StateActionDetailModal(Screen parent, String modId, StateEntryRef ref, String actionId) {
        this.modId = modId;
        this.ref   = ref;
        attachHost(captureHost);
        openActionDetail(actionId);
    }

    @Override
    public void render(GuiGraphicsExtractor g, int screenWidth, int screenHeight, int mouseX, int mouseY, BindingRegistry registry, float uiScale) {
        lastScreenWidth = screenWidth;
        lastScreenHeight = screenHeight;
        super.render(g, screenWidth, screenHeight, mouseX, mouseY, registry, uiScale);
    }

    public void tick() {
        // Nothing else in this class calls capture.tick, so capture only advances through this
        // method.
        capture.tick();
    }

    @Override
    protected String actionDetailTitle() {
        return I18n.get("controlflex.state_override.action_modal.title",
                BindingRegistry.getActionLocalizedName(currentActionId()));
    }

    @Override
    protected String footerHint() { return I18n.get("controlflex.state_override.action_modal.footer_hint"); }

    @Override
    protected boolean isStateOverrideMode()     { return true; }

    @Override
    protected boolean isKeyboardEditable()      { return false; }

    @Override
    protected boolean areChannelsEditable()     { return false; }

    @Override
    protected boolean areExtraBehaviorsEditable() { return false; }

    @Override
    protected boolean isLayerMembershipEditable(String layer) { return true; }

    @Override
    protected boolean isLayerPadEditable(String layer)        { return true; }

    @Override
    protected boolean isLayerModeEditable(String layer)       { return true; }

    @Override
    protected boolean isLayerLocked(String layer)             { return false; }

    @Override
    protected boolean isLayerChecked(String layer) {
        // A layer counts as checked only when its user override map holds the action, including a
        // cleared "" value; a binding present only in defaults leaves it unchecked.
        StateEntry e = entry();
        java.util.Map<String, String> values = e.layers.get(layer);
        return values != null && values.containsKey(currentActionId());
    }

    @Override
    protected ActionBinding layerBindingForRow(String layer, boolean locked) {
        return currentBinding(layer);
    }

    @Override
    protected void onLayerMembership(String layer, boolean enabled) {
        if (enabled) {
            // Enabling copies the currently effective binding into the layer as an explicit
            // override, whether it came from an override, a default, the registry or the empty
            // fallback; disabling removes it.
            ActionBinding current = currentBinding(layer);
            writer.setStateBinding(modId, entry().type, entry(), layer, currentActionId(), current.serialize());
        } else {
            writer.clearStateBinding(modId, entry().type, entry(), layer, currentActionId());
        }
        // Reloading after each write is what lets entry() and currentBinding return the new value
        // on the next read.
        ModCompatManager.getInstance().reloadUserConfig(modId);
    }

    @Override
    protected void onLayerBind(String layer) {
        startStateCapture(layer);
    }

    @Override
    protected void onLayerMode(String layer) {
        ActionBinding current = currentBinding(layer);
        TriggerMode[] modes = TriggerMode.values();
        // Cycles through TriggerMode in declaration order and wraps, so the last mode goes back to
        // the first; the controller buttons are kept.
        TriggerMode next = modes[(current.getTriggerMode().ordinal() + 1) % modes.length];
        ActionBinding updated = new ActionBinding(currentActionId(), current.getControllerButtons(), next);
        writer.setStateBinding(modId, entry().type, entry(), layer, currentActionId(), updated.serialize());
        ModCompatManager.getInstance().reloadUserConfig(modId);
    }

    @Override
    protected void onLayerReset(String layer) {
        // Dropping the override lets currentBinding fall back to the entry's defaults, then to the
        // registry.
        writer.clearStateBinding(modId, entry().type, entry(), layer, currentActionId());
        ModCompatManager.getInstance().reloadUserConfig(modId);
    }

    @Override
    protected void onLayerClear(String layer) {
        // "Clear" sets the binding to unbound in this layer (empty string),
        // overriding the default without removing the row from layers.
        writer.setStateBinding(modId, entry().type, entry(), layer, currentActionId(), "");
        ModCompatManager.getInstance().reloadUserConfig(modId);
    }

    @Override
    protected void resetActionDetailToDefaults(ModCompatManager mcm) {
        // For states: "Reset" wipes the overrides for this action in every layer,
        // unlike onLayerReset, which works on a single layer.
        writer.resetStateAction(modId, entry().type, entry(), currentActionId());
        ModCompatManager.getInstance().reloadUserConfig(modId);
    }

    private StateEntry entry() {
        // Looks the entry up by key in the current list each time; if the mod no longer lists it,
        // the snapshot held in ref is used.
        for (StateEntry e : ModCompatManager.getInstance().getStatesForMod(modId)) {
            if (e.key().equals(ref.entry().key())) return e;
        }
        return ref.entry();
    }

    private ActionBinding currentBinding(String layer) {
        StateEntry e = entry();
        java.util.Map<String, String> values = e.layers.get(layer);
        String serialized = values != null ? values.get(currentActionId()) : null;
        // Lookup order is the user override for the layer, then the entry's defaults for that
        // layer, then the registry's effective binding, then an empty PRESS binding. A cleared ""
        // override is non-null, so it is deserialized and stops the fallback.
        if (serialized == null) {
            java.util.Map<String, String> defaults = e.defaults.get(layer);
            serialized = defaults != null ? defaults.get(currentActionId()) : null;
        }
        if (serialized != null) {
            return ActionBinding.deserialize(currentActionId(), serialized);
        }
        // With no registry available, the empty PRESS binding is returned.
        BindingRegistry registry = ControlFlex.getBindingRegistry();
        ActionBinding base = registry == null
                ? null
                : registry.getEffectiveBinding(currentActionId(), layer);
        return base == null ? new ActionBinding(currentActionId(), java.util.List.of(), TriggerMode.PRESS) : base;
    }

    private void startStateCapture(String layer) {
        // Only one capture runs at a time; a pending one is dropped before the new layer is
        // recorded.
        if (capture.isCapturing()) capture.clearCapture();
        captureLayer = layer;
        // The action id and trigger mode are fixed when capture starts, so the callback writes to
        // the action that was open then and keeps that mode.
        String action = currentActionId();
        TriggerMode mode = currentBinding(layer).getTriggerMode();
        capture.startWorkingCopyCapture(action, layer, mode, binding -> {
            captureLayer = null;
            // captureLayer is cleared for any result; a null binding writes nothing.
            if (binding == null) return;
            writer.setStateBinding(modId, entry().type, entry(), layer, action, binding.serialize());
            ModCompatManager.getInstance().reloadUserConfig(modId);
        });
    }

    /** Minimal host so nested {@link ActionDetailModal} capture works inside this modal. */
    private final class StateCaptureHost implements BindingPanelHost {
        /**
         * Tooltip, scissor and widget calls are no-ops in this host.
         */
        @Override public void setHoveredTipText(String text) {}
        @Override public void enableScaledScissor(GuiGraphicsExtractor g, int x, int y, int w, int h) {}
        @Override public int getScreenWidth() { return lastScreenWidth; }
        @Override public int getScreenHeight() { return lastScreenHeight; }
        @Override public void addRightPanelWidget(AbstractWidget widget) {}

        @Override
        public void startBindingCapture(String actionId, String layer) {
            startStateCapture(layer);
        }

        @Override
        public String getAwaitingActionId() {
            // Both awaiting getters return null unless a capture is running.
            return capture.isCapturing() ? currentActionId() : null;
        }

        @Override
        public String getAwaitingLayer() { return capture.isCapturing() ? captureLayer : null; }

        @Override
        public List<String> getComboButtons() { return capture.getComboButtons(); }

        @Override
        public ActionDetailModal getActionDetailModal() { return StateActionDetailModal.this; }

        @Override
        public void dismissCaptureIfCapturing() {
            if (capture.isCapturing()) {
                capture.clearCapture();
            }
            // captureLayer is reset even when nothing was capturing.
            captureLayer = null;
        }
    }
}
