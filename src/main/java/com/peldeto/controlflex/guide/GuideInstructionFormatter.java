/*
 * Builds the translatable instruction text for one guide line from a resolved binding and an
 * action label. format chooses between three outcomes: the unbound key, a shift-layer template or
 * a main template. Each template key comes from the trigger mode plus a combo flag. Main templates
 * take the button names and the label. Shift templates take the modifier name, the action button
 * names and the label.
 */
package com.peldeto.controlflex.guide;

import com.peldeto.controlflex.binding.ActionBinding;
import com.peldeto.controlflex.binding.TriggerMode;

import net.minecraft.network.chat.Component;

/**
 * Formats resolved guide bindings into HUD/list instruction components.
 */
public final class GuideInstructionFormatter {

    private GuideInstructionFormatter() {}

    public static Component format(ResolvedGuideBinding resolved, Component actionLabel) {
        // A null action binding and an unbound one both give the unbound key with the label as its
        // only argument, so callers need not check either case first.
        if (resolved.actionBinding() == null || !resolved.actionBinding().isBound()) {
            return Component.translatable("controlflex.guide.instruction.unbound", actionLabel);
        }

        if (resolved.source() == GuideBindingSource.SHIFT) {
            return formatShift(resolved, actionLabel);
        }

        return formatMain(resolved.actionBinding(), actionLabel);
    }

    public static Component formatUnbound(Component actionLabel) {
        return Component.translatable("controlflex.guide.instruction.unbound", actionLabel);
    }

    private static Component formatMain(ActionBinding binding, Component actionLabel) {
        // Two or more buttons count as a combo, so a two-button HOLD binding gets
        // "controlflex.guide.instruction.combo.hold".
        boolean combo = binding.getControllerButtons().size() > 1;
        String keys = GuideButtonDisplay.joinButtonNames(binding.getControllerButtons());
        return Component.translatable(mainTemplate(binding.getTriggerMode(), combo), keys, actionLabel);
    }

    private static Component formatShift(ResolvedGuideBinding resolved, Component actionLabel) {
        ActionBinding action = resolved.actionBinding();
        ActionBinding modifier = resolved.shiftModifierBinding();
        // A missing or unbound modifier becomes an empty string, so shift templates still receive
        // all three arguments.
        String modifierName = modifier != null && modifier.isBound()
            ? GuideButtonDisplay.joinButtonNames(modifier.getControllerButtons())
            : "";
        String actionKeys = GuideButtonDisplay.joinButtonNames(action.getControllerButtons());
        // The combo flag comes from the resolved binding here, not from counting the action's
        // buttons as formatMain does.
        boolean combo = resolved.isActionCombo();
        return Component.translatable(
            shiftTemplate(action.getTriggerMode(), combo),
            modifierName,
            actionKeys,
            actionLabel
        );
    }

    /**
     * PRESS and TOGGLE share the "press" key. Because this switch expression must cover every
     * TriggerMode constant, a new constant needs an arm here and in shiftTemplate.
     */
    static String mainTemplate(TriggerMode mode, boolean combo) {
        String prefix = combo ? "controlflex.guide.instruction.combo." : "controlflex.guide.instruction.";
        return switch (mode) {
            case PRESS, TOGGLE -> prefix + "press";
            case HOLD -> prefix + "hold";
            case TAP -> prefix + "tap";
            case DELAY_PRESS -> prefix + "delay_press";
            case DELAY_HOLD -> prefix + "delay_hold";
            case LONG_PRESS -> prefix + "long_press";
            case LONG_HOLD -> prefix + "long_hold";
            case RELEASE -> prefix + "release";
            case DOUBLE_PRESS -> prefix + "double_press";
            case DOUBLE_TAP -> prefix + "double_tap";
            case DOUBLE_HOLD -> prefix + "double_hold";
            case DOUBLE_TOGGLE -> prefix + "double_toggle";
        };
    }

    /**
     * Follows mainTemplate under the shift prefix, so TAP with combo gives
     * "controlflex.guide.instruction.shift.combo.tap".
     */
    static String shiftTemplate(TriggerMode mode, boolean combo) {
        String prefix = combo ? "controlflex.guide.instruction.shift.combo." : "controlflex.guide.instruction.shift.";
        return switch (mode) {
            case PRESS, TOGGLE -> prefix + "press";
            case HOLD -> prefix + "hold";
            case TAP -> prefix + "tap";
            case DELAY_PRESS -> prefix + "delay_press";
            case DELAY_HOLD -> prefix + "delay_hold";
            case LONG_PRESS -> prefix + "long_press";
            case LONG_HOLD -> prefix + "long_hold";
            case RELEASE -> prefix + "release";
            case DOUBLE_PRESS -> prefix + "double_press";
            case DOUBLE_TAP -> prefix + "double_tap";
            case DOUBLE_HOLD -> prefix + "double_hold";
            case DOUBLE_TOGGLE -> prefix + "double_toggle";
        };
    }
}
