package com.peldeto.controlflex.keyboard;

import com.peldeto.controlflex.config.TemplateManager;

/**
 * Reads and writes the on-screen keyboard enable switch and sizing inside the
 * {@code "onScreenKeyboard"} client config section. Until it has ever been toggled the keyboard
 * starts <b>on</b> by default.
 *
 * <p>Toggling the switch also updates {@link OnScreenKeyboardGate} so the change takes effect
 * immediately.
 *
 * <p>{@link #KEYBOARD_SCALE} is a user multiplier, clamped by
 * {@link KeyboardSettings#clampKeyboardScale}.
 */
public final class OnScreenKeyboardConfig {
    public static final String SECTION = "onScreenKeyboard";
    public static final String ENABLED = "enabled";
    public static final String KEYBOARD_SCALE = "keyboardScale";

    private OnScreenKeyboardConfig() {}

    /** Whether the keyboard is enabled. Defaults to {@code true} (on) until first toggled off. */
    public static boolean isEnabled(TemplateManager tm) {
        // A missing manager reads as enabled, matching the on-by-default rule.
        return tm == null || tm.getClientConfigBoolean(SECTION, ENABLED, true);
    }

    /**
     * Persists the enabled state and syncs {@link OnScreenKeyboardGate} so the change takes effect
     * immediately.
     */
    public static void setEnabled(TemplateManager tm, boolean enabled) {
        if (tm == null) return;
        // The saved value is written before the gate is updated, so the live state only changes
        // after a persist attempt.
        tm.saveClientConfigField(SECTION, ENABLED, enabled);
        OnScreenKeyboardGate.get().setEnabled(enabled);
    }

    /** Saved keyboard scale multiplier, clamped, default 1. */
    public static float keyboardScale(TemplateManager tm) {
        if (tm == null) return KeyboardSettings.KEYBOARD_SCALE_DEFAULT;
        // Clamping on read as well as on write keeps a hand-edited or out-of-range stored value
        // within bounds.
        return KeyboardSettings.clampKeyboardScale(tm.getClientConfigFloat(SECTION, KEYBOARD_SCALE, KeyboardSettings.KEYBOARD_SCALE_DEFAULT));
    }

    /** Persists the keyboard scale multiplier (clamped). */
    public static void setKeyboardScale(TemplateManager tm, float value) {
        if (tm == null) return;
        tm.saveClientConfigField(SECTION, KEYBOARD_SCALE, KeyboardSettings.clampKeyboardScale(value));
    }
}
