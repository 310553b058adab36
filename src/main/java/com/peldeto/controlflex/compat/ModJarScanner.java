package com.peldeto.controlflex.compat;

import com.peldeto.controlflex.util.ControlFlexLogger;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import net.minecraft.client.Minecraft;

/**
 * Scans mod jars to find which mod(s) contain a given class (by class name).
 * Results are reported back through a {@link Callback} on the client thread.
 *
 * All disk I/O runs async, off the render thread.
 */
public class ModJarScanner {

    /**
     * All three callbacks are posted through Minecraft.getInstance().execute, so implementations
     * run on the client thread, never on the scan thread.
     */
    public interface Callback {
        /** progressed: 0.0-1.0 fraction and current class being scanned. */
        void onProgress(float progress, String currentClass);
        /** results: target key -> candidate owner modIds; targets without any hit are left out. */
        void onFinished(Map<String, List<String>> results);
        void onCancelled();
    }

    /** Pair of (result lookup key, real className used for jar matching). */
    public record ClassTarget(String key, String className) {}

    /**
     * className -> owner modIds. Filled from the background scan thread; only one scan runs per
     * instance at a time, which keeps a plain HashMap usable.
     */
    private final Map<String, List<String>> cache = new HashMap<>();
    private CompletableFuture<Void> running;
    /**
     * Volatile because it is set on the client thread and polled by the async scan through the
     * isCancelled supplier.
     */
    private volatile boolean cancelled;
    /** modId -> jar mtime captured at the last scan. Drives change detection. */
    private Map<String, Long> jarMtimes = Map.of();

    public boolean isRunning() {
        return running != null && !running.isDone();
    }

    public void cancel() {
        cancelled = true;
    }

    /**
     * Builds ClassTargets with key == className and delegates to {@link #scanClassesCore}.
     */
    void scanCore(List<ScreenHistory.HistoryEntry> unattributed,
                          Map<String, java.nio.file.Path> modJars,
                          java.util.function.BooleanSupplier isCancelled,
                          java.util.function.BiConsumer<Float, String> progress,
                          java.util.function.Consumer<Map<String, List<String>>> finish,
                          Runnable cancelledAction) {
        // Key and className are identical here, so results come back keyed by the real class name.
        List<ClassTarget> targets = new ArrayList<>();
        for (ScreenHistory.HistoryEntry entry : unattributed) {
            targets.add(new ClassTarget(entry.className(), entry.className()));
        }
        scanClassesCore(targets, modJars, isCancelled, progress, finish, cancelledAction);
    }

    /**
     * Core scan pipeline. Iterates over pre-built ClassTargets (which carry an explicit
     * lookup key plus the real className used for jar matching). Does NOT invoke
     * Minecraft.getInstance() itself; all client interaction goes through the given callbacks.
     *
     * <p>Side effects: fills the per-instance cache by {@code className}, and writes results into
     * the caller-visible Map keyed by {@code key}.</p>
     */
    void scanClassesCore(List<ClassTarget> targets,
                                 Map<String, java.nio.file.Path> modJars,
                                 java.util.function.BooleanSupplier isCancelled,
                                 java.util.function.BiConsumer<Float, String> progress,
                          java.util.function.Consumer<Map<String, List<String>>> finish,
                          Runnable cancelledAction) {
        // Change detection: if any mod jar mtime changed since the last scan, the cached results
        // are stale — discard and re-match everything.
        if (scanJarsChanged(modJars)) {
            // Cleared before the loop so no stale hit from a replaced jar is reused below.
            cache.clear();
        }
        // Record the current mtimes so the next refresh can compare against this snapshot.
        jarMtimes = snapshotMtimes(modJars);

        // Targets sharing a className but with different keys each get an entry; two targets with
        // the same key keep only the last hit.
        Map<String, List<String>> results = new HashMap<>();
        int total = targets.size();
        int done = 0;
        for (ClassTarget target : targets) {
            if (isCancelled.getAsBoolean()) {
                cancelledAction.run();
                return;
            }
            // A cached list is reused as is; only misses reach scanClass and open jars. Misses are
            // never cached, so an absent class is rescanned every time.
            List<String> cached = cache.get(target.className());
            List<String> hits = (cached != null) ? cached
                    : scanClass(target.className(), modJars);
            // A null from scanClass means no jar matched; such targets are left out of results, as
            // onFinished promises.
            if (hits != null) {
                cache.put(target.className(), hits);
                results.put(target.key(), hits);
            }
            done++;
            // Example: 3 targets give 0.33, 0.67, 1.0. The total == 0 guard is defensive, since
            // with no targets the loop body never runs.
            progress.accept(total == 0 ? 1.0f : (float) done / total, target.className());
        }
        // Cancellation after the last target still ends in onCancelled rather than onFinished, so
        // exactly one of the two is called.
        if (!isCancelled.getAsBoolean()) {
            finish.accept(results);
        } else {
            cancelledAction.run();
        }
    }

    /**
     * Asynchronously scan: for each unattributed log entry, find candidate owner mod(s).
     * Runs async on a background thread — never blocks the render thread.
     */
    public void scanUnattributed(List<ScreenHistory.HistoryEntry> unattributed,
                                  Map<String, java.nio.file.Path> modJars,
                                  Callback callback) {
        // A second request while one is in flight is dropped, not queued; its callback is never
        // invoked.
        if (isRunning()) {
            ControlFlexLogger.logWarning("[ModJarScanner] scan already running, ignoring new scan");
            return;
        }
        // Reset only after the running check, so cancel() on an active scan is not undone by an
        // ignored request.
        cancelled = false;

        // runAsync uses the common ForkJoinPool, keeping jar I/O off the render thread.
        running = CompletableFuture.runAsync(() ->
                scanCore(unattributed, modJars,
                        () -> cancelled,
                        (p, cls) -> Minecraft.getInstance().execute(() -> callback.onProgress(p, cls)),
                        res -> Minecraft.getInstance().execute(() -> callback.onFinished(res)),
                        () -> Minecraft.getInstance().execute(callback::onCancelled)));
        // Only logs; a scan that throws calls none of the Callback methods.
        running.whenComplete((v, ex) -> {
            if (ex != null) {
                ControlFlexLogger.logWarning("[ModJarScanner] scan failed: " + ex.getMessage());
            }
        });
    }

    /**
     * Scan an explicit set of {@link ClassTarget}s. Shares the per-className cache with
     * {@link #scanUnattributed}.
     */
    public void scanClasses(List<ClassTarget> targets,
                             Map<String, java.nio.file.Path> modJars,
                             Callback callback) {
        // Same guard as scanUnattributed; both entry points share the running future, so they
        // cannot overlap.
        if (isRunning()) {
            ControlFlexLogger.logWarning("[ModJarScanner] scan already running, ignoring new scan");
            return;
        }
        cancelled = false;
        running = CompletableFuture.runAsync(() ->
                scanClassesCore(targets, modJars,
                        () -> cancelled,
                        (p, cls) -> Minecraft.getInstance().execute(() -> callback.onProgress(p, cls)),
                        res -> Minecraft.getInstance().execute(() -> callback.onFinished(res)),
                        () -> Minecraft.getInstance().execute(callback::onCancelled)));
        running.whenComplete((v, ex) -> {
            if (ex != null) {
                ControlFlexLogger.logWarning("[ModJarScanner] scan failed: " + ex.getMessage());
            }
        });
    }

    /**
     * Returns true if any mod jar's mtime is absent from / differs from the last-recorded snapshot,
     * meaning the cached scan results are stale and must be rebuilt.
     */
    boolean scanJarsChanged(Map<String, java.nio.file.Path> modJars) {
        // Missing or unreadable jars count as mtime -1, so a jar that stays absent compares equal
        // to its snapshot and does not trigger a rebuild.
        for (Map.Entry<String, java.nio.file.Path> e : modJars.entrySet()) {
            long mtime = mtimeOf(e.getValue());
            Long prev = jarMtimes.get(e.getKey());
            if (prev != null && mtime != prev) return true;
            if (prev == null && mtime != -1L) return true; // mod missing from snapshot, but its jar exists now
        }
        // Catches mods removed since the last snapshot: every current key matched, yet the old map
        // was larger.
        return jarMtimes.size() != modJars.size();
    }

    /**
     * Returns -1 for null, non-regular or unreadable paths; callers treat -1 as "no jar".
     */
    private static long mtimeOf(java.nio.file.Path jar) {
        try {
            return jar != null && java.nio.file.Files.isRegularFile(jar)
                    ? java.nio.file.Files.getLastModifiedTime(jar).toMillis() : -1L;
        } catch (Exception e) {
            return -1L;
        }
    }

    private static Map<String, Long> snapshotMtimes(Map<String, java.nio.file.Path> modJars) {
        Map<String, Long> snap = new HashMap<>();
        for (Map.Entry<String, java.nio.file.Path> e : modJars.entrySet()) {
            snap.put(e.getKey(), mtimeOf(e.getValue()));
        }
        return snap;
    }

    /**
     * Returns true if the zip entry name represents the class className itself or one of
     * its inner classes. A bare {@code startsWith(className)} would also match unrelated classes
     * whose names share a prefix (e.g. {@code com.foo.BarGui} vs {@code com.foo.BarGuiDragObject});
     * restricting the char immediately following the prefix to {@code .class} (exact) or
     * {@code $} (inner class marker) eliminates those false positives.
     *
     * <p>Zip entries store class names as slash-separated paths with a {@code .class} suffix,
     * e.g. {@code com/example/Foo.class} or {@code com/example/Foo$Bar.class}.</p>
     */
    static boolean matchesClassEntry(String className, String zipEntryName) {
        // Example: "com.foo.Bar" becomes "com/foo/Bar", matching "com/foo/Bar.class" and
        // "com/foo/Bar$In.class" but not "com/foo/BarGui.class".
        String needle = className.replace('.', '/');
        if (!zipEntryName.endsWith(".class")) return false;
        if (!zipEntryName.startsWith(needle)) return false;
        // 6 is the length of ".class"; only the exact file has exactly that many characters after
        // the needle.
        if (zipEntryName.length() == needle.length() + 6) return true;     // exact: Foo.class
        // Safe to index: endsWith and startsWith together ensure the entry is longer than the
        // needle here.
        return zipEntryName.charAt(needle.length()) == '$';                 // inner: Foo$Bar.class
    }

    /**
     * Scans all mod jars in {@code modId -> jarPath} form for the given class name.
     * Returns the candidate owner modIds, or null if not found in any jar.
     */
    private List<String> scanClass(String className,
                                    Map<String, java.nio.file.Path> modJars) {
        List<String> hits = new ArrayList<>();
        // One modId is added per jar at most, in modJars iteration order; a class shipped in
        // several jars yields several candidates.
        for (var e : modJars.entrySet()) {
            String modId = e.getKey();
            java.nio.file.Path jar = e.getValue();
            if (jar == null || !java.nio.file.Files.isRegularFile(jar)) continue;
            try (java.util.zip.ZipFile zip = new java.util.zip.ZipFile(jar.toFile())) {
                Enumeration<? extends java.util.zip.ZipEntry> entries = zip.entries();
                while (entries.hasMoreElements()) {
                    java.util.zip.ZipEntry ze = entries.nextElement();
                    if (matchesClassEntry(className, ze.getName())) {
                        hits.add(modId);
                        break; // found in this mod, move to next
                    }
                }
            } catch (Exception ignored) {
                // skip unreadable jars
            }
        }
        // Null rather than an empty list, so scanClassesCore can tell "no hit" apart and skip
        // caching it.
        return hits.isEmpty() ? null : hits;
    }
}
