/*
 * Remembers the most recent runtime targets per state type, at most fifty per type, with their
 * owner and when they were first and last seen. Each per-type map keeps insertion order with the
 * newest at the end: record moves a target to the end and trims from the front, and entries lists
 * newest first. setScanResult attaches a mod id found by a jar scan, and loadEntries replaces
 * everything from a saved list. A revision counter grows when data changes, so callers can detect
 * updates.
 */
package com.peldeto.controlflex.compat;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Observed state targets recently seen at runtime.
 */
public class StateTargetHistory {
    public static final int CAPACITY = 50;

    public record HistoryEntry(
            StateType type,
            String target,
            String modId,
            String classHint,
            boolean jarScanned,
            long firstSeen,
            long lastSeen) {
        public HistoryEntry withOwner(String owner, boolean scanned) {
            return new HistoryEntry(type, target, owner, classHint, scanned, firstSeen, lastSeen);
        }
    }

    private final Map<StateType, LinkedHashMap<String, HistoryEntry>> byType = new EnumMap<>(StateType.class);
    private long revision;

    public StateTargetHistory() {
        // Every type gets a map up front, so byType.get never returns null for a non-null type.
        for (StateType type : StateType.values()) {
            byType.put(type, new LinkedHashMap<>());
        }
    }

    public void record(StateType type, String target, String modId, String classHint, long now) {
        if (type == null || target == null || target.isBlank()) {
            return;
        }
        LinkedHashMap<String, HistoryEntry> rows = byType.get(type);
        // Removing before the put moves the target to the end of insertion order, marking it most
        // recent.
        HistoryEntry prev = rows.remove(target);
        long first = prev != null ? prev.firstSeen() : now;
        // A null owner or class hint keeps the earlier value; firstSeen and the jar-scanned flag
        // carry over from the previous row.
        String owner = modId != null ? modId : prev != null ? prev.modId() : null;
        String hint = classHint != null ? classHint : prev != null ? prev.classHint() : null;
        boolean scanned = prev != null && prev.jarScanned();
        rows.put(target, new HistoryEntry(type, target, owner, hint, scanned, first, now));
        while (rows.size() > CAPACITY) {
            String oldest = rows.keySet().iterator().next();
            rows.remove(oldest);
        }
        revision++;
    }

    public List<HistoryEntry> entries(StateType type) {
        LinkedHashMap<String, HistoryEntry> rows = byType.get(type);
        if (rows == null || rows.isEmpty()) {
            return List.of();
        }
        List<HistoryEntry> out = new ArrayList<>(rows.values());
        // Reversed so callers see the most recently recorded target first.
        Collections.reverse(out);
        return List.copyOf(out);
    }

    public void setScanResult(String target, String jarModId, boolean found, long now) {
        if (target == null) {
            return;
        }
        boolean changed = false;
        // The same target string may be recorded under several types; each matching row is
        // updated.
        for (Map.Entry<StateType, LinkedHashMap<String, HistoryEntry>> e : byType.entrySet()) {
            HistoryEntry row = e.getValue().get(target);
            if (row == null) {
                continue;
            }
            if (found && jarModId != null && !jarModId.isBlank()) {
                // Replacing an existing key keeps its position, so a scan result does not make a
                // row more recent; the scanned owner replaces any owner given to record.
                e.getValue().put(target, row.withOwner(jarModId, true));
                changed = true;
            } else if (!row.jarScanned()) {
                e.getValue().put(target, new HistoryEntry(
                        row.type(), row.target(), row.modId(), row.classHint(), false, row.firstSeen(), row.lastSeen()));
            }
        }
        if (changed) {
            revision++;
        }
    }

    public void loadEntries(List<HistoryEntry> loaded) {
        for (StateType type : StateType.values()) {
            byType.get(type).clear();
        }
        if (loaded == null) {
            return;
        }
        for (HistoryEntry e : loaded) {
            if (e == null || e.type() == null || e.target() == null || e.target().isBlank()) {
                continue;
            }
            // List order becomes recency order: a repeated target keeps its first position but
            // takes the later value.
            byType.get(e.type()).put(e.target(), e);
        }
        for (StateType type : StateType.values()) {
            LinkedHashMap<String, HistoryEntry> rows = byType.get(type);
            // Trimming from the front means the earliest list items are the ones dropped beyond
            // fifty per type.
            while (rows.size() > CAPACITY) {
                rows.remove(rows.keySet().iterator().next());
            }
        }
        revision++;
    }

    public long revision() {
        return revision;
    }
}
