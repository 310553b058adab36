/*
 * Keeps a set of key mappings held down through the virtual keyboard injector. It presses each
 * mapping that has just become desired and releases each one that is no longer desired. Entries
 * are keyed by mapping name, so calling apply again with the same set injects nothing.
 */
package com.peldeto.controlflex.input;

import com.peldeto.controlflex.ControlFlex;
import com.peldeto.controlflex.access.KeyMappingAccess;
import com.peldeto.controlflex.binding.VirtualKbmManager;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.KeyMapping;

final class VehicleWasdKeys {

    private static final Map<String, KeyMapping> HELD = new LinkedHashMap<>();

    private VehicleWasdKeys() {}

    /**
     * When the manager or injector is missing, tracking is dropped without sending any releases. A
     * mapping that is already down for another reason is skipped and not tracked, so this class
     * never releases it.
     */
    static void apply(Set<KeyMapping> desired) {
        VirtualKbmManager manager = ControlFlex.getVirtualKbmManager();
        if (manager == null || manager.getInjector() == null) {
            HELD.clear();
            return;
        }

        HELD.entrySet().removeIf(e -> {
            if (desired.stream().anyMatch(m -> m.getName().equals(e.getKey()))) {
                return false;
            }
            manager.getInjector().releasePhysical(((KeyMappingAccess) e.getValue()).controlflex$getKey());
            return true;
        });

        for (KeyMapping mapping : desired) {
            if (HELD.containsKey(mapping.getName()) || mapping.isDown()) {
                continue;
            }
            manager.getInjector().pressPhysical(((KeyMappingAccess) mapping).controlflex$getKey());
            HELD.put(mapping.getName(), mapping);
        }

    }

    static void releaseAll() {
        apply(Set.of());
    }
}
