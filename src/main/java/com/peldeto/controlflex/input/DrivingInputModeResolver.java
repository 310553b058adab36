/*
 * Finds the vehicle input mode for a player who is riding something, taken from the entry the
 * state-adaptation service reports as active. It returns null when there is no player, no vehicle,
 * no service, no active entry, or the active entry is not a driving entry.
 */
package com.peldeto.controlflex.input;

import com.peldeto.controlflex.ControlFlex;
import com.peldeto.controlflex.binding.StateAdaptationService;
import com.peldeto.controlflex.binding.StateEntryRef;
import com.peldeto.controlflex.compat.StateType;

import net.minecraft.client.player.LocalPlayer;

import org.jetbrains.annotations.Nullable;

public final class DrivingInputModeResolver {

    private DrivingInputModeResolver() {}

    @Nullable
    public static VehicleInputMode resolve(@Nullable LocalPlayer player) {
        if (player == null || player.getVehicle() == null) return null;
        // The riding check is already done here, so riding is always true; resolveActive takes the
        // service and flag as parameters and needs no player.
        return resolveActive(ControlFlex.getStateAdaptationService(), true);
    }

    @Nullable
    static VehicleInputMode resolveActive(@Nullable StateAdaptationService service, boolean riding) {
        if (!riding || service == null) return null;
        StateEntryRef active = service.active();
        // An active entry of any other type yields null, so only driving entries can supply an
        // input mode.
        if (active != null && active.entry().type == StateType.DRIVING) {
            return active.entry().inputMode;
        }
        return null;
    }
}
