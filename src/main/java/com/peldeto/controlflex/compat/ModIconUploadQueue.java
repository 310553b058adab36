package com.peldeto.controlflex.compat;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds scaled icon pixels waiting for upload, keyed by mod id in arrival order; offer ignores
 * nulls and keeps the first array for an id.
 */
public final class ModIconUploadQueue {

    public record ReadyIcon(String modId, int[] rgba) {}

    private final LinkedHashMap<String, int[]> pending = new LinkedHashMap<>();

    public void offer(String modId, int[] rgba) {
        if (modId == null || rgba == null) return;
        pending.putIfAbsent(modId, rgba);
    }

    public boolean contains(String modId) {
        return pending.containsKey(modId);
    }

    /**
     * Preferred ids are taken first in list order, then the oldest others fill up to limit;
     * pending [a,b,c], preferred [c], limit 2 returns c, then a.
     */
    public List<ReadyIcon> poll(List<String> preferred, int limit) {
        List<ReadyIcon> out = new ArrayList<>();
        if (limit <= 0) return out;
        if (preferred != null) {
            for (String id : preferred) {
                if (out.size() >= limit) break;
                int[] rgba = pending.remove(id);
                if (rgba != null) out.add(new ReadyIcon(id, rgba));
            }
        }
        Iterator<Map.Entry<String, int[]>> it = pending.entrySet().iterator();
        while (it.hasNext() && out.size() < limit) {
            Map.Entry<String, int[]> e = it.next();
            it.remove();
            out.add(new ReadyIcon(e.getKey(), e.getValue()));
        }
        return out;
    }

    public void clear() {
        pending.clear();
    }
}
