/*
 * Performs a one-time apply of catalog configs for installed mods that have no config file in any
 * layer yet. run derives the layer paths from gameDir and passes each installed id to applyOne,
 * collecting the ids that were written; a failure for one mod is logged and the loop continues.
 * applyOne checks cancellation, the tracker latch, the index and the four layers, then pickWinner
 * reads, hash-checks and ranks the downloaded content files. The winner goes through
 * RepoConfigApplier.applyCore with markAutoApplyDone set to true, which is what latches the mod in
 * the tracker.
 */
package com.peldeto.controlflex.repo;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.peldeto.controlflex.compat.SemanticVersionComparator;
import com.peldeto.controlflex.util.ControlFlexLogger;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

/**
 * 首次启动自动应用（显式 stateless：调用方传入一切，不持可变全局状态）。
 * 候选集 = 扫描到的模组（installed）~ 索引交集：只对双方都有的模组动作；
 * 用户层、default、mods、pack 任一层已有该模组配置 ↔ 跳过（绝不覆盖用户意图）；
 * 成功应用后由 {@link RepoAppliedTracker} 的 autoApplyDone 闩锁，之后不再尝试。
 *
 * 候选 sha256 中选取：版本号 SemanticVersion 降序（无效版本视为 0.0.0）→ providers[0]
 * 在 enabledSourceIds 位置升序（首个更优）→ sha256 字典序（稳定兜底）。
 * 算法无 RNG 依赖、跨平台确定。只使用已下载且校验通过的内容文件，
 * 写入经 {@link RepoConfigApplier#applyCore}。
 */
public final class RepoAutoApply {

    private RepoAutoApply() {}

    /**
     * @param gameDir 游戏根
     * @param index   为 null 时直接返回空
     * @param installed 扫描到的模组 modId 集合（为空时直接返回空）
     * @param enabledSourceIds 启用源 id 的运行时顺序（版本平局时使用）
     * @return 本次成功自动应用的 modId 列表（空=无操作）
     */
    public static List<String> run(Path gameDir, RepoCatalogIndex index,
                                   Set<String> installed,
                                   List<String> enabledSourceIds,
                                   RepoAppliedTracker tracker,
                                   BooleanSupplier cancelled) {
        List<String> applied = new ArrayList<>();
        // The list is still returned when nothing happens, so callers always get a non-null
        // result.
        if (index == null || installed == null || installed.isEmpty()) return applied;

        Path userDir = RepoPaths.userDir(gameDir);
        Path defaultDir = RepoPaths.defaultDir(gameDir);
        Path modsDir = RepoPaths.modsDir(gameDir);
        Path packDir = RepoPaths.packDir(gameDir);
        Path backupDir = RepoPaths.backupDir(gameDir);
        Path repoDir = RepoPaths.repoDir(gameDir);

        // A null order is treated as empty, so every variant's provider index becomes
        // Integer.MAX_VALUE and the ranking falls through to sha256.
        List<String> sourceOrder = enabledSourceIds == null ? List.of() : enabledSourceIds;
        for (String modId : installed) {
            // Cancellation is checked before each mod; mods already written stay in the result and
            // on disk.
            if (cancelled != null && cancelled.getAsBoolean()) break;
            if (modId == null || modId.isBlank()) continue;
            try {
                if (applyOne(modId, index, sourceOrder, tracker,
                        userDir, defaultDir, modsDir, packDir, backupDir, repoDir, cancelled)) {
                    applied.add(modId);
                }
            } catch (Exception e) {
                ControlFlexLogger.logWarning("[Repo] auto-apply skipped for "
                        + modId + ": " + e.getMessage());
            }
        }
        return applied;
    }

    /**
     * 对单个模组做自动应用，返回是否成功写入用户层。
     */
    private static boolean applyOne(String modId, RepoCatalogIndex index,
                                    List<String> sourceOrder,
                                    RepoAppliedTracker tracker,
                                    Path userDir, Path defaultDir, Path modsDir, Path packDir,
                                    Path backupDir, Path repoDir,
                                    BooleanSupplier cancelled) {
        if (cancelled != null && cancelled.getAsBoolean()) return false;
        // Once applyCore has latched a mod, it is never retried, even if its user file is later
        // deleted.
        if (tracker.isAutoApplyDone(modId)) return false;
        // Returns before any disk access for mods the catalog does not know.
        if (index.countVariants(modId) == 0) return false;

        boolean inUser = layerFile(userDir, modId);
        boolean inDefault = layerFile(defaultDir, modId);
        boolean inMods = layerFile(modsDir, modId);
        boolean inPack = layerFile(packDir, modId);
        // 任一层已有该模组配置 → 跳过
        if (inUser || inDefault || inMods || inPack) {
            return false;
        }

        // Null when no variant has a content file that exists, matches its hash and parses.
        Ranked winner = pickWinner(index.listVariants(modId), sourceOrder, repoDir, modId);
        if (winner == null) return false;

        // 选中后再检查一次用户层：用户可能在排序期间创建了该文件
        if (layerFile(userDir, modId)) return false;

        // 写入用户层并标记自动应用完成
        RepoConfigApplier.ApplyOutcome outcome = RepoConfigApplier.applyCore(
                userDir, backupDir, winner.file, modId, tracker, Instant.now(), true);
        if (!outcome.success()) {
            ControlFlexLogger.logWarning("[Repo] auto-apply write failed for "
                    + modId + ": " + outcome.error());
            return false;
        }
        // Example: a hash starting "0123456789" is logged as "01234567"; a hash shorter than 8
        // characters is logged whole.
        String shortSha = winner.sha256.length() >= 8 ? winner.sha256.substring(0, 8) : winner.sha256;
        ControlFlexLogger.logInfo("[Repo] auto-applied {} config_version={} sha={}",
                modId, winner.configVersion, shortSha);
        return true;
    }

    private static boolean layerFile(Path dir, String modId) {
        // Only a regular file counts; a directory with that name is not treated as an existing
        // config.
        return Files.isRegularFile(dir.resolve(modId + ".json"));
    }

    private static Ranked pickWinner(List<RepoCatalogIndex.Variant> variants,
                                     List<String> sourceOrder, Path repoDir, String modId) {
        List<Ranked> ranked = new ArrayList<>();
        for (RepoCatalogIndex.Variant v : variants) {
            Path file = RepoPaths.contentFile(repoDir, modId, v.sha256());
            Ranked parsed = parseVariant(v, file);
            if (parsed != null) ranked.add(parsed);
        }
        if (ranked.isEmpty()) return null;
        // Example: versions 1.2.0 and 1.2.0 with first providers "b" and "a" and order [a, b] give
        // the second variant the win (index 0 before 1). A variant whose version ranks higher per
        // SemanticVersionComparator wins regardless of providers.
        ranked.sort(Comparator.<Ranked, String>comparing(r -> r.configVersion, RepoAutoApply::compareVersionsDesc)
                .thenComparingInt(r -> providerIndex(r.providers, sourceOrder))
                .thenComparing(r -> r.sha256));
        return ranked.get(0);
    }

    private static int compareVersionsDesc(String a, String b) {
        // Swapping the arguments turns the comparator's ascending order into descending, so the
        // highest version sorts first.
        return SemanticVersionComparator.compare(b, a);
    }

    private static int providerIndex(List<String> providers, List<String> sourceOrder) {
        // Only the first provider is ranked; an empty list or a source not in the enabled order
        // gets MAX_VALUE and sorts after every listed source.
        if (providers == null || providers.isEmpty()) return Integer.MAX_VALUE;
        // 取首个提供者在启用源中的位置；未找到的源被视为“最差”。
        int idx = sourceOrder.indexOf(providers.get(0));
        return idx < 0 ? Integer.MAX_VALUE : idx;
    }

    private static Ranked parseVariant(RepoCatalogIndex.Variant v, Path file) {
        // A variant that was never downloaded is skipped silently, without a warning.
        if (!Files.isRegularFile(file)) return null;
        try {
            byte[] bytes = Files.readAllBytes(file);
            // The bytes are rehashed and compared by exact string equality with the catalog
            // sha256, so content that fails this check is never applied.
            if (!v.sha256().equals(RepoFileOps.sha256Hex(bytes))) return null;  // 损坏内容
            JsonObject json = JsonParser.parseString(new String(bytes, java.nio.charset.StandardCharsets.UTF_8))
                    .getAsJsonObject();
            // Missing or non-primitive config_version starts as empty and then falls to "0.0.0"
            // together with invalid strings.
            String ver = "";
            if (json.has("config_version") && json.get("config_version").isJsonPrimitive()) {
                ver = json.get("config_version").getAsString().trim();
            }
            if (!SemanticVersionComparator.isValid(ver)) ver = "0.0.0";
            return new Ranked(v.sha256(), ver, v.providers(), file);
        } catch (Exception e) {
            ControlFlexLogger.logWarning("[Repo] auto-apply skipping unreadable variant "
                    + v.sha256() + ": " + e.getMessage());
            return null;
        }
    }

    /**
     * Keeps the verified content path so the winner's file can be handed straight to applyCore.
     */
    private record Ranked(String sha256, String configVersion, List<String> providers, Path file) {
    }
}
