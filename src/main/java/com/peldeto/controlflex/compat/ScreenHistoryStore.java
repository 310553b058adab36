/*
 * Persists ScreenHistory as a versioned, pretty-printed JSON file. load parses the file entry by
 * entry, skips broken entries, and merges the rest into the history. tick is called repeatedly on
 * one thread: when the history is dirty and the flush interval has passed, it clears the dirty
 * flag, takes a sorted snapshot and hands it to the executor, which writes a temp file and moves
 * it over the target. A volatile inFlight flag keeps at most one write submitted by tick at a
 * time, and a failed write re-marks the history dirty. flushOnShutdown stops the executor and
 * writes any remaining changes on the calling thread.
 */
package com.peldeto.controlflex.compat;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.peldeto.controlflex.util.ControlFlexLogger;

import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * 屏幕历史的单一写者异步 JSON 持久化。
 *
 * <p>历史变更后最多每 {@link #FLUSH_INTERVAL_MS} 重写一次整个文件，
 * 写入在 executor 上进行。
 *
 * <p>{@link #flushOnShutdown()} 关闭 executor 并最多等待 2 秒让进行中的写入完成，
 * 然后在调用者线程写入最终快照。
 */
public class ScreenHistoryStore {

    /** 两次提交写入之间的最小间隔。 */
    static final long FLUSH_INTERVAL_MS = 30_000;

    /** 文件格式版本。 */
    private static final int VERSION = 1;

    /**
     * One Gson instance is used both to parse entries in load and to write files, so the file is
     * always pretty-printed.
     */
    private static final Gson PRETTY = new GsonBuilder().setPrettyPrinting().create();

    // --------------- DTO（Gson 直接序列化） -----------------

    private static class FileDto {
        int version;
        List<EntryDto> entries;
    }

    private static class EntryDto {
        String kind;
        String className;
        String modId;
        String attribution;
        long firstSeen;
        long lastSeen;
    }

    private final Path file;
    private final ScreenHistory history;
    private final ExecutorService writer;
    /**
     * Set on the tick thread when a write is submitted and cleared by the writer thread in a
     * finally block, hence volatile.
     */
    private volatile boolean inFlight;
    /**
     * Read and written only in tick, so it needs no volatile. It lets the write after an in-flight
     * one skip the 30-second wait.
     */
    private boolean dirtyDuringFlight;
    /**
     * Starts at 0, so the first dirty tick always submits immediately.
     */
    private long lastSubmitMs;

    public ScreenHistoryStore(Path file, ScreenHistory history, ExecutorService writer) {
        this.file = file;
        this.history = history;
        this.writer = writer;
    }

    /**
     * 读取持久化文件并通过 {@link ScreenHistory#loadEntries} 合并。
     * 文件不存在时不做任何事；读取或解析失败时记录警告，
     * 格式错误的条目被跳过。
     */
    public void load() {
        // A missing file is a normal first run and leaves the history untouched without a warning.
        if (!Files.exists(file)) return;
        JsonElement rootEl;
        try (Reader r = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            rootEl = JsonParser.parseReader(r);
        } catch (Exception e) {
            ControlFlexLogger.logWarning("[ScreenHistoryStore] load failed, starting empty: " + e.getMessage());
            return;
        }
        if (rootEl == null || !rootEl.isJsonObject()) {
            ControlFlexLogger.logWarning("[ScreenHistoryStore] load failed: not a JSON object");
            return;
        }
        JsonElement arrEl = rootEl.getAsJsonObject().get("entries");
        if (arrEl == null || !arrEl.isJsonArray()) {
            ControlFlexLogger.logWarning("[ScreenHistoryStore] load failed: entries is not an array");
            return;
        }
        List<ScreenHistory.HistoryEntry> loaded = new ArrayList<>();
        // Each entry is parsed in its own try block, so one bad entry is skipped while the others
        // still load. A missing or unknown kind or attribution makes valueOf throw and the entry
        // is skipped; missing timestamps default to 0.
        for (JsonElement item : arrEl.getAsJsonArray()) {
            try {
                EntryDto d = PRETTY.fromJson(item, EntryDto.class);
                if (d == null || d.className == null || d.className.isEmpty()) {
                    throw new IllegalStateException("missing className");
                }
                loaded.add(new ScreenHistory.HistoryEntry(
                        ScreenHistory.Kind.valueOf(d.kind),
                        d.className,
                        d.modId,
                        ScreenHistory.Attribution.valueOf(d.attribution),
                        d.firstSeen,
                        d.lastSeen));
            } catch (Exception e) {
                ControlFlexLogger.logWarning("[ScreenHistoryStore] skipped malformed entry: " + e.getMessage());
            }
        }
        // Merging rather than replacing keeps anything recorded before load ran, with lastSeen
        // taken as the newer of the two values.
        history.loadEntries(loaded);
    }

    /**
     * 历史变脏且距上次提交已超过 {@link #FLUSH_INTERVAL_MS}（或上次写入期间有新变更）时，
     * 向 executor 提交一个快照。快速连续的变更合并为一次写入。
     */
    public void tick() {
        // While a write is running nothing new is submitted; a change seen now only sets
        // dirtyDuringFlight.
        if (inFlight) {
            // coalesce：标记此期间有变更，使写入结束后的下一个 tick 立即重刷盘
            if (history.isDirty()) dirtyDuringFlight = true;
            return;
        }
        if (!history.isDirty()) return;
        // For example, a write submitted at 0 s with a change at 5 s while it is still in flight
        // is followed by another write on the first tick after the first one finishes. A change at
        // 5 s after the write has already finished waits until 30 s.
        if (!dirtyDuringFlight && System.currentTimeMillis() - lastSubmitMs < FLUSH_INTERVAL_MS) return;

        // 先清除标志再取快照交给 executor；之后的变更留待下一次提交。
        dirtyDuringFlight = false;
        // Clearing before taking the snapshot means a change made after this point sets the flag
        // again and is written later rather than lost.
        history.clearDirty();
        inFlight = true;
        lastSubmitMs = System.currentTimeMillis();
        List<ScreenHistory.HistoryEntry> snapshot = history.entries();
        writer.execute(() -> {
            boolean ok = false;
            try {
                ok = writeSnapshot(snapshot);
            } finally {
                inFlight = false;
            }
            // A failed write restores the dirty flag, so a later tick retries once the interval
            // has passed.
            if (!ok) history.markDirty();
        });
    }

    /**
     * 关闭时调用。停止 executor，最多等待 2 秒让进行中的写入完成，
     * 然后若仍有未保存的变更，在当前线程写入最终快照。
     */
    public void flushOnShutdown() {
        // shutdown stops new submissions but lets an already queued write run; the wait caps how
        // long shutdown blocks on it.
        writer.shutdown();
        try {
            writer.awaitTermination(2, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            // The interrupt status is restored, and the final write below still runs.
            Thread.currentThread().interrupt();
        }
        if (history.isDirty()) {
            history.clearDirty();
            if (!writeSnapshot(history.entries())) {
                ControlFlexLogger.logWarning("[ScreenHistoryStore] final flush failed at shutdown");
            }
        }
    }

    /**
     * 先写入同目录的 tmp 文件再原子替换，避免留下写了一半的文件。
     * @return 成功时为 true，失败时为 false。
     */
    private boolean writeSnapshot(List<ScreenHistory.HistoryEntry> snapshot) {
        try {
            // Any exception from here to the move, including creating the directory, serializing
            // or moving, is logged and reported as false.
            Files.createDirectories(file.getParent());
            FileDto dto = new FileDto();
            dto.version = VERSION;
            dto.entries = new ArrayList<>();
            for (ScreenHistory.HistoryEntry e : snapshot) {
                EntryDto d = new EntryDto();
                d.kind = e.kind().name();
                d.className = e.className();
                d.modId = e.modId();
                d.attribution = e.attribution().name();
                d.firstSeen = e.firstSeen();
                d.lastSeen = e.lastSeen();
                dto.entries.add(d);
            }
            // The temp file sits beside the target, so the move stays on the same filesystem.
            // REPLACE_EXISTING lets it overwrite the previous file.
            Path tmp = file.resolveSibling(file.getFileName() + ".tmp");
            try (Writer w = Files.newBufferedWriter(tmp, StandardCharsets.UTF_8)) {
                PRETTY.toJson(dto, w);
            }
            Files.move(tmp, file, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
            return true;
        } catch (Exception e) {
            ControlFlexLogger.logWarning("[ScreenHistoryStore] write failed: " + e.getMessage());
            return false;
        }
    }
}
