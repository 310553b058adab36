/*
 * Keeps a list of allowed servers, each either a host-and-port address or a realm name, mirrored
 * in a versioned JSON file. load rebuilds the in-memory list from the file and drops malformed
 * entries. If the file has a version other than the supported one, the list stays empty and every
 * later write is refused, so that file is left as it is. add and remove change the list and
 * rewrite the whole file, undoing the in-memory change if the write fails. matches checks a
 * current host, port and realm name against the list.
 */
package com.peldeto.controlflex.config;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.peldeto.controlflex.util.ControlFlexLogger;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public final class AnalogServerWhitelist {
    /**
     * The only version load accepts, and the one save always writes.
     */
    public static final int CURRENT_VERSION = 1;

    public enum EntryKind { ADDRESS, REALM }

    /**
     * As built by parseEntry, ADDRESS entries carry host and port with name null, and REALM
     * entries carry only name with host null and port 0.
     */
    public record Entry(EntryKind kind, String host, int port, String name) {}

    private final File file;
    private final List<Entry> entries = new ArrayList<>();
    /**
     * Set by load for an unsupported version; save then refuses every write until a later load
     * clears it.
     */
    private boolean saveForbidden = false;
    /**
     * Limits the save-disabled warning to once per instance instead of once per refused save.
     */
    private boolean saveWarned = false;

    public AnalogServerWhitelist(File file) {
        this.file = file;
    }

    public void load() {
        // Clearing first means every early return below leaves an empty list rather than entries
        // from an earlier load.
        entries.clear();
        saveForbidden = false;

        // A missing file counts as empty with saving allowed, so the first successful add creates
        // it.
        if (!file.exists()) return;

        JsonObject json;
        try (FileReader reader = new FileReader(file, StandardCharsets.UTF_8)) {
            JsonElement parsed = JsonParser.parseReader(reader);
            if (parsed == null || !parsed.isJsonObject()) {
                throw new IllegalStateException("root is not an object");
            }
            json = parsed.getAsJsonObject();
        } catch (Exception e) {
            // A corrupt file leaves saveForbidden false, so the next add or remove replaces it
            // with a valid version 1 file.
            ControlFlexLogger.logWarning("[AnalogWhitelist] corrupt file, starting empty (will rewrite valid v1): " + e.getMessage());
            return;
        }

        int version;
        try {
            // A missing version, or one that can't be read as an int, becomes -1 and so counts as
            // unsupported.
            version = json.has("version") ? json.get("version").getAsInt() : -1;
        } catch (Exception e) {
            version = -1;
        }
        // Example: a file with version 2 loads empty, and every add or remove then returns false
        // without touching the file.
        if (version != CURRENT_VERSION) {
            ControlFlexLogger.logWarning("[AnalogWhitelist] unsupported version " + version + "; loaded empty, save disabled");
            saveForbidden = true;
            return;
        }

        // Unlike a bad version, a non-array entries field still allows saving, and the next save
        // writes only entries added after this load.
        if (json.has("entries") && json.get("entries").isJsonArray()) {
            for (JsonElement el : json.getAsJsonArray("entries")) {
                // Invalid entries are dropped one at a time; duplicate entries in the file are not
                // filtered here.
                Entry parsed = parseEntry(el);
                if (parsed != null) entries.add(parsed);
            }
        } else {
            ControlFlexLogger.logWarning("[AnalogWhitelist] entries is not an array; loaded empty");
        }
    }

    /**
     * Returns null for anything rejected: a non-object, a missing or unknown kind, an empty host,
     * a port outside 1 to 65535, or a realm name that is blank after trimming.
     */
    private static Entry parseEntry(JsonElement el) {
        if (el == null || !el.isJsonObject()) return null;
        JsonObject o = el.getAsJsonObject();
        String kind = o.has("kind") && o.get("kind").isJsonPrimitive() ? o.get("kind").getAsString() : null;
        if ("address".equals(kind)) {
            // The host must be a JSON string; a numeric or boolean primitive is rejected.
            if (!o.has("host") || !o.get("host").isJsonPrimitive() || !o.get("host").getAsJsonPrimitive().isString()) return null;
            String host = o.get("host").getAsString();
            if (host.isEmpty()) return null;
            // A non-numeric port string makes getAsInt throw here, and the entry is then
            // skipped.
            int port;
            try {
                port = o.has("port") && o.get("port").isJsonPrimitive() ? o.get("port").getAsInt() : -1;
            } catch (NumberFormatException e) {
                return null;
            }
            // A missing port becomes -1 and fails this check, just like 0 or 70000.
            if (port < 1 || port > 65535) return null;
            return new Entry(EntryKind.ADDRESS, host, port, null);
        } else if ("realm".equals(kind)) {
            if (!o.has("name") || !o.get("name").isJsonPrimitive() || !o.get("name").getAsJsonPrimitive().isString()) return null;
            // Realm names are stored trimmed, while hosts are kept exactly as written.
            String name = o.get("name").getAsString().trim();
            if (name.isEmpty()) return null;
            return new Entry(EntryKind.REALM, null, 0, name);
        }
        return null;
    }

    public List<Entry> entries() {
        // Callers get an unmodifiable snapshot, and later add or remove calls don't change it.
        return List.copyOf(entries);
    }

    public boolean isDuplicate(Entry entry) {
        for (Entry existing : entries) {
            if (sameKey(existing, entry)) return true;
        }
        return false;
    }

    /**
     * Comparison is exact, with no trimming or case folding, so a realm entry "Main" does not
     * match "main". An address entry needs both host and port, so a null port can only match realm
     * entries.
     */
    public boolean matches(String currentHost, Integer currentPort, String currentRealmName) {
        for (Entry e : entries) {
            if (e.kind() == EntryKind.ADDRESS) {
                if (currentHost != null && currentPort != null
                        && e.host().equals(currentHost) && e.port() == currentPort) {
                    return true;
                }
            } else if (e.kind() == EntryKind.REALM) {
                if (currentRealmName != null && e.name().equals(currentRealmName)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns false for null, for a duplicate by sameKey, or for a failed or forbidden save; in
     * each of these cases the list ends as it began.
     */
    public boolean add(Entry entry) {
        if (entry == null) return false;
        if (isDuplicate(entry)) return false;
        entries.add(entry);
        if (!save()) {
            entries.remove(entry);
            return false;
        }
        return true;
    }

    /**
     * Uses record equality, so the argument must equal a stored entry exactly. If the save fails,
     * the entry is put back at the end of the list, which can change its position.
     */
    public boolean remove(Entry entry) {
        if (entry == null) return false;
        if (entries.remove(entry)) {
            if (!save()) {
                entries.add(entry);
                return false;
            }
            return true;
        }
        return false;
    }

    /**
     * Rewrites the whole file from the in-memory list and reports any failure as false instead of
     * throwing.
     */
    private boolean save() {
        if (saveForbidden) {
            if (!saveWarned) {
                ControlFlexLogger.logWarning("[AnalogWhitelist] save disabled: file version unsupported");
                saveWarned = true;
            }
            return false;
        }
        try {
            File parent = file.getParentFile();
            if (parent != null && !parent.exists()) parent.mkdirs();
            JsonObject json = new JsonObject();
            json.addProperty("version", CURRENT_VERSION);
            JsonArray arr = new JsonArray();
            // The keys written here are the ones parseEntry reads, so a saved file loads back the
            // same entries.
            for (Entry e : entries) {
                JsonObject o = new JsonObject();
                if (e.kind() == EntryKind.ADDRESS) {
                    o.addProperty("kind", "address");
                    o.addProperty("host", e.host());
                    o.addProperty("port", e.port());
                } else {
                    o.addProperty("kind", "realm");
                    o.addProperty("name", e.name());
                }
                arr.add(o);
            }
            json.add("entries", arr);
            // Written compact, replacing the previous file content.
            try (FileWriter writer = new FileWriter(file, StandardCharsets.UTF_8)) {
                writer.write(json.toString());
            }
            return true;
        } catch (Exception e) {
            ControlFlexLogger.logWarning("[AnalogWhitelist] save failed: " + e.getMessage());
            return false;
        }
    }

    /**
     * Realm names compare trimmed, with null treated as empty; addresses compare the host string
     * exactly and the port numerically. Example: " Main" and "Main" are duplicates, but
     * "Example.org" and "example.org" are not.
     */
    private static boolean sameKey(Entry a, Entry b) {
        if (a.kind() != b.kind()) return false;
        if (a.kind() == EntryKind.REALM) {
            String na = a.name() == null ? "" : a.name().trim();
            String nb = b.name() == null ? "" : b.name().trim();
            return na.equals(nb);
        }
        return a.host().equals(b.host()) && a.port() == b.port();
    }
}
