/*
 * Process-wide singleton that ties the repository parts together. init builds the source manager,
 * sync engine, applied tracker, config applier and sync job from the game directory, builds the
 * catalog index and starts a first sync. The index is replaced as a whole by rebuildIndex after
 * anything that changes sources, cached content or applied state. When a sync finishes,
 * onJobFinished rebuilds the index and runs auto-apply with the installed-mod snapshot taken when
 * that sync started. Then, on the Minecraft client thread, it reloads configs for the mods that
 * were applied and starts a sync that was queued while one was running.
 */
package com.peldeto.controlflex.repo;

import com.peldeto.controlflex.compat.ModCatalog;
import com.peldeto.controlflex.compat.ModCompatManager;
import com.peldeto.controlflex.platform.Services;
import com.peldeto.controlflex.platform.services.ModDetails;
import com.peldeto.controlflex.util.ControlFlexLogger;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

import net.minecraft.SharedConstants;
import net.minecraft.client.Minecraft;

public final class RepoService {

    /**
     * Set once by init; before that get throws and getOrNull returns null.
     */
    private static RepoService instance;

    public static RepoService get() {
        if (instance == null) throw new IllegalStateException("RepoService not initialized");
        return instance;
    }
    public static RepoService getOrNull() {
        return instance;
    }

    public static void init() {
        // A second call is a no-op, so the first sync is started only once.
        if (instance != null) return;
        Path gameDir = Minecraft.getInstance().gameDirectory.toPath();
        Path repoDir = RepoPaths.repoDir(gameDir);
        RepoSourceManager sources = new RepoSourceManager(repoDir);
        RepoSyncEngine engine = new RepoSyncEngine(repoDir, new RepoHttpClient());
        RepoAppliedTracker tracker = new RepoAppliedTracker(RepoPaths.userDir(gameDir));
        RepoConfigApplier applier = new RepoConfigApplier(gameDir, tracker, engine);
        instance = new RepoService(gameDir, repoDir, sources, engine, tracker, applier,
                SharedConstants.getCurrentVersion().name(),
                Services.PLATFORM.getLoaderName());
        // The index is built from what is already on disk before syncing, so callers have a
        // catalog while the download runs.
        instance.rebuildIndex();
        instance.startSync();
        ControlFlexLogger.logInfo("[Repo] initialized (mcVersion={}, loader={})", instance.mcVersion, instance.loader);
    }

    private final Path gameDir;
    private final Path repoDir;
    private final RepoSourceManager sources;
    private final RepoSyncEngine engine;
    private final RepoAppliedTracker tracker;
    private final RepoConfigApplier applier;
    private final RepoSyncJob job;
    private final String mcVersion;
    private final String loader;
    /**
     * Replaced whole by rebuildIndex, which runs both in the job-finish callback and on the client
     * thread; readers take a single reference.
     */
    private volatile RepoCatalogIndex index;
    /**
     * Set when sources change during a running sync, so one more sync runs after the current one.
     */
    private volatile boolean pendingSync = false;
    /** Installed mod_ids captured for the current/last sync; auto-apply uses this, never a re-scan. */
    private volatile Set<String> lastInstalledSnapshot = Set.of();

    private RepoService(Path gameDir, Path repoDir, RepoSourceManager sources, RepoSyncEngine engine,
                        RepoAppliedTracker tracker, RepoConfigApplier applier, String mcVersion, String loader) {
        this.gameDir = gameDir;
        this.repoDir = repoDir;
        this.sources = sources;
        this.engine = engine;
        this.tracker = tracker;
        this.applier = applier;
        this.mcVersion = mcVersion;
        this.loader = loader;
        this.job = new RepoSyncJob(sources, engine, mcVersion, loader);
    }

    public RepoSourceManager sources() {
        return sources;
    }

    public RepoSyncJob job() {
        return job;
    }
    public RepoConfigApplier applier() {
        return applier;
    }

    /**
     * A tracker failure is only logged; the index is rebuilt anyway so it reflects whatever state
     * the tracker holds.
     */
    public void clearAppliedTracking(String modId) {
        try {
            tracker.clearApplied(modId);
        } catch (Exception e) {
            ControlFlexLogger.logWarning("[Repo] clearApplied failed for " + modId + ": " + e.getMessage());
        }
        rebuildIndex();
    }

    public Path prefetchContent(String modId, String sha256,
            List<String> urls, BooleanSupplier cancelled)
            throws IOException {
        // The index is rebuilt after the download so the newly cached content shows up in the
        // catalog.
        Path path = engine.ensureContent(modId, sha256, urls, cancelled);
        rebuildIndex();
        return path;
    }

    public boolean isContentCached(String modId, String sha256) {
        return Files.exists(RepoPaths.contentFile(repoDir, modId, sha256));
    }

    /**
     * Builds the index lazily if none exists yet.
     */
    public RepoCatalogIndex index() {
        RepoCatalogIndex idx = index;
        if (idx == null) {
            rebuildIndex();
            idx = index;
        }
        return idx;
    }

    public void rebuildIndex() {
        List<RepoSource> enabled = new ArrayList<>();
        for (RepoSource s : sources.list()) {
            if (s.enabled()) enabled.add(s);
        }
        List<RepoCatalogIndex.IndexSource> indexSources = new ArrayList<>();
        for (RepoSource s : enabled) {
            // Each index entry gets the id the source manager derives from the base URL, the same
            // id used for manifest directories.
            indexSources.add(new RepoCatalogIndex.IndexSource(sources.sourceIdOf(s.baseUrl()), s.baseUrl()));
        }
        this.index = RepoCatalogIndex.build(repoDir, RepoPaths.userDir(gameDir), indexSources, tracker);
    }

    public boolean startSync() {
        // Capture installed mod_ids once at trigger time; auto-apply reuses this snapshot.
        Set<String> snapshot = captureInstalledModIds();
        // The snapshot is stored only if the job really started, so a refused start, for example
        // while one is running, cannot replace the snapshot the running job's auto-apply will use.
        boolean started = job.start(this::onJobFinished, snapshot);
        if (started) {
            this.lastInstalledSnapshot = snapshot;
        }
        return started;
    }

    /** Scans the installed mods once; returns an empty set if the scan fails. */
    private Set<String> captureInstalledModIds() {
        try {
            Set<String> ids = new LinkedHashSet<>();
            for (ModDetails m : ModCatalog.getInstance().listAll()) {
                ids.add(m.modId());
            }
            // Returns an immutable copy with repeated ids merged.
            return Set.copyOf(ids);
        } catch (Exception e) {
            ControlFlexLogger.logWarning("[Repo] installed-mod snapshot failed: " + e.getMessage());
            return Set.of();
        }
    }

    private void onJobFinished() {
        List<String> applied = List.of();
        try {
            List<String> sourceIds = new ArrayList<>();
            for (RepoSource s : sources.list()) {
                if (s.enabled()) sourceIds.add(sources.sourceIdOf(s.baseUrl()));
            }
            rebuildIndex();
            // Auto-apply can be stopped through the job's cancel flag; if it throws, applied stays
            // empty and no configs are reloaded.
            applied = RepoAutoApply.run(gameDir, index(), lastInstalledSnapshot,
                    List.copyOf(sourceIds), tracker, job::isCancelled);
        } catch (Exception e) {
            ControlFlexLogger.logWarning("[Repo] auto-apply failed: " + e.getMessage());
        }
        final List<String> appliedMods = List.copyOf(applied);
        // Config reloads and any follow-up sync run on the client thread, with another rebuild
        // there so the index includes the applied state.
        Minecraft.getInstance().execute(() -> {
            rebuildIndex();
            for (String modId : appliedMods) {
                try {
                    ModCompatManager.getInstance().reloadUserConfig(modId);
                } catch (Exception e) {
                    ControlFlexLogger.logWarning("[Repo] reload after auto-apply failed for " + modId + ": " + e.getMessage());
                }
            }
            // The flag is cleared before startSync, which takes a fresh installed-mod snapshot for
            // the new run.
            if (pendingSync) {
                pendingSync = false;
                startSync();
            }
        });
    }

    /**
     * The index is rebuilt at once so added or disabled sources show without waiting; the sync is
     * queued if one is already running.
     */
    public void onSourcesChanged() {
        rebuildIndex();
        if (job.isRunning()) {
            pendingSync = true;
        } else {
            startSync();
        }
    }
}
