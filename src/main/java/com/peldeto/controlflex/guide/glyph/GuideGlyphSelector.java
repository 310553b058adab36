/*
 * Chooses the 3D animation key for one glyph part of a guide entry, or null when none should play.
 * pickAnimForPart tries the glyph key first, then the input family, then the action id. For the
 * d-pad family it reads the "main" bindings of the four movement actions from the BindingRegistry
 * to find a matching d-pad animation. Glyph keys and action ids go through fixed tables, so new
 * buttons or actions need entries there.
 */
package com.peldeto.controlflex.guide.glyph;

import com.peldeto.controlflex.binding.ActionBinding;
import com.peldeto.controlflex.binding.BindingRegistry;
import com.peldeto.controlflex.guide.GuideEntryResolver;

import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * Picks 3D animation keys for glyph parts.
 */
public final class GuideGlyphSelector {

    private GuideGlyphSelector() {}

    public static @Nullable String pickAnimForPart(
            String actionId,
            @Nullable ActionBinding binding,
            @Nullable GuideEntryResolver.InputFamily family,
            String glyphKey,
            boolean comboSeparated,
            GuideEntryResolver.GlyphContext ctx,
            BindingRegistry registry
    ) {
        // Disabled animation returns before any table or registry lookup.
        if (!ctx.animationEnabled()) {
            return null;
        }
        // A separated combo gets no animation only when the binding really holds several buttons;
        // with a null binding it falls through.
        if (comboSeparated && binding != null && binding.getControllerButtons().size() > 1) {
            return null;
        }

        // A concrete glyph beats family and action; e.g. glyph "dpadLeft" with action
        // "move_forward" yields "dpad_left".
        String fromGlyph = animFromGlyphKey(glyphKey, actionId);
        if (fromGlyph != null) {
            return fromGlyph;
        }

        // The family is only consulted when the glyph key has no animation, such as the bare
        // "leftStick" or "rightStick" keys.
        if (family == GuideEntryResolver.InputFamily.LEFT_STICK) {
            return pickMoveAnim(registry);
        }
        if (family == GuideEntryResolver.InputFamily.RIGHT_STICK) {
            return pickLookAnim(registry);
        }
        if (family == GuideEntryResolver.InputFamily.DPAD) {
            return pickDpadMoveAnim(registry);
        }

        return animFromActionId(actionId);
    }

    private static @Nullable String animFromGlyphKey(String glyphKey, String actionId) {
        if (glyphKey == null) {
            return null;
        }
        // Bare stick family keys map to null so that pickAnimForPart goes on to the family tilt
        // animations.
        return switch (glyphKey) {
            case "leftStickUp" -> "stick_up";
            case "leftStickDown" -> "stick_down";
            case "leftStickLeft" -> "stick_left";
            case "leftStickRight" -> "stick_right";
            case "leftStick" -> null;
            case "rightStickUp" -> "rs_stick_up";
            case "rightStickDown" -> "rs_stick_down";
            case "rightStickLeft" -> "rs_stick_left";
            case "rightStickRight" -> "rs_stick_right";
            case "rightStick" -> null;
            case "leftStickClick" -> "stick_click";
            case "rightStickClick" -> "rs_stick_click";
            case "leftBumper" -> "bumper_press_lb";
            case "rightBumper" -> "bumper_press_rb";
            case "leftTrigger" -> "trigger_press";
            case "rightTrigger" -> "trigger_press_rt";
            case "dpadUp" -> "dpad_up";
            case "dpadDown" -> "dpad_down";
            case "dpadLeft" -> "dpad_left";
            case "dpadRight" -> "dpad_right";
            case "buttonA" -> "face_press_a";
            case "buttonB" -> "face_press_b";
            case "buttonX" -> "face_press_x";
            case "buttonY" -> "face_press_y";
            case "buttonBack" -> "menu_press_back";
            case "buttonStart" -> "menu_press_start";
            case "buttonGuide" -> "menu_press_guide";
            default -> null;
        };
    }

    /**
     * Last resort for parts with no glyph animation and no family; e.g. both "attack" and "use"
     * give "trigger_press".
     */
    private static @Nullable String animFromActionId(String actionId) {
        if (actionId == null) {
            return null;
        }
        return switch (actionId) {
            case "move_forward" -> "stick_up";
            case "move_backward" -> "stick_down";
            case "move_left" -> "stick_left";
            case "move_right" -> "stick_right";
            case "look_up" -> "rs_stick_up";
            case "look_down" -> "rs_stick_down";
            case "look_left" -> "rs_stick_left";
            case "look_right" -> "rs_stick_right";
            case "attack", "use" -> "trigger_press";
            case "open_guide" -> "menu_press_guide";
            default -> null;
        };
    }

    private static @Nullable String pickMoveAnim(BindingRegistry registry) {
        return "stick_tilt";
    }

    private static @Nullable String pickLookAnim(BindingRegistry registry) {
        return "rs_stick_tilt";
    }

    /**
     * Checks move_forward, then move_backward, move_left and move_right, returning the animation
     * of the first mapped button in the first bound binding; e.g. forward bound to "dpadDown"
     * gives "dpad_down". With no match it returns "dpad_up". Relies on getResolvedGameBinding
     * returning non-null bindings.
     */
    private static @Nullable String pickDpadMoveAnim(BindingRegistry registry) {
        ActionBinding forward = registry.getResolvedGameBinding("move_forward", "main");
        if (forward.isBound()) {
            String anim = animFromButtons(forward.getControllerButtons());
            if (anim != null) {
                return anim;
            }
        }
        for (String actionId : List.of("move_backward", "move_left", "move_right")) {
            ActionBinding binding = registry.getResolvedGameBinding(actionId, "main");
            if (binding.isBound()) {
                String anim = animFromButtons(binding.getControllerButtons());
                if (anim != null) {
                    return anim;
                }
            }
        }
        return "dpad_up";
    }

    /**
     * Buttons are checked in binding order, so "buttonA" followed by "dpadUp" gives
     * "face_press_a".
     */
    private static @Nullable String animFromButtons(List<String> buttons) {
        for (String buttonId : buttons) {
            String anim = animFromGlyphKey(buttonId, null);
            if (anim != null) {
                return anim;
            }
        }
        return null;
    }
}
