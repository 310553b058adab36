package com.peldeto.controlflex.compat;

import com.peldeto.controlflex.api.IPlayerStateRegistry;
import com.peldeto.controlflex.util.ControlFlexLogger;

import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * Thread-safe registry of "player是否处于 X 状态"。
 */
public class PlayerStateRegistryImpl implements IPlayerStateRegistry {

    private final ConcurrentMap<String, Boolean> states = new ConcurrentHashMap<>();
    private final Runnable onStateChanged;

    /**
     * @param onStateChanged 状态变化时回调
     */
    public PlayerStateRegistryImpl(Runnable onStateChanged) {
        this.onStateChanged = onStateChanged;
    }

    @Override
    public void setState(String stateKey, boolean active) {
        if (stateKey == null || stateKey.isEmpty()) return;
        // put returns the old value, or null for a new key, so a first setState(key, false) still
        // counts as a change and notifies listeners.
        Boolean previous = states.put(stateKey, active);
        if (!Objects.equals(previous, active)) {
            // Listeners run before the log line, on whatever thread called setState.
            onStateChanged.run();
            ControlFlexLogger.logInfo("[PlayerState] {} = {}", stateKey, active);
        }
    }

    @Override
    public boolean getState(String stateKey) {
        if (stateKey == null || stateKey.isEmpty()) return false;
        // Unknown keys read as inactive.
        return states.getOrDefault(stateKey, false);
    }

    /**
     * Remove the {@code stateKey} key. Listeners are notified only if the previous value was
     * {@code true}; an absent or {@code false} state is removed silently.
     */
    @Override
    public void clearState(String stateKey) {
        if (stateKey == null || stateKey.isEmpty()) return;
        Boolean removed = states.remove(stateKey);
        // Null-safe unboxing: removed is null when the key was absent.
        if (removed != null && removed) {
            onStateChanged.run();
            ControlFlexLogger.logInfo("[PlayerState] {} cleared (unregistered)", stateKey);
        }
    }

}
