/*
 * Builds the instruction shown for a guide entry from its action text, an optional binding and an
 * optional stick or d-pad family, choosing a translation template by trigger mode.
 */
package com.peldeto.controlflex.guide;

import com.peldeto.controlflex.binding.ActionBinding;

import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.Nullable;

public final class GuideEntryDisplay {

    private GuideEntryDisplay() {
    }

    public static Component formatInstruction(Component action, @Nullable ActionBinding binding,
                                              @Nullable GuideEntryResolver.InputFamily family) {
        // An input family takes priority: the binding is ignored, and the tilt template receives
        // the stick or d-pad name followed by the action.
        if (family != null) {
            Component stick = switch (family) {
                case LEFT_STICK -> Component.translatable("controlflex.button.left_stick");
                case RIGHT_STICK -> Component.translatable("controlflex.button.right_stick");
                case DPAD -> Component.translatable("controlflex.button.dpad");
            };
            return Component.translatable("controlflex.guide.instruction.tilt", stick, action);
        }

        if (binding == null || !binding.isBound()) {
            // With no usable binding, the bare action text is shown.
            return action;
        }

        String buttonNames = GuideButtonDisplay.formatBindingButtonNames(binding);
        String template = switch (binding.getTriggerMode()) {
            case HOLD -> "controlflex.guide.instruction.hold";
            case DELAY_PRESS -> "controlflex.guide.instruction.delay_press";
            case DELAY_HOLD -> "controlflex.guide.instruction.delay_hold";
            case LONG_PRESS -> "controlflex.guide.instruction.long_press";
            case LONG_HOLD -> "controlflex.guide.instruction.long_hold";
            case TAP -> "controlflex.guide.instruction.tap";
            case RELEASE -> "controlflex.guide.instruction.release";
            case DOUBLE_PRESS -> "controlflex.guide.instruction.double_press";
            case DOUBLE_TAP -> "controlflex.guide.instruction.double_tap";
            case DOUBLE_HOLD -> "controlflex.guide.instruction.double_hold";
            case DOUBLE_TOGGLE -> "controlflex.guide.instruction.double_toggle";
            // Trigger modes not listed here fall back to the plain press template.
            default -> "controlflex.guide.instruction.press";
        };
        // The arguments are the '+'-joined button names and then the action, so two buttons give
        // "Name1+Name2" as the first argument.
        return Component.translatable(template, buttonNames, action);
    }
}
