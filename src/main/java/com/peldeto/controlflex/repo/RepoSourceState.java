/*
 * A record holding one source's sync metadata, stored as pretty-printed JSON. toJsonBytes produces
 * the file contents. read parses them leniently and returns null for anything unusable, which
 * callers treat as "never synced". formatDisplayTime turns the stored lastSyncAt into local
 * display text.
 */
package com.peldeto.controlflex.repo;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.DateTimeException;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;

/**
 * 每源独立的 {@code manifest/<sourceId>/state.json}。
 * 记录该源最近一次成功同步所针对的 mcVersion/loader、同步时间与 manifest 内容 sha256。
 * 供 UI 显示该源「最近同步」时间，以及同步时判断 manifest 是否未变。
 *
 * <p>{@link RepoSyncEngine#listOrphanManifests(List)} 跳过无可读 state 的目录。</p>
 *
 * @param baseUrl        写入时的源基址（孤儿判定依赖）
 * @param mcVersion      最近一次成功同步的 MC 版本
 * @param loader         最近一次成功同步的加载器
 * @param lastSyncAt     ISO-8601 同步时间（界面显示经 {@link #formatDisplayTime} 格式化）
 * @param manifestSha256 该次同步的 manifest 内容 sha256；可为 null
 */
public record RepoSourceState(String baseUrl, String mcVersion, String loader,
                               String lastSyncAt, String manifestSha256) {

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * The pattern has two spaces between date and time. It carries no zone, so formatting an
     * Instant needs the withZone call used below.
     */
    private static final DateTimeFormatter DISPLAY_TIME =
            DateTimeFormatter.ofPattern("yyyy-MM-dd  HH:mm:ss");

    /** 序列化为 UTF-8 JSON 字节。 */
    public byte[] toJsonBytes() {
        JsonObject o = new JsonObject();
        o.addProperty("schemaVersion", 1);
        o.addProperty("baseUrl", baseUrl);
        o.addProperty("mcVersion", mcVersion);
        o.addProperty("loader", loader);
        o.addProperty("lastSyncAt", lastSyncAt);
        // A null sha is omitted, and read() maps an absent key back to null.
        if (manifestSha256 != null) {
            o.addProperty("manifestSha256", manifestSha256);
        }
        return GSON.toJson(o).getBytes(StandardCharsets.UTF_8);
    }

    /**
     * 读取每源 state；不存在或损坏返回 {@code null}。
     * 宽松解析：仅 baseUrl 取不到才视为不可用。
     */
    public static RepoSourceState read(Path file) {
        try {
            if (!Files.exists(file)) {
                return null;
            }
            // A non-object root or unreadable text throws, and the catch below turns that into
            // null.
            JsonObject o = JsonParser.parseString(Files.readString(file)).getAsJsonObject();
            String baseUrl = o.has("baseUrl") ? o.get("baseUrl").getAsString() : null;
            // Only baseUrl is required, because orphan detection compares it. The other fields may
            // be absent.
            if (baseUrl == null) {
                return null;
            }
            // Missing mcVersion, loader or lastSyncAt become "" rather than null. An explicit JSON
            // null sha becomes null.
            return new RepoSourceState(
                    baseUrl,
                    o.has("mcVersion") ? o.get("mcVersion").getAsString() : "",
                    o.has("loader") ? o.get("loader").getAsString() : "",
                    o.has("lastSyncAt") ? o.get("lastSyncAt").getAsString() : "",
                    o.has("manifestSha256") && !o.get("manifestSha256").isJsonNull()
                            ? o.get("manifestSha256").getAsString() : null);
        } catch (Exception e) {
            // Catches every exception, including IO and wrong value types, so a corrupt file reads
            // the same as a missing one.
            return null; // 损坏视同缺失
        }
    }

    /**
     * 把 ISO-8601 同步时间格式化为本地易读文本（界面显示）；空/不可解析原样返回。
     */
    public static String formatDisplayTime(String lastSyncAt) {
        if (lastSyncAt == null || lastSyncAt.isEmpty()) {
            return lastSyncAt;
        }
        try {
            // Expects the UTC form that Instant.toString writes, which ends in "Z".
            Instant instant = Instant.parse(lastSyncAt);
            // Uses the system default zone at call time.
            return DISPLAY_TIME.withZone(ZoneId.systemDefault()).format(instant);
        } catch (DateTimeException e) {
            return lastSyncAt;
        }
    }
}
