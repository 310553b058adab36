package com.peldeto.controlflex.compat;

/**
 * Target key normalization for declarative overlay targets.
 */
public final class StateTarget {
    private static final String CLASS = "class:";
    private static final String BLOCK = "block:";
    private static final String ENTITY = "entity:";

    private StateTarget() {}

    /**
     * Normalizes a declarative target, or returns {@code null} when it is unsupported.
     * Tag selectors ({@code #ns:tag}), {@code class:} targets and unqualified ids are
     * rejected. Aiming targets without an explicit {@code block:} / {@code entity:}
     * selector get the {@code block:} prefix.
     */
    public static String normalize(StateType type, String raw) {
        if (raw == null) {
            return null;
        }
        String s = raw.trim();
        if (s.isEmpty() || s.startsWith("#")) {
            return null;
        }
        if (s.startsWith(CLASS)) {
            return null;
        }
        // For example "minecraft:stone" becomes "block:minecraft:stone", while "stone" is
        // rejected.
        if (type == StateType.AIMING) {
            if (s.startsWith(BLOCK) || s.startsWith(ENTITY)) {
                return s;
            }
            // Require a registry-qualified id (namespace:path); unqualified names are unsupported.
            return s.indexOf(':') > 0 ? BLOCK + s : null;
        }
        // A ':' at index 0, as in ":x", has no namespace and is rejected.
        return s.indexOf(':') > 0 ? s : null;
    }

    public static boolean isClass(String target) {
        return target != null && target.startsWith(CLASS);
    }

    public static String className(String target) {
        return isClass(target) ? target.substring(CLASS.length()) : null;
    }

    public static boolean matches(String pattern, String concreteTarget) {
        return pattern != null && concreteTarget != null && GlobPatterns.matches(pattern, concreteTarget);
    }
}
