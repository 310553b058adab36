package com.peldeto.controlflex.compat;

import com.peldeto.controlflex.util.ControlFlexLogger;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Predicate;

/**
 * Match-and-record bridge between ModCompatManager.getKnownOverlayIndex() and ScreenHistory.
 */
public class OverlaySampler {

    /**
     * Lazily created under the class lock in getInstance; instance state itself is not
     * synchronized.
     */
    private static OverlaySampler instance;

    public static synchronized OverlaySampler getInstance() {
        if (instance == null) instance = new OverlaySampler();
        return instance;
    }

    /** Package-private for tests. */
    OverlaySampler() {}

    /** fqn -> resolved owner modId of known overlays. */
    private final Map<String, String> cache = new HashMap<>();

    /** Cap on the unknown-class dedup map; the access-order LinkedHashMap evicts the least recently seen entry beyond it. */
    private static final int UNKNOWN_LOGGED_CAP = 1024;

    /**
     * Third constructor argument true selects access order, so lookups refresh recency and a
     * frequently reseen class stays deduplicated.
     */
    private final Map<String, Boolean> unknownLogged =
            new LinkedHashMap<String, Boolean>(16, 0.75f, true) {
                @Override
                protected boolean removeEldestEntry(Map.Entry<String, Boolean> eldest) {
                    // Once the map exceeds 1024 entries the eldest is dropped, and that class will
                    // be logged once more if it is seen again.
                    return size() > UNKNOWN_LOGGED_CAP;
                }
            };

    /**
     * Whether a stack frame's class belongs to mod code rather than the JDK, Minecraft,
     * the mod loader or ControlFlex itself. The loader is passed as a plain name
     * ({@code "fabric"} selects the Fabric rules).
     */
    static boolean isBusinessFrame(String className, String loaderName) {
        // Base filter (both loaders): JDK / Mojang / LWJGL / Mixin / ControlFlex frames on the stack
        // should not be recorded as the click source.
        if (className.startsWith("java.")
                || className.startsWith("javax.")
                || className.startsWith("jdk.internal.")
                || className.startsWith("sun.")
                || className.startsWith("com.mojang.")
                || className.startsWith("org.lwjgl.")
                || className.startsWith("org.spongepowered.")
                || className.startsWith("com.peldeto.controlflex.")) {
            return false;
        }
        // Any loader name other than "fabric" uses the Forge/NeoForge rules below.
        if ("fabric".equals(loaderName)) {
            // Fabric: also skip vanilla and Fabric loader frames.
            return !className.startsWith("net.minecraft.")
                    && !className.startsWith("net.fabricmc.");
        }
        return !className.startsWith("net.minecraft.")
                && !className.startsWith("net.minecraftforge.")
                && !className.startsWith("net.neoforged.");
    }

    /**
     * Returns the outer class name (cut at the first {@code $}) of the first business frame
     * on the stack, or null if there is none.
     */
    public static String sampleCallerFqcn(StackTraceElement[] stack, String loaderName) {
        for (StackTraceElement frame : stack) {
            String cls = frame.getClassName();
            if (isBusinessFrame(cls, loaderName)) {
                // dollar > 0 excludes a leading '$'; "a.B$C$D" yields "a.B".
                int dollar = cls.indexOf('$');
                return dollar > 0 ? cls.substring(0, dollar) : cls;
            }
        }
        return null;
    }

    /**
     * Dedup: returns true the first time an unknown FQN is seen (caller should log), false thereafter.
     */
    static boolean markUnknownLogged(Map<String, Boolean> logged, String fqn) {
        // containsKey counts as an access on the access-order map, so it also refreshes recency.
        boolean first = !logged.containsKey(fqn);
        if (first) logged.put(fqn, Boolean.TRUE);
        return first;
    }

    /**
     * Pure decision function: known overlay index lookup plus exemption check.
     *
     * @param className       the FQN to look up
     * @param knownOverlayIndex className → modId map
     * @param exemptPredicate modId predicate (true = exempt, skip)
     * @return true = record (known + not exempt), false = skip (unknown or exempt)
     */
    public static boolean shouldRecord(String className,
                                       Map<String, String> knownOverlayIndex,
                                       Predicate<String> exemptPredicate) {
        String modId = knownOverlayIndex.get(className);
        if (modId == null) return false;
        return !exemptPredicate.test(modId);
    }

    /**
     * Record an opened overlay class.
     *
     * <p>Pipeline:
     * <ol>
     *   <li>cache hit: reuse cached modId, skip lookup and exemption check.</li>
     *   <li>unknown or exempt class: log it once and skip.</li>
     *   <li>known class: cache the modId, write history and log it.</li>
     * </ol>
     */
    public void recordOpen(String fqn, long tick) {
        // A cache hit records without checking the index or exemption again.
        String cached = cache.get(fqn);
        String modId;

        if (cached != null) {
            modId = cached;
            ScreenHistory.getInstance().recordOverlay(fqn, modId, tick);
            return;
        }

        // Look up the known overlay index
        Map<String, String> known = ModCompatManager.getInstance().getKnownOverlayIndex();
        // Unknown and exempt classes share one log line and one dedup map, so an exempt class is
        // logged as "unknown".
        if (!shouldRecord(fqn, known, ExemptModsList.getInstance()::isExempt)) {
            if (markUnknownLogged(unknownLogged, fqn)) {
                ControlFlexLogger.logInfo("[OverlaySampler] sampled unknown overlay class (not in known list): " + fqn);
            }
            return;
        }

        // Not null here, because shouldRecord already confirmed the index has this key.
        modId = known.get(fqn);
        cache.put(fqn, modId);
        ScreenHistory.getInstance().recordOverlay(fqn, modId, tick);
        ControlFlexLogger.logInfo("[OverlaySampler] known overlay " + fqn + " -> " + modId);
    }

    /**
     * Close side of an overlay:
     * <ol>
     *   <li>{@link InteractiveContextRegistry#popForeground} — first try to pop the interactive context
     *       matching that className.</li>
     *   <li>If nothing was popped there, pop the overlay from {@code ScreenHistory}.</li>
     * </ol>
     */
    public void onOverlayClosed(String closedOverlayClass) {
        InteractiveContextRegistry registry = InteractiveContextRegistry.getInstance();
        // The interactive registry takes precedence; ScreenHistory is popped only when nothing
        // matched there.
        if (!registry.popForeground(closedOverlayClass)) {
            ScreenHistory.getInstance().popOverlay(closedOverlayClass);
        }
    }
}
