package com.peldeto.controlflex.compat;

import java.util.function.Predicate;

/**
 * Pure helpers for deriving mod identifiers from key mapping translation keys.
 */
public final class ActionIdDerivation {

    private ActionIdDerivation() {}

    /**
     * Extract the owning {@code modId} from a translation key of the form {@code key.<modid>.<name>},
     * returning {@code null} when the key doesn't match or the candidate mod isn't loaded.
     *
     * @param keyName     the key mapping's translation key.
     * @param isModLoaded membership lookup for loaded mods.
     */
    public static String modIdFromKeyName(String keyName, Predicate<String> isModLoaded) {
        if (keyName == null || keyName.isEmpty()) return null;
        // Only the first two parts are used: "key.mymod.jump.extra" yields "mymod" if loaded.
        String[] parts = keyName.split("\\.");
        // Keys with fewer than three parts, e.g. "key.jump", have no mod segment and yield null.
        if (parts.length < 3 || !"key".equals(parts[0])) return null;
        String candidate = parts[1];
        return isModLoaded.test(candidate) ? candidate : null;
    }
}
