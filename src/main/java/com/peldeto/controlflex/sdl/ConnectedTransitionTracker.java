package com.peldeto.controlflex.sdl;

import java.util.HashMap;
import java.util.Map;

/**
 * Debounces SDL connected-state transitions: a change is only reported once it
 * has been observed on the configured number of consecutive samples.
 */
final class ConnectedTransitionTracker {
    private final int confirmSamples;
    private final Map<Integer, Boolean> lastKnown = new HashMap<>();
    private final Map<Integer, Integer> agreeCount = new HashMap<>();

    ConnectedTransitionTracker(int confirmSamples) {
        // Values below 1 are clamped to 1, so a count of 1 confirms a change on its first
        // differing sample.
        this.confirmSamples = Math.max(1, confirmSamples);
    }

    /**
     * @return true when a stable connected-state transition was confirmed on this sample
     */
    boolean sample(int instanceId, boolean connected) {
        // The first sample for an id only records a baseline; it never reports a transition.
        if (!lastKnown.containsKey(instanceId)) {
            lastKnown.put(instanceId, connected);
            return false;
        }
        // A sample matching the stable state resets any partial run, so only consecutive differing
        // samples count.
        if (lastKnown.get(instanceId) == connected) {
            agreeCount.remove(instanceId);
            return false;
        }
        // With confirmSamples 2, stable false then true, true reports on the second true sample.
        int count = agreeCount.getOrDefault(instanceId, 0) + 1;
        if (count >= confirmSamples) {
            agreeCount.remove(instanceId);
            // The new state becomes the baseline, so reporting the reverse change needs a fresh
            // run.
            lastKnown.put(instanceId, connected);
            return true;
        }
        agreeCount.put(instanceId, count);
        return false;
    }

    void reset() {
        lastKnown.clear();
        agreeCount.clear();
    }
}
