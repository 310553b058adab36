/*
 * Writes a content file's bytes into the user layer as modId.json and records the written hash in
 * RepoAppliedTracker. downloadAndApplyCore first gets the content through
 * RepoSyncEngine.ensureContent and then calls applyCore without setting the auto-apply latch;
 * RepoAutoApply calls the seven-argument applyCore directly with the latch set. IO failures come
 * back as an ApplyOutcome rather than as exceptions.
 */
package com.peldeto.controlflex.repo;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * 核心"应用远程配置到用户层"操作，由手动应用与自动应用逻辑共享。
 *  - 覆盖已存在且内容不同的用户层 {@code {modId}.json} → 先备份到
 *    {@link RepoPaths#backupDir}，文件名 {@code {modId}-{ts}.json}（同名已存在时追加 -序号避免碰撞）。
 *  - 每次成功应用都记录到 {@link RepoAppliedTracker}。
 */
public final class RepoConfigApplier {

    /**
     * On success error is null and backupFileName is non-null only when an existing file was
     * backed up; on failure error carries the exception message.
     */
    public record ApplyOutcome(boolean success, String backupFileName, String error) {
    }

    /**
     * Resolution is one second in the system zone; two backups of one mod in the same second are
     * kept apart by backupName's numbered suffix.
     */
    private static final DateTimeFormatter BACKUP_TS =
            DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss").withZone(ZoneId.systemDefault());

    private final Path gameDir;
    private final RepoAppliedTracker tracker;
    private final RepoSyncEngine engine;

    public RepoConfigApplier(Path gameDir, RepoAppliedTracker tracker, RepoSyncEngine engine) {
        this.gameDir = gameDir;
        this.tracker = tracker;
        this.engine = engine;
    }

    /**
     * 下载内容（如需）并将其应用到用户层。在调用线程上执行网络 IO；
     * 应从后台线程调用。
     */
    public ApplyOutcome downloadAndApplyCore(String modId, String sha256, List<String> urls,
                                             java.util.function.BooleanSupplier cancelled) {
        Path content;
        try {
            // Only an IOException from the download becomes a failed outcome; other exceptions
            // reach the caller.
            content = engine.ensureContent(modId, sha256, urls, cancelled);
        } catch (IOException e) {
            return new ApplyOutcome(false, null, "download failed: " + e.getMessage());
        }
        return applyCore(RepoPaths.userDir(gameDir), RepoPaths.backupDir(gameDir),
                content, modId, tracker, Instant.now(), false);
    }

    /**
     * 应用磁盘上的内容文件，不标记自动应用完成。无网络访问。
     */
    static ApplyOutcome applyCore(Path userDir, Path backupDir, Path contentFile,
                                  String modId, RepoAppliedTracker tracker, Instant now) {
        return applyCore(userDir, backupDir, contentFile, modId, tracker, now, false);
    }

    /**
     * 应用磁盘上的内容文件；可选在成功后将模组标记为自动应用完成。
     * <p> 规则：
     *  - 用户层文件不存在 → 直接写入（不备份）。
     *  - 用户层文件存在且内容不同 → 备份当前文件，然后覆盖。
     *  - 用户层与内容字节完全相同 → 不写用户文件，只更新记录（幂等）。
     */
    static ApplyOutcome applyCore(Path userDir, Path backupDir, Path contentFile,
                                  String modId, RepoAppliedTracker tracker, Instant now,
                                  boolean markAutoApplyDone) {
        Path userFile = userDir.resolve(modId + ".json");
        try {
            byte[] contentBytes = Files.readAllBytes(contentFile);
            // The tracker records the hash of the bytes actually read, not the sha256 the caller
            // asked for.
            String contentSha = RepoFileOps.sha256Hex(contentBytes);
            if (Files.exists(userFile)) {
                String userSha = RepoFileOps.sha256Hex(userFile);
                if (!userSha.equals(contentSha)) {
                    // The backup is copied before the overwrite, so if the copy fails the user
                    // file is untouched and nothing is recorded.
                    String backupName = backupName(modId, now, backupDir);
                    Files.createDirectories(backupDir);
                    Files.copy(userFile, backupDir.resolve(backupName));
                    RepoFileOps.writeAtomic(userFile, contentBytes);
                    // Recording comes after the write; if it throws, the user file is already
                    // replaced while the outcome reports failure.
                    tracker.recordApplied(modId, contentSha, markAutoApplyDone);
                    return new ApplyOutcome(true, backupName, null);
                }
                // Identical bytes: no backup and no write, only the record is refreshed, which can
                // also set the latch.
                tracker.recordApplied(modId, contentSha, markAutoApplyDone);
                return new ApplyOutcome(true, null, null);
            }
            RepoFileOps.writeAtomic(userFile, contentBytes);
            tracker.recordApplied(modId, contentSha, markAutoApplyDone);
            return new ApplyOutcome(true, null, null);
        } catch (IOException e) {
            return new ApplyOutcome(false, null, e.getMessage());
        }
    }

    /** {@code {modId}-{ts}.json}；若该文件已存在则追加 -序号。 */
    static String backupName(String modId, Instant now, Path backupDir) {
        // Example: the name tried first is "foo-<timestamp>.json", then "foo-<timestamp>-1.json",
        // "foo-<timestamp>-2.json" and so on until one does not exist.
        String base = modId + "-" + BACKUP_TS.format(now);
        String candidate = base + ".json";
        int i = 1;
        while (Files.exists(backupDir.resolve(candidate))) {
            candidate = base + "-" + i + ".json";
            i++;
        }
        return candidate;
    }
}
