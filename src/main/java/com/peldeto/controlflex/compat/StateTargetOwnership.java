package com.peldeto.controlflex.compat;

import java.util.List;

/**
 * Pure ownership recognition for target rows and configured target patterns.
 */
public final class StateTargetOwnership {

    private StateTargetOwnership() {}

    /**
     * Recover the owning namespace from a history target string.
     *
     * Recognized formats: {@code block:modid:name}, {@code entity:modid:name}, and the
     * unprefixed {@code modid:name}. The {@code class:com.foo.Bar} form has no extractable
     * namespace and returns {@code null}.
     *
     * After stripping a {@code block:} / {@code entity:} prefix, the remainder must have a
     * non-empty namespace before its first colon and something after that colon; otherwise
     * {@code null} is returned.
     */
    public static String namespaceOf(String target) {
        if (target == null) return null;
        String s = target;
        if (s.startsWith("block:") || s.startsWith("entity:")) {
            // Drops only the first prefix segment, e.g. "block:minecraft:stone" becomes
            // "minecraft:stone".
            s = s.substring(s.indexOf(':') + 1);
        } else if (s.startsWith("class:")) {
            return null; // no namespace to extract
        }
        int colon = s.indexOf(':');
        // Rejects ":name" (colon at 0), "modid:" (trailing colon) and strings with no colon at
        // all.
        if (colon <= 0 || colon == s.length() - 1) {
            return null; // shape not recognized
        }
        // Only the text before the first colon is returned, so "a:b:c" yields "a".
        return s.substring(0, colon);
    }

    /**
     * Whether this observed target may be added from the current mod screen.
     *
     * A row owned by the current mod is always addable; otherwise the row's target must
     * match one of the extra allowed target patterns.
     */
    public static boolean isAddable(String currentMod, StateTargetHistory.HistoryEntry row,
                                    List<String> extraAllowedTargets) {
        if (row == null) return false;
        // An owner match wins even if no pattern matches; a null currentMod never matches an
        // owner.
        if (currentMod != null && currentMod.equals(row.modId())) return true;
        if (extraAllowedTargets == null) return false;
        for (String pattern : extraAllowedTargets) {
            if (StateTarget.matches(pattern, row.target())) return true;
        }
        return false;
    }
}
