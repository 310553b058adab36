/*
 * Registers the mod's own key mappings with the game options and records each one with its action
 * id for lookup. The mappings are one open-settings key, defaulting to B, and five unbound
 * radial-menu keys. registerAll appends them to the options' key mapping array and runs at most
 * once. keyMappingFor, entries and isForgeLoader only return registered data after registerAll has
 * run. findKeyConflict scans the live options array for another mapping with the same key and
 * modifier.
 */
package com.peldeto.controlflex.binding;

import com.peldeto.controlflex.access.KeyMappingAccess;
import com.peldeto.controlflex.platform.Services;
import com.peldeto.controlflex.util.ControlFlexLogger;
import com.mojang.blaze3d.platform.InputConstants;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.resources.Identifier;

public final class CustomKeyMappings {

    private CustomKeyMappings() {
    }

    public record Entry(String actionId, KeyMapping km) {
    }

    public static final KeyMapping.Category CATEGORY = KeyMapping.Category.register(
            Identifier.fromNamespaceAndPath("controlflex", "controlflex"));

    private static final Map<String, KeyMapping> byName = new LinkedHashMap<>();
    private static final List<Entry> entries = new ArrayList<>();
    private static boolean registered = false;
    private static boolean forgeLoader = false;

    public static void registerAll() {

        // The flag is set before the options check, so any later call returns here even when this
        // call skipped registration.
        if (registered) {
            return;
        }
        registered = true;

        Minecraft mc = Minecraft.getInstance();
        if (mc.options == null) {
            ControlFlexLogger.logWarning("[CustomKeyMappings] options not ready; registration skipped");
            return;
        }

        forgeLoader = Services.PLATFORM.isForgeFamily();

        List<KeyMapping> added = new ArrayList<>();

        KeyMapping openSettings = new KeyMapping(
                ActionId.stripControlFlexPrefix("controlflex:key.controlflex.open_settings"),
                InputConstants.KEY_B, CATEGORY);
        added.add(openSettings);
        // Radial keys 1 to 5 start unbound, so only a player's own choice gives them a key.
        for (int n = 1; n <= 5; n++) {
            added.add(new KeyMapping(
                    ActionId.stripControlFlexPrefix(ActionId.radialMenuOpenActionId(n)),
                    InputConstants.UNKNOWN.getValue(),
                    CATEGORY));
        }

        KeyMapping[] current = mc.options.keyMappings;
        // copyOf pads the new tail with nulls, which the next copy fills. For example, with 40
        // existing mappings the array grows to 46 and slots 40 to 45 hold the six new ones.
        KeyMapping[] merged = Arrays.copyOf(current, current.length + added.size());

        System.arraycopy(added.toArray(new KeyMapping[0]), 0,
                merged, current.length, added.size());
        mc.options.keyMappings = merged;

        // ids lines up index by index with added: slot 0 is open settings and slot n is radial key
        // n. Reordering either list would pair action ids with the wrong mappings.
        String[] ids = new String[6];
        ids[0] = "controlflex:key.controlflex.open_settings";
        for (int n = 1; n <= 5; n++) {
            ids[n] = ActionId.radialMenuOpenActionId(n);
        }
        for (int i = 0; i < added.size(); i++) {
            byName.put(added.get(i).getName(), added.get(i));
            entries.add(new Entry(ids[i], added.get(i)));
        }

        // shouldPersistImmediatelyOnRegister returns false, so the options are not saved here.
        if (shouldPersistImmediatelyOnRegister()) {
            mc.options.save();
        }

        ControlFlexLogger.logInfo("[CustomKeyMappings] registered " + added.size() + " keymappings");
    }

    /**
     * Whether the options are saved right after the custom KeyMappings are registered.
     */
    static boolean shouldPersistImmediatelyOnRegister() {
        return false;
    }

    public static KeyMapping keyMappingFor(String actionId) {
        if (!ActionId.isControlFlexOwnAction(actionId)) {
            return null;
        }
        // Strips the 12-character controlflex: prefix and looks up by KeyMapping name, so a hit
        // needs the mapping name to equal the rest of the id. This returns null before registerAll
        // has filled byName.
        return byName.get(actionId.substring("controlflex:".length()));
    }

    public static List<Entry> entries() {
        // Returns the live list itself, not a copy.
        return entries;
    }

    public static boolean isForgeLoader() {
        return forgeLoader;
    }

    /**
     * Another KeyMapping bound to the same key and modifier as {@code km}, or {@code null}.
     */
    public static KeyMapping findKeyConflict(KeyMapping km) {
        if (km == null || km.isUnbound()) {
            return null;
        }
        Minecraft mc = Minecraft.getInstance();
        if (mc.options == null || mc.options.keyMappings == null) {
            return null;
        }
        // Returns the first match in options order; the identity check keeps km from matching
        // itself.
        for (KeyMapping other : mc.options.keyMappings) {
            if (other == km || other.isUnbound()) {
                continue;
            }
            if (((KeyMappingAccess) other).controlflex$getKey().equals(((KeyMappingAccess) km).controlflex$getKey())
                    && Services.INPUT.getKeyModifier(other) == Services.INPUT.getKeyModifier(km)) {
                return other;
            }
        }
        return null;
    }
}
