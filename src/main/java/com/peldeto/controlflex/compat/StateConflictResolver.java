/*
 * Answers, for one state type and one concrete runtime target, which installed entries claim that
 * target and which of them should win. The constructor indexes the installed refs once: literal
 * target patterns go into a per-type lookup, and any entry with a '*' pattern goes into a glob
 * list. partiesOf combines both sources, re-checks every pattern, orders the refs by install
 * position and marks exclusions from the decision store; resolve builds on partiesOf and applies
 * the stored winner. Both results are cached per type and target, and both caches are dropped
 * whenever the store's revision counter changes.
 */
package com.peldeto.controlflex.compat;

import com.peldeto.controlflex.binding.StateEntryRef;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Target-centric view of state parties and resolution.
 */
public final class StateConflictResolver {
    /**
     * Maximum number of entries kept in each of the two caches; putBounded evicts the oldest
     * inserted keys beyond this.
     */
    private static final int CACHE_LIMIT = 256;

    /**
     * One party whose target patterns cover a concrete runtime target.
     *
     * @param ref entry ref
     * @param excluded whether this entry is excluded for the target group
     * @param matchedPatterns patterns that matched the concrete target
     */
    public record Party(StateEntryRef ref, boolean excluded, List<String> matchedPatterns) {}

    /**
     * Resolved target with winner/conflict status.
     */
    public record TargetResolution(StateEntryRef entry, boolean conflict, List<Party> parties) {}

    /**
     * Immutable copy of the install list; an entry's index here is its install rank.
     */
    private final List<StateEntryRef> installed;
    private final StateConflictStore store;
    /**
     * Literal (no '*') patterns per type, mapping each target string to the refs that declare it,
     * with no ref listed twice for one target.
     */
    private final Map<StateType, Map<String, List<StateEntryRef>>> exactTargets = new EnumMap<>(StateType.class);
    /**
     * Refs with at least one '*' pattern; they are considered for every target of their type and
     * filtered later by pattern matching.
     */
    private final List<StateEntryRef> globEntries = new ArrayList<>();
    /**
     * Position of each ref in installed, used to sort parties; if equal refs appear twice, the
     * later put overwrites the earlier index.
     */
    private final Map<StateEntryRef, Integer> installOrder = new LinkedHashMap<>();
    private final Map<String, List<Party>> partiesCache = new LinkedHashMap<>();
    private final Map<String, TargetResolution> resolutionCache = new LinkedHashMap<>();
    /**
     * Store revision the caches were built for; the starting value differs from -1 and from the
     * store's counter, which starts at zero, so the first lookup always resets the caches.
     */
    private long cacheRevision = Long.MIN_VALUE;

    public StateConflictResolver(List<StateEntryRef> installed, StateConflictStore store) {
        this.installed = installed == null ? List.of() : List.copyOf(installed);
        this.store = store;
        for (int i = 0; i < this.installed.size(); i++) {
            StateEntryRef ref = this.installed.get(i);
            installOrder.put(ref, i);
            boolean hasGlob = false;
            // A ref whose patterns mix literals and globs is indexed under each literal and also
            // listed once as a glob entry; the LinkedHashSet in partiesOf removes the duplicate.
            for (String pattern : ref.entry().targets) {
                if (pattern == null) {
                    continue;
                }
                if (pattern.indexOf('*') >= 0) {
                    hasGlob = true;
                } else {
                    Map<String, List<StateEntryRef>> byTarget = exactTargets.computeIfAbsent(
                            ref.entry().type, k -> new LinkedHashMap<>());
                    List<StateEntryRef> refs = byTarget.computeIfAbsent(pattern, k -> new ArrayList<>());
                    // Guards against a ref listing the same literal target twice.
                    if (!refs.contains(ref)) {
                        refs.add(ref);
                    }
                }
            }
            if (hasGlob) {
                globEntries.add(ref);
            }
        }
    }

    /**
     * Checks whether a target has at least one party.
     */
    public boolean hasParties(StateType type, String concreteTarget) {
        return !partiesOf(type, concreteTarget).isEmpty();
    }

    /**
     * Returns parties matching one concrete target.
     *
     * @param type declared state type
     * @param concreteTarget runtime target
     * @return parties in install order
     */
    public List<Party> partiesOf(StateType type, String concreteTarget) {
        if (type == null || concreteTarget == null) {
            return List.of();
        }
        // Must run before the cache is read, so results built for an older store revision are
        // never returned.
        refreshCacheIfStoreChanged();
        String key = cacheKey(type, concreteTarget);
        List<Party> cached = partiesCache.get(key);
        if (cached != null) {
            return cached;
        }

        LinkedHashSet<StateEntryRef> matchingRefs = new LinkedHashSet<>();
        Map<String, List<StateEntryRef>> byTarget = exactTargets.get(type);
        if (byTarget != null) {
            List<StateEntryRef> exact = byTarget.get(concreteTarget);
            if (exact != null) {
                matchingRefs.addAll(exact);
            }
        }
        // Glob refs are added by type alone here; whether their patterns really cover the target
        // is decided by the matching loop below.
        for (StateEntryRef ref : globEntries) {
            if (ref.entry().type == type) {
                matchingRefs.add(ref);
            }
        }

        List<StateEntryRef> ordered = new ArrayList<>(matchingRefs);
        if (ordered.size() > 1) {
            // Restores install order across the merged exact and glob sources; a ref missing from
            // installOrder would sort last.
            ordered.sort(Comparator.comparingInt(ref -> installOrder.getOrDefault(ref, Integer.MAX_VALUE)));
        }
        List<Party> out = new ArrayList<>();
        // Exclusions are compared against each ref's runtime key, the same key form the store
        // holds.
        Set<String> excluded = store == null ? Set.of() : store.excluded(type, concreteTarget);
        for (StateEntryRef ref : ordered) {
            List<String> matched = new ArrayList<>();
            for (String pattern : ref.entry().targets) {
                if (StateTarget.matches(pattern, concreteTarget)) {
                    matched.add(pattern);
                }
            }
            // Only refs with at least one matching pattern become parties, so a glob ref of the
            // right type whose patterns all miss the target is dropped here.
            if (!matched.isEmpty()) {
                out.add(new Party(ref, excluded.contains(ref.runtimeKey()), List.copyOf(matched)));
            }
        }
        List<Party> result = List.copyOf(out);
        putBounded(partiesCache, key, result);
        return result;
    }

    /**
     * Resolves one concrete target.
     *
     * @param type declared state type
     * @param concreteTarget runtime target
     * @return winner/conflict result
     */
    public TargetResolution resolve(StateType type, String concreteTarget) {
        // Null input yields an empty, non-conflicting result without touching the caches.
        if (type == null || concreteTarget == null) {
            return new TargetResolution(null, false, List.of());
        }
        refreshCacheIfStoreChanged();
        String key = cacheKey(type, concreteTarget);
        TargetResolution cached = resolutionCache.get(key);
        if (cached != null) {
            return cached;
        }
        // computeResolution goes through partiesOf, so the parties cache fills as a side effect.
        TargetResolution result = computeResolution(type, concreteTarget);
        putBounded(resolutionCache, key, result);
        return result;
    }

    private TargetResolution computeResolution(StateType type, String concreteTarget) {
        List<Party> parties = partiesOf(type, concreteTarget);
        if (parties.isEmpty()) {
            return new TargetResolution(null, false, parties);
        }
        // Excluded parties stay in the returned parties list but can neither win nor cause a
        // conflict.
        List<Party> candidates = new ArrayList<>();
        for (Party p : parties) {
            if (!p.excluded()) {
                candidates.add(p);
            }
        }
        String winnerRef = store == null ? null : store.winner(type, concreteTarget);
        // A stored winner only counts if it is still a non-excluded party; otherwise resolution
        // falls through to the counting rules below.
        if (winnerRef != null) {
            for (Party p : candidates) {
                if (p.ref().runtimeKey().equals(winnerRef)) {
                    return new TargetResolution(p.ref(), false, parties);
                }
            }
        }
        // Without a usable stored winner, one candidate wins, none gives no winner and no
        // conflict, and two or more give a conflict with a null entry. Example: three parties, one
        // excluded and no stored winner leave two candidates, so conflict is true.
        if (candidates.size() == 1) {
            return new TargetResolution(candidates.get(0).ref(), false, parties);
        }
        if (candidates.isEmpty()) {
            return new TargetResolution(null, false, parties);
        }
        return new TargetResolution(null, true, parties);
    }

    private void refreshCacheIfStoreChanged() {
        // Without a store the revision is fixed at -1, so after the first reset the caches are
        // never cleared again.
        long revision = store == null ? -1L : store.revision();
        if (revision == cacheRevision) {
            return;
        }
        cacheRevision = revision;
        partiesCache.clear();
        resolutionCache.clear();
    }

    private static String cacheKey(StateType type, String concreteTarget) {
        // Enum names cannot contain '|', so the first '|' separates type from target and keys
        // never collide across types.
        return type.name() + "|" + concreteTarget;
    }

    private static <V> void putBounded(Map<String, V> cache, String key, V value) {
        cache.put(key, value);
        // The map keeps insertion order and lookups do not reorder it, so this evicts the
        // first-inserted keys, not the least recently used ones.
        while (cache.size() > CACHE_LIMIT) {
            String eldest = cache.keySet().iterator().next();
            cache.remove(eldest);
        }
    }
}
