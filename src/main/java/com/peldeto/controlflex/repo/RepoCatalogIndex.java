/*
 * Builds an in-memory catalog of mod id to content variants from the manifest copies of a list of
 * sources. build feeds each source through collectFromSource, which merges items into mutable
 * BuilderEntry accumulators keyed by mod id and sha256, collecting every source and URL that
 * offers the same hash. It then sorts each mod's entries by their best source position, checks the
 * disk for the content file, compares the user file against the tracker's snapshot and freezes the
 * result into Variant records. After construction no method changes byMod, and the query methods
 * only read it or return copies.
 */
package com.peldeto.controlflex.repo;

import com.peldeto.controlflex.util.ControlFlexLogger;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

/**
 * 将所有 repo_source 的源本地清单副本聚合为 modId → sha256 → 变体映射。
 * 纯函数：无网络访问，无修改。是 UI、下载和自动应用共享的内存视图。
 * 线程安全提示：结果构建后不再修改。
 */
public final class RepoCatalogIndex {

    /** 用于构建的每源参数（顺序即运行时优先级，first = 最高）。 */
    public record IndexSource(String sourceId, String baseUrl) {
    }

    /** 一个变体 = 磁盘上 content 文件的单一 sha256。 */
    public record Variant(
            String sha256,
            String modName,
            String description,
            List<RepoManifest.HomePage> homePages,
            List<RepoManifest.Dependency> dependencies,
            List<String> providers,         // sourceId，按运行时优先级排序（最高 = 构建时第一个）
            List<String> urls,              // 每个提供者一个；按 providers 顺序
            boolean downloaded,
            RepoAppliedTracker.AppliedState appliedState
    ) {
    }

    // modId -> (sha256 -> Variant)，外层的迭代顺序 = 模组在所有源的首次出现顺序。
    private final Map<String, Map<String, Variant>> byMod;

    /**
     * Private so that instances come only from build.
     */
    private RepoCatalogIndex(Map<String, Map<String, Variant>> byMod) {
        this.byMod = byMod;
    }

    /**
     * 从每个源的清单副本构建索引。源清单副本不存在的源会被跳过，损坏的源跳过并警告。
     *
     * @param repoDir       仓库目录
     * @param userDir       用户配置层目录（用于 appliedState）
     * @param sources       运行时优先级顺序，first = 最高（调用方传入启用源）
     * @param tracker       .applied.json 的已应用状态来源
     */
    public static RepoCatalogIndex build(Path repoDir, Path userDir,
                                         List<IndexSource> sources,
                                         RepoAppliedTracker tracker) {
        // modId -> sha256 -> 带可变提供者/url 列表的构建器条目
        Map<String, Map<String, BuilderEntry>> tmp = new LinkedHashMap<>();
        // Maps sourceId to its list position; a repeated id keeps its last position, e.g. [a, b,
        // a] gives a = 2.
        Map<String, Integer> sourceOrder = new LinkedHashMap<>();
        for (int i = 0; i < sources.size(); i++) {
            sourceOrder.put(sources.get(i).sourceId(), i);
        }

        // Sources are visited in priority order, so the first source that lists a given sha256
        // supplies its name, description, home pages and dependencies.
        for (IndexSource src : sources) {
            collectFromSource(repoDir, src, sourceOrder, tmp);
        }

        // Taken once, after all sources are merged, so every mod is compared against the same
        // snapshot.
        Map<String, String> applied = tracker.snapshot();
        Map<String, Map<String, Variant>> result = new LinkedHashMap<>();
        for (Map.Entry<String, Map<String, BuilderEntry>> modEntry : tmp.entrySet()) {
            String modId = modEntry.getKey();
            // 按最高优先源次序对该模组的变体排序；同次序按 sha256 字典序以保持确定性
            List<BuilderEntry> variants = new ArrayList<>(modEntry.getValue().values());
            // Example: a variant offered by sources at positions 2 and 0 has firstProviderOrder 0
            // and sorts before one offered only at position 1; equal orders fall back to sha256
            // string order.
            variants.sort(Comparator.comparingInt((BuilderEntry e) -> e.firstProviderOrder)
                    .thenComparing(e -> e.sha256));

            Map<String, Variant> vmap = new LinkedHashMap<>();
            for (BuilderEntry e : variants) {
                // downloaded means only that the content file exists; its hash is not checked
                // here.
                boolean downloaded = Files.exists(RepoPaths.contentFile(repoDir, modId, e.sha256));
                // The user file is hashed again for each variant; only the variant recorded as
                // applied is compared with it, every other variant of the mod is UNTRACKED.
                String userSha = readUserSha(userDir, modId);
                // Example: with X recorded as applied, variant X is APPLIED if the user file still
                // hashes to X and MODIFIED if it was edited. Variant Y is always UNTRACKED, and
                // every variant is UNTRACKED when there is no user file.
                RepoAppliedTracker.AppliedState state = RepoAppliedTracker.compareState(
                        e.sha256.equals(applied.get(modId)) ? e.sha256 : null, userSha);
                // Unmodifiable copies, so the records do not share the builder's mutable lists.
                vmap.put(e.sha256, new Variant(
                        e.sha256, e.modName, e.description,
                        List.copyOf(e.homePages), List.copyOf(e.dependencies),
                        List.copyOf(e.providers), List.copyOf(e.urls),
                        downloaded, state));
            }
            result.put(modId, vmap);
        }
        return new RepoCatalogIndex(result);
    }

    /** 内部构建器条目（不可变 Variant 的可变累积器）。 */
    private static final class BuilderEntry {
        final String sha256;
        final List<String> urls = new ArrayList<>();
        final List<String> providers = new ArrayList<>();
        /**
         * The sets reject duplicates while the parallel lists keep first-seen order, which keeps
         * urls aligned with providers.
         */
        final LinkedHashSet<String> urlSet = new LinkedHashSet<>();
        final LinkedHashSet<String> providerSet = new LinkedHashSet<>();
        String modName = "";
        String description = "";
        List<RepoManifest.HomePage> homePages = List.of();
        List<RepoManifest.Dependency> dependencies = List.of();
        /**
         * MAX_VALUE until a source sets it; collectFromSource only ever lowers it.
         */
        int firstProviderOrder = Integer.MAX_VALUE;

        BuilderEntry(String sha256) { this.sha256 = sha256; }
    }

    private static void collectFromSource(Path repoDir, IndexSource src,
                                          Map<String, Integer> sourceOrder,
                                          Map<String, Map<String, BuilderEntry>> tmp) {
        Path copy = RepoPaths.manifestCopy(repoDir, src.sourceId());
        RepoSourceState state = RepoSourceState.read(RepoPaths.stateFile(repoDir, src.sourceId()));
        // A source with no state or no manifest copy is skipped without a warning; only a failed
        // parse is logged.
        if (state == null || !Files.exists(copy)) return;
        RepoManifest manifest;
        try {
            manifest = RepoManifestParser.parse(Files.readAllBytes(copy));
        } catch (Exception e) {
            ControlFlexLogger.logWarning("[Repo] skipping corrupt manifest copy for source '"
                    + src.sourceId() + "': " + e);
            return;
        }
        String mcVersion = state.mcVersion();
        String loader = state.loader();
        for (RepoManifest.Item item : manifest.items()) {
            // Example: baseUrl "B", mcVersion "M", loader "L" and item path "P" give "B/M/L/P".
            String url = src.baseUrl() + "/" + mcVersion + "/" + loader + "/" + item.path();
            Map<String, BuilderEntry> bySha = tmp.computeIfAbsent(item.modId(), k -> new LinkedHashMap<>());
            BuilderEntry entry = bySha.get(item.sha256());
            if (entry == null) {
                entry = new BuilderEntry(item.sha256());
                entry.modName = item.modName();
                entry.description = item.description();
                entry.homePages = item.homePages();
                entry.dependencies = item.dependencies();
                bySha.put(item.sha256(), entry);
            }
            Integer order = sourceOrder.getOrDefault(src.sourceId(), Integer.MAX_VALUE);
            if (order < entry.firstProviderOrder) entry.firstProviderOrder = order;
            // Re-listing the same sha256 in one source adds neither a second URL nor a second
            // provider entry.
            if (entry.urlSet.add(url)) entry.urls.add(url);
            if (entry.providerSet.add(src.sourceId())) entry.providers.add(src.sourceId());
        }
    }

    /**
     * Returns null when there is no user file or hashing fails, and compareState maps that to
     * UNTRACKED.
     */
    private static String readUserSha(Path userDir, String modId) {
        Path f = userDir.resolve(modId + ".json");
        if (!Files.exists(f)) return null;
        try {
            return RepoFileOps.sha256Hex(f);
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Unknown mods count as zero rather than failing.
     */
    public int countVariants(String modId) {
        Map<String, Variant> v = byMod.get(modId);
        return v == null ? 0 : v.size();
    }

    /**
     * Reflects the downloaded flag computed at build time, not the disk as it is now.
     */
    public int countDownloadedVariants(String modId) {
        Map<String, Variant> v = byMod.get(modId);
        if (v == null) return 0;
        int n = 0;
        for (Variant variant : v.values()) {
            if (variant.downloaded()) n++;
        }
        return n;
    }

    /** 带所有者 modId 的扁平变体引用。 */
    public record VariantRef(String modId, Variant variant) {
    }

    /** 所有索引变体（跨所有模组）。 */
    public List<VariantRef> allVariants() {
        // Mods come in first-seen order and each mod's variants in their sorted order.
        List<VariantRef> out = new ArrayList<>();
        for (Map.Entry<String, Map<String, Variant>> e : byMod.entrySet()) {
            for (Variant v : e.getValue().values()) {
                out.add(new VariantRef(e.getKey(), v));
            }
        }
        return out;
    }

    public List<Variant> listVariants(String modId) {
        Map<String, Variant> v = byMod.get(modId);
        // An unknown mod gives an empty immutable list; otherwise an unmodifiable copy of the
        // sorted variants.
        return v == null ? List.of() : List.copyOf(v.values());
    }

    public boolean isEmpty() {
        return byMod.isEmpty();
    }
}
