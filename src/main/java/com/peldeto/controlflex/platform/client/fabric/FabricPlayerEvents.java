/*
 * Keeps damage listeners in a copy-on-write list. Whenever fireDamage is called, each listener is
 * called in registration order with the entity, source and amount. A shared INSTANCE is exposed
 * for callers.
 */
package com.peldeto.controlflex.platform.client.fabric;

import com.peldeto.controlflex.platform.services.IPlayerEvents;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class FabricPlayerEvents implements IPlayerEvents {

    private final List<LivingDamageListener> listeners = new CopyOnWriteArrayList<>();
    public static final FabricPlayerEvents INSTANCE = new FabricPlayerEvents();

    public void fireDamage(net.minecraft.world.entity.LivingEntity entity,
                           net.minecraft.world.damagesource.DamageSource source, float amount) {
        // Iteration works on a snapshot, so listeners added during a fire are not called in that
        // pass.
        for (LivingDamageListener listener : listeners) {
            listener.onDamage(entity, source, amount);
        }
    }

    @Override
    public void registerLivingDamageListener(LivingDamageListener handler) {
        listeners.add(handler);
    }
}
