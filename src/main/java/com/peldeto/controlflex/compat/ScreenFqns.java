package com.peldeto.controlflex.compat;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.CreativeModeInventoryScreen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;

/**
 * Official names of vanilla screens and the mapping from runtime class names
 * (which may differ, e.g. in obfuscated builds) to those official names.
 */
public final class ScreenFqns {

    private ScreenFqns() {}

    private static final String INVENTORY_SCREEN =
            "net.minecraft.client.gui.screens.inventory.InventoryScreen";
    private static final String CREATIVE_INVENTORY_SCREEN =
            "net.minecraft.client.gui.screens.inventory.CreativeModeInventoryScreen";

    /** The official vanilla screen names known here. */
    private static final Set<String> VANILLA_SCREENS = Set.of(INVENTORY_SCREEN, CREATIVE_INVENTORY_SCREEN);

    public static Set<String> vanillaScreenNames() {
        return VANILLA_SCREENS;
    }

    /**
     * Maps a runtime screen class name to its official name. Unknown names
     * pass through unchanged.
     */
    public static String canonical(String runtimeName) {
        return canonical(VanillaAliases.TABLE, runtimeName);
    }

    /** A live screen object's official name; null-safe. */
    public static String canonical(Screen screen) {
        return screen == null ? null : canonical(screen.getClass().getName());
    }

    /** The lookup core with an injectable alias table. */
    static String canonical(Map<String, String> aliases, String runtimeName) {
        // Null and empty names are returned as they are, not looked up.
        if (runtimeName == null || runtimeName.isEmpty()) return runtimeName;
        String officialName = aliases.get(runtimeName);
        return officialName == null ? runtimeName : officialName;
    }

    /**
     * The alias table, built when this holder class is first loaded; only
     * runtime names differing from the official ones are recorded.
     */
    private static final class VanillaAliases {

        /**
         * Holder class: the screen classes are loaded only when the table is first needed.
         */
        static final Map<String, String> TABLE = build();

        private static Map<String, String> build() {
            Map<String, String> table = new LinkedHashMap<>();
            alias(table, InventoryScreen.class, INVENTORY_SCREEN);
            alias(table, CreativeModeInventoryScreen.class, CREATIVE_INVENTORY_SCREEN);
            // The copy is immutable; Map.copyOf also rejects null keys and values.
            return Map.copyOf(table);
        }

        private static void alias(Map<String, String> table, Class<?> screenClass,
                String officialName) {
            String runtimeName = screenClass.getName();
            // Names equal to the official ones are left out, so the table is empty when runtime
            // names already match.
            if (!runtimeName.equals(officialName)) {
                table.put(runtimeName, officialName);
            }
        }
    }
}
