/*
 * Rebuilds the list of connected gamepads from SDL on each refresh and gives each a uid. A device
 * that stays connected keeps its ordinal; any other device takes the lowest ordinal free among
 * connected devices with the same GUID. The list and the uid map are replaced as unmodifiable
 * snapshots through volatile fields, and readers keep whatever snapshot they already fetched. When
 * a config is given, it records the highest ordinal seen per GUID and upserts each identity,
 * saving only if something changed.
 */
package com.peldeto.controlflex.input.selection;

import com.peldeto.controlflex.sdl.SDL3Manager;
import com.peldeto.controlflex.util.ControlFlexLogger;
import com.peldeto.gamepadjni.Gamepad;
import com.peldeto.gamepadjni.GamepadJNI;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

public class GamepadRegistry {

    /**
     * Ordered by SDL device index as seen in the last refresh.
     */
    private volatile List<GamepadIdentity> identities = List.of();

    private volatile Map<String, GamepadIdentity> byUid = Map.of();

    public void refresh(SDL3Manager sdl, GamepadSelectionConfig config) {
        // 记录上次刷新的 instanceId→ordinal 映射
        Map<Integer, Integer> existingInstanceToOrdinal = new HashMap<>();
        for (GamepadIdentity old : identities) {
            existingInstanceToOrdinal.put(old.instanceId(), extractOrdinal(old.uid()));
        }
        // 当前在线的 instanceId
        Set<Integer> connectedInstanceIds = new HashSet<>();
        // This first pass over SDL collects live instance ids, so that ordinals held by devices
        // that have disconnected are freed before any new ordinal is assigned.
        int connectedCount = sdl.getConnectedGamepadCount();
        for (int i = 0; i < connectedCount; i++) {
            Gamepad g = sdl.getGamepadAt(i);
            if (g != null) {
                connectedInstanceIds.add(g.getInstanceId());
            }
        }
        // 以上一次刷新中同时存在的设备，占用的 ordinal 集合
        Map<String, Set<Integer>> usedOrdinalsByGuid = seedUsedOrdinals(identities, connectedInstanceIds);
        List<GamepadIdentity> newIdentities = new ArrayList<>();
        Map<String, GamepadIdentity> newByUid = new LinkedHashMap<>();

        int count = sdl.getConnectedGamepadCount();
        for (int i = 0; i < count; i++) {
            Gamepad g = sdl.getGamepadAt(i);
            if (g == null) continue;

            int instanceId = g.getInstanceId();
            String guid = GamepadJNI.SDL_GetGamepadGUIDForID(instanceId);
            if (guid == null || guid.isBlank()) {
                guid = "unknown";
            }

            int ordinal;
            // Example: same-model pads A ("g") and B ("g#1") are connected, then A is unplugged
            // and C plugged in. A's instance is gone, so ordinal 0 is free; B keeps 1 through its
            // instance id, and C takes the lowest free ordinal, 0, becoming "g".
            if (existingInstanceToOrdinal.containsKey(instanceId)) {
                ordinal = existingInstanceToOrdinal.get(instanceId);
            } else {
                ordinal = lowestFreeOrdinal(
                        usedOrdinalsByGuid.computeIfAbsent(guid, k -> new HashSet<>())
                );
            }
            // Recording the ordinal here, including a newly assigned one, stops a second new
            // device of the same GUID in this pass from taking it too.
            usedOrdinalsByGuid.computeIfAbsent(guid, k -> new HashSet<>()).add(ordinal);

            GamepadIdentity id = GamepadIdentity.from(instanceId, g, ordinal);
            newIdentities.add(id);
            newByUid.put(id.uid(), id);
        }

        // Fresh unmodifiable copies replace both fields; callers holding the previous list keep
        // seeing that list.
        identities = Collections.unmodifiableList(new ArrayList<>(newIdentities));
        byUid = Collections.unmodifiableMap(newByUid);

        if (ControlFlexLogger.isBugReporting()) {
            for (GamepadIdentity id : newIdentities) {
                ControlFlexLogger.logBugReport(
                        "GamepadRegistry identity: uid={} instanceId={} name={} vid=0x{} pid=0x{} serial={} type={} conn={} connected={}",
                        id.uid(),
                        id.instanceId(),
                        id.name(),
                        Integer.toHexString(id.vendorId() & 0xFFFF),
                        Integer.toHexString(id.productId() & 0xFFFF),
                        id.serial(),
                        id.type(),
                        id.connectionState(),
                        id.isConnected()
                );
            }
        }

        if (config != null) {
            boolean dirty = false;

            // Keeps the larger ordinal per GUID. For example, stored 2 and current 1 leaves 2 and
            // is not dirty; no stored entry and current 0 writes 0 and marks dirty.
            Map<String, Integer> mergedOrdinalMap = new HashMap<>(config.getOrdinalMap());
            for (GamepadIdentity id : newIdentities) {
                int ord = extractOrdinal(id.uid());
                Integer prev = mergedOrdinalMap.get(id.guid());
                if (prev != null && ord <= prev) continue;
                mergedOrdinalMap.put(id.guid(), ord);
                dirty = true;
            }
            config.setOrdinalMap(mergedOrdinalMap);

            for (GamepadIdentity id : newIdentities) {
                // Whether an upsert changed anything is decided by the config; any change also
                // triggers the single save below.
                if (config.upsertKnownGamepad(id)) {
                    dirty = true;
                }
            }

            if (dirty) config.save();
        }

        ControlFlexLogger.logInfo("GamepadRegistry refreshed: " + newIdentities.size() + " gamepad(s)");
    }

    /**
     * A uid without '#' gives 0, and so does a suffix that is not a number.
     */
    private static int extractOrdinal(String uid) {
        int hashIdx = uid.indexOf('#');
        if (hashIdx < 0) return 0;
        try {
            return Integer.parseInt(uid.substring(hashIdx + 1));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * For example, the used set {0,1,3} gives 2, and an empty set gives 0.
     */
    static int lowestFreeOrdinal(Collection<Integer> used) {
        int ord = 0;
        while (used.contains(ord)) ord++;
        return ord;
    }

    /**
     * Only old identities whose instance id is still connected reserve their ordinal, grouped by
     * GUID.
     */
    static Map<String, Set<Integer>> seedUsedOrdinals(List<GamepadIdentity> oldIdentities,
                                                      Set<Integer> connectedInstanceIds) {
        Map<String, Set<Integer>> used = new HashMap<>();
        for (GamepadIdentity old : oldIdentities) {
            if (connectedInstanceIds.contains(old.instanceId())) {
                used.computeIfAbsent(old.guid(), k -> new HashSet<>()).add(extractOrdinal(old.uid()));
            }
        }
        return used;
    }

    /**
     * An unknown uid gives an empty Optional.
     */
    public Optional<GamepadIdentity> byUid(String uid) {
        return Optional.ofNullable(byUid.get(uid));
    }

    public List<GamepadIdentity> all() {
        return identities;
    }

    public int size() {
        return identities.size();
    }

    public boolean isEmpty() {
        return identities.isEmpty();
    }
}
