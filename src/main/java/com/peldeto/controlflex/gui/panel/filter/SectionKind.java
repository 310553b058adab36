package com.peldeto.controlflex.gui.panel.filter;

/** Section a binding list row belongs to. */
public enum SectionKind {
    /** Built-in category section. */
    BUILTIN_CATEGORY,
    /** Mod-declared action. */
    MOD,
    /** VKBM section. */
    VKBM
}
