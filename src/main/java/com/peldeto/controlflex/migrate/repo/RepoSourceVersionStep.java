/*
 * Moves builtin entries of repo/sources.json off official refs older than 0.9.1 by rewriting their
 * baseUrl to the same prefix plus 0.9.1, editing the passed object in place. Entries that are not
 * objects, not builtin, lack a primitive baseUrl, or have no official prefix are skipped. After
 * any replacement, entries sharing a baseUrl collapse to the first one, and the sources file is
 * backed up labelled with the oldest replaced ref. Without a replacement, apply returns null.
 */
package com.peldeto.controlflex.migrate.repo;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.peldeto.controlflex.compat.SemanticVersionComparator;
import com.peldeto.controlflex.migrate.Backup;
import com.peldeto.controlflex.migrate.JsonStep;
import com.peldeto.controlflex.migrate.MigrationContext;
import com.peldeto.controlflex.migrate.MigrationStep;
import com.peldeto.controlflex.repo.RepoOfficialSources;
import com.peldeto.controlflex.repo.RepoPaths;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * 官方仓库源版本号迁移：repo/sources.json 中 builtin 条目的 baseUrl 若指向低于 0.9.1 的纯数字版本 ref，
 * 替换为同前缀的 0.9.1；自定义条目跳过。
 *
 * 有替换时先按 baseUrl 去重，再把原文件备份到 repo 分类下。
 */
public class RepoSourceVersionStep extends JsonStep<Void> {

    private static final String BACKUP_CATEGORY = "repo";
    /** 只有纯数字（点分）形式的 ref 才参与版本比较 */
    private static final Pattern VERSION_REF = Pattern.compile("\\d+(\\.\\d+)*");

    public RepoSourceVersionStep() {
        super(new MigrationStep.Version(3, 4));
    }

    /**
     * Matches by path shape only: the file must be named sources.json inside a directory named
     * repo. Its content is checked later, in apply.
     */
    @Override
    public boolean applicable(Path file) {
        Path parent = file.getParent();
        return "sources.json".equals(file.getFileName().toString())
                && parent != null
                && parent.getFileName() != null
                && "repo".equals(parent.getFileName().toString());
    }

    @Override
    protected JsonObject apply(JsonObject json, MigrationContext ctx) {
        JsonElement sources = json.get("sources");
        if (sources == null || !sources.isJsonArray()) return null;

        List<String> replacedRefs = new ArrayList<>();
        for (JsonElement el : sources.getAsJsonArray()) {
            if (!el.isJsonObject()) continue;
            JsonObject obj = el.getAsJsonObject();
            if (!isBuiltin(obj)) continue;

            JsonElement url = obj.get("baseUrl");
            if (url == null || !url.isJsonPrimitive()) continue;
            String baseUrl = url.getAsString();

            String prefix = RepoOfficialSources.prefixOf(baseUrl);
            if (prefix == null) continue;

            String ref = RepoOfficialSources.refOf(baseUrl);
            // Example: a ref of 0.9.0 is replaced, while 0.9.1, main and v0.8 are left alone. Each
            // replaced ref is recorded for the backup label.
            if (!isOutdated(ref)) continue;

            obj.addProperty("baseUrl", prefix + "0.9.1");
            replacedRefs.add(ref);
        }

        if (replacedRefs.isEmpty()) return null;

        // 替换后可能出现相同 baseUrl 的条目，只保留首条
        dedupeInPlace(json, sources.getAsJsonArray());

        // 仅在确有替换时备份原文件
        Path backupSrc = RepoPaths.sourcesFile(RepoPaths.repoDir(ctx.gameDir()));
        // The backup source is located from the game directory, not from the path passed to
        // applicable.
        Backup.backup(backupSrc, ctx.gameDir(), BACKUP_CATEGORY, "sources.json", oldestRef(replacedRefs));
        return json;
    }

    private static boolean isBuiltin(JsonObject obj) {
        JsonElement builtin = obj.get("builtin");
        // Gson's getAsBoolean also parses a string primitive, so "true" stored as text counts as
        // builtin.
        return builtin != null && builtin.isJsonPrimitive() && builtin.getAsBoolean();
    }

    // 非纯数字的 ref 不做比较，视为不需要替换
    private static boolean isOutdated(String ref) {
        if (ref == null || !VERSION_REF.matcher(ref).matches()) return false;
        return SemanticVersionComparator.lessThan(ref, "0.9.1");
    }

    /**
     * Keeps the first element for each baseUrl in order; for example, two entries that both end up
     * at prefix plus 0.9.1 keep only the earlier one. Non-objects and entries without a baseUrl
     * always stay, and root's array is swapped only when something was dropped.
     */
    private static void dedupeInPlace(JsonObject root, JsonArray sources) {
        Set<String> seen = new HashSet<>();
        JsonArray kept = new JsonArray();
        for (JsonElement el : sources) {
            String baseUrl = el.isJsonObject() && el.getAsJsonObject().has("baseUrl")
                    ? el.getAsJsonObject().get("baseUrl").getAsString()
                    : null;
            if (baseUrl != null && !seen.add(baseUrl)) continue;
            kept.add(el);
        }
        if (kept.size() != sources.size()) root.add("sources", kept);
    }

    /**
     * refs is never empty here because apply returns before the backup when nothing was replaced.
     * Example: [0.8.2, 0.7] yields 0.7.
     */
    private static String oldestRef(List<String> refs) {
        String oldest = refs.get(0);
        for (String ref : refs) {
            if (SemanticVersionComparator.lessThan(ref, oldest)) oldest = ref;
        }
        return oldest;
    }

    @Override
    protected String serialize(JsonObject json) {
        return new Gson().toJson(json);
    }
}
