/*
 * Keeps a lazily built, id-sorted catalog of installed mods, indexed by id and by jar path, and
 * turns mod icons into GPU textures in stages. getIconTextureId returns a texture once one exists;
 * otherwise it queues a job for worker threads, which read the icon PNG, scale it to GPU_SIZE and
 * post a result. drainIconJobResults caches those pixels and queues them, and drainIconUploads
 * registers a limited number of textures per call, preferring given ids. Cached pixels and
 * textures are tied to the jar's path and modification time and are dropped on refresh when either
 * changes.
 */
package com.peldeto.controlflex.compat;

import com.peldeto.controlflex.platform.Services;
import com.peldeto.controlflex.platform.services.ModDetails;
import com.peldeto.controlflex.util.ControlFlexLogger;
import com.mojang.blaze3d.platform.NativeImage;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.stream.Stream;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.Identifier;

public class ModCatalog {

    public static final int ICON_UPLOADS_PER_FRAME = 4;

    public static final int ICON_WORKER_CONCURRENCY = 2;

    /**
     * Platform ids such as minecraft, java and the loader ids, plus controlflex itself, are
     * removed by prepareList before the exempt check runs.
     */
    public static final Set<String> PSEUDO_MOD_IDS = Set.of(
            "minecraft", "java",
            "controlflex", "fabricloader", "fml", "forge", "neoforge", "javafml"
    );

    private static ModCatalog instance;

    /**
     * Synchronized so concurrent first calls share a single catalog.
     */
    public static synchronized ModCatalog getInstance() {
        if (instance == null) instance = new ModCatalog();
        return instance;
    }

    /**
     * byId, listView and jarIndex are replaced by new collections on each refresh rather than
     * edited, so a caller holding an old list keeps a consistent snapshot.
     */
    private Map<String, ModDetails> byId = Map.of();

    private List<ModDetails> listView = List.of();

    private Map<Path, String> jarIndex = Map.of();

    /**
     * built makes the first lookup trigger refresh; catalogEpoch rises by one per successful
     * refresh, so callers can detect a rebuild by comparing values.
     */
    private boolean built;
    private int catalogEpoch;

    /**
     * Per-id icon state: registered textures, ids not to retry, ids with a job in flight, and
     * scaled pixels kept so a texture can be re-uploaded without rereading the jar.
     */
    private final Map<String, Identifier> iconTexIds = new HashMap<>();
    private final Set<String> failedIcons = new HashSet<>();
    private final Set<String> loadingIcons = ConcurrentHashMap.newKeySet();
    private final Map<String, IconRgba> rgbaCache = new ConcurrentHashMap<>();
    private final ModIconUploadQueue uploadQueue = new ModIconUploadQueue();

    /**
     * Jobs go to workers through iconJobs and results come back through iconResults, so workers
     * never write the icon caches themselves.
     */
    private final BlockingQueue<String> iconJobs = new LinkedBlockingQueue<>();
    private final ConcurrentLinkedQueue<IconJobResult> iconResults = new ConcurrentLinkedQueue<>();
    private volatile boolean workersStarted;

    private ModCatalog() {}

    // Pure transforms + refresh

    public static List<ModDetails> prepareList(Stream<ModDetails> raw) {
        // Sorting uses String natural order, which is case-sensitive, so "Zeta" sorts before
        // "alpha".
        return raw
                .filter(m -> !PSEUDO_MOD_IDS.contains(m.modId()))
                .sorted(Comparator.comparing(ModDetails::modId))
                .toList();
    }

    public static Map<Path, String> buildJarIndex(Collection<ModDetails> mods) {
        // Keys are absolute, normalized paths, so a relative path or one with ./.. segments still
        // matches; mods without a jar are skipped, and a later mod with the same path overwrites
        // an earlier one.
        Map<Path, String> idx = new HashMap<>();
        for (ModDetails m : mods) {
            if (m.jarPath() != null) idx.put(m.jarPath().toAbsolutePath().normalize(), m.modId());
        }
        return idx;
    }

    public int catalogEpoch() { return catalogEpoch; }

    /**
     * The new maps are built locally and swapped in only after all of them succeed; on an
     * exception the previous catalog, epoch and built flag stay as they were, so an unbuilt
     * catalog retries on the next lookup.
     */
    public void refresh() {
        try {
            Map<String, ModDetails> map = new LinkedHashMap<>();
            // Mods in the exempt list are left out of the catalog.
            ExemptModsList exempt = ExemptModsList.getInstance();
            for (ModDetails m : prepareList(Services.PLATFORM.streamModDetails())) {
                if (exempt.isExempt(m.modId())) continue;
                map.put(m.modId(), m);
            }
            byId = map;
            listView = List.copyOf(map.values());
            jarIndex = buildJarIndex(byId.values());
            built = true;
            catalogEpoch++;
            // Runs after byId is replaced, so staleness is judged against the new catalog.
            pruneStaleIcons();
        } catch (Exception e) {
            ControlFlexLogger.logWarning("[ModCatalog] refresh failed, keeping previous catalog: " + e.getMessage());
        }
    }

    private void pruneStaleIcons() {
        // Pass 1: collect ids whose cached icon is now invalid (no longer in the
        // catalog, OR the cached jar differs/changed). Only THESE are torn down;
        // icons for unchanged mods keep their texture ids across a refresh.
        Set<String> known = new HashSet<>(byId.keySet());
        Set<String> drop = new HashSet<>();
        for (String id : iconTexIds.keySet()) {
            if (!known.contains(id) || rgbaStale(id)) drop.add(id);
        }
        for (String id : rgbaCache.keySet()) {
            if (!known.contains(id) || rgbaStale(id)) drop.add(id);
        }
        // Failure marks for mods still present stay unless the id lands in drop, so a broken icon
        // is not retried after every refresh.
        for (Iterator<String> it = failedIcons.iterator(); it.hasNext();) {
            if (!known.contains(it.next())) it.remove();
        }

        // Pass 2: release GPU texture + caches for the invalid entries.
        for (String id : drop) {
            Identifier tex = iconTexIds.remove(id);
            if (tex != null) Minecraft.getInstance().getTextureManager().release(tex);
            rgbaCache.remove(id);
            failedIcons.remove(id);
        }
    }

    /**
     * A missing cache entry is never stale; a mod gone from byId is compared as jar null with
     * mtime -1.
     */
    private boolean rgbaStale(String modId) {
        IconRgba cached = rgbaCache.get(modId);
        if (cached == null) return false;
        ModDetails m = byId.get(modId);
        Path currentJar = m != null ? m.jarPath() : null;
        return iconCacheStale(cached.jarPath(), cached.jarMtime(), currentJar, jarMtimeOf(currentJar));
    }

    private void ensureBuilt() {
        if (!built) refresh();
    }

    // Public lookup

    public List<ModDetails> listAll() {
        ensureBuilt();
        return listView;
    }

    public ModDetails get(String modId) {
        ensureBuilt();
        return byId.get(modId);
    }

    public String getModIdByJarPath(Path jarPath) {
        if (jarPath == null) return null;
        ensureBuilt();
        return jarIndex.get(jarPath.toAbsolutePath().normalize());
    }

    // Icon cache
    public Identifier getIconTextureId(String modId) {
        ensureBuilt();
        ModDetails m = byId.get(modId);
        if (m == null) return null;
        Identifier id = iconTexIds.get(modId);
        if (id != null) return id;
        if (failedIcons.contains(modId)) return null;
        IconRgba rgba = rgbaCache.get(modId);
        if (rgba != null) {
            if (iconCacheStale(rgba.jarPath(), rgba.jarMtime(), m.jarPath(), jarMtimeOf(m.jarPath()))) {
                rgbaCache.remove(modId);
            } else {
                if (!uploadQueue.contains(modId)) uploadQueue.offer(modId, rgba.rgba());
                return null;
            }
        }
        // add returning false means a job is already in flight, so an id never has two queued jobs
        // at once.
        if (!loadingIcons.add(modId)) return null;
        ensureWorkers();
        iconJobs.offer(modId);
        return null;
    }

    /**
     * A failure for a still-catalogued mod marks it failed; results for mods no longer catalogued
     * are ignored.
     */
    public void drainIconJobResults() {
        IconJobResult r;
        while ((r = iconResults.poll()) != null) {
            loadingIcons.remove(r.modId());
            ModDetails current = byId.get(r.modId());
            if (current == null || !r.ok()) {
                if (current != null && !r.ok()) {
                    failedIcons.add(r.modId());
                }
                continue;
            }
            // A result read from a jar that changed while the job ran is discarded without marking
            // failure; the next getIconTextureId call finds no cache entry and queues a fresh job.
            if (iconCacheStale(r.jarPath(), r.jarMtime(), current.jarPath(), jarMtimeOf(current.jarPath()))) {
                continue;
            }
            rgbaCache.put(r.modId(), new IconRgba(r.rgba(), r.jarPath(), r.jarMtime()));
            if (!iconTexIds.containsKey(r.modId())) {
                uploadQueue.offer(r.modId(), r.rgba());
            }
        }
    }

    /**
     * Visible ids come first, then prefetch ids, skipping nulls and duplicates: visible [a,b] and
     * prefetch [b,c] give [a,b,c]. Any remaining limit goes to other pending icons in arrival
     * order.
     */
    public void drainIconUploads(List<String> preferredVisible, List<String> preferredPrefetch, int limit) {
        List<String> preferred = new ArrayList<>();
        Set<String> seen = new LinkedHashSet<>();
        if (preferredVisible != null) for (String id : preferredVisible) if (id != null && seen.add(id)) preferred.add(id);
        if (preferredPrefetch != null) for (String id : preferredPrefetch) if (id != null && seen.add(id)) preferred.add(id);
        for (ModIconUploadQueue.ReadyIcon icon : uploadQueue.poll(preferred, limit)) {
            // Skips ids registered after being queued, so a mod's texture is not registered again.
            if (iconTexIds.containsKey(icon.modId())) continue;
            registerRgba(icon.modId(), icon.rgba());
        }
    }

    private void registerRgba(String modId, int[] rgba) {
        int size = ModIconScaler.GPU_SIZE;
        // Requires exactly GPU_SIZE squared pixels, 1024 for 32; any other length marks the icon
        // failed.
        if (rgba == null || rgba.length != size * size) {
            failedIcons.add(modId);
            return;
        }
        NativeImage img = new NativeImage(size, size, true);
        try {
            for (int y = 0; y < size; y++) {
                for (int x = 0; x < size; x++) {
                    img.setPixel(x, y, rgba[y * size + x]);
                }
            }
            // The id is built from the mod id, as in controlflex:mod_epicfight; an id Identifier
            // rejects lands in the catch and marks the icon failed.
            Identifier texId = Identifier.fromNamespaceAndPath("controlflex", "mod_" + modId);
            Minecraft.getInstance().getTextureManager()
                    .register(texId, new DynamicTexture(() -> "cfx_mod_icon", img));
            // Once registered, the DynamicTexture owns the image, so img is nulled to keep the
            // finally block from closing it; any failure before this point closes it.
            img = null;
            iconTexIds.put(modId, texId);
        } catch (Exception e) {
            failedIcons.add(modId);
            ControlFlexLogger.logWarning("[ModCatalog] icon upload failed for " + modId + ": " + e.getMessage());
        } finally {
            if (img != null) img.close();
        }
    }

    /**
     * The volatile flag skips the lock once workers run; the second check inside the lock stops
     * concurrent callers from starting extra threads.
     */
    private void ensureWorkers() {
        if (workersStarted) return;
        synchronized (this) {
            if (workersStarted) return;
            for (int i = 0; i < ICON_WORKER_CONCURRENCY; i++) {
                Thread t = new Thread(this::iconWorkerLoop, "controlflex-mod-icon-" + i);
                t.setDaemon(true);
                t.start();
            }
            workersStarted = true;
        }
    }

    private void iconWorkerLoop() {
        try {
            while (true) {
                // take blocks until a job arrives; the loop ends only on interrupt, which is
                // re-flagged on exit.
                String modId = iconJobs.take();
                runIconJob(modId);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Runs on a worker thread and posts a result on every path, so draining clears the id's
     * loading mark.
     */
    private void runIconJob(String modId) {
        try {
            ModDetails m = byId.get(modId);
            if (m == null) {
                iconResults.add(IconJobResult.failure(modId));
                return;
            }
            Optional<byte[]> png = Services.PLATFORM.readModIcon(m);
            if (png.isEmpty()) {
                iconResults.add(IconJobResult.failure(modId));
                return;
            }
            NativeImage img;
            try (InputStream in = new ByteArrayInputStream(png.get())) {
                img = NativeImage.read(in);
            }
            try {
                // Rejects empty or non-square images, such as a 64x32 banner, since the scaler
                // takes only square input.
                if (!ModIconScaler.acceptSquare(img.getWidth(), img.getHeight())) {
                    iconResults.add(IconJobResult.failure(modId));
                    return;
                }
                int w = img.getWidth();
                int[] src = new int[w * w];
                for (int y = 0; y < w; y++) {
                    for (int x = 0; x < w; x++) {
                        src[y * w + x] = img.getPixel(x, y);
                    }
                }
                int[] dst = ModIconScaler.downscale(src, w, w, ModIconScaler.GPU_SIZE);
                // Path and mtime are read here so drainIconJobResults can tell whether the jar
                // changed while this job ran.
                iconResults.add(IconJobResult.success(modId, dst, m.jarPath(), jarMtimeOf(m.jarPath())));
            } finally {
                img.close();
            }
        } catch (Exception e) {
            iconResults.add(IconJobResult.failure(modId));
            ControlFlexLogger.logWarning("[ModCatalog] icon failed for " + modId + ": " + e.getMessage());
        }
    }

    record IconBytes(byte[] bytes, Path jarPath, long jarMtime) {}
    record IconRgba(int[] rgba, Path jarPath, long jarMtime) {}

    private record IconJobResult(String modId, boolean ok, int[] rgba, Path jarPath, long jarMtime) {
        static IconJobResult failure(String modId) {
            return new IconJobResult(modId, false, null, null, -1L);
        }

        static IconJobResult success(String modId, int[] rgba, Path jarPath, long jarMtime) {
            return new IconJobResult(modId, true, rgba, jarPath, jarMtime);
        }
    }

    /**
     * -1 stands for no jar, a non-regular file or an unreadable time, so two missing jars compare
     * as equal.
     */
    private static long jarMtimeOf(Path jar) {
        try {
            return jar != null && Files.isRegularFile(jar) ? Files.getLastModifiedTime(jar).toMillis() : -1L;
        } catch (Exception e) {
            return -1L;
        }
    }

    /**
     * Cached mtime 1000 against current 2000 on the same path is stale; null paths with -1 on both
     * sides are not.
     */
    static boolean iconCacheStale(Path cachedJar, long cachedMtime, Path currentJar, long currentMtime) {
        boolean pathChanged = cachedJar == null ? currentJar != null : !cachedJar.equals(currentJar);
        return pathChanged || cachedMtime != currentMtime;
    }

    static boolean iconBytesStale(IconBytes entry, Path currentJar, long currentMtime) {
        return iconCacheStale(entry.jarPath(), entry.jarMtime(), currentJar, currentMtime);
    }

    /**
     * rgbaCache and failedIcons are kept, so later calls re-upload from cached pixels instead of
     * rereading jars.
     */
    public void releaseIcons() {
        for (Identifier id : iconTexIds.values()) {
            Minecraft.getInstance().getTextureManager().release(id);
        }
        iconTexIds.clear();
        uploadQueue.clear();
        loadingIcons.clear();
    }
}
