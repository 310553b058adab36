package com.peldeto.controlflex.compat;

/**
 * The interaction state families the adaptive recorder distinguishes.
 */
public enum StateType {

    /**
     * Priorities are spaced by 100, leaving room for families between existing ones.
     */
    DRIVING("driving", 300),

    HOLDING("holding", 200),

    /** Look-at on a block or entity. */
    AIMING("crosshair", 100);

    /** Section name, also the i18n type key suffix. */
    private final String section;

    /** Matching priority of this family (higher trumps lower). */
    private final int priority;

    StateType(String section, int priority) {
        this.section = section;
        this.priority = priority;
    }

    /**
     * Fixed section name for this family; not derived from {@link #name()}.
     */
    public String sectionName() {
        return section;
    }

    /**
     * Higher trumps lower: driving > holding > crosshair.
     * Constructor-owned rather than ordinal-derived.
     */
    public int priority() {
        return priority;
    }

    /**
     * Language-pack key for this family's label.
     */
    public String i18nKey() {
        // Uses the section name, so AIMING's key ends in "crosshair", not "aiming".
        return "controlflex.state_adaptation.type." + section;
    }
}
