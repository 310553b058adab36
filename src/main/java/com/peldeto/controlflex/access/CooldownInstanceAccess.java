package com.peldeto.controlflex.access;

/**
 * Accessor for {@code ItemCooldowns.CooldownInstance} that exposes its tick fields.
 */
public interface CooldownInstanceAccess {
    /**
     * Tick values come straight from the cooldown instance; no conversion is applied here.
     */
    int controlflex$getStartTime();

    int controlflex$getEndTime();
}
