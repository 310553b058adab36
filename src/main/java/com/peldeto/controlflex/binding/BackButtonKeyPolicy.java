/*
 * Holds, in a single shared instance, the set of keyboard binding ids that may be used: the
 * function-key ids plus the ids of every category the BackButtonConfig enables. init stores the
 * config and rebuilds the sets. refresh must run again after the config changes, because the sets
 * are recomputed only there. Before init, only the function-key ids are allowed.
 */
package com.peldeto.controlflex.binding;

import com.peldeto.controlflex.config.BackButtonConfig;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

public final class BackButtonKeyPolicy {

    private static final BackButtonKeyPolicy INSTANCE = new BackButtonKeyPolicy();

    private BackButtonConfig config;
    private Set<String> allowedIds = defaultFnSet();
    private Set<String> enabledCats = Set.of();

    private BackButtonKeyPolicy() {
    }

    public static BackButtonKeyPolicy get() {
        return INSTANCE;
    }

    public void init(BackButtonConfig config) {
        this.config = config;
        refresh();
    }

    // Function keys are always allowed; other keys only through enabled categories.
    public void refresh() {
        Set<String> next = new LinkedHashSet<>(Arrays.asList(BindingKeyboardIds.FN_BINDING_IDS));
        Set<String> cats = new LinkedHashSet<>();
        if (config != null) {
            for (BackButtonCategory c : BackButtonCategory.values()) {
                if (config.isEnabled(c)) {
                    next.addAll(c.bindingIds());
                    cats.add(c.configKey());
                }
            }
        }
        // Both sets are published as unmodifiable copies and replaced as a whole, so callers of
        // allowedKeyboardIds and enabledCategories cannot alter them.
        allowedIds = Set.copyOf(next);
        enabledCats = Set.copyOf(cats);
    }

    public boolean isAllowedKeyboardId(String id) {
        // Anything not starting with "key_" is rejected first, and F1 to F25 pass regardless of
        // the set. Any other id needs an enabled category, so "key_A" is allowed only while
        // letters is enabled.
        if (id == null || !id.startsWith("key_")) return false;
        if (BindingKeyboardIds.isFnF1ToF25(id)) return true;
        return allowedIds.contains(id);
    }

    public Set<String> allowedKeyboardIds() {
        return allowedIds;
    }

    public Set<String> enabledCategories() {
        return enabledCats;
    }

    /**
     * Unknown ids and non-typing categories give false, so "key_A" is a typing key and "key_UP" is
     * not.
     */
    public boolean isTypingKey(String id) {
        BackButtonCategory c = BackButtonCategory.ofBindingId(id);
        return c != null && c.typing();
    }

    public String categoryFor(String id) {
        BackButtonCategory c = BackButtonCategory.ofBindingId(id);
        return c == null ? null : c.configKey();
    }

    public static void resetForTest() {
        // With config null, refresh falls back to the function keys alone and leaves no enabled
        // categories.
        INSTANCE.config = null;
        INSTANCE.refresh();
    }

    private static Set<String> defaultFnSet() {
        return Set.copyOf(Arrays.asList(BindingKeyboardIds.FN_BINDING_IDS));
    }
}
