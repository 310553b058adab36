package com.peldeto.controlflex.access;

import java.util.Map;

import net.minecraft.resources.Identifier;

/**
 * Accessor for {@code ItemCooldowns} that exposes the internal cooldown map.
 */
public interface ItemCooldownsAccess {
    /**
     * The value type is left as a wildcard; entries can be cast to CooldownInstanceAccess to read
     * their ticks.
     */
    Map<Identifier, ?> controlflex$getCooldowns();
}
