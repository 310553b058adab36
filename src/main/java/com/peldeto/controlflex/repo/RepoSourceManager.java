/*
 * Keeps the ordered list of repository sources in memory and mirrors every change to the sources
 * file under the repo directory. The constructor loads that file once. If the file is missing, or
 * its top-level structure cannot be read, the two built-in sources are seeded and written instead.
 * Each public mutator holds the instance lock, edits the list, then calls save(), which rewrites
 * the whole list as compact JSON. Sources are matched by exact baseUrl string. sourceIdOf derives
 * ids from the full list in its current order.
 */
package com.peldeto.controlflex.repo;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.peldeto.controlflex.util.ControlFlexLogger;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/**
 * 源列表：加载/保存 repo/sources.json（原子写）、按拖拽顺序排序、CRUD、缺失/损坏回退。
 */
public final class RepoSourceManager {
    /**
     * 系统属性：设置后覆盖内置默认源的 baseUrl。
     */
    static final String OFFICIAL_BASE_URL_PROPERTY = "controlflex.repo.officialBaseUrl";

    /**
     * 官方默认源的 CDN 基址。
     */
    static final String OFFICIAL_CDN = "https://cdn.jsdelivr.net/gh/ExampleOrg/sample-configs@0.9.1";
    /**
     * Second built-in base, always seeded right after the CDN one. Both go through
     * officialBaseUrl, so when the override property is set, both built-in entries receive the
     * same override URL.
     */
    static final String OFFICIAL_RAW =
            "https://raw.githubusercontent.com/ExampleOrg/sample-configs/refs/heads/0.9.1";

    private final Path repoDir;
    /**
     * Resolved once from repoDir. Every load and save reads or writes this one file.
     */
    private final Path sourcesFile;
    /**
     * Held in drag order. Position matters to move and sourceIdOf. load, seed and restoreDefaults
     * replace the list wholesale, while the other mutators edit it in place.
     */
    private List<RepoSource> sources = new ArrayList<>();

    private static final Gson PRETTY = new GsonBuilder().setPrettyPrinting().create();

    public RepoSourceManager(Path repoDir) {
        this.repoDir = repoDir;
        this.sourcesFile = RepoPaths.sourcesFile(repoDir);
        // Loading inside the constructor means construction can write to disk. A missing or
        // corrupt file is replaced by the seeded defaults, and a failed write is only logged.
        load();
    }

    /** @return 按拖拽顺序的源副本 */
    public synchronized List<RepoSource> list() {
        // Returns an unmodifiable snapshot, so callers cannot alter the internal list and later
        // edits do not show up in it.
        return List.copyOf(sources);
    }

    public synchronized void addSource(String baseUrl) throws IOException {
        String url = normalizeAndValidate(baseUrl);
        // 重复只比字符串
        for (RepoSource s : sources) {
            if (s.baseUrl().equals(url)) {
                throw new IllegalArgumentException("source already exists: " + url);
            }
        }
        // User sources start enabled and not built-in, and are appended at the end.
        sources.add(new RepoSource(url, true, false));
        // save runs after the in-memory change, so an IOException here leaves the list changed but
        // the file not.
        save();
    }

    /** 删除用户源；内置源不可删。@return 是否删除成功 */
    public synchronized boolean removeSource(String baseUrl) throws IOException {
        for (int i = 0; i < sources.size(); i++) {
            RepoSource s = sources.get(i);
            // Matches the raw argument exactly, without the trimming that addSource applies.
            if (s.baseUrl().equals(baseUrl)) {
                if (s.builtin()) {
                    // A built-in match returns false without saving, the same result as no match
                    // at all.
                    return false;
                }
                sources.remove(i);
                save();
                return true;
            }
        }
        return false;
    }

    public synchronized boolean setEnabled(String baseUrl, boolean enabled) throws IOException {
        for (int i = 0; i < sources.size(); i++) {
            RepoSource s = sources.get(i);
            if (s.baseUrl().equals(baseUrl)) {
                // Records are immutable, so the entry is replaced while its builtin flag is kept.
                // Built-ins can be disabled, and the file is saved even if the flag did not
                // change.
                sources.set(i, new RepoSource(s.baseUrl(), enabled, s.builtin()));
                save();
                return true;
            }
        }
        return false;
    }

    /** 把源移动 delta 位（-1 上移、+1 下移）。@return 是否真的移动了 */
    public synchronized boolean move(String baseUrl, int delta) throws IOException {
        int i = indexOf(baseUrl);
        if (i < 0) {
            return false;
        }
        int j = i + delta;
        // Any delta is accepted, not just ±1. With three sources, moving index 2 by +1 gives j =
        // 3, which is out of range, so the method returns false and nothing is saved.
        if (j < 0 || j >= sources.size()) {
            return false;
        }
        RepoSource s = sources.remove(i);
        // j is applied to the shortened list. For [A,B,C], moving A by +1 removes it to get [B,C],
        // then inserts it at 1 to give [B,A,C]. Moving A by +2 gives [B,C,A].
        sources.add(j, s);
        save();
        return true;
    }

    /** 恢复内置默认：重建两个内置源并置于最前，保留用户源。 */
    public synchronized void restoreDefaults() throws IOException {
        // 只保留非内置的用户源，再把内置两个放在最前
        List<RepoSource> userSources = new ArrayList<>();
        // Any enabled state saved on the old built-in entries is dropped. User sources keep their
        // relative order and flags.
        for (RepoSource s : sources) {
            if (!s.builtin()) {
                userSources.add(s);
            }
        }
        List<RepoSource> fresh = new ArrayList<>();
        // The rebuilt built-ins are always enabled and always placed first.
        fresh.add(new RepoSource(officialBaseUrl(OFFICIAL_CDN), true, true));
        fresh.add(new RepoSource(officialBaseUrl(OFFICIAL_RAW), true, true));
        fresh.addAll(userSources);
        this.sources = fresh;
        save();
    }

    /** 按当前源顺序推导 sourceId；找不到返回 null。 */
    public synchronized String sourceIdOf(String baseUrl) {
        // Ids are derived for the whole list on every call, and the id at this source's list
        // position is returned.
        List<String> ids = SourceIdDeriver.deriveIds(currentBaseUrls());
        int i = indexOf(baseUrl);
        return i < 0 ? null : ids.get(i);
    }

    private List<String> currentBaseUrls() {
        List<String> urls = new ArrayList<>(sources.size());
        for (RepoSource s : sources) {
            urls.add(s.baseUrl());
        }
        return urls;
    }

    private int indexOf(String baseUrl) {
        for (int i = 0; i < sources.size(); i++) {
            if (sources.get(i).baseUrl().equals(baseUrl)) {
                return i;
            }
        }
        return -1;
    }

    // ---------------- 持久化 ----------------

    private void load() {
        try {
            // A missing file is treated as a first run. seed() writes defaults instead of leaving
            // the list empty.
            if (!Files.exists(sourcesFile)) {
                seed();
                return;
            }
            String json = Files.readString(sourcesFile);
            // A non-object root throws IllegalStateException. A missing "sources" key yields null
            // and then a NullPointerException on iteration. A non-array value throws
            // ClassCastException. All of these fall back to the defaults.
            JsonObject root = JsonParser.parseString(json).getAsJsonObject();
            JsonArray arr = root.getAsJsonArray("sources");
            List<RepoSource> parsed = new ArrayList<>();
            for (JsonElement e : arr) {
                if (!e.isJsonObject()) {
                    // Non-object elements are skipped without a warning.
                    continue;
                }
                JsonObject o = e.getAsJsonObject();
                // A missing baseUrl becomes "", which fails validation and is logged. A non-string
                // value can throw, which is caught below and makes the whole file fall back to
                // defaults.
                String u = o.has("baseUrl") ? o.get("baseUrl").getAsString() : "";
                if (!isValidBaseUrl(u)) {
                    // 损坏个别条目：跳过该条目记警告，不整盘回退
                    ControlFlexLogger.logWarning("[Repo] Ignoring invalid source entry '" + u + "'");
                    continue;
                }
                // enabled defaults to true when absent. builtin defaults to false.
                boolean enabled = o.has("enabled") ? o.get("enabled").getAsBoolean() : true;
                boolean builtin = o.has("builtin") && o.get("builtin").getAsBoolean();
                // Stored trimmed, because validation accepts surrounding whitespace.
                parsed.add(new RepoSource(u.trim(), enabled, builtin));
            }
            // The parsed list is not written back, so skipped entries stay in the file until the
            // next save. An empty array gives an empty list, and no defaults are seeded.
            this.sources = parsed;
        } catch (JsonSyntaxException | IllegalStateException | NullPointerException
                | IOException | ClassCastException | UnsupportedOperationException e) {
            // 文件整体不可解析/顶层结构不合法（非对象、sources 缺失或非数组）→ 回退内置默认
            ControlFlexLogger.logWarning("[Repo] sources.json corrupt, falling back to defaults: " + e);
            // seed() overwrites the unreadable file, so its entries are lost on disk.
            seed();
        }
    }

    /** 首次运行/缺失回退：写入两个内置默认源。 */
    private void seed() {
        this.sources = new ArrayList<>();
        sources.add(new RepoSource(officialBaseUrl(OFFICIAL_CDN), true, true));
        sources.add(new RepoSource(officialBaseUrl(OFFICIAL_RAW), true, true));
        // A failed write is only logged. The in-memory defaults are still used.
        try {
            save();
        } catch (IOException e) {
            ControlFlexLogger.logWarning("[Repo] failed to seed sources.json: " + e);
        }
    }

    /** 紧凑 JSON（schemaVersion + 按顺序的源），落盘即用此格式。 */
    public synchronized String toStoredJson() {
        // JsonObject.toString produces single-line JSON. This is the exact form that save()
        // writes.
        return buildSourcesJson().toString();
    }

    /** 易读 JSON（pretty）。 */
    public synchronized String toPrettyJson() {
        return PRETTY.toJson(buildSourcesJson());
    }

    /**
     * schemaVersion is always 1 and load() never reads it. Entries are written in list order with
     * all three fields.
     */
    private JsonObject buildSourcesJson() {
        JsonObject root = new JsonObject();
        root.addProperty("schemaVersion", 1);
        JsonArray arr = new JsonArray();
        for (RepoSource s : sources) {
            JsonObject o = new JsonObject();
            o.addProperty("baseUrl", s.baseUrl());
            o.addProperty("enabled", s.enabled());
            o.addProperty("builtin", s.builtin());
            arr.add(o);
        }
        root.add("sources", arr);
        return root;
    }

    private void save() throws IOException {
        RepoFileOps.writeAtomic(sourcesFile, toStoredJson().getBytes(StandardCharsets.UTF_8));
    }

    /** 若设了 officialBaseUrl 覆盖属性（非空）则用其 trim 后的值，否则用传入的默认基址。 */
    static String officialBaseUrl(String official) {
        String o = System.getProperty(OFFICIAL_BASE_URL_PROPERTY);
        // An empty property falls back to the default. A whitespace-only value is not empty, so it
        // becomes "" after trim. The override is not validated.
        return (o == null || o.isEmpty()) ? official : o.trim();
    }

    /** 校验并规范化用户输入的 baseUrl：trim，要求 http/https 且带主机名。 */
    static String normalizeAndValidate(String baseUrl) {
        // null is mapped to "" so it fails validation. The exception message shows the raw input.
        String u = baseUrl == null ? "" : baseUrl.trim();
        if (!isValidBaseUrl(u)) {
            throw new IllegalArgumentException("invalid source URL: " + baseUrl);
        }
        return u;
    }

    static boolean isValidBaseUrl(String u) {
        if (u == null || u.isEmpty()) {
            return false;
        }
        try {
            URI uri = new URI(u.trim());
            String scheme = uri.getScheme();
            return ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme))
                    && uri.getHost() != null;
        } catch (URISyntaxException e) {
            return false;
        }
    }
}
