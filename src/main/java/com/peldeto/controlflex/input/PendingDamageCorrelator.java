package com.peldeto.controlflex.input;

import net.minecraft.world.damagesource.DamageSource;

public class PendingDamageCorrelator {

    // How many ticks a staged remote damage source can still be matched to a health drop.
    static final int PENDING_SOURCE_TTL_TICKS = 2;

    // Ticks to wait for a remote source after an unmatched health drop before the fallback rumble.
    static final int PATH_C_GRACE_TICKS = 2;

    // Ticks after staging a source without a health drop before checking whether the damage was absorbed.
    static final int ABSORPTION_CHECK_DELAY_TICKS = 1;

    private DamageSource pendingRemoteSource = null;
    private int          pendingRemoteSourceTick = -1;

    private int   healthDropGraceTicks = 0;
    private float pendingHealthDrop = 0f;

    private int     lastRumbleDamageTick = -1;

    // Set when a source was staged with no health drop waiting; checked in tick() to detect absorbed damage.
    private boolean pendingAbsorptionCheck = false;
    private int        pendingAbsorptionCheckTick = -1;
    private float      previousHealth = -1f;

    // Health drops only cause rumble once the baseline was confirmed via confirmHealthAndResetBaseline.
    private boolean healthConfirmed = false;
    private final RumbleCallback callback;

    /**
     * Marks the health baseline as authoritative, sets it to {@code authoritativeHealth}
     * and clears any pending health drop.
     */
    public void confirmHealthAndResetBaseline(float authoritativeHealth) {
        healthConfirmed = true;
        previousHealth = authoritativeHealth;
        pendingHealthDrop = 0f;
        healthDropGraceTicks = 0;
    }

    public interface RumbleCallback {

        boolean playDamageRumble(DamageSource source, float healthDrop);

        void playFallbackRumble(float healthDrop);

        void playAbsorptionRumble(DamageSource source);
    }

    public PendingDamageCorrelator(RumbleCallback callback) {
        this.callback = callback;
    }

    // ==================== External events ====================

    public void stageRemoteDamageSource(DamageSource source, int currentTick) {
        this.pendingRemoteSource = source;
        this.pendingRemoteSourceTick = currentTick;

        // A health drop already waiting is matched right away; otherwise check later whether the hit was absorbed.
        pendingAbsorptionCheck = false;
        // Clearing the absorption flag first ensures a source matched to a waiting drop never also
        // triggers the absorption rumble.
        if (pendingHealthDrop > 0f) {
            if (tryConsumeRemoteDamage(pendingHealthDrop, currentTick)) {
                pendingHealthDrop = 0f;
            }
        } else {
            pendingAbsorptionCheck = true;
            pendingAbsorptionCheckTick = currentTick;
        }
    }

    public boolean tryConsumeRemoteDamage(float amount, int currentTick) {

        // A tick of -1 marks that no source is staged, and zero or negative amounts never match.
        if (pendingRemoteSourceTick < 0 || amount <= 0f) {
            return false;
        }
        int age = currentTick - pendingRemoteSourceTick;
        if (age > PENDING_SOURCE_TTL_TICKS) {
            // Source is too old to belong to this drop.
            clearPendingRemoteSource();
            return false;
        }

        boolean success = callback.playDamageRumble(pendingRemoteSource, amount);
        // On failure the source stays staged, so a later drop within the TTL can still match it.
        if (success) {
            clearPendingRemoteSource();
            healthDropGraceTicks = 0;
            pendingAbsorptionCheck = false;
            lastRumbleDamageTick = currentTick;
            pendingHealthDrop = 0f;
        }
        return success;
    }

    public void tryConsumeRemoteDamageAbsorptionOnly(int currentTick) {
        if (pendingRemoteSourceTick < 0) return;

        int age = currentTick - pendingRemoteSourceTick;
        if (age > PENDING_SOURCE_TTL_TICKS) {
            clearPendingRemoteSource();
            pendingAbsorptionCheck = false;
            return;
        }
        DamageSource source = pendingRemoteSource;
        // The source is consumed before the callback, so it can rumble at most once.
        clearPendingRemoteSource();
        pendingAbsorptionCheck = false;
        callback.playAbsorptionRumble(source);
        lastRumbleDamageTick = currentTick;
    }

    public boolean hasPendingRemoteSource() {
        return pendingRemoteSourceTick >= 0;
    }

    public void markDamageRumbleHandled(int currentTick) {
        // Recording the tick makes tick() skip drop detection for the rest of this tick.
        lastRumbleDamageTick = currentTick;
        pendingHealthDrop = 0f;
        healthDropGraceTicks = 0;
    }


    public void tick(float currentHealth, int currentTick) {
        // Damage rumble already played this tick: only follow the health value.
        if (lastRumbleDamageTick == currentTick) {
            previousHealth = currentHealth;
            return;
        }

        // Deferred absorption check for a source staged without a health drop.
        if (pendingAbsorptionCheck && pendingRemoteSourceTick >= 0) {
            int appliesAt = currentTick - pendingAbsorptionCheckTick;
            if (appliesAt >= ABSORPTION_CHECK_DELAY_TICKS) {
                // Health did not go down: treat the hit as absorbed.
                if (previousHealth >= 0f && currentHealth >= previousHealth - 0.001f) {
                    tryConsumeRemoteDamageAbsorptionOnly(currentTick);
                    if (lastRumbleDamageTick == currentTick) {
                        previousHealth = currentHealth;
                        return;
                    }
                }
                pendingAbsorptionCheck = false;
            }
        }

        // First reading only sets the baseline.
        if (previousHealth < 0f) {
            previousHealth = currentHealth;
            return;
        }

        // Baseline not confirmed yet: follow health without rumbling.
        if (!healthConfirmed) {
            previousHealth = currentHealth;
            return;
        }

        // previousHealth is updated before any rumble decision so each drop is measured only once.
        float drop = previousHealth - currentHealth;
        previousHealth = currentHealth;

        if (drop <= 0f) {

            // The grace countdown only advances on ticks without a new drop; a new drop restarts
            // it at PATH_C_GRACE_TICKS.
            if (healthDropGraceTicks > 0) {
                healthDropGraceTicks--;
                if (healthDropGraceTicks == 0) {
                    onRemoteGraceExpired(currentTick);
                }
            }
            return;
        }

        if (tryConsumeRemoteDamage(drop, currentTick)) {
            return;
        }

        // A later drop replaces, not adds to, an unmatched earlier one.
        pendingHealthDrop = drop;
        healthDropGraceTicks = PATH_C_GRACE_TICKS;
    }


    public void reset() {
        clearPendingRemoteSource();
        healthDropGraceTicks = 0;
        pendingHealthDrop = 0f;
        lastRumbleDamageTick = -1;
        pendingAbsorptionCheck = false;
        pendingAbsorptionCheckTick = -1;

        // -1 marks an unset baseline; confirmation is also required again afterwards.
        previousHealth = -1f;
        healthConfirmed = false;
    }

    // ==================== Internal ====================

    private void clearPendingRemoteSource() {
        pendingRemoteSource = null;
        pendingRemoteSourceTick = -1;
    }

    private void onRemoteGraceExpired(int tick) {
        if (pendingHealthDrop <= 0f) return;
        // If a source is still staged the fallback is skipped and the pending drop is kept for it.
        if (pendingRemoteSourceTick < 0) {
            float amount = pendingHealthDrop;
            pendingHealthDrop = 0f;
            callback.playFallbackRumble(amount);
            lastRumbleDamageTick = tick;
        }
    }

    // ==================== Accessors ====================

    int    getHealthDropGraceTicks() {
        return healthDropGraceTicks;
    }

    float  getPendingHealthDrop() {
        return pendingHealthDrop;
    }

    int    getLastRumbleDamageTick() {
        return lastRumbleDamageTick;
    }

    boolean isPendingAbsorptionCheck() {
        return pendingAbsorptionCheck;
    }
}
