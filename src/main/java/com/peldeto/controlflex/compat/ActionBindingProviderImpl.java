package com.peldeto.controlflex.compat;

import com.peldeto.controlflex.ControlFlex;
import com.peldeto.controlflex.api.IActionBindingInfo;
import com.peldeto.controlflex.api.IActionBindingProvider;
import com.peldeto.controlflex.api.IControllerGlyph;
import com.peldeto.controlflex.api.TriggerMode;
import com.peldeto.controlflex.binding.ActionBinding;
import com.peldeto.controlflex.binding.ActionCandidacy;
import com.peldeto.controlflex.binding.BindingMapper;
import com.peldeto.controlflex.binding.BindingRegistry;
import com.peldeto.controlflex.guide.GuideManager;
import com.peldeto.controlflex.guide.font.ClientGlyphResources;
import com.peldeto.controlflex.guide.font.ControllerGlyphMapper;
import com.peldeto.controlflex.guide.font.ControllerGlyphRenderer;
import com.peldeto.controlflex.guide.glyph.ButtonDisplayNames;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;

/**
 * Live implementation of {@link IActionBindingProvider} backed by ControlFlex's {@link BindingRegistry}
 * and glyph resources. Resolves the active layer, looks up the binding, formats the chord's display
 * name, and snapshots the per-button glyphs in a single call.
 */
public final class ActionBindingProviderImpl implements IActionBindingProvider {

    private final BindingMapper bindingMapper;
    private final Supplier<BindingRegistry> registrySupplier;
    private final Supplier<String> contextLayerOverride;

    public ActionBindingProviderImpl(BindingMapper bindingMapper) {
        this(bindingMapper, ControlFlex::getBindingRegistry, null);
    }

    /**
     * Package-private constructor that takes the registry source and an optional fixed context layer.
     */
    ActionBindingProviderImpl(BindingMapper bindingMapper,
                              Supplier<BindingRegistry> registrySupplier,
                              Supplier<String> contextLayerOverride) {
        this.bindingMapper = bindingMapper;
        this.registrySupplier = registrySupplier;
        this.contextLayerOverride = contextLayerOverride;
    }

    @Override
    public IActionBindingInfo getActiveBinding(String actionId) {
        // A null ID is normalized to "" so the returned snapshot never carries a null action ID.
        String id = actionId == null ? "" : actionId;
        // The layer is resolved before any early return, so even unbound results report the layer
        // they were checked against.
        String layer = resolveContextLayer();
        BindingRegistry registry = registrySupplier.get();

        if (registry == null || id.isEmpty()) {
            return ActionBindingInfoImpl.unbound(id, layer);
        }

        // Actions that cannot be dispatched in the current context report as unbound.
        if (!ActionCandidacy.canDispatch(id, layer, registry)) {
            return ActionBindingInfoImpl.unbound(id, layer);
        }

        ActionBinding binding = registry.getResolvedGameBinding(id, layer);
        if (binding == null || !binding.isBound()) {
            return ActionBindingInfoImpl.unbound(id, layer);
        }

        // Prepend required shift modifiers so the full chord is shown
        List<String> buttons = new ArrayList<>(binding.getControllerButtons());
        // The modifier buttons come first, e.g. ["LB"] plus ["A"] gives ["LB", "A"], displayed as
        // "LB + A".
        prependShiftModifier(registry, layer, buttons);

        // One read of the view so skin + psTheme come from the same snapshot.
        GuideManager.GlyphSkinView view = GuideManager.getInstance().peekGlyphSkin();
        var skin = view.skin();
        boolean psTheme = view.playstation5();
        ControllerGlyphMapper mapper = ClientGlyphResources.getInstance().getGlyphMapper();
        // The texture ID is computed once per call, and all sprite glyphs in this result share it.
        String textureId = ControllerGlyphRenderer.atlasTextureId(skin);
        List<IControllerGlyph> glyphs = new ArrayList<>(buttons.size());
        StringBuilder display = new StringBuilder();
        for (String button : buttons) {
            // The separator goes only between names, so a single button yields no " + ".
            if (display.length() > 0) display.append(" + ");
            display.append(ButtonDisplayNames.shortName(skin, button, psTheme));
            if (mapper.hasGlyph(skin, button)) {
                glyphs.add(ControllerGlyphImpl.sprite(textureId,
                        ControllerGlyphRenderer.atlasRect(mapper.resolveChar(skin, button))));
            } else {
                // Buttons without a glyph in this skin fall back to a text glyph holding the same
                // short name used in the display string.
                glyphs.add(ControllerGlyphImpl.text(ButtonDisplayNames.shortName(skin, button, psTheme)));
            }
        }

        return new ActionBindingInfoImpl(id, buttons, display.toString(), glyphs, layer,
                toApiTriggerMode(binding.getTriggerMode().name()));
    }

    private String resolveContextLayer() {
        if (contextLayerOverride != null) {
            // When an override is given it wins outright, even if it yields null.
            return contextLayerOverride.get();
        }
        Minecraft mc = Minecraft.getInstance();
        // An open screen forces "gui" ahead of the overlay phase and the registry layer.
        if (mc != null && MCCompat.getScreen(mc) != null) {
            return "gui";
        }
        // The overlay phase takes precedence over the registry's active layer.
        if (bindingMapper != null && bindingMapper.isOverlayPhaseActive()) {
            return "overlay";
        }
        BindingRegistry registry = ControlFlex.getBindingRegistry();
        if (registry != null) {
            String active = registry.getActiveLayer();
            if (active != null && !active.isEmpty()) {
                return active;
            }
        }
        // "main" is the fallback when there is no registry or its active layer is null or empty.
        return "main";
    }

    /**
     * Prepends any shift modifier button(s) required to reach {@code layer}.
     * No-op on non-shift layers and when the modifier binding is unbound.
     */
    private static void prependShiftModifier(BindingRegistry registry, String layer, List<String> buttons) {
        String modifierAction = shiftModifierAction(layer);
        if (modifierAction == null) return;

        // The modifier that reaches a shift layer is always looked up on "main", never on the
        // shift layer itself.
        ActionBinding modifier = registry.getEffectiveBinding(modifierAction, "main");
        if (modifier == null || !modifier.isBound()) return;

        buttons.addAll(0, modifier.getControllerButtons());
    }

    /** Returns the modifier action ID for a shift layer, or null for non-shift layers. */
    static String shiftModifierAction(String layer) {
        // The switch would throw on null, hence this guard.
        if (layer == null) {
            return null;
        }
        return switch (layer) {
            case "shift1" -> "layer_shift1";
            case "shift2" -> "layer_shift2";
            case "shift3" -> "layer_shift3";
            case "shift4" -> "layer_shift4";
            default -> null;
        };
    }

    /**
     * Maps an internal {@code TriggerMode.name()} to a public API {@link TriggerMode}.
     * A null, empty or unknown value falls back to {@link TriggerMode#PRESS} rather than throwing.
     */
    static TriggerMode toApiTriggerMode(String internalName) {
        if (internalName == null || internalName.isEmpty()) return TriggerMode.PRESS;
        try {
            // valueOf is case-sensitive, so "press" falls back to PRESS by the catch, not by a
            // match.
            return TriggerMode.valueOf(internalName);
        } catch (IllegalArgumentException e) {
            return TriggerMode.PRESS;
        }
    }
}
