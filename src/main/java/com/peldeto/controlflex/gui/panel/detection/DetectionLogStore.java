/*
 * Keeps the newest detection entries in a bounded list and thins out repetitive states before
 * storing them. append keeps only every 20th hold or combo-hold entry per action id, or per
 * virtual keys when the id is null. It keeps only every 10th combo-waiting or preserved entry,
 * counted across all actions. Each stored entry gets its same-tick flag from the last stored tick,
 * the oldest entries are dropped once capacity is exceeded, and snapshot gives the renderer a
 * read-only copy.
 */
package com.peldeto.controlflex.gui.panel.detection;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DetectionLogStore {

    private static final int DEFAULT_CAPACITY = 300;
    private final int capacity;
    private final List<DetectionLogEntry> entries;
    /**
     * -1 means that nothing has been stored since construction or the last clear.
     */
    private int lastWrittenTick = -1;
    /**
     * One hold counter per action id or virtual-key string.
     */
    private final Map<String, Integer> holdThrottleCounters = new LinkedHashMap<>();
    private int waitingThrottleCounter = 0;
    private static final int HOLD_THROTTLE_N = 20;
    private static final int WAITING_THROTTLE_N = 10;

    public DetectionLogStore() {
        this(DEFAULT_CAPACITY);
    }

    public DetectionLogStore(int capacity) {
        this.capacity = capacity;
        this.entries = new ArrayList<>(capacity);
    }

    /**
     * Returns false when the entry is throttled and true when it is stored. Example: the 1st
     * through 19th hold entries for one action return false, and the 20th is stored and resets
     * that counter to 0.
     */
    public boolean append(DetectionLogEntry entry) {
        VirtualState state = entry.getVirtualState();

        // repeating hold states are only logged every HOLD_THROTTLE_N-th time per action
        if (state == VirtualState.HOLD || state == VirtualState.COMBO_HOLD) {
            String throttleKey = entry.getActionId() != null ? entry.getActionId() : entry.getVirtualKeys();
            int counter = holdThrottleCounters.getOrDefault(throttleKey, 0);
            counter++;
            if (counter < HOLD_THROTTLE_N) {
                holdThrottleCounters.put(throttleKey, counter);
                return false;
            }
            holdThrottleCounters.put(throttleKey, 0);
        }

        if (state == VirtualState.COMBO_WAITING || state == VirtualState.PRESERVED) {
            waitingThrottleCounter++;
            if (waitingThrottleCounter < WAITING_THROTTLE_N) {
                return false;
            }
            waitingThrottleCounter = 0;
        }

        // The comparison uses the last stored tick, so throttled entries never affect the flag.
        boolean sameAsPrev = (entry.getTick() == lastWrittenTick);
        if (!sameAsPrev) {
            lastWrittenTick = entry.getTick();
        }

        DetectionLogEntry finalEntry;
        // Because the fields are final, a copy with the corrected flag is built only when the
        // caller's flag differs.
        if (sameAsPrev != entry.isSameTickAsPrev()) {
            finalEntry = new DetectionLogEntry(
                entry.getTick(), entry.getLayer(), entry.getPhysicalKeys(),
                entry.getPhysicalStates(), entry.getVirtualKeys(), entry.getVirtualState(),
                entry.getActionId(), entry.getActionDisplay(), entry.getTriggerMode(),
                entry.getHoldTicks(), entry.getPhase(), entry.getTooltip(),
                sameAsPrev, entry.getColor()
            );
        } else {
            finalEntry = entry;
        }

        entries.add(finalEntry);
        // Removes from the front, so the oldest entries go first.
        while (entries.size() > capacity) {
            entries.remove(0);
        }
        return true;
    }

    /**
     * The copy keeps later appends from changing a list that the renderer is iterating.
     */
    public List<DetectionLogEntry> snapshot() {
        return Collections.unmodifiableList(new ArrayList<>(entries));
    }

    public void clear() {
        entries.clear();
        lastWrittenTick = -1;
        holdThrottleCounters.clear();
        waitingThrottleCounter = 0;
    }

    public int size() {
        return entries.size();
    }

    public int getLastWrittenTick() {
        return lastWrittenTick;
    }
}
