/*
 * Turns game events into gamepad vibration. playRumble expands a type, according to its per-type
 * mode, into one to three timed events on a queue. update, driven by onClientTick, plays them one
 * at a time through SDL3Manager and sends zero strength when each one's time runs out. Damage
 * amounts map to 0, 0.3, 0.6 or 1.0 intensity through three ordered thresholds. Local player
 * damage is handed to the client thread. On remote servers, damage goes through a
 * PendingDamageCorrelator, which calls back into playRumble.
 */
package com.peldeto.controlflex.input;

import com.peldeto.controlflex.input.selection.GamepadSelector;
import com.peldeto.controlflex.sdl.SDL3Manager;
import com.peldeto.controlflex.util.ControlFlexLogger;

import java.util.EnumMap;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.minecraft.client.Minecraft;
import net.minecraft.world.damagesource.DamageSource;

public class RumbleManager {
    private final SDL3Manager sdl3Manager;
    private GamepadSelector gamepadSelector;

    /**
     * Events wait here until update starts them; the concurrent queue lets playRumble offer events
     * while update polls, with no extra lock.
     */
    private final Queue<RumbleEvent> rumbleQueue = new ConcurrentLinkedQueue<>();
    private boolean rumbleEnabled = true;

    /**
     * The event now playing, or null. rumbleStartTime is the System.nanoTime stamp taken once SDL
     * accepted that event.
     */
    private RumbleEvent currentRumble = null;
    private long rumbleStartTime = 0;

    private final PendingDamageCorrelator remoteCorrelator;

    /**
     * Filled with each type's defaultMode here and in resetAll. playRumble falls back to PULSE for
     * a missing key, while getTypeMode falls back to the type's defaultMode.
     */
    private final Map<RumbleType, RumbleType.RumbleMode> typeMode = new EnumMap<>(RumbleType.class);

    // Default: [1.0, 4.0, 10.0] — any hit below 1.0 stays silent, below 4.0 at least LIGHT, etc.
    private float lightThreshold = 1.0f;
    private float mediumThreshold = 4.0f;
    private float heavyThreshold = 10.0f;

    /**
     * Restored by resetThresholds and compared exactly in hasUserModifications.
     */
    public static final float DEFAULT_LIGHT_THRESHOLD = 1.0f;
    public static final float DEFAULT_MEDIUM_THRESHOLD = 4.0f;
    public static final float DEFAULT_HEAVY_THRESHOLD = 10.0f;

    /** Max damage value on sliders — damage above is always HEAVY */
    public static final float MAX_DAMAGE = 20.0f;

    /** Minimum gap between adjacent thresholds */
    public static final float THRESHOLD_STEP = 0.5f;

    public RumbleManager() {
        this.sdl3Manager = SDL3Manager.getInstance();
        for (RumbleType type : RumbleType.values()) {
            typeMode.put(type, type.defaultMode);
        }

        // The correlator calls back here. Each callback classifies the source, scales by damage
        // and queues on the current gamepad, so the global switch and per-type modes in playRumble
        // still apply.
        this.remoteCorrelator = new PendingDamageCorrelator(new PendingDamageCorrelator.RumbleCallback() {
            @Override
            public boolean playDamageRumble(DamageSource source, float amount) {
                RumbleType type = RumbleType.classifyDamageSource(source);
                float scale = scaleIntensityByDamage(amount);
                // False reports that the amount was below lightThreshold and nothing was queued.
                if (scale <= 0f) return false;
                playRumble(type, getCurrentGamepadIndex(), scale);
                return true;
            }

            @Override
            public void playAbsorptionRumble(DamageSource source) {
                RumbleType type = RumbleType.classifyDamageSource(source);
                // With no amount available, absorption is scored as exactly lightThreshold, which
                // gives the light 0.3 while the thresholds stay ordered.
                float scale = scaleIntensityByDamage(lightThreshold);
                if (scale <= 0f) return;
                playRumble(type, getCurrentGamepadIndex(), scale);
            }

            @Override
            public void playFallbackRumble(float amount) {
                float scale = scaleIntensityByDamage(amount);
                if (scale <= 0f) return;
                // Without a source to classify, the fallback always uses DAMAGE_OTHER.
                playRumble(RumbleType.DAMAGE_OTHER, getCurrentGamepadIndex(), scale);
            }
        });
    }


    /**
     * Set gamepad selector for automatic index resolution.
     */
    public void setGamepadSelector(GamepadSelector selector) {
        this.gamepadSelector = selector;
    }

    /**
     * Get current gamepad index for runtime rumble playback.
     * Resolves the runtime index from {@link GamepadSelector}.
     * Falls back to 0 if gamepad connected but no selector, or -1 if none.
     */
    private int getCurrentGamepadIndex() {
        if (gamepadSelector != null) {
            // A negative runtime index passes straight through, and playRumble then skips
            // playback.
            return gamepadSelector.getCurrentRuntimeIndex();
        }
        // Fallback if no selector — assume first gamepad
        return sdl3Manager.getConnectedGamepadCount() > 0 ? 0 : -1;
    }

    /** Play rumble of given type (with default intensity). */
    public void playRumble(RumbleType type, int gamepadIndex) {
        playRumble(type, gamepadIndex, 1.0f);
    }

    /**
     * Play rumble of given type with runtime intensity multiplier.<br>
     * Queues one or more events according to the type's configured mode.
     *
     * @param type contextual rumble type
     * @param gamepadIndex gamepad index (-1 = no gamepad)
     * @param runtimeMultiplier runtime intensity multiplier [0.0;1.0]
     */
    public void playRumble(RumbleType type, int gamepadIndex, float runtimeMultiplier) {
        if (!rumbleEnabled) {
            ControlFlexLogger.logDebug("Rumble skipped: global disabled");
            return;
        }
        if (gamepadIndex < 0) {
            ControlFlexLogger.logDebug("Rumble skipped: no gamepad selected");
            return;
        }
        // Disabled, no gamepad and NONE all return before anything is queued, so the queue only
        // ever holds playable events.
        RumbleType.RumbleMode mode = typeMode.getOrDefault(type, RumbleType.RumbleMode.PULSE);
        if (mode == RumbleType.RumbleMode.NONE) {
            ControlFlexLogger.logDebug("Rumble skipped: type " + type.name() + " mode is NONE");
            return;
        }

        // Generate events based on mode, applying intensity multiplier
        switch (mode) {
            case PULSE -> {
                rumbleQueue.offer(new RumbleEvent(type, gamepadIndex, runtimeMultiplier));
            }
            case DOUBLE_TAP -> {
                // Example: a defaultDuration of 300 gives two 100 ms taps at full and 70%
                // strength. A 120 ms type would give 40 ms, so it is raised to the 50 ms floor.
                rumbleQueue.offer(new RumbleEvent(type, gamepadIndex, runtimeMultiplier, Math.max(50, type.defaultDuration / 3)));
                rumbleQueue.offer(new RumbleEvent(type, gamepadIndex, runtimeMultiplier * 0.7f, Math.max(50, type.defaultDuration / 3)));
            }
            case CRESCENDO -> {
                // Two halves, 30% then full strength; FADE below runs the same halves in reverse.
                rumbleQueue.offer(new RumbleEvent(type, gamepadIndex, runtimeMultiplier * 0.3f, type.defaultDuration / 2));
                rumbleQueue.offer(new RumbleEvent(type, gamepadIndex, runtimeMultiplier * 1.0f, type.defaultDuration / 2));
            }
            case SUSTAINED -> {
                // One event at twice the type's default length.
                rumbleQueue.offer(new RumbleEvent(type, gamepadIndex, runtimeMultiplier, type.defaultDuration * 2));
            }
            case FADE -> {
                rumbleQueue.offer(new RumbleEvent(type, gamepadIndex, runtimeMultiplier * 1.0f, type.defaultDuration / 2));
                rumbleQueue.offer(new RumbleEvent(type, gamepadIndex, runtimeMultiplier * 0.3f, type.defaultDuration / 2));
            }
            case HEARTBEAT -> {
                // Three quarter-length beats at 1.0, 0.5 and 0.8 of the multiplier, each at least
                // 50 ms; 400 ms gives three 100 ms beats.
                int beatDur = Math.max(50, type.defaultDuration / 4);
                rumbleQueue.offer(new RumbleEvent(type, gamepadIndex, runtimeMultiplier, beatDur));
                rumbleQueue.offer(new RumbleEvent(type, gamepadIndex, runtimeMultiplier * 0.5f, beatDur));
                rumbleQueue.offer(new RumbleEvent(type, gamepadIndex, runtimeMultiplier * 0.8f, beatDur));
            }
            // Any other mode plays as a single default-length event.
            default -> {
                rumbleQueue.offer(new RumbleEvent(type, gamepadIndex, runtimeMultiplier));
            }
        }
        ControlFlexLogger.logDebug("Rumble queued: " + type.name() + " gamepad=" + gamepadIndex + " mode=" + mode + " runtime=" + runtimeMultiplier);
    }

    /**
     * Play rumble directly, bypassing the event queue.
     * Does nothing if global rumble is disabled or the type's mode is NONE.
     * @return true if playRumble called successfully (SDL accepted the command)
     */
    public boolean playRumbleDirect(RumbleType type, int gamepadIndex) {
        // Sends the type's base strengths at once, ignoring the runtime multiplier, the mode's
        // event shape and the queue. The mode is only checked for NONE.
        if (!rumbleEnabled) return false;
        if (!sdl3Manager.isInitialized()) {
            ControlFlexLogger.logWarning("RumbleDirect: SDL3 not initialized");
            return false;
        }
        if (gamepadIndex < 0 || sdl3Manager.getConnectedGamepadCount() == 0) {
            ControlFlexLogger.logWarning("RumbleDirect: no gamepad selected or connected");
            return false;
        }

        RumbleType.RumbleMode mode = typeMode.getOrDefault(type, RumbleType.RumbleMode.PULSE);
        if (mode == RumbleType.RumbleMode.NONE) {
            return false;
        }

        // Calculate values directly — without event queue
        int lowFreq = (int)(type.lowFrequency * 0xFFFF);
        int highFreq = (int)(type.highFrequency * 0xFFFF);

        ControlFlexLogger.logInfo("RumbleDirect: type=" + type.name() + " lowFreq=" + lowFreq +
                " highFreq=" + highFreq + " duration=" + type.defaultDuration +
                " mode=" + mode);

        boolean result = sdl3Manager.rumble(gamepadIndex, lowFreq, highFreq, type.defaultDuration);
        ControlFlexLogger.logInfo("RumbleDirect result: " + result);
        return result;
    }

    /**
     * Test rumble with user-defined mode and intensity.<br>
     * Mode and intensity params are from template, not from per-type map.
     */
    public void testRumbleWithModeAndIntensity(RumbleType.RumbleMode mode, int intensityLevel) {
        if (!sdl3Manager.isInitialized() || sdl3Manager.getConnectedGamepadCount() == 0) {
            return;
        }
        if (mode == RumbleType.RumbleMode.NONE) return;

        // Use TEST type as base for frequencies, but override mode and intensity
        RumbleType testType = RumbleType.TEST;

        // Apply intensity multiplier
        float intensity;
        // Intensity level 0, 1 or 2 maps to 0.3, 0.6 or 1.0; any other value uses 0.6.
        switch (intensityLevel) {
            case 0 -> intensity = 0.3f;  // LIGHT
            case 1 -> intensity = 0.6f;  // MEDIUM
            case 2 -> intensity = 1.0f;  // STRONG
            default -> intensity = 0.6f;
        }

        // Build events based on user mode
        RumbleType.RumbleMode prevMode = typeMode.getOrDefault(testType, RumbleType.RumbleMode.PULSE);
        // playRumble only queues events and copies the mode's shape into them at once, so putting
        // the previous mode back right after the call does not change the test.
        typeMode.put(testType, mode); // Temporarily override mode for test

        playRumble(testType, getCurrentGamepadIndex(), intensity);

        // Restore original mode
        typeMode.put(testType, prevMode);
    }

    public void onClientTick() {
        update();
    }

    // Called every tick

    public void update() {
        // While disabled or before SDL is initialized, the queue and current event are left as
        // they are.
        if (!rumbleEnabled || !sdl3Manager.isInitialized()) return;

        // Check current rumble — stop if over
        if (currentRumble != null) {
            // Checked only when update runs, so an event lasts until the first call at or after
            // its duration.
            long elapsedMs = (System.nanoTime() - rumbleStartTime) / 1_000_000L;
            if (elapsedMs >= currentRumble.duration) {
                // Zero strengths end the vibration before the next event is taken in the same
                // call, so a mode's events play back to back.
                sdl3Manager.rumble(currentRumble.gamepadIndex, 0, 0, 0); // stop
                currentRumble = null;
            }
        }

        // Take next from queue
        if (currentRumble == null && !rumbleQueue.isEmpty()) {
            // Only one event is started per call; the rest wait for later calls.
            currentRumble = rumbleQueue.poll();
            startRumble(currentRumble);
        }
    }

    private void startRumble(RumbleEvent event) {
        // Apply event intensity (runtime multiplier scaled by mode)
        float intensity = event.intensity;
        // Example: a type frequency of 1.0 at intensity 0.6 gives (int)(0.6 * 65535) = 39321.
        int lowFreq = (int)(event.type.lowFrequency * intensity * 0xFFFF);
        int highFreq = (int)(event.type.highFrequency * intensity * 0xFFFF);

        ControlFlexLogger.logInfo("startRumble: type=" + event.type.name() +
                " lowFreq=" + lowFreq + " highFreq=" + highFreq +
                " duration=" + event.duration + " gamepad=" + event.gamepadIndex);

        boolean success = sdl3Manager.rumble(event.gamepadIndex, lowFreq, highFreq, event.duration);

        if (success) {
            rumbleStartTime = System.nanoTime();
            ControlFlexLogger.logInfo("Rumble started: " + event.type.name() + " intensity=" + intensity);
        } else {
            ControlFlexLogger.logWarning("Rumble FAILED: " + event.type.name() + " (SDL_RumbleGamepad returned false)");
            // A rejected event is dropped, so the next update moves on to the next queued event.
            currentRumble = null;
        }
    }

    /**
     * Stop all rumble immediately.
     */
    public void stopAllRumble() {
        // The stop goes only to the gamepad resolved now; the queue is cleared whether or not one
        // is connected.
        int idx = getCurrentGamepadIndex();
        if (sdl3Manager.getConnectedGamepadCount() > 0 && idx >= 0) {
            sdl3Manager.rumble(idx, 0, 0, 0);
        }
        rumbleQueue.clear();
        currentRumble = null;
    }

    /**
     * Play rumble by test type.
     */
    public void testRumble() {
        if (sdl3Manager.getConnectedGamepadCount() > 0) {
            playRumble(RumbleType.TEST, getCurrentGamepadIndex());
        }
    }

    // Settings


    public void setRumbleEnabled(boolean enabled) {
        this.rumbleEnabled = enabled;
        // Disabling also clears the queue and current event, so nothing left over plays when
        // rumble is turned back on.
        if (!enabled) stopAllRumble();
    }

    public boolean isRumbleEnabled() {
        return rumbleEnabled;
    }


    public void setTypeMode(RumbleType type, RumbleType.RumbleMode mode) {
        typeMode.put(type, mode);
    }

    public RumbleType.RumbleMode getTypeMode(RumbleType type) {
        return typeMode.getOrDefault(type, type.defaultMode);
    }

    // Damage thresholds for vibration

    public void setLightThreshold(float threshold) {
        this.lightThreshold = threshold;
        validateThresholds();
    }

    public float getLightThreshold() { return lightThreshold; }

    public void setMediumThreshold(float threshold) {
        this.mediumThreshold = threshold;
        validateThresholds();
    }

    public float getMediumThreshold() { return mediumThreshold; }

    public void setHeavyThreshold(float threshold) {
        this.heavyThreshold = threshold;
        validateThresholds();
    }

    public float getHeavyThreshold() { return heavyThreshold; }


    /**
     * Sets the defaults without validateThresholds, since they are already ordered with the
     * required gaps.
     */
    public void resetThresholds() {
        this.lightThreshold = DEFAULT_LIGHT_THRESHOLD;
        this.mediumThreshold = DEFAULT_MEDIUM_THRESHOLD;
        this.heavyThreshold = DEFAULT_HEAVY_THRESHOLD;
    }


    public void resetAll() {
        resetThresholds();
        this.rumbleEnabled = true;
        for (RumbleType type : RumbleType.values()) {
            typeMode.put(type, type.defaultMode);
        }
    }

    /**
     * Check whether at least one setting differs from default.
     */
    public boolean hasUserModifications() {
        if (!rumbleEnabled) return true;
        if (lightThreshold != DEFAULT_LIGHT_THRESHOLD) return true;
        if (mediumThreshold != DEFAULT_MEDIUM_THRESHOLD) return true;
        if (heavyThreshold != DEFAULT_HEAVY_THRESHOLD) return true;
        for (RumbleType type : RumbleType.values()) {
            RumbleType.RumbleMode current = typeMode.getOrDefault(type, type.defaultMode);
            if (current != type.defaultMode) return true;
        }
        return false;
    }


    /**
     * Example: light 0, medium 0.5, heavy 0.5. The downward pass gives medium 0 and light -0.5,
     * and light is raised back to 0. The upward pass then gives medium 0.5 and heavy 1.0. Each
     * setter calls this, so a change to one threshold can move the others.
     */
    public void validateThresholds() {
        // Clamp to [0.0; MAX_DAMAGE] with minimum step gap
        lightThreshold = Math.max(0.0f, Math.min(MAX_DAMAGE - THRESHOLD_STEP * 2, lightThreshold));
        mediumThreshold = Math.max(THRESHOLD_STEP, Math.min(MAX_DAMAGE - THRESHOLD_STEP, mediumThreshold));
        heavyThreshold = Math.max(THRESHOLD_STEP, Math.min(MAX_DAMAGE, heavyThreshold));

        // Ensure ascending order with minimum THRESHOLD_STEP gap
        if (mediumThreshold >= heavyThreshold) {
            mediumThreshold = heavyThreshold - THRESHOLD_STEP;
        }
        if (lightThreshold >= mediumThreshold) {
            lightThreshold = mediumThreshold - THRESHOLD_STEP;
        }
        // Re-clamp after adjustments
        if (lightThreshold < 0) lightThreshold = 0;
        if (mediumThreshold < lightThreshold + THRESHOLD_STEP) {
            mediumThreshold = lightThreshold + THRESHOLD_STEP;
        }
        if (heavyThreshold < mediumThreshold + THRESHOLD_STEP) {
            heavyThreshold = mediumThreshold + THRESHOLD_STEP;
        }
    }


    public float scaleIntensityByDamage(float damageAmount) {
        // With the defaults, 0.5 gives 0, 3.0 gives 0.3, 4.0 gives 0.6, and 12 gives 1.0.
        if (damageAmount >= heavyThreshold) return 1.0f;   // Heavy damage — full intensity
        if (damageAmount >= mediumThreshold) return 0.6f;  // Medium damage — reduced
        if (damageAmount >= lightThreshold) return 0.3f;   // Light damage — weak
        return 0.0f;                                        // Below threshold — no vibration
    }


    public void onPlayerDamage(net.minecraft.world.entity.LivingEntity entity, net.minecraft.world.damagesource.DamageSource source, float amount) {
        // Only players pass; the UUID is captured so the check against the local player can run
        // later on the client thread that mc.execute schedules.
        if (entity instanceof net.minecraft.world.entity.player.Player player) {
            java.util.UUID playerUuid = player.getUUID();
            Minecraft mc = Minecraft.getInstance();
            mc.execute(() -> handleLocalPlayerDamage(playerUuid, source, amount));
        }
    }

    private void handleLocalPlayerDamage(java.util.UUID playerUuid, net.minecraft.world.damagesource.DamageSource source, float amount) {
        Minecraft mc = Minecraft.getInstance();
        var localPlayer = mc.player;
        // Damage to other players, or with no local player, is ignored.
        if (localPlayer == null || !playerUuid.equals(localPlayer.getUUID())) return;

        RumbleType type = RumbleType.classifyDamageSource(source);
        float damageScale = scaleIntensityByDamage(amount);
        if (damageScale <= 0f) return;
        playRumble(type, getCurrentGamepadIndex(), damageScale);
        // Called only after a rumble was queued, so hits below the threshold are never marked as
        // handled.
        remoteCorrelator.markDamageRumbleHandled(localPlayer.tickCount);
    }


    public void stageRemoteDamageSource(net.minecraft.world.damagesource.DamageSource source) {
        Minecraft mc = Minecraft.getInstance();
        // Remote-only path: skipped when the client hosts its own local server or has no player,
        // and while rumble is off.
        if (!rumbleEnabled || mc.isLocalServer() || mc.player == null) return;
        remoteCorrelator.stageRemoteDamageSource(source, mc.player.tickCount);
    }


    public boolean tryConsumeRemoteDamage(float amount) {
        Minecraft mc = Minecraft.getInstance();
        if (!rumbleEnabled || mc.isLocalServer() || mc.player == null) return false;
        return remoteCorrelator.tryConsumeRemoteDamage(amount, mc.player.tickCount);
    }


    public void tryConsumeRemoteDamageAbsorptionOnly() {
        Minecraft mc = Minecraft.getInstance();
        if (!rumbleEnabled || mc.isLocalServer() || mc.player == null) return;
        remoteCorrelator.tryConsumeRemoteDamageAbsorptionOnly(mc.player.tickCount);
    }

    public boolean hasPendingRemoteSource() {
        return remoteCorrelator.hasPendingRemoteSource();
    }

    public PendingDamageCorrelator getCorrelator() {
        return remoteCorrelator;
    }


    /**
     * Feeds current health and tick count to the correlator on each call; without a player it
     * resets the correlator instead.
     */
    public void tickHealthMonitor() {
        if (!rumbleEnabled) return;
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null) {
            remoteCorrelator.reset();
            return;
        }
        remoteCorrelator.tick(mc.player.getHealth(), mc.player.tickCount);
    }


    /**
     * Fixed description of one queued vibration; the three-argument constructor takes the type's
     * defaultDuration as its length.
     */
    private static class RumbleEvent {
        public final RumbleType type;
        public final int gamepadIndex;
        public final int duration;
        /** Intensity — runtime multiplier scaled by mode */
        public final float intensity;

        public RumbleEvent(RumbleType type, int gamepadIndex, float intensity) {
            this.type = type;
            this.gamepadIndex = gamepadIndex;
            this.duration = type.defaultDuration;
            this.intensity = intensity;
        }

        public RumbleEvent(RumbleType type, int gamepadIndex, float intensity, int duration) {
            this.type = type;
            this.gamepadIndex = gamepadIndex;
            this.duration = duration;
            this.intensity = intensity;
        }
    }
}
