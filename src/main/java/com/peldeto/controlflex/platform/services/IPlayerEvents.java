/*
 * Registration point for listeners told when a living entity takes damage, with its source and
 * amount.
 */
package com.peldeto.controlflex.platform.services;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;

public interface IPlayerEvents {
    void registerLivingDamageListener(LivingDamageListener listener);

    @FunctionalInterface
    interface LivingDamageListener {
        void onDamage(LivingEntity entity, DamageSource source, float amount);
    }
}
