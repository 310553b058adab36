package com.peldeto.controlflex.compat;

import com.peldeto.controlflex.api.ICameraLookConsumer;

import java.util.ArrayList;
import java.util.List;

/**
 * Shared, append-only registry for optional camera-look claims from external addons.
 *
 * <p>Listeners are copy-on-write: {@link #get} returns an immutable snapshot, so
 * readers never lock or allocate and a concurrent {@link #register} during
 * iteration cannot throw {@code ConcurrentModificationException}.
 */
public final class CameraLookConsumerRegistry {

    /**
     * Volatile publishes each new snapshot to readers without locking.
     */
    private static volatile List<ICameraLookConsumer> consumers = List.of();

    private CameraLookConsumerRegistry() {}

    /** Register a camera-look consumer. Append-only; null is ignored. */
    public static void register(ICameraLookConsumer consumer) {
        if (consumer == null) return;
        // Writers are serialized so two concurrent registrations cannot lose one another's append.
        synchronized (CameraLookConsumerRegistry.class) {
            List<ICameraLookConsumer> next = new ArrayList<>(consumers);
            next.add(consumer);
            // List.copyOf makes the published snapshot immutable.
            consumers = List.copyOf(next);
        }
    }

    /** Immutable snapshot of registered consumers. Never null; empty when none registered. */
    public static List<ICameraLookConsumer> get() {
        return consumers;
    }
}
