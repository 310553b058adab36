/*
 * Names which binding layer a guide entry refers to, parses it from configuration text, and maps
 * it to the layer id strings used for lookups. AUTO is the fallback for missing, empty or
 * unrecognised input.
 */
package com.peldeto.controlflex.guide;

import com.peldeto.controlflex.util.ControlFlexLogger;

import java.util.Locale;

import org.jetbrains.annotations.Nullable;

public enum GuideBindingLayer {
    AUTO,
    MAIN,
    GUI,
    SHIFT1,
    SHIFT2,
    SHIFT3,
    SHIFT4;

    public static GuideBindingLayer parse(@Nullable String raw, String logContext) {
        // Matching is case-insensitive; an unknown value such as "shift5" logs a warning naming
        // logContext and yields AUTO.
        if (raw == null || raw.isEmpty() || "auto".equalsIgnoreCase(raw)) {
            return AUTO;
        }
        return switch (raw.toLowerCase(Locale.ROOT)) {
            case "main" -> MAIN;
            case "gui" -> GUI;
            case "shift1" -> SHIFT1;
            case "shift2" -> SHIFT2;
            case "shift3" -> SHIFT3;
            case "shift4" -> SHIFT4;
            default -> {
                ControlFlexLogger.logWarning(
                        "[Guide] Invalid binding_layer \"" + raw + "\" for " + logContext + "; using auto");
                yield AUTO;
            }
        };
    }

    /**
     * Only the four shift layers have an id here; AUTO, MAIN and GUI return null.
     */
    @Nullable
    public String shiftLayerId() {
        return switch (this) {
            case SHIFT1 -> "shift1";
            case SHIFT2 -> "shift2";
            case SHIFT3 -> "shift3";
            case SHIFT4 -> "shift4";
            default -> null;
        };
    }

    /**
     * Adds "gui" for GUI on top of the shift ids, so only AUTO and MAIN return null.
     */
    @Nullable
    public String resolveLayerId() {
        if (this == GUI) {
            return "gui";
        }
        return shiftLayerId();
    }
}
