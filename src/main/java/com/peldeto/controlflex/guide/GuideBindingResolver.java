/*
 * Works out which controller binding a guide should show for an action, and whether that binding
 * needs a shift-layer modifier. Layer-switch actions are handled first; other actions follow the
 * hint layer, and AUTO tries shift1 to shift4 in order before falling back to main. A shift result
 * requires a bound shift binding that differs from main, and a matching layer_shift action bound
 * to exactly one button, which becomes the modifier.
 */
package com.peldeto.controlflex.guide;

import com.peldeto.controlflex.binding.ActionBinding;
import com.peldeto.controlflex.binding.BindingRegistry;

import java.util.Optional;

public final class GuideBindingResolver {

    private static final String[] AUTO_SHIFT_LAYERS = {"shift1", "shift2", "shift3", "shift4"};

    private GuideBindingResolver() {
    }

    public static Optional<ResolvedGuideBinding> resolve(String actionId, BindingRegistry registry,
                                                         GuideBindingLayer hintLayer) {
        // layer_main is looked up inside the hinted shift layer when the hint names one, otherwise
        // in main.
        if ("layer_main".equals(actionId)) {
            return resolveLayerMain(registry, hintLayer);
        }

        // The layer_shift actions are always read from the main layer, whatever the hint.
        if (isLayerShiftAction(actionId)) {
            return Optional.of(main(registry.getEffectiveBinding(actionId, "main")));
        }

        return switch (hintLayer) {
            case MAIN -> Optional.of(main(registry.getResolvedGameBinding(actionId, "main")));
            case GUI -> Optional.of(main(registry.getEffectiveBinding(actionId, "gui")));
            // An explicit shift hint can still give an empty result when the shift binding is
            // unbound or the modifier is not a single button.
            case SHIFT1, SHIFT2, SHIFT3, SHIFT4 -> tryShift(actionId, registry, hintLayer.shiftLayerId(), true);
            case AUTO -> resolveAuto(actionId, registry);
        };
    }

    private static Optional<ResolvedGuideBinding> resolveLayerMain(BindingRegistry registry, GuideBindingLayer hintLayer) {
        String shiftLayer = hintLayer.shiftLayerId();
        if (shiftLayer != null) {
            return Optional.of(main(registry.getEffectiveBinding("layer_main", shiftLayer)));
        }
        return Optional.of(main(registry.getEffectiveBinding("layer_main", "main")));
    }

    private static Optional<ResolvedGuideBinding> resolveAuto(String actionId, BindingRegistry registry) {
        // The first success wins, so an action bound differently in both shift1 and shift3 is
        // shown with shift1.
        for (String shiftLayer : AUTO_SHIFT_LAYERS) {
            Optional<ResolvedGuideBinding> shift = tryShift(actionId, registry, shiftLayer, false);
            if (shift.isPresent()) {
                return shift;
            }
        }
        return Optional.of(main(registry.getResolvedGameBinding(actionId, "main")));
    }

    private static Optional<ResolvedGuideBinding> tryShift(String actionId, BindingRegistry registry,
                                                           String shiftLayer, boolean strict) {
        ActionBinding binding = registry.getResolvedGameBinding(actionId, shiftLayer);
        if (!binding.isBound()) {
            return Optional.empty();
        }

        ActionBinding main = registry.getResolvedGameBinding(actionId, "main");
        // When the shift binding matches main, for example both use the same button, strict mode
        // reports it as a main binding while auto mode moves on to the next layer.
        if (ActionBinding.sameEffectiveBinding(binding, main)) {
            return strict ? Optional.of(main(main)) : Optional.empty();
        }

        String shiftActionId = shiftLayerToAction(shiftLayer);
        if (shiftActionId == null) {
            return Optional.empty();
        }

        ActionBinding modifier = registry.getEffectiveBinding(shiftActionId, "main");
        // Rejects an unbound modifier or one with zero or several buttons, such as a two-button
        // chord, so every SHIFT result carries exactly one modifier button.
        if (!modifier.isBound() || modifier.getControllerButtons().size() != 1) {
            return Optional.empty();
        }

        return Optional.of(new ResolvedGuideBinding(GuideBindingSource.SHIFT, shiftLayer, binding, modifier));
    }

    /**
     * MAIN results carry no layer id and no modifier.
     */
    private static ResolvedGuideBinding main(ActionBinding binding) {
        return new ResolvedGuideBinding(GuideBindingSource.MAIN, null, binding, null);
    }

    private static boolean isLayerShiftAction(String actionId) {
        return "layer_shift1".equals(actionId) || "layer_shift2".equals(actionId)
                || "layer_shift3".equals(actionId) || "layer_shift4".equals(actionId);
    }

    private static String shiftLayerToAction(String shiftLayer) {
        return switch (shiftLayer) {
            case "shift1" -> "layer_shift1";
            case "shift2" -> "layer_shift2";
            case "shift3" -> "layer_shift3";
            case "shift4" -> "layer_shift4";
            default -> null;
        };
    }
}
