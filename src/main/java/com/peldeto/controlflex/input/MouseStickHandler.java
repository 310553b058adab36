package com.peldeto.controlflex.input;

import com.peldeto.controlflex.ControlFlex;
import com.peldeto.controlflex.api.ICameraLookConsumer;
import com.peldeto.controlflex.binding.ActionBinding;
import com.peldeto.controlflex.binding.AnalogBindingResolver;
import com.peldeto.controlflex.binding.BindingRegistry;
import com.peldeto.controlflex.bridge.MixinBridges;
import com.peldeto.controlflex.compat.CameraLookConsumerRegistry;
import com.peldeto.controlflex.compat.MCCompat;
import com.peldeto.controlflex.compat.ModCompatManager;
import com.peldeto.controlflex.util.ControlFlexLogger;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.util.Mth;

/** Turns look-stick input into camera rotation, with adjustable sensitivity, multiplier and Y inversion. */
public class MouseStickHandler {
    private final Minecraft mc;
    private final InputPoller inputPoller;
    private final AnalogBindingResolver analogResolver;

    private float sensitivity = 40.0f;
    private float multiplier = 1.0f;
    private boolean invertY = false;
    private CameraMode cameraMode = CameraMode.SIMULATE;

    /** Smoothing state for RAW_DIRECT, reset on every mode change. */
    private final float[] smoothState = new float[]{0f, 0f};

    /**
     * True when vanilla {@code Options.smoothCamera} was switched off by us on
     * entering SIMULATE. On leaving SIMULATE it is turned back on, unless the
     * user has already re-enabled it. See setCameraMode().
     */
    private boolean smoothCameraOverridden = false;

    // When set, applyCamera does nothing.
    private boolean disabled = false;

    public MouseStickHandler(InputPoller inputPoller, AnalogBindingResolver analogResolver) {
        this.mc = Minecraft.getInstance();
        this.inputPoller = inputPoller;
        this.analogResolver = analogResolver;
    }

    public void setDisabled(boolean disabled) {
        this.disabled = disabled;
    }

    /** Exponentially smoothed game-time delta, so single slow frames don't make the view jump. */
    private float smoothedDt = 0.26f;
    private static final float DT_SMOOTH_ALPHA = 0.15f;

    public static final float SENSITIVITY_MIN = 1.0f;
    public static final float SENSITIVITY_MAX = 100.0f;

    /**
     * Applies the look stick as simulated mouse motion (SIMULATE) or as a direct yaw/pitch change.
     */
    public void applyCamera() {
        if (disabled) return;
        // No camera movement while any screen is open.
        if (MCCompat.getScreen(mc) != null) return;
        if (ControlFlex.isOverlayPhaseActive()) {
            // A mod override has taken the stick that carries the overlay look bindings.
            if (overlayLookAxesOverridden()) return;
            // Look shares an axis with the overlay cursor; the cursor gets that stick.
            if (cursorOccupiesAnyLookAxis()) return;
        }
        LocalPlayer player = mc.player;
        if (player == null) return;

        ControllerState state = inputPoller.getControllerState();
        // While an overlay is open, look bindings are read from the "overlay" layer.
        String layer = ControlFlex.isOverlayPhaseActive()
                ? "overlay" : ControlFlex.getBindingRegistry().getActiveLayer();

        float[] look = analogResolver.resolveLook(layer, state);
        float rawX = look[0];
        float rawY = look[1];
        if (rawX == 0f && rawY == 0f) return;

        // Clamp to the unit circle, then apply the camera response curve to the length.
        StickProcessor.Vec2 clamped = StickProcessor.clampLength(new StickProcessor.Vec2(rawX, rawY));
        // A stick pushed past the unit circle is shortened first, so the curve only ever sees a
        // length of at most 1.
        double len = clamped.length();
        // Lengths at or below 0.001 skip the curve, which also avoids dividing by a near-zero
        // length when computing scale.
        if (len > 0.001) {
            StickResponseCurve responseCurve = ControlFlex.getCurrentStickTuning().cameraResponseCurve;
            double processedLen = responseCurve.apply((float) len);
            // Scaling both axes by the same ratio keeps the stick direction and changes only its
            // magnitude, e.g. length 0.5 mapped to 0.25 halves x and y.
            double scale = processedLen / len;
            rawX = (float) (clamped.x() * scale);
            rawY = (float) (clamped.y() * scale);
        }

        float rawDt = this.mc.getDeltaTracker().getGameTimeDeltaTicks();
        // With alpha 0.15, a steady dt of 1.0 starting from 0.26 moves to 0.371 after one frame,
        // so a single spike moves the result only 15% of the way.
        smoothedDt = DT_SMOOTH_ALPHA * rawDt + (1f - DT_SMOOTH_ALPHA) * smoothedDt;
        float deltaFrameTime = smoothedDt;
        float yawDelta = lookDelta(rawX, sensitivity, multiplier, deltaFrameTime);
        float pitchDelta = lookDelta(rawY, sensitivity, multiplier, deltaFrameTime);

        // SIMULATE goes through the mouse handler; while the window is unfocused, turn the player directly instead.
        CameraMode effectiveMode = (cameraMode == CameraMode.SIMULATE && !mc.isWindowActive())
                ? CameraMode.PLAYER_DIRECT : cameraMode;

        // Outside SIMULATE, a registered consumer may take the look delta and skip the built-in rotation.
        if (effectiveMode != CameraMode.SIMULATE) {
            // Consumers are asked in registry order and the first one returning true ends the
            // frame; a consumer that throws is logged and the next one is still asked.
            for (ICameraLookConsumer consumer : CameraLookConsumerRegistry.get()) {
                try {
                    if (consumer.consumeLook(yawDelta, pitchDelta)) return;
                } catch (Throwable t) {
                    ControlFlexLogger.logWarning(
                        "[MouseStickHandler] cameraLookConsumer threw, skipped: " + t);
                }
            }
        }

        // PLAYER_DIRECT and any other mode fall through to the default branch.
        switch (effectiveMode) {
            case SIMULATE       -> applyViaMouseHandler(player, yawDelta, pitchDelta);
            case RAW_DIRECT     -> applyViaDirectSmooth(player, yawDelta, pitchDelta);
            default             -> applyViaPlayerTurn(player, yawDelta, pitchDelta);
        }
    }

    /**
     * {@code true} when an overlay look binding sits on a stick that the active
     * mod override has taken for itself.
     */
    private boolean overlayLookAxesOverridden() {
        BindingRegistry reg = ControlFlex.getBindingRegistry();
        if (reg == null) return false;
        OverlayStickResolver.OverlayStickModes modes = new OverlayStickResolver().resolve();
        for (String lookAction : new String[]{"look_up", "look_down", "look_left", "look_right"}) {
            ActionBinding b = reg.getEffectiveBinding(lookAction, "overlay");
            if (b == null || !b.isBound() || b.getControllerButtons().isEmpty()) continue;
            // Only the first controller button of each binding decides its axis.
            String axis = AxisValueResolver.axisOf(b.getControllerButtons().get(0));
            if (axis == null) continue;
            // Any axis name that does not start with "left" is treated as the right stick.
            ModCompatManager.StickSide side = axis.startsWith("left")
                    ? ModCompatManager.StickSide.LEFT : ModCompatManager.StickSide.RIGHT;
            if (OverlayStickResolver.stickTakenByModOverride(modes, side)) return true;
        }
        return false;
    }

    /**
     * {@code true} when any overlay cursor action and any overlay look action
     * are bound to the same stick axis.
     */
    private boolean cursorOccupiesAnyLookAxis() {
        BindingRegistry reg = ControlFlex.getBindingRegistry();
        if (reg == null) return false;
        for (String action : new String[]{"cursor_navi_right", "cursor_navi_left", "cursor_navi_up", "cursor_navi_down"}) {
            ActionBinding b = reg.getEffectiveBinding(action, "overlay");
            if (b == null || !b.isBound() || b.getControllerButtons().isEmpty()) continue;
            String cursorAxis = AxisValueResolver.axisOf(b.getControllerButtons().get(0));
            if (cursorAxis == null) continue;
            for (String lookAction : new String[]{"look_right", "look_left", "look_up", "look_down"}) {
                ActionBinding look = reg.getEffectiveBinding(lookAction, "overlay");
                if (look != null && look.isBound() && !look.getControllerButtons().isEmpty()
                        && cursorAxis.equals(AxisValueResolver.axisOf(look.getControllerButtons().get(0)))) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Rotates the player via {@code player.turn}, then notifies the vehicle. */
    private void applyViaPlayerTurn(LocalPlayer player, float yawDelta, float pitchDelta) {
        if (invertY) {
            pitchDelta = -pitchDelta;
        }
        // Pitch clamping here is left to player.turn.
        player.turn(yawDelta, pitchDelta);

        if (player.getVehicle() != null) {
            player.getVehicle().onPassengerTurned(player);
        }
    }

    /**
     * SIMULATE: adds the look delta to the mouse handler's accumulated movement, so vanilla
     * applies it like real mouse input, including its smooth camera handling.
     */
    private void applyViaMouseHandler(LocalPlayer player, float yawDelta, float pitchDelta) {
        // Same factor vanilla multiplies mouse movement by; dividing by it undoes the mouse sensitivity.
        double mouseSensitivity = mc.options.sensitivity().get() * 0.6 + 0.2;
        double mouseFactor = mouseSensitivity * mouseSensitivity * mouseSensitivity * 8.0;
        // Matches vanilla's spyglass case, which drops the factor of 8, so the same stick turns
        // the scoped view the same angle.
        if (mc.options.getCameraType().isFirstPerson() && player.isScoping()) mouseFactor = mouseSensitivity * mouseSensitivity * mouseSensitivity;
        // A floor keeps the division below finite when the sensitivity slider is at its lowest.
        if (mouseFactor < 1e-6) mouseFactor = 1e-6;

        // Vanilla inverts the accumulated Y itself when invertMouseY is on, so flip again to cancel it;
        // our own invertY then applies on top.
        boolean mcInvertY = mc.options.invertMouseY().get();
        // XOR: with both inversions on, the written Y is left as is and vanilla's own flip
        // produces the inverted result the user asked for.
        boolean writePitchInverted = invertY ^ mcInvertY;
        double dx = yawDelta / mouseFactor;
        double dy = pitchDelta / mouseFactor;
        if (writePitchInverted) {
            dy = -dy;
        }
        MixinBridges.setAccumulatedDX(mc.mouseHandler, MixinBridges.getAccumulatedDX(mc.mouseHandler) + dx);
        MixinBridges.setAccumulatedDY(mc.mouseHandler, MixinBridges.getAccumulatedDY(mc.mouseHandler) + dy);
        ControlFlexLogger.logDebug("[MouseStickHandler.simulateMouse] yaw={} pitch={} f1={} mcInvertY={} scoping={} smoothCamera={}",
                yawDelta, pitchDelta, mouseFactor, mcInvertY, player.isScoping(), mc.options.smoothCamera);
    }

    /**
     * RAW_DIRECT: smooths the delta with {@link DirectSmoothMath} and writes yaw/pitch
     * straight to the player, with pitch clamped to [-90, 90].
     */
    private void applyViaDirectSmooth(LocalPlayer player, float yawDelta, float pitchDelta) {
        if (invertY) {
            pitchDelta = -pitchDelta;
        }
        boolean scoping = mc.options.getCameraType().isFirstPerson() && player.isScoping();
        // smoothState is updated in place by this call and carries over between frames until
        // setCameraMode resets it.
        float[] out = DirectSmoothMath.step(yawDelta, pitchDelta, smoothedDt, scoping, smoothState, true);
        float newYaw = player.getYRot() + out[0];
        float newPitch = Mth.clamp(player.getXRot() + out[1], -90.0f, 90.0f);

        // Setting the previous rotation too makes the frame render at the new angle instead of
        // interpolating from the old one.
        player.yRotO = newYaw;
        player.xRotO = newPitch;
        player.setYRot(newYaw);
        player.setXRot(newPitch);

        if (player.getVehicle() != null) {
            player.getVehicle().onPassengerTurned(player);
        }
    }

    /** Non-finite input resets to default; otherwise clamps to [SENSITIVITY_MIN, SENSITIVITY_MAX]. */
    public static float clampSensitivity(float raw) {
        // 40.0 is the same default the field starts with.
        if (!Float.isFinite(raw)) return 40.0f;
        return Math.max(SENSITIVITY_MIN, Math.min(SENSITIVITY_MAX, raw));
    }

    /** Snaps to 0.1 step and clamps to [1.0, 10.0]; fixes non-finite to 1.0. */
    public static float clampMultiplier(float raw) {
        if (!Float.isFinite(raw)) return 1.0f;
        // Rounds half up to one decimal, e.g. 2.35 becomes 2.4 and 0.04 becomes 0.0 before the
        // clamp lifts it to 1.0.
        float snapped = Math.round(raw * 10.0f) / 10.0f;
        return Math.max(1.0f, Math.min(10.0f, snapped));
    }

    /** Per-frame view delta for a stick axis: {@code stickValue * sensitivity * multiplier * deltaFrameTime}. */
    public static float lookDelta(float stick, float sensitivity, float multiplier, float deltaFrameTime) {
        // Example: stick 0.5, sensitivity 40, multiplier 1 and dt 0.26 give a 5.2 degree turn.
        return stick * sensitivity * multiplier * deltaFrameTime;
    }

    public float getSensitivity() { return sensitivity; }
    public void setSensitivity(float sensitivity) { this.sensitivity = clampSensitivity(sensitivity); }

    public float getMultiplier() { return multiplier; }
    public void setMultiplier(float multiplier) { this.multiplier = clampMultiplier(multiplier); }

    public boolean isInvertY() { return invertY; }
    public void setInvertY(boolean invertY) { this.invertY = invertY; }

    public boolean isSimulateMouse() { return cameraMode == CameraMode.SIMULATE; }

    public CameraMode getCameraMode() { return cameraMode; }

    /**
     * Sets the camera mode; resets the RAW_DIRECT smoothing state on change.
     *
     * <p>Entering SIMULATE switches vanilla {@link net.minecraft.client.Options#smoothCamera}
     * off if it was on, and remembers that. Leaving SIMULATE turns it back on only if we
     * switched it off and the user has not turned it on again in the meantime.
     */
    public void setCameraMode(CameraMode mode) {
        // Repeating the current mode neither resets smoothing nor touches smoothCamera.
        if (mode == cameraMode) return;
        cameraMode = mode;
        // Leftover smoothing from an earlier RAW_DIRECT session would otherwise bleed into the
        // first frames after switching back.
        smoothState[0] = 0f;
        smoothState[1] = 0f;
        if (mode == CameraMode.SIMULATE) {
            // Switch smoothCamera off and remember to restore it later.
            if (mc.options.smoothCamera) {
                mc.options.smoothCamera = false;
                smoothCameraOverridden = true;
                ControlFlexLogger.logDebug("[MouseStickHandler.setCameraMode] SIMULATE, smoothCamera was on, override flag set");
            } else {
                // Already off: nothing to restore when leaving SIMULATE.
                smoothCameraOverridden = false;
                ControlFlexLogger.logDebug("[MouseStickHandler.setCameraMode] SIMULATE, smoothCamera was already off");
            }
        } else if (smoothCameraOverridden) {
            // Leaving SIMULATE: restore only if it is still off.
            if (!mc.options.smoothCamera) {
                mc.options.smoothCamera = true;
                ControlFlexLogger.logDebug("[MouseStickHandler.setCameraMode] left SIMULATE, smoothCamera restored");
            } else {
                ControlFlexLogger.logDebug("[MouseStickHandler.setCameraMode] left SIMULATE, user re-enabled smoothCamera, skip restore");
            }
            smoothCameraOverridden = false;
        }
    }

    /** Whether smoothCamera is currently switched off by us. */
    public boolean isSmoothCameraOverridden() {
        return smoothCameraOverridden;
    }

}
