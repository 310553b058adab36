package com.peldeto.controlflex.platform.services;

/**
 * Represents a modifier key (shift, ctrl, alt) that can be applied to a key binding.
 */
public enum ModifierKey {
    /**
     * NONE means the binding fires with no modifier held.
     */
    NONE,      // No modifier needed (default)
    SHIFT,     // Requires Shift key
    CONTROL,   // Requires Ctrl key
    ALT        // Requires Alt key
}
