/*
 * Moves repository data between the network and the repo directory. syncSource fetches one
 * source's manifest, checks that it parses, and writes the manifest copy and state file for that
 * sourceId. ensureContent fetches one content file by sha256 from candidate URLs into a content
 * path keyed by modId and hash. The listOrphan methods only report candidates, and deletion
 * happens when the caller passes them to deleteManifestDir or deleteContentFile. cleanStaleTmp
 * removes leftover temp files. Cancellation is a BooleanSupplier polled between steps and also
 * handed to the HTTP client.
 */
package com.peldeto.controlflex.repo;

import com.peldeto.controlflex.util.ControlFlexLogger;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

/**
 * 拉取编排：单源 manifest 拉取→校验→写缓存；按需拉内容（按 urls 顺序尝试、sha256 校验、首轮全失败后剔除过大项
 * 退避重试一次，仍失败则抛错）。孤儿检测分「孤儿每源 manifest 目录」与「孤儿 content 文件」两类，另有陈旧 tmp 清理。
 * 读写为纯文件系统操作。
 */
public final class RepoSyncEngine {
    private final Path repoDir;
    private final RepoHttpClient http;
    /**
     * Defaults to 800 ms through the two-argument constructor.
     */
    private final long retryBackoffMillis;

    public enum SyncOutcome { UPDATED, UNCHANGED, NO_MANIFEST, FAILED, CANCELLED }

    /** 单源同步结果。 */
    public record SourceSyncResult(String sourceId, SyncOutcome outcome, String detail) {}

    public RepoSyncEngine(Path repoDir, RepoHttpClient http) {
        this(repoDir, http, 800L);
    }

    /** @param retryBackoffMillis 首轮全失败后重试前的退避（0 则不等待） */
    public RepoSyncEngine(Path repoDir, RepoHttpClient http, long retryBackoffMillis) {
        this.repoDir = repoDir;
        this.http = http;
        this.retryBackoffMillis = retryBackoffMillis;
    }

    public Path repoDir() {
        return repoDir;
    }

    /**
     * 拉取单源 manifest。404 → NO_MANIFEST，不覆盖旧缓存；200 → 解析校验后原子写入副本并更新 state。
     */
    public SourceSyncResult syncSource(RepoSource source, String sourceId, String mcVersion,
                                       String loader, BooleanSupplier cancelled) {
        // Checked before any request, so a cancelled run touches neither the network nor the disk.
        if (cancelled.getAsBoolean()) {
            return new SourceSyncResult(sourceId, SyncOutcome.CANCELLED, "cancelled");
        }
        String manifestUrl = source.baseUrl() + "/" + mcVersion + "/" + loader + "/manifest.json";
        RepoHttpClient.DownloadResult r;
        try {
            r = http.get(manifestUrl, cancelled);
        } catch (IOException e) {
            // An IO error counts as a cancellation if the flag is now set or isCancelIo recognises
            // it. Otherwise it is a network failure.
            if (cancelled.getAsBoolean() || isCancelIo(e)) {
                return new SourceSyncResult(sourceId, SyncOutcome.CANCELLED, "cancelled");
            }
            return new SourceSyncResult(sourceId, SyncOutcome.FAILED, "network error: " + e.getMessage());
        }
        // Checked again after the download, so a cancel that arrives during the request writes
        // nothing.
        if (cancelled.getAsBoolean()) {
            return new SourceSyncResult(sourceId, SyncOutcome.CANCELLED, "cancelled");
        }
        // Checked before the generic status test. The existing copy and state stay as they were.
        if (r.status() == 404) {
            // 无该版本组合 manifest：不覆盖旧缓存
            ControlFlexLogger.logInfo("[Repo] source {} has no manifest for {}/{} (404)", sourceId, mcVersion, loader);
            return new SourceSyncResult(sourceId, SyncOutcome.NO_MANIFEST, "no manifest for " + mcVersion + "/" + loader);
        }
        // An oversized response fails even with status 200.
        if (r.status() != 200 || r.tooLarge()) {
            return new SourceSyncResult(sourceId, SyncOutcome.FAILED,
                    "HTTP " + r.status() + (r.tooLarge() ? " (too large)" : ""));
        }
        // 解析校验
        try {
            // The parsed result is discarded. Parsing only rejects malformed manifests before the
            // raw bytes are cached.
            RepoManifestParser.parse(r.body());
        } catch (RepoManifestParser.ManifestParseException e) {
            return new SourceSyncResult(sourceId, SyncOutcome.FAILED, "parse error: " + e.getMessage());
        }
        // 写缓存（原子）+ 更新每源 state（baseUrl/mcVersion/loader/lastSyncAt/manifestSha256），lastSyncAt=now（UTC ISO）。
        try {
            String sha = RepoFileOps.sha256Hex(r.body());
            Path copy = RepoPaths.manifestCopy(repoDir, sourceId);
            // state 中的 sha 命中仍需复核副本本身，二者可能不一致
            Path stateFile = RepoPaths.stateFile(repoDir, sourceId);
            // A missing or unreadable state returns null, which forces a full write.
            RepoSourceState prevState = RepoSourceState.read(stateFile);
            // Both the recorded sha and a fresh hash of the copy must match. If the copy cannot be
            // read, the IOException ends up as a "write error" failure.
            if (prevState != null && sha.equals(prevState.manifestSha256())
                    && Files.exists(copy) && sha.equals(RepoFileOps.sha256Hex(copy))) {
                // manifest 内容未变且副本自洽：跳过写副本，但 lastSyncAt 仍更新
                RepoFileOps.writeAtomic(stateFile, new RepoSourceState(source.baseUrl(), mcVersion, loader,
                        Instant.now().toString(), sha).toJsonBytes());
                return new SourceSyncResult(sourceId, SyncOutcome.UNCHANGED, "");
            }
            // The copy is written before the state. If the state write then fails, the next sync
            // finds a stale sha and rewrites both.
            RepoFileOps.writeAtomic(copy, r.body());
            RepoFileOps.writeAtomic(stateFile, new RepoSourceState(source.baseUrl(), mcVersion, loader,
                    Instant.now().toString(), sha).toJsonBytes());
            return new SourceSyncResult(sourceId, SyncOutcome.UPDATED, "");
        } catch (IOException e) {
            return new SourceSyncResult(sourceId, SyncOutcome.FAILED, "write error: " + e.getMessage());
        }
    }

    /**
     * 按需拉内容：已存在且 sha256 命中免网络；否则按 urls 顺序尝试，逐条 sha256 校验，首轮全失败退避一次重试（剔除过大项），
     * 两轮仍无可用则抛错。
     *
     * @param urls 候选 URL 列表（按顺序尝试）
     * @return 本地缓存文件路径
     */
    public Path ensureContent(String modId, String sha256, List<String> urls, BooleanSupplier cancelled) throws IOException {
        Path target = RepoPaths.contentFile(repoDir, modId, sha256);
        if (Files.exists(target)) {
            try {
                // A matching file returns with no network use. A mismatched file is deleted and
                // fetched again. IO errors while hashing or deleting are ignored and the fetch
                // proceeds.
                if (sha256.equals(RepoFileOps.sha256Hex(target))) {
                    return target;
                }
                Files.delete(target); // 损坏文件重拉
            } catch (IOException ignored) {
                // fall through to fetch
            }
        }
        // A working copy, so removeAll below never modifies the caller's list.
        List<String> roundUrls = new ArrayList<>(urls);
        IOException lastError = null;
        // At most two rounds: the first try, then one retry.
        for (int round = 0; round < 2; round++) {
            Set<String> tooLarge = new LinkedHashSet<>();
            for (String url : roundUrls) {
                // Checked before each URL, so a cancel stops the call between attempts.
                if (cancelled.getAsBoolean()) {
                    throw new IOException("cancelled");
                }
                RepoHttpClient.DownloadResult r;
                try {
                    r = http.get(url, cancelled);
                } catch (IOException e) {
                    if (cancelled.getAsBoolean() || isCancelIo(e)) {
                        // Cancellation aborts the whole call instead of moving on to the next URL.
                        throw new IOException("cancelled", e);
                    }
                    // Only the most recent failure is kept, for the final message.
                    lastError = e;
                    continue; // 本条失败跳下一条
                }
                if (r.tooLarge()) {
                    // Oversized responses are collected for removal and do not set lastError.
                    tooLarge.add(url);
                    continue;
                }
                if (r.status() != 200) {
                    lastError = new IOException("HTTP " + r.status() + " from " + url);
                    continue;
                }
                // The body's hash is checked before writing, so target only ever receives bytes
                // matching sha256.
                if (!sha256.equals(RepoFileOps.sha256Hex(r.body()))) {
                    lastError = new IOException("sha256 mismatch from " + url);
                    continue; // 校验失败跳下一条
                }
                RepoFileOps.writeAtomic(target, r.body());
                return target;
            }
            // If every URL was too large, retrying cannot help. With two URLs both too large, the
            // loop breaks with lastError null, and the message ends in "no urls". An empty urls
            // list also ends in "no urls", after two empty rounds.
            if (round == 0 && !roundUrls.isEmpty() && tooLarge.size() >= roundUrls.size()) {
                // 本轮全部因过大被拒，再试必然还拒
                break;
            }
            // 首轮无可用：剔除过大项，退避后重试一次
            roundUrls.removeAll(tooLarge);
            // The sleep happens only after round 0, with URLs left and a positive backoff. For [A
            // too large, B HTTP 500], round 1 retries only B after the wait.
            if (round == 0 && !roundUrls.isEmpty() && retryBackoffMillis > 0L) {
                try {
                    Thread.sleep(retryBackoffMillis);
                } catch (InterruptedException e) {
                    // Restores the interrupt flag and reports the interruption as a cancellation.
                    Thread.currentThread().interrupt();
                    throw new IOException("cancelled", e);
                }
            }
        }
        // Reached after both rounds, or after the break.
        throw new IOException("all content URLs failed for " + modId + ": "
                + (lastError == null ? "no urls" : lastError.getMessage()));
    }

    // ---------------- 孤儿 GC ----------------

    /** 孤儿每源 manifest 目录候选：state 中的 baseUrl 不在当前源列表内。 */
    public record OrphanManifest(String sourceId, Path dir) {}

    /** 孤儿 content 文件候选：不被任何 manifest 副本引用。 */
    public record OrphanContent(String modId, String sha256, Path file) {}

    /** 遍历 manifest/&lt;sourceId&gt;/state.json，列出 baseUrl 不在 currentBaseUrls 内的每源 manifest 目录。 */
    public List<OrphanManifest> listOrphanManifests(List<String> currentBaseUrls) {
        List<OrphanManifest> out = new ArrayList<>();
        Path base = repoDir.resolve("manifest");
        // With no manifest directory there is nothing to compare, so the list is empty.
        if (!Files.isDirectory(base)) {
            return out;
        }
        try (Stream<Path> stream = Files.list(base)) {
            for (Path dir : stream.filter(Files::isDirectory).toList()) {
                // The state is read by directory name. A directory with no readable state yields
                // null and is never reported.
                RepoSourceState state = RepoSourceState.read(RepoPaths.stateFile(repoDir, dir.getFileName().toString()));
                // An exact string match against the caller's current base URLs.
                if (state != null && !currentBaseUrls.contains(state.baseUrl())) {
                    out.add(new OrphanManifest(dir.getFileName().toString(), dir));
                }
            }
        } catch (IOException e) {
            ControlFlexLogger.logWarning("[Repo] gc list orphan manifests failed: " + e);
        }
        return out;
    }

    /** 收集所有 manifest 副本引用的 (modId, sha)，列出 content/ 下不被引用的孤儿 content 文件。 */
    public List<OrphanContent> listOrphanContent() {
        // Keys have the form "modId/sha256". Content files are matched against the same form
        // below.
        Set<String> referenced = new LinkedHashSet<>();
        Path manifestBase = repoDir.resolve("manifest");
        if (Files.isDirectory(manifestBase)) {
            try (Stream<Path> stream = Files.list(manifestBase)) {
                for (Path dir : stream.filter(Files::isDirectory).toList()) {
                    Path copy = RepoPaths.manifestCopy(repoDir, dir.getFileName().toString());
                    if (!Files.exists(copy)) {
                        continue;
                    }
                    try {
                        // A copy that fails to parse contributes no references, so content only it
                        // referenced is reported as orphaned.
                        RepoManifest m = RepoManifestParser.parse(Files.readAllBytes(copy));
                        for (RepoManifest.Item item : m.items()) {
                            referenced.add(item.modId() + "/" + item.sha256());
                        }
                    } catch (Exception ignored) {
                        // 损坏的 manifest 副本不贡献引用
                    }
                }
            } catch (IOException e) {
                ControlFlexLogger.logWarning("[Repo] gc list orphan content failed: " + e);
            }
        }
        List<OrphanContent> out = new ArrayList<>();
        Path contentBase = repoDir.resolve("content");
        if (Files.isDirectory(contentBase)) {
            try (Stream<Path> stream = Files.list(contentBase)) {
                for (Path modDir : stream.filter(Files::isDirectory).toList()) {
                    String modId = modDir.getFileName().toString();
                    // An IOException listing one mod directory propagates to the outer catch,
                    // which ends the scan of the remaining directories.
                    try (Stream<Path> files = Files.list(modDir)) {
                        for (Path f : files.filter(Files::isRegularFile).toList()) {
                            String name = f.getFileName().toString();
                            if (!name.endsWith(".json")) {
                                continue;
                            }
                            // Only "<sha>.json" names are considered. A file whose stem fails
                            // RepoPaths.isValidSha256 is never reported.
                            String sha = name.substring(0, name.length() - ".json".length());
                            if (!RepoPaths.isValidSha256(sha) || referenced.contains(modId + "/" + sha)) {
                                continue;
                            }
                            out.add(new OrphanContent(modId, sha, f));
                        }
                    }
                }
            } catch (IOException e) {
                ControlFlexLogger.logWarning("[Repo] gc list orphan content failed: " + e);
            }
        }
        return out;
    }

    /** 清 repo 目录下文件名含 {@code .tmp.} 且修改时间早于一分钟前的陈旧临时文件。 */
    public void cleanStaleTmp() {
        // Files modified within the last minute are kept.
        long cutoff = System.currentTimeMillis() - 60_000L;
        cleanStaleTmpIn(repoDir, cutoff);
    }

    private void cleanStaleTmpIn(Path dir, long cutoff) {
        // Walks the whole repo tree recursively, not just the top level.
        try (Stream<Path> stream = Files.walk(dir)) {
            for (Path p : stream.filter(Files::isRegularFile).toList()) {
                String name = p.getFileName().toString();
                // Matches ".tmp." anywhere in the file name.
                if (!name.contains(".tmp.")) {
                    continue;
                }
                try {
                    if (Files.getLastModifiedTime(p).toMillis() < cutoff) {
                        Files.deleteIfExists(p);
                    }
                } catch (IOException ignored) {
                    // 单文件清理失败不阻塞
                }
            }
        } catch (IOException e) {
            ControlFlexLogger.logWarning("[Repo] gc tmp cleanup failed: " + e);
        }
    }

    /** 删除孤儿每源 manifest 目录。 */
    public void deleteManifestDir(Path dir) throws IOException {
        try (Stream<Path> stream = Files.walk(dir)) {
            // Reverse order visits children before their parent, so a directory's state.json is
            // deleted before the directory itself.
            for (Path p : stream.sorted(Comparator.reverseOrder()).toList()) {
                Files.deleteIfExists(p);
            }
        }
    }

    /** 删除孤儿 content 文件。 */
    public void deleteContentFile(Path file) throws IOException {
        // A file that is already gone is not an error.
        Files.deleteIfExists(file);
    }

    private static boolean isCancelIo(IOException e) {
        // Matches the "cancelled" IOExceptions this class throws, and any other message containing
        // that word. A cause of InterruptedException also counts as a cancellation.
        if (e.getMessage() != null && e.getMessage().contains("cancelled")) {
            return true;
        }
        Throwable c = e.getCause();
        return c instanceof InterruptedException;
    }
}
