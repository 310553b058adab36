/*
 * Sorts what the local player directly controls into a DrivingState, using MCCompat's vehicle and
 * mount checks on the controlled entity.
 */
package com.peldeto.controlflex.input;

import com.peldeto.controlflex.compat.MCCompat;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.entity.Entity;

import org.jetbrains.annotations.Nullable;

public final class DrivingStateResolver {

    private DrivingStateResolver() {}

    public static DrivingState resolve(@Nullable LocalPlayer player) {
        if (player == null) return DrivingState.NONE;
        Entity driven = player.getControlledVehicle();
        if (driven == null) return DrivingState.NONE;
        // The vehicle check comes first, so an entity that passes both checks counts as VEHICLE;
        // one that passes neither counts as NONE.
        if (MCCompat.isVehicleKind(driven)) return DrivingState.VEHICLE;
        if (MCCompat.isMountKind(driven))   return DrivingState.MOUNT;
        return DrivingState.NONE;
    }
}
