package com.peldeto.controlflex.compat;

import java.util.List;

/**
 * Whether a screen's fully-qualified name matches any pattern in a targeting
 * list. Patterns are matched through {@link GlobPatterns}; null or blank
 * patterns are skipped, and a null name matches nothing.
 */
public final class ScreenFqnPatterns {

    private ScreenFqnPatterns() {}

    /**
     * Returns true if {@code fqn} matches at least one pattern in {@code patterns}.
     */
    public static boolean anyMatch(List<String> patterns, String fqn) {
        // Empty or null pattern lists match nothing, so an untargeted list never matches.
        if (patterns == null || patterns.isEmpty() || fqn == null) return false;
        for (String p : patterns) {
            if (p == null || p.isBlank()) continue;
            // Patterns are trimmed, so surrounding whitespace in configuration does not stop a
            // match.
            String trimmed = p.trim();
            if (GlobPatterns.matches(trimmed, fqn)) return true;
        }
        return false;
    }

}
