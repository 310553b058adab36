/*
 * Turns raw manifest bytes into a RepoManifest by decoding them as UTF-8, parsing the text with
 * Gson and checking every field it takes. An item whose mod_id, path or sha256 fails the RepoPaths
 * checks makes the whole manifest fail, and so does a mod_id that appears twice. Elements that are
 * not objects, dependencies with bad ids and home pages without an http(s) URL are dropped without
 * an error. Optional text fields fall back to defaults, and the result carries only values that
 * passed these checks.
 */
package com.peldeto.controlflex.repo;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;

import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public final class RepoManifestParser {

    public static final int SUPPORTED_SCHEMA_VERSION = 1;

    public static final class ManifestParseException extends Exception {
        private static final long serialVersionUID = 1L;

        public ManifestParseException(String message) {
            super(message);
        }
    }

    private RepoManifestParser() {}

    public static RepoManifest parse(byte[] bytes) throws ManifestParseException {
        JsonObject root;
        try {
            // getAsJsonObject throws IllegalStateException when the root is valid JSON but not an
            // object, such as an array; that case is caught here too.
            root = JsonParser.parseString(new String(bytes, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (JsonSyntaxException | IllegalStateException | NullPointerException
                | ClassCastException ex) {
            throw new ManifestParseException("manifest is not a JSON object");
        }

        // A missing schemaVersion counts as 0 and is accepted; only numbers above 1 are refused.
        int schemaVersion = root.has("schemaVersion") ? root.get("schemaVersion").getAsInt() : 0;
        if (schemaVersion > SUPPORTED_SCHEMA_VERSION) {
            throw new ManifestParseException("unsupported schemaVersion " + schemaVersion);
        }

        List<RepoManifest.Item> items = new ArrayList<>();
        Set<String> seenModIds = new HashSet<>();
        // A missing or non-array "items" gives a manifest with no items, not an error.
        if (root.has("items") && root.get("items").isJsonArray()) {
            for (JsonElement elem : root.getAsJsonArray("items")) {
                if (!elem.isJsonObject()) continue;
                RepoManifest.Item item = parseItem(elem.getAsJsonObject());
                // Ids are compared after lowercasing, so "Foo" and "foo" count as duplicates.
                if (!seenModIds.add(item.modId())) {
                    throw new ManifestParseException("duplicate mod_id '" + item.modId() + "' in manifest");
                }
                items.add(item);
            }
        }

        return new RepoManifest(
                schemaVersion,
                root.has("name") && root.get("name").isJsonPrimitive() ? root.get("name").getAsString() : "",
                root.has("generated") && root.get("generated").isJsonPrimitive() ? root.get("generated").getAsString() : "",
                items);
    }

    private static RepoManifest.Item parseItem(JsonObject o) throws ManifestParseException {
        // The id is lowercased before validation, so "MyMod" is accepted and stored as "mymod".
        String modId = o.has("mod_id") && o.get("mod_id").isJsonPrimitive()
                ? o.get("mod_id").getAsString().toLowerCase(Locale.ROOT) : "";
        if (!RepoPaths.isValidModId(modId)) {
            throw new ManifestParseException("invalid mod_id '" + modId + "' in manifest item");
        }
        String path = o.has("path") && o.get("path").isJsonPrimitive() ? o.get("path").getAsString() : "";
        if (!RepoPaths.isSafeManifestPath(path)) {
            throw new ManifestParseException("unsafe path '" + path + "' for mod " + modId);
        }
        String sha256 = o.has("sha256") && o.get("sha256").isJsonPrimitive()
                ? o.get("sha256").getAsString().toLowerCase(Locale.ROOT) : "";
        if (!RepoPaths.isValidSha256(sha256)) {
            throw new ManifestParseException("invalid sha256 for mod " + modId);
        }
        // The display name falls back to the mod id.
        String modName = o.has("mod_name") && o.get("mod_name").isJsonPrimitive()
                ? o.get("mod_name").getAsString() : modId;
        String description = o.has("description") && o.get("description").isJsonPrimitive()
                ? o.get("description").getAsString() : "";
        return new RepoManifest.Item(
                modId, modName, parseHomePages(o.get("home_pages")), path, sha256, description,
                parseDependencies(o.get("dependencies")));
    }

    /**
     * Each entry may be a bare URL string or an object with url, name and description. Entries
     * whose URL fails isHttpUrl are skipped, and a null or non-array element gives an empty list.
     */
    public static List<RepoManifest.HomePage> parseHomePages(JsonElement elem) {
        List<RepoManifest.HomePage> out = new ArrayList<>();
        if (elem == null || !elem.isJsonArray()) return out;
        for (JsonElement e : elem.getAsJsonArray()) {
            if (e.isJsonPrimitive()) {
                String url = e.getAsString();
                if (isHttpUrl(url)) out.add(new RepoManifest.HomePage("", url, ""));
                continue;
            }
            if (!e.isJsonObject()) continue;
            JsonObject o = e.getAsJsonObject();
            String url = o.has("url") ? o.get("url").getAsString() : "";
            if (!isHttpUrl(url)) continue;
            out.add(new RepoManifest.HomePage(
                    o.has("name") ? o.get("name").getAsString() : "",
                    url,
                    o.has("description") ? o.get("description").getAsString() : ""));
        }
        return out;
    }

    /**
     * Unlike items, a dependency with an invalid mod_id is skipped rather than failing the parse,
     * and a missing mod_name becomes "" rather than the id.
     */
    public static List<RepoManifest.Dependency> parseDependencies(JsonElement elem) {
        List<RepoManifest.Dependency> out = new ArrayList<>();
        if (elem == null || !elem.isJsonArray()) return out;
        for (JsonElement e : elem.getAsJsonArray()) {
            if (!e.isJsonObject()) continue;
            JsonObject o = e.getAsJsonObject();
            String modId = o.has("mod_id") && o.get("mod_id").isJsonPrimitive()
                    ? o.get("mod_id").getAsString().toLowerCase(Locale.ROOT) : "";
            if (!RepoPaths.isValidModId(modId)) continue;
            out.add(new RepoManifest.Dependency(
                    modId,
                    o.has("mod_name") && o.get("mod_name").isJsonPrimitive() ? o.get("mod_name").getAsString() : "",
                    parseHomePages(o.get("home_pages")),
                    o.has("description") && o.get("description").isJsonPrimitive()
                            ? o.get("description").getAsString() : ""));
        }
        return out;
    }

    public static boolean isHttpUrl(String url) {
        if (url == null || url.isEmpty()) return false;
        try {
            URI uri = new URI(url);
            String scheme = uri.getScheme();
            return ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme))
                    && uri.getHost() != null;
        } catch (URISyntaxException ex) {
            return false;
        }
    }
}
