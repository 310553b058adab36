/*
 * Finds the bindings that share a key with a given action, using an immutable copy of an
 * action-to-key map and a set of names to skip. findConflicts scans every entry. It skips the
 * excluded action, any skipped name and any unbound key, and lets conflicts judge each remaining
 * pair. A pair conflicts when the keys are equal and the modifiers match or either modifier is
 * NONE, or when one side's modifier is the other side's key.
 */
package com.peldeto.controlflex.compat;

import com.peldeto.controlflex.platform.services.ModifierKey;
import com.mojang.blaze3d.platform.InputConstants;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * 只读冲突表，基于构造时传入的绑定快照。
 *
 * <p>使用 {@link #conflictsFor(String)} 查找与某个动作绑定到同一按键 + 修饰键的其他绑定。</p>
 */
public final class KeyConflictIndex {

    /**
     * 一个绑定的按键和修饰键。
     */
    public record BoundKey(InputConstants.Key key, ModifierKey modifier) {
    }

    /**
     * 一条冲突绑定：<code>(actionId, (key, modifier))</code>。
     */
    public record ConflictBinding(String actionId, BoundKey boundKey) {
    }

    /**
     * 从 actionId -> ({@link InputConstants.Key}, {@link ModifierKey}) 构造。
     *
     * @param keysByName 所有绑定从 actionId 到其按键+修饰键的快照
     * @param vanillaNames 原版按键绑定名称集（这些绑定在冲突检测中跳过）
     */
    public KeyConflictIndex(Map<String, BoundKey> keysByName, Set<String> vanillaNames) {
        // Map.copyOf and Set.copyOf throw NullPointerException on null keys or values. Later
        // changes to the caller's collections do not affect the index.
        this.keysByName = Map.copyOf(keysByName);
        this.vanillaNames = Set.copyOf(vanillaNames);
    }

    /**
     * @return 与 {@code actionId} 的按键+修饰键冲突的绑定（空 = 没有冲突）。
     *     该动作本身未绑定时返回空列表。
     */
    public List<ConflictBinding> conflictsFor(String actionId) {
        // An action missing from the map yields a null BoundKey and therefore an empty list. The
        // action itself is excluded from its own results.
        return findConflicts(keysByName.get(actionId), actionId);
    }

    /**
     * 对任意按键+修饰键做冲突检测，不排除任何动作。
     *
     * @return 与 {@code bound} 冲突的绑定列表
     */
    public List<ConflictBinding> conflictsForBoundKey(BoundKey bound) {
        // Passing null as the exclusion means no action is skipped by id, but names in
        // vanillaNames are still skipped.
        return findConflicts(bound, null);
    }

    private List<ConflictBinding> findConflicts(BoundKey bound, String excludeActionId) {
        // Nothing conflicts with an unbound key, so the scan is skipped entirely.
        if (bound == null || isUnbound(bound)) {
            return List.of();
        }
        List<ConflictBinding> result = new ArrayList<>();
        for (Map.Entry<String, BoundKey> e : keysByName.entrySet()) {
            if (excludeActionId != null && e.getKey().equals(excludeActionId)) continue;
            // Skip bindings to vanilla Minecraft keybinds.
            if (vanillaNames.contains(e.getKey())) continue;
            BoundKey other = e.getValue();
            if (other == null || isUnbound(other)) continue;
            if (conflicts(bound, other)) {
                result.add(new ConflictBinding(e.getKey(), other));
            }
        }
        return result;
    }

    public boolean hasConflicts(String actionId) {
        return !conflictsFor(actionId).isEmpty();
    }

    private final Map<String, BoundKey> keysByName;
    private final Set<String> vanillaNames;

    // ---- 内部助手 ----

    private static boolean isUnbound(BoundKey bound) {
        // Unbound means no key at all or InputConstants.UNKNOWN.
        return bound.key() == null || bound.key().equals(InputConstants.UNKNOWN);
    }

    private static boolean conflicts(BoundKey a, BoundKey b) {
        // Example: (A, SHIFT) against (A, NONE) is a conflict because the keys are equal and one
        // modifier is NONE. (A, SHIFT) against (A, ALT) is not a conflict. (LSHIFT, NONE) against
        // (A, SHIFT) is a conflict because the second modifier is the first key.
        if (!modifierMatchesKey(a.modifier(), b.key()) && !modifierMatchesKey(b.modifier(), a.key())) {
            // 修饰键都不与对方按键重合——直接比较按键。
            if (a.key().equals(b.key())) {
                return a.modifier() == b.modifier()
                        || a.modifier() == ModifierKey.NONE
                        || b.modifier() == ModifierKey.NONE;
            }
            return false;
        }
        // 一方的修饰键正是另一方的按键，视为冲突。
        return true;
    }

    /**
     * Read once at class load from the os.name property, lowercased, with an empty default.
     */
    private static final boolean IS_MAC = System.getProperty("os.name", "")
            .toLowerCase(Locale.ROOT)
            .contains("mac");

    private static boolean modifierMatchesKey(ModifierKey modifier, InputConstants.Key key) {
        // NONE, a null key, or a non-keyboard key such as a mouse button never counts as a
        // modifier match.
        if (modifier == ModifierKey.NONE || key == null
                || key.getType() != InputConstants.Type.KEYBOARD) {
            return false;
        }
        int keyValue = key.getValue();
        return switch (modifier) {
            case SHIFT   -> keyValue == InputConstants.KEY_LSHIFT || keyValue == InputConstants.KEY_RSHIFT;
            // On macOS, CONTROL is compared against two fixed key codes instead of the left and
            // right control constants.
            case CONTROL -> IS_MAC ? (keyValue == 227 || keyValue == 231) : (keyValue == InputConstants.KEY_LCONTROL || keyValue == InputConstants.KEY_RCONTROL);
            case ALT     -> keyValue == InputConstants.KEY_LALT || keyValue == InputConstants.KEY_RALT;
            default      -> false;
        };
    }
}
