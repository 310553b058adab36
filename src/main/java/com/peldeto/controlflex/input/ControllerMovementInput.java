package com.peldeto.controlflex.input;

import com.peldeto.controlflex.ControlFlex;
import com.peldeto.controlflex.binding.AnalogBindingResolver;
import com.peldeto.controlflex.binding.BindingRegistry;
import com.peldeto.controlflex.compat.MCCompat;
import com.peldeto.controlflex.compat.ModCompatManager;
import com.peldeto.controlflex.input.selection.GamepadSelector;
import com.peldeto.controlflex.util.ControlFlexLogger;

import java.util.LinkedHashSet;
import java.util.Set;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Options;
import net.minecraft.client.player.ClientInput;
import net.minecraft.world.phys.Vec2;

/**
 * Accepts input when the controller is enabled and analog movement is on.
 * In WASD vehicle mode the stick is translated into key presses instead of a move vector.
 */
public class ControllerMovementInput extends ClientInput {
    private final InputPoller poller;
    private final AnalogBindingResolver bindingResolver;
    private final MovementPolicyResolver policyResolver;
    private String lastDrivingModeLog = "";

    public ControllerMovementInput(InputPoller poller, AnalogBindingResolver bindingResolver, MovementPolicyResolver policyResolver) {
        this.poller = poller;
        this.bindingResolver = bindingResolver;
        this.policyResolver = policyResolver;
    }

    @Override
    public void tick() {
        // pendingWasdKeys is filled by tickInner in WASD vehicle mode. Apply it even when
        // tickInner returns early, then clear it so stale keys never carry into the next tick.
        try {
            tickInner();
        } finally {
            // Runs even when tickInner throws or returns early, so keys from a WASD tick are
            // always applied and never left pending for a later tick.
            VehicleWasdKeys.apply(pendingWasdKeys);
            // Resetting to an empty set means a tick that ends before reaching the WASD branch
            // applies no keys next time.
            pendingWasdKeys = Set.of();
        }
    }

    private void tickInner() {
        // Cleared first so every early return below leaves the player with no stick movement for
        // this tick.
        this.moveVector = Vec2.ZERO;
        if (!ControlFlex.isAnalogMovementEnabled()) return;
        if (!ControlFlex.isControllerEnabled()) return;
        var mc = Minecraft.getInstance();

        // don't move while a menu/chat is open
        if (MCCompat.getScreen(mc) != null) return;

        BindingRegistry registry = ControlFlex.getBindingRegistry();
        if (registry == null) return;

        String layer = registry.getActiveLayer();
        String side = bindingResolver.moveStickSide(layer);
        if (side != null && ControlFlex.isOverlayPhaseActive()) {
            OverlayStickResolver.OverlayStickModes modes = new OverlayStickResolver().resolve();
            ModCompatManager.StickSide stickSide = "left".equals(side) ? ModCompatManager.StickSide.LEFT
                    : ModCompatManager.StickSide.RIGHT;
            if (OverlayStickResolver.stickTakenByModOverride(modes, stickSide)) {
                // A mod override owns this stick; leave movement to it.
                return;
            }
        }

        // Skip the tick if the stick snapshot belongs to a controller other than the selected one.
        TickStickSnapshot tickSnap = poller.getTickSnapshot();
        GamepadSelector selector = ControlFlex.getGamepadSelector();
        String currentUid = (selector != null) ? selector.getCurrentUid() : null;
        // The check only skips when both ids are known; if either is null the snapshot is used as
        // is.
        if (tickSnap.selectedUid() != null && currentUid != null && !tickSnap.selectedUid().equals(currentUid)) {
            return;
        }

        AnalogBindingResolver.MoveResolution res = bindingResolver.resolveMove(
            layer, tickSnap.leftX(), tickSnap.leftY(), tickSnap.rightX(), tickSnap.rightY());

        if (!res.analog()) return;

        // All context fields are null, so this resolves the policy without any per-vehicle or
        // per-mount detail.
        MovementPolicy conn = policyResolver.resolve(new MovementPolicyContext(null, null, null, null));
        var driving = DrivingStateResolver.resolve(mc.player);
        MovementPolicy drivePolicy = ControlFlex.getDrivePolicy();
        MovementPolicy ridePolicy = ControlFlex.getRidePolicy();
        VehicleInputMode vehicleMode = DrivingInputModeResolver.resolve(mc.player);
        // Decide whether the stick is snapped to digital directions for this vehicle mode.
        boolean snap = VehicleQuantize.shouldQuantize(conn, vehicleMode,
                DrivingSnap.shouldSnap(conn, driving, drivePolicy, ridePolicy));

        logDrivingModeIfChanged(driving, conn, drivePolicy, ridePolicy, vehicleMode, snap);

        StickProcessor.Vec2 stick;
        if (snap) {
            // Each axis becomes -1, 0 or 1 with a 0.3 threshold.
            float forward = Math.abs(res.forward()) >= Thresholds.STICK_THRESHOLD ? Math.signum(res.forward()) : 0.0F;
            float left = Math.abs(res.left()) >= Thresholds.STICK_THRESHOLD ? Math.signum(res.left()) : 0.0F;
            stick = new StickProcessor.Vec2(left, forward);
        } else {
            // Default path: continuous stick, response curve only (no boundary snapping nor deadzone).
            float rawForward = res.forward();
            float rawLeft = res.left();
            stick = new StickProcessor.Vec2(rawLeft, rawForward);
            float rawMag = stick.length();
            // Guards the divide below; a near-zero stick keeps its raw value rather than dividing
            // by almost nothing.
            if (rawMag > 0.001F) {
                float mapped = ControlFlex.getCurrentStickTuning().movementResponseCurve.apply(rawMag);
                // Scaling both axes by mapped/rawMag keeps the direction and only changes length,
                // e.g. raw (0.3, 0.4) has length 0.5; if the curve maps 0.5 to 0.25 the scale is
                // 0.5 and the result is (0.15, 0.2).
                float scale = mapped / rawMag;
                stick = new StickProcessor.Vec2(stick.x() * scale, stick.y() * scale);
            }
        }

        if (vehicleMode == VehicleInputMode.WASD) {
            // Vehicle WASD mode: translate the stick into key presses instead of a move vector.
            pendingWasdKeys = wasdKeysFor(mc.options, stick);
            // moveVector stays zero here, so in WASD mode the vehicle moves only through the keys
            // applied in tick().
            return;
        }

        this.moveVector = new Vec2(stick.x(), stick.y());
    }

    private Set<KeyMapping> pendingWasdKeys = Set.of();

    private static Set<KeyMapping> wasdKeysFor(Options options, StickProcessor.Vec2 v) {
        Set<KeyMapping> keys = new LinkedHashSet<>(4);
        if (options == null) return keys;
        // Opposite directions are exclusive, so at most one key per axis and at most two keys in
        // total are pressed.
        if (v.y() > 0) keys.add(options.keyUp); else if (v.y() < 0) keys.add(options.keyDown);
        // Positive x presses keyLeft, matching the left-is-positive order used when the stick
        // vector is built.
        if (v.x() > 0) keys.add(options.keyLeft); else if (v.x() < 0) keys.add(options.keyRight);
        return keys;
    }

    private void logDrivingModeIfChanged(DrivingState driving,
                                         MovementPolicy conn,
                                         MovementPolicy drivePolicy,
                                         MovementPolicy ridePolicy,
                                         VehicleInputMode vehicleMode,
                                         boolean snap) {
        String veh = " veh=" + (vehicleMode == null ? "none" : vehicleMode.name());
        String line = switch (driving) {
            case VEHICLE -> "[DrivingMode] state=VEHICLE conn=" + conn + " drive=" + drivePolicy + " snap=" + snap + veh;
            case MOUNT -> "[DrivingMode] state=MOUNT conn=" + conn + " ride=" + ridePolicy + " snap=" + snap + veh;
            case NONE -> "[DrivingMode] state=NONE conn=" + conn + " snap=" + snap + veh;
        };
        // Only logs when the composed line differs from the last one, so a steady state logs once
        // rather than every tick.
        if (line.equals(lastDrivingModeLog)) return;
        lastDrivingModeLog = line;
        ControlFlexLogger.logInfo(line);
    }
}
