package com.peldeto.controlflex.repo;

import com.peldeto.controlflex.util.ControlFlexLogger;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

/**
 * Background sync job. Downloads manifests for every enabled source, then the content of
 * variants belonging to installed mods.
 *
 * <p>Thread-safety: {@link #start(Runnable, Set)} spawns one worker thread. All mutable state
 * is guarded by a single coarse {@link #lock}; the worker synchronizes briefly when publishing
 * {@link Progress} / {@link #logs} entries.
 */
public final class RepoSyncJob {

    // —— Types ————————————————————————————————————————————————————————————————————————

    /** Lifecycle states. */
    public enum State { IDLE, RUNNING, FINISHED, FAILED, CANCELLED }

    /** Severity of a log line. */
    public enum LogLevel { INFO, WARN, ERROR }

    /** Progress snapshot; a lightweight record polled by the UI. */
    public record Progress(int doneSources, int totalSources, String currentSourceId, String currentStage) {
        public static final Progress EMPTY = new Progress(0, 0, "", "");
    }

    /** A single source's failure summary. */
    public record Failure(String sourceId, String message) {}

    /** A single log line with its severity. */
    public record LogLine(String text, LogLevel level) {}

    // —— Fields ———————————————————————————————————————————————————————————————————————

    private final RepoSourceManager sources;
    private final RepoSyncEngine engine;
    private final String mcVersion;
    private final String loader;

    private final Object lock = new Object();
    private State state = State.IDLE;
    private Progress progress = Progress.EMPTY;
    private final List<Failure> failures = new ArrayList<>();
    private final List<LogLine> logs = new ArrayList<>();
    private Thread thread;
    private volatile boolean cancelRequested = false;
    private final AtomicBoolean running = new AtomicBoolean(false);

    /**
     * Callback fired once when the job transitions to a terminal state (FINISHED / FAILED / CANCELLED).
     */
    private volatile Runnable onFinished = null;

    /**
     * Snapshot of installed mod ids, taken at {@link #start(Runnable, Set)} time. Only variants
     * of these mods are pre-downloaded. Empty when the caller passes none.
     */
    private volatile Set<String> installedModIds = Set.of();

    /**
     * Construct.
     *
     * @param sources   the repository source manager
     * @param engine    the low-level sync engine
     * @param mcVersion Minecraft version (e.g. "1.21.1")
     * @param loader    mod loader (e.g. "NEOFORGE")
     */
    public RepoSyncJob(RepoSourceManager sources, RepoSyncEngine engine, String mcVersion, String loader) {
        this.sources = sources;
        this.engine = engine;
        this.mcVersion = mcVersion;
        this.loader = loader;
    }

    // —— Inspection ——————————————————————————————————————————————————————————————————————

    /** Current lifecycle state. */
    public State state() {
        synchronized (lock) {
            return state;
        }
    }

    /** Current progress. */
    public Progress progress() {
        synchronized (lock) {
            return progress;
        }
    }

    /** Snapshot of failures, in source iteration order. */
    public List<Failure> failures() {
        synchronized (lock) {
            return List.copyOf(failures);
        }
    }

    /** Snapshot of log lines, in emit order. */
    public List<LogLine> logs() {
        synchronized (lock) {
            return List.copyOf(logs);
        }
    }

    /** The whole log buffer's texts joined by '\n'. */
    public String logsText() {
        synchronized (lock) {
            StringBuilder sb = new StringBuilder();
            for (LogLine line : logs) {
                if (sb.length() > 0) sb.append('\n');
                sb.append(line.text());
            }
            return sb.toString();
        }
    }

    /** Whether a job is currently running. */
    public boolean isRunning() {
        return running.get();
    }

    // —— Control ———————————————————————————————————————————————————————————————————————

    /**
     * Start the background sync. No-op if already running. Caller-supplied callback runs once on
     * the worker thread when the job transitions to a terminal state.
     *
     * @param onFinished callback to run when the job finishes/fails/cancels (may be null)
     * @return true if the start was accepted; false if a job is already running
     */
    public boolean start(Runnable onFinished) {
        return start(onFinished, Set.of());
    }

    /**
     * Start the background sync, recording which mods are currently installed so the worker can
     * also pre-download their content.
     *
     * @return true if the start was accepted; false if a job is already running
     */
    public boolean start(Runnable onFinished, Set<String> installedModIds) {
        synchronized (lock) {
            // Only RUNNING rejects a new start; any terminal state is overwritten, with the
            // previous logs and failures cleared.
            if (state == State.RUNNING) return false;
            state = State.RUNNING;
            progress = new Progress(0, 0, "", "");
            failures.clear();
            logs.clear();
            cancelRequested = false;
            this.onFinished = onFinished;
            this.installedModIds = installedModIds == null ? Set.of() : Set.copyOf(installedModIds);
        }
        // running is set outside the lock, so isRunning() can briefly read false while state()
        // already reads RUNNING.
        running.set(true);
        thread = new Thread(this::run, "ControlFlex-RepoSync");
        thread.setDaemon(true);
        thread.start();
        return true;
    }

    /** Request cooperative cancellation and interrupt the worker thread. */
    public void requestCancel() {
        // The volatile flag is set before the interrupt, so a worker woken by the interrupt sees
        // the cancellation. The thread field is read without the lock, so a call racing start()
        // may miss the interrupt but the flag still holds.
        cancelRequested = true;
        Thread t = thread;
        if (t != null) {
            t.interrupt();
        }
    }

    /** Whether cancellation has been requested. */
    public boolean isCancelled() {
        return cancelRequested;
    }

    /** Reset back to IDLE unless a job is running. */
    public void resetIfNotRunning() {
        synchronized (lock) {
            // A finished run's callback has already been cleared by the worker; clearing it here
            // only affects a job that never started.
            if (state == State.RUNNING) return;
            state = State.IDLE;
            progress = Progress.EMPTY;
            failures.clear();
            logs.clear();
            cancelRequested = false;
            onFinished = null;
        }
    }

    /**
     * Block (up to {@code timeoutMillis}) until the worker thread finishes.
     */
    public void join(long timeoutMillis) throws InterruptedException {
        Thread t = thread;
        if (t != null) {
            t.join(timeoutMillis);
        }
    }

    // —— Worker ——————————————————————————————————————————————————————————————————————

    private final BooleanSupplier cancelled = () -> cancelRequested;

    /**
     * Runs on the worker thread only. The sequence is manifests for every enabled source, then
     * installed-mod content. Terminal state is published under the lock before the callback runs,
     * so a poller that sees a terminal state also sees the final progress.
     */
    private void run() {
        // The enabled list is snapshotted once, so total stays fixed even if sources change
        // mid-run; the same list feeds the config phase.
        List<RepoSource> enabled = new ArrayList<>();
        for (RepoSource s : sources.list()) {
            if (s.enabled()) enabled.add(s);
        }
        int total = enabled.size();
        synchronized (lock) {
            progress = new Progress(0, total, "", "manifest");
        }
        appendLog("Sync started (" + total + " sources)", LogLevel.INFO);
        appendLog("--- Manifests ---", LogLevel.INFO);
        int succeeded = 0;
        int failed = 0;
        int done = 0;
        boolean cancelledNow = false;
        for (RepoSource s : enabled) {
            // Cancellation is checked between sources; a source already in syncSource is stopped
            // only through the cancelled supplier and the interrupt.
            if (cancelRequested) {
                cancelledNow = true;
                break;
            }
            String sourceId = sources.sourceIdOf(s.baseUrl());
            // This URL is for logging only; the engine builds its own request from the same
            // source, version and loader.
            String manifestUrl = s.baseUrl() + "/" + mcVersion + "/" + loader + "/manifest.json";
            synchronized (lock) {
                progress = new Progress(done, total, sourceId, "manifest");
            }
            appendLog("Downloading manifest " + sourceId + " (" + (done + 1) + "/" + total + ")", LogLevel.INFO);
            appendLog("  " + manifestUrl, LogLevel.INFO);
            RepoSyncEngine.SourceSyncResult result = engine.syncSource(s, sourceId, mcVersion, loader, cancelled);
            // done counts attempted sources, including failed ones, so progress reaches total even
            // when some fail. A CANCELLED outcome also increments it.
            done++;
            switch (result.outcome()) {
                case UPDATED -> {
                    succeeded++;
                    appendLog(sourceId + ": manifest updated", LogLevel.INFO);
                }
                case UNCHANGED -> {
                    succeeded++;
                    appendLog(sourceId + ": manifest unchanged", LogLevel.INFO);
                }
                // A source without a manifest counts as a success, so it never drives the job to
                // FAILED.
                case NO_MANIFEST -> {
                    succeeded++;
                    appendLog(sourceId + ": " + result.detail(), LogLevel.INFO);
                }
                case FAILED -> {
                    failed++;
                    synchronized (lock) {
                        failures.add(new Failure(sourceId, result.detail()));
                    }
                    appendLog(sourceId + ": manifest failed — " + result.detail(), LogLevel.ERROR);
                }
                // A cancelled source is neither succeeded nor failed, so succeeded + failed can be
                // less than done.
                case CANCELLED -> {
                    cancelledNow = true;
                    appendLog(sourceId + ": cancelled", LogLevel.WARN);
                }
                default -> {
                }
            }
            if (cancelledNow) break;
        }

        int configsDownloaded = 0;
        int configsCached = 0;
        int configsFailed = 0;
        // Content sync is skipped entirely once manifests were cancelled; cancellation inside the
        // config phase is picked up afterwards from the flag.
        if (!cancelledNow) {
            ConfigSyncStats stats = syncMissingConfigs(enabled);
            configsDownloaded = stats.downloaded;
            configsCached = stats.cached;
            configsFailed = stats.failed;
            if (cancelRequested) {
                cancelledNow = true;
            }
        }

        Runnable callback;
        synchronized (lock) {
            // Cancellation outranks failures. Only manifest failures make the state FAILED; config
            // failures are reported in the log level and the failures list but still end as
            // FINISHED.
            if (cancelledNow) {
                state = State.CANCELLED;
            } else if (failed > 0) {
                state = State.FAILED;
            } else {
                state = State.FINISHED;
            }
            progress = new Progress(done, total, "", "");
            // onFinished is taken and cleared under the lock, so the callback fires at most once
            // per start even if reset runs concurrently.
            callback = onFinished;
            onFinished = null;
        }
        if (cancelledNow) {
            appendLog("Sync stopped", LogLevel.WARN);
        } else {
            appendLog("Sync finished: manifests " + succeeded + " ok / " + failed
                    + " failed; configs " + configsDownloaded + " downloaded / "
                    + configsCached + " cached / " + configsFailed + " failed",
                    failed <= 0 && configsFailed <= 0 ? LogLevel.INFO : LogLevel.ERROR);
        }
        // running is cleared after the terminal state is set, so isRunning() false implies state()
        // is terminal. It can still become false before the callback has run.
        running.set(false);
        // state is read here without the lock; it is no longer RUNNING at this point because only
        // start() sets RUNNING.
        ControlFlexLogger.logInfo(
                "[Repo] sync job finished: state={} manifestsOk={} manifestsFailed={} configsDownloaded={} configsCached={} configsFailed={}",
                state, succeeded, failed, configsDownloaded, configsCached, configsFailed);
        if (callback != null) {
            // Run outside the lock.
            callback.run();
        }
    }

    /** Aggregate stats from {@link #syncMissingConfigs}. */
    private record ConfigSyncStats(int downloaded, int cached, int failed) {}

    /**
     * After manifests are synced, download the content of installed-mod variants that is not
     * already cached and valid. Variants of mods that are not installed are skipped.
     *
     * <p>Returns aggregate counts so the caller can log a final summary.
     */
    private ConfigSyncStats syncMissingConfigs(List<RepoSource> enabled) {
        appendLog("--- Configs ---", LogLevel.INFO);
        // Build a one-shot index from the on-disk trees of the enabled sources so we know
        // which variants exist.
        List<RepoCatalogIndex.IndexSource> indexSources = new ArrayList<>();
        for (RepoSource s : enabled) {
            indexSources.add(new RepoCatalogIndex.IndexSource(sources.sourceIdOf(s.baseUrl()), s.baseUrl()));
        }
        // Use a throwaway user file.
        Path userStub = engine.repoDir().resolve(".sync-index-user");
        RepoCatalogIndex index = RepoCatalogIndex.build(engine.repoDir(), userStub, indexSources,
                new RepoAppliedTracker(userStub));
        List<RepoCatalogIndex.VariantRef> variants = new ArrayList<>();
        // This reads the snapshot taken by start(), so changes to the caller's set after start are
        // not seen.
        Set<String> installed = this.installedModIds;
        for (RepoCatalogIndex.VariantRef ref : index.allVariants()) {
            // Variants of mods not installed are skipped; with an empty set, which is the default
            // from start(Runnable), the config phase downloads nothing.
            if (installed.contains(ref.modId())) {
                variants.add(ref);
            }
        }
        appendLog("Config sync: " + variants.size() + " variant(s)", LogLevel.INFO);
        int downloaded = 0;
        int cached = 0;
        int failed = 0;
        int i = 0;
        for (RepoCatalogIndex.VariantRef ref : variants) {
            if (cancelRequested) break;
            i++;
            String modId = ref.modId();
            RepoCatalogIndex.Variant v = ref.variant();
            String shortSha = shortSha(v.sha256());
            String label = modId + " @" + shortSha;
            synchronized (lock) {
                // Progress keeps the manifest counters and only switches the current id to the mod
                // and the stage to "config".
                progress = new Progress(progress.doneSources(), progress.totalSources(), modId, "config");
            }
            // Cache hit: file exists and verifies — skip the download.
            Path target = RepoPaths.contentFile(engine.repoDir(), modId, v.sha256());
            // A file that exists but has a mismatched hash, or cannot be read, is downloaded again
            // rather than trusted.
            if (isValidCached(target, v.sha256())) {
                cached++;
                appendLog("  [" + i + "/" + variants.size() + "] " + label + ": cached", LogLevel.INFO);
                continue;
            }

            appendLog("  [" + i + "/" + variants.size() + "] Downloading " + label + " (" + v.urls().size() + " mirror(s))",
                    LogLevel.INFO);
            try {
                engine.ensureContent(modId, v.sha256(), v.urls(), cancelled);
                downloaded++;
                appendLog("  " + label + ": downloaded", LogLevel.INFO);
            } catch (IOException e) {
                // A cancelled download surfaces as an IOException; the flag or a "cancelled"
                // message stops the whole loop without counting a failure.
                if (cancelRequested || isCancelMessage(e)) {
                    appendLog("  " + label + ": cancelled", LogLevel.WARN);
                    break;
                }
                failed++;
                // getMessage() may be null, so toString() keeps at least the exception type in the
                // failure text.
                String msg = e.getMessage() == null ? e.toString() : e.getMessage();
                synchronized (lock) {
                    // Config failures share the failures list with manifest failures and are keyed
                    // by mod id instead of source id.
                    failures.add(new Failure(modId, msg));
                }
                appendLog("  " + label + ": failed — " + msg, LogLevel.ERROR);
            }
        }
        appendLog("Config sync finished: " + downloaded + " downloaded / " + cached
                + " cached / " + failed + " failed", failed > 0 ? LogLevel.ERROR : LogLevel.INFO);
        return new ConfigSyncStats(downloaded, cached, failed);
    }

    /** Verify a cached file's SHA-256 matches the expected value (catches torn downloads). */
    private static boolean isValidCached(Path target, String sha256) {
        // A missing file is a cache miss, not an error.
        if (!Files.exists(target)) return false;
        try {
            return sha256.equals(RepoFileOps.sha256Hex(target));
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * This is a plain substring match on the message, so any IOException whose message contains
     * "cancelled" is treated as a cancel.
     */
    private static boolean isCancelMessage(IOException e) {
        String m = e.getMessage();
        return m != null && m.contains("cancelled");
    }

    /** First 8 hex chars of a SHA-256 for compact log lines. */
    private static String shortSha(String sha) {
        // Strings shorter than 8 characters are returned whole and null becomes "", so label
        // building never throws.
        if (sha == null || sha.length() < 8) return sha == null ? "" : sha;
        return sha.substring(0, 8);
    }

    /**
     * Every log append takes the lock, so the snapshots in logs() and logsText() never see a
     * partial add.
     */
    private void appendLog(String text, LogLevel level) {
        synchronized (lock) {
            logs.add(new LogLine(text, level));
        }
    }
}
