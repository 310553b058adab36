/*
 * How a use-item radial entry is carried out, with a string form for config.
 */
package com.peldeto.controlflex.gui.radial;

import com.peldeto.controlflex.util.ControlFlexLogger;

/**
 * {@link UseItemRadialItem} 物品的执行方式。
 */
public enum ItemInteractionMode {
    USE,
    DESTROY;

    /**
     * Gives the same strings that parse accepts, so a stored value reads back unchanged.
     */
    public String configValue() {
        return this == USE ? "use" : "destroy";
    }

    public static ItemInteractionMode parse(String raw) {
        if (raw == null || raw.isBlank()) {
            return USE;
        }
        // Matching ignores case and surrounding spaces, so " Destroy " gives DESTROY. Any other
        // text logs a warning and falls back to USE.
        return switch (raw.trim().toLowerCase()) {
            case "use" -> USE;
            case "destroy" -> DESTROY;
            default -> {
                ControlFlexLogger.logWarning(
                        "[RadialMenu] Unknown interaction mode '" + raw + "', defaulting to use");
                yield USE;
            }
        };
    }
}
