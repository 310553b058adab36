/*
 * Stores named boolean player states that can be set, read and cleared.
 */
package com.peldeto.controlflex.api;

public interface IPlayerStateRegistry {
    void setState(String key, boolean active);

    boolean getState(String key);

    void clearState(String key);
}
