/*
 * Immutable in-memory form of a repository manifest: a schema number, a name, a generation label
 * and the items that point to content files by path and SHA-256, each with its home pages and
 * dependencies. Null name and generated become "", and the item list is copied into an
 * unmodifiable list.
 */
package com.peldeto.controlflex.repo;

import java.util.List;

public final class RepoManifest {

    public record HomePage(String name, String url, String description) {}

    public record Dependency(String modId, String modName, List<HomePage> homePages, String description) {}

    public record Item(
            String modId,
            String modName,
            List<HomePage> homePages,
            String path,
            String sha256,
            String description,
            List<Dependency> dependencies) {}

    private final int schemaVersion;
    private final String name;
    private final String generated;
    private final List<Item> items;

    public RepoManifest(int schemaVersion, String name, String generated, List<Item> items) {
        this.schemaVersion = schemaVersion;
        this.name = name == null ? "" : name;
        this.generated = generated == null ? "" : generated;
        // List.copyOf rejects a null list or null elements and makes later changes to the caller's
        // list invisible here.
        this.items = List.copyOf(items);
    }

    public int schemaVersion() { return schemaVersion; }

    public String name() { return name; }

    public String generated() { return generated; }

    public List<Item> items() { return items; }
}
