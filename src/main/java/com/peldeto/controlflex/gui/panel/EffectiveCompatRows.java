package com.peldeto.controlflex.gui.panel;

import com.peldeto.controlflex.compat.ModCompatConfig;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Merges built-in and user compat maps into a single ordered list for the effective (read-only) table.
 * <p>Built-in rows come first (in insertion order), followed by user-only rows (user map order).
 * The {@code "*"} key is excluded.</p>
 * <p>Also provides utilities for detecting empty "stub" entries in user config
 * ({@link #isPresenceOnly} / {@link #shouldStripUserKey}) and for checking whether a user override
 * differs from the built-in ({@link #differs}).</p>
 */
public final class EffectiveCompatRows {
    /**
     * An effective compat entry together with a flag indicating whether the user layer
     * adds it or changes it relative to the built-in one.
     */
    public record EffectiveRow(String key, ModCompatConfig.ScreenEntry entry, boolean userDiff) {
    }

    private static final ModCompatConfig.ScreenEntry EMPTY = new ModCompatConfig.ScreenEntry();

    private EffectiveCompatRows() {
    }

    /**
     * Builds the merged effective rows from builtin and user maps.
     * <p>Built-in rows retain builtin ordering; user-only rows are appended in user map order.
     * The {@code "*"} key is excluded.</p>
     */
    public static List<EffectiveRow> build(Map<String, ModCompatConfig.ScreenEntry> builtin,
                                           Map<String, ModCompatConfig.ScreenEntry> user) {
        Map<String, ModCompatConfig.ScreenEntry> b = builtin != null ? builtin : Map.of();
        Map<String, ModCompatConfig.ScreenEntry> u = user != null ? user : Map.of();
        List<EffectiveRow> rows = new ArrayList<>();
        for (Map.Entry<String, ModCompatConfig.ScreenEntry> e : b.entrySet()) {
            // The "*" key is skipped in both passes, so it never becomes a row.
            if ("*".equals(e.getKey())) continue;
            // merge and differs are each given the same builtin/user pair. The row shows the
            // merged values, and the flag marks whether the user layer changed them.
            rows.add(new EffectiveRow(e.getKey(), merge(e.getValue(), u.get(e.getKey())),
                    differs(e.getValue(), u.get(e.getKey()))));
        }
        for (Map.Entry<String, ModCompatConfig.ScreenEntry> e : u.entrySet()) {
            if (!b.containsKey(e.getKey()) && !"*".equals(e.getKey())) {
                // A user-only key has no builtin to compare against, so it is always flagged as a
                // user difference.
                rows.add(new EffectiveRow(e.getKey(), e.getValue(), true));
            }
        }
        return rows;
    }

    /**
     * Merges a single user override onto a builtin base.
     * <p>Cursor style, wheel repeat, sticks and bindings present in {@code user} take precedence;
     * null ones fall back to {@code builtin}. The disabled flag is always taken from {@code user}.</p>
     */
    public static ModCompatConfig.ScreenEntry merge(ModCompatConfig.ScreenEntry builtin,
                                                    ModCompatConfig.ScreenEntry user) {
        ModCompatConfig.ScreenEntry m = new ModCompatConfig.ScreenEntry();
        ModCompatConfig.ScreenEntry b = builtin != null ? builtin : EMPTY;
        ModCompatConfig.ScreenEntry u = user != null ? user : EMPTY;
        m.cursorStyle = u.cursorStyle != null ? u.cursorStyle : b.cursorStyle;
        m.virtualWheelRepeatMs = u.virtualWheelRepeatMs != null ? u.virtualWheelRepeatMs : b.virtualWheelRepeatMs;
        m.leftStick = u.leftStick != null ? u.leftStick : b.leftStick;
        m.rightStick = u.rightStick != null ? u.rightStick : b.rightStick;
        // Unlike the other fields, disabled never falls back to the builtin. A builtin entry with
        // disabled set is shown as enabled unless the user entry also disables it.
        m.disabled = u.disabled;
        // Bindings are replaced as a whole map, not merged key by key. A non-null user map, even
        // an empty one, hides every builtin binding.
        m.bindings = u.bindings != null ? copyBindings(u.bindings) : copyBindings(b.bindings);
        return m;
    }

    /**
     * Returns the user's current layer as a working copy.
     * <p>Sticks and bindings are copied; null fields stay null, preserving the distinction between
     * "user did not override" and "user explicitly set something". A null user entry yields an
     * empty entry.</p>
     */
    public static ModCompatConfig.ScreenEntry userLayerWorking(ModCompatConfig.ScreenEntry user) {
        ModCompatConfig.ScreenEntry w = new ModCompatConfig.ScreenEntry();
        if (user == null) {
            return w;
        }
        w.cursorStyle = user.cursorStyle;
        w.virtualWheelRepeatMs = user.virtualWheelRepeatMs;
        w.disabled = user.disabled;
        w.leftStick = user.leftStick == null ? null : copyStick(user.leftStick);
        w.rightStick = user.rightStick == null ? null : copyStick(user.rightStick);
        // copyBindings keeps null as null, so "no user bindings" stays distinct from an empty map.
        w.bindings = copyBindings(user.bindings);
        return w;
    }

    /**
     * Returns {@code true} if the entry carries no overrides ("presence-only").
     * <p>Semantically: disabled == false &amp;&amp; cursorStyle == null &amp;&amp; virtualWheelRepeatMs == null
     * &amp;&amp; bindings empty &amp;&amp; menus empty &amp;&amp; both sticks are absent/DEFAULT.</p>
     */
    public static boolean isPresenceOnly(ModCompatConfig.ScreenEntry e) {
        if (e == null) return true;
        if (e.disabled || e.cursorStyle != null || e.virtualWheelRepeatMs != null) return false;
        if (e.bindings != null && !e.bindings.isEmpty()) return false;
        if (e.menus != null && !e.menus.isEmpty()) return false;
        // A stick set to DEFAULT counts as absent, the same as null, so it does not stop an entry
        // being presence-only.
        return stickAbsent(e.leftStick) && stickAbsent(e.rightStick);
    }

    /**
     * Determines whether a user map key should be removed.
     * <p>Only entries not created by the user that are presence-only are eligible for stripping.</p>
     */
    public static boolean shouldStripUserKey(boolean userCreated, ModCompatConfig.ScreenEntry e) {
        // User-created entries are kept even when empty, so a key the user added on purpose
        // survives cleanup.
        return !userCreated && isPresenceOnly(e);
    }

    private static boolean stickAbsent(ModCompatConfig.StickModeEntry s) {
        return s == null || "DEFAULT".equals(s.behavior);
    }

    static ModCompatConfig.StickModeEntry copyStick(ModCompatConfig.StickModeEntry s) {
        ModCompatConfig.StickModeEntry c = new ModCompatConfig.StickModeEntry();
        c.behavior = s.behavior;
        c.threshold = s.threshold;
        c.cursorRadius = s.cursorRadius;
        c.cursorSpeed = s.cursorSpeed;
        c.showCursor = s.showCursor;
        c.keepLastPosition = s.keepLastPosition;
        c.angleBias = s.angleBias;
        return c;
    }

    private static Map<String, String> copyBindings(Map<String, String> src) {
        if (src == null) return null;
        return new LinkedHashMap<>(src);
    }

    private static boolean bindingsEqual(Map<String, String> a, Map<String, String> b) {
        // Null and empty bindings compare as equal, so a stub map does not count as a user change.
        boolean aEmpty = a == null || a.isEmpty();
        boolean bEmpty = b == null || b.isEmpty();
        if (aEmpty && bEmpty) return true;
        if (aEmpty || bEmpty) return false;
        return a.equals(b);
    }

    /**
     * Returns {@code true} if a user override differs from its builtin counterpart.
     * <p>A difference means one or more of: disabled flag, cursor style, virtual wheel
     * repeat, bindings map, or a stick mode field (behavior, threshold, cursor radius, cursor speed,
     * showCursor, keepLastPosition, angleBias). Returns {@code false} when the user entry is
     * absent, and {@code true} when only the user entry exists.</p>
     */
    public static boolean differs(ModCompatConfig.ScreenEntry builtin, ModCompatConfig.ScreenEntry user) {
        // With no builtin, any user entry counts as a difference; with both missing, the result is
        // false.
        if (builtin == null) return user != null;
        if (user == null) return false;
        if (user.disabled != builtin.disabled) return true;
        if (!Objects.equals(user.cursorStyle, builtin.cursorStyle)) return true;
        if (!Objects.equals(user.virtualWheelRepeatMs, builtin.virtualWheelRepeatMs)) return true;
        if (!bindingsEqual(user.bindings, builtin.bindings)) return true;
        // Menus are not compared, so a change only to menus does not set the user flag.
        return stickDiffers(user.leftStick, builtin.leftStick) || stickDiffers(user.rightStick, builtin.rightStick);
    }

    private static boolean stickDiffers(ModCompatConfig.StickModeEntry u, ModCompatConfig.StickModeEntry b) {
        if (u == null && b == null) return false;
        // Here a null stick and a DEFAULT stick count as different, unlike in isPresenceOnly.
        if (u == null || b == null) return true;
        // Floats are compared with Float.compare, so NaN equals NaN and 0.0 differs from -0.0.
        return !u.behavior.equals(b.behavior)
                || Float.compare(u.threshold, b.threshold) != 0
                || u.cursorRadius != b.cursorRadius
                || Float.compare(u.cursorSpeed, b.cursorSpeed) != 0
                || u.showCursor != b.showCursor
                || u.keepLastPosition != b.keepLastPosition
                || Float.compare(u.angleBias, b.angleBias) != 0;
    }
}
