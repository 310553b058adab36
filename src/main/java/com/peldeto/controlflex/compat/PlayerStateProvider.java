package com.peldeto.controlflex.compat;

/**
 * Polled player state flag, queried through isActive(). State that already changes through events
 * can instead be pushed via {@link com.peldeto.controlflex.api.IPlayerStateRegistry#setState}.
 */
public interface PlayerStateProvider {

    /**
     * Key under which the flag is reported.
     */
    String getStateKey();

    /**
     * Polled each time the state is read, so it must be cheap.
     */
    boolean isActive();
}
