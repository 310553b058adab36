/*
 * Turns saved bindings, button-id lists or an input family into GuideGlyphSequence values whose
 * parts carry glyph keys. fromBinding delegates to fromButtonIds, which maps each id through
 * buttonIdToGlyphKey and skips those mapping to null; fromInputFamily yields one family glyph.
 * Null or empty input gives the empty sequence.
 */
package com.peldeto.controlflex.guide.glyph;

import com.peldeto.controlflex.binding.ActionBinding;
import com.peldeto.controlflex.guide.GuideEntryResolver;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * Maps saved binding button ids and input families to glyph keys.
 */
public final class GuideButtonGlyphProvider {

    private GuideButtonGlyphProvider() {}

    public static GuideGlyphSequence fromBinding(ActionBinding binding) {
        // An unbound binding gets the empty sequence without its buttons being read.
        if (binding == null || !binding.isBound()) {
            return GuideGlyphSequence.empty();
        }
        return fromButtonIds(binding.getControllerButtons());
    }

    public static GuideGlyphSequence fromButtonIds(List<String> buttonIds) {
        if (buttonIds == null || buttonIds.isEmpty()) {
            return GuideGlyphSequence.empty();
        }
        List<GuideGlyphSpec> parts = new ArrayList<>(buttonIds.size());
        for (String buttonId : buttonIds) {
            String glyphKey = buttonIdToGlyphKey(buttonId);
            if (glyphKey != null) {
                // Null or empty ids are dropped, so parts can be shorter than the input list.
                parts.add(new GuideGlyphSpec(glyphKey, null));
            }
        }
        // The combo flag counts input ids, not kept parts: two ids with one empty still mark a
        // combo.
        return new GuideGlyphSequence(parts, buttonIds.size() > 1);
    }

    public static GuideGlyphSequence fromInputFamily(GuideEntryResolver.InputFamily family) {
        if (family == null) {
            return GuideGlyphSequence.empty();
        }
        // The switch lists every InputFamily constant with no default, so a new constant needs a
        // case here to compile.
        String glyphKey = switch (family) {
            case LEFT_STICK -> "leftStick";
            case RIGHT_STICK -> "rightStick";
            case DPAD -> "dpad";
        };
        return new GuideGlyphSequence(List.of(new GuideGlyphSpec(glyphKey, null)), false);
    }

    /**
     * Remaps stick aliases to their family glyph key; other ids pass through.
     */
    public static @Nullable String buttonIdToGlyphKey(String buttonId) {
        if (buttonId == null || buttonId.isEmpty()) {
            return null;
        }
        return switch (buttonId) {
            case "leftStickUp", "leftStickDown", "leftStickLeft", "leftStickRight" -> buttonId;
            case "rightStickUp", "rightStickDown", "rightStickLeft", "rightStickRight" -> buttonId;
            case "leftStickClick" -> "leftStickClick";
            case "rightStickClick" -> "rightStickClick";
            // Other stick-prefixed ids collapse to the family key, e.g. "leftStickFoo" gives
            // "leftStick"; ids like "buttonA" pass through unchanged.
            default -> {
                if (buttonId.startsWith("leftStick")) {
                    yield "leftStick";
                }
                if (buttonId.startsWith("rightStick")) {
                    yield "rightStick";
                }
                yield buttonId;
            }
        };
    }
}
