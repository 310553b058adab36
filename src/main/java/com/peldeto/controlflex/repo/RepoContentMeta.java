/*
 * Chooses a content file's dependency list over the manifest's, always returning an unmodifiable
 * list.
 */
package com.peldeto.controlflex.repo;

import com.google.gson.JsonObject;

import java.util.List;

/**
 * 内容文件有效元数据辅助工具：内容文件自身 {@code dependencies} 优先于
 * 清单中的值，无则回退。
 */
public final class RepoContentMeta {

    private RepoContentMeta() {
    }

    /**
     * 若内容包含 {@code dependencies} 键（包括空数组），则优先使用内容中的；
     * 否则使用清单值（为 {@code null} 时返回空列表）。
     */
    public static List<RepoManifest.Dependency> resolveDependencies(
            JsonObject content, List<RepoManifest.Dependency> fromManifest) {
        // has tests key presence only, so an empty array or null value in the content still
        // overrides the manifest with whatever parseDependencies returns for it.
        if (content != null && content.has("dependencies")) {
            return List.copyOf(RepoManifestParser.parseDependencies(content.get("dependencies")));
        }
        return fromManifest == null ? List.of() : List.copyOf(fromManifest);
    }
}
