/*
 * Loads guide definitions from JSON files into in-memory indexes that answer three lookups: guides
 * grouped by category, guides triggered by holding a given item, and guides shown on first join.
 * Loading runs in two passes. A call to loadFromLayeredDirs with defaultOnly true wipes every
 * index and reads the default layer, seeding it from bundled classpath files when that folder is
 * missing; a call with false then reads the mods and user layers on top. loadFile parses each file
 * into GuideDefinition objects, which are added to a category group and to the trigger indexes.
 * fileIdToGuides records what each file id contributed, so a later file with the same id first
 * removes those guides from every index before adding its own.
 */
package com.peldeto.controlflex.guide;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.peldeto.controlflex.platform.Services;
import com.peldeto.controlflex.util.ControlFlexLogger;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Stream;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

import org.jetbrains.annotations.Nullable;

public final class GuideRegistry {
    private static final Gson GSON = new Gson();
    /** Classpath root for bundled guide files. */
    private static final String BUILTIN_PREFIX = "/controlflex/guides/";

    /**
     * Maps category id to group in insertion order, so getCategories lists groups in the order
     * their ids were first loaded. A group is dropped once removeFileGuides empties it.
     */
    private final Map<String, GuideCategoryGroup> categoryIndex = new LinkedHashMap<>();
    /**
     * Maps an item registry key string to every loaded guide whose item trigger lists it. A list
     * is removed when it becomes empty.
     */
    private final Map<String, List<GuideDefinition>> itemTriggerIndex = new HashMap<>();
    /**
     * Maps a file id to the guides that file added, so removeFileGuides can undo a file's whole
     * contribution when another file with the same id is loaded or skipped.
     */
    private final Map<String, List<GuideDefinition>> fileIdToGuides = new HashMap<>();
    /**
     * Guides with a FIRST_JOIN trigger, in load order.
     */
    private final List<GuideDefinition> firstJoinGuides = new ArrayList<>();

    /**
     * Same as loadFromLayeredDirs(guidesDir, true): resets every index and loads only the default
     * layer.
     */
    public void loadFromDirectory(Path guidesDir) {
        loadFromLayeredDirs(guidesDir, true);
    }

    /**
     * With {@code defaultOnly}, clears everything and loads {@code guides/default/}; otherwise loads
     * {@code guides/mods/} and then {@code guides/user/} on top. A file replaces the guides previously
     * loaded under the same file id, so user files win over mods, over default.
     */
    public void loadFromLayeredDirs(Path guidesDir, boolean defaultOnly) {
        // Only the default pass starts from empty indexes. The layered pass must keep them so that
        // mods and user files can override default guides by file id.
        if (defaultOnly) {
            categoryIndex.clear();
            itemTriggerIndex.clear();
            fileIdToGuides.clear();
            firstJoinGuides.clear();
        }

        if (defaultOnly) {
            Path defaultDir = guidesDir.resolve("default");
            if (!Files.isDirectory(defaultDir)) {
                try {
                    Files.createDirectories(defaultDir);
                } catch (java.io.IOException e) {
                    ControlFlexLogger.logWarning("[Guide] Failed to create " + defaultDir + ": " + e.getMessage());
                }
                // Bundled files are copied only when the default folder did not exist on entry, so
                // a file deleted from an existing folder is not restored on the next load.
                installBundledAssets(defaultDir);
            }
            loadGuideFiles(defaultDir);
        }
        if (!defaultOnly) {
            // Mods are read before user, so a user file with the same file id loads last and
            // replaces the mods version.
            loadGuideFiles(guidesDir.resolve("mods"));
            loadGuideFiles(guidesDir.resolve("user"));
        }
    }

    private void loadGuideFiles(Path dir) {
        if (!Files.isDirectory(dir)) {
            return;
        }
        // Files are collected first and then sorted by name, which makes overrides within one
        // folder deterministic: if a.json and b.json resolve to the same file id, b.json loads
        // last and wins.
        List<Path> files = new ArrayList<>();
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(dir, "*.json")) {
            for (Path path : stream) {
                files.add(path);
            }
        } catch (java.io.IOException e) {
            // A listing failure skips only this folder; the other layers still load.
            ControlFlexLogger.logWarning("[Guide] Failed to list " + dir.getFileName() + ": " + e.getMessage());
            return;
        }
        files.sort(Comparator.comparing(p -> p.getFileName().toString()));
        for (Path file : files) {
            loadFile(file);
        }
    }

    public List<GuideCategoryGroup> getCategories() {
        // Returns an unmodifiable snapshot, so later reloads do not change what the caller holds.
        return List.copyOf(categoryIndex.values());
    }

    public List<GuideDefinition> getItemTriggers(String itemId) {
        // Returns the indexed list itself rather than a copy, so it reflects later loads and
        // removals. An unknown id gives an empty immutable list.
        List<GuideDefinition> list = itemTriggerIndex.get(itemId);
        return list == null ? List.of() : list;
    }

    public List<GuideDefinition> getFirstJoinGuides() {
        // Unmodifiable snapshot of the first-join guides in load order.
        return List.copyOf(firstJoinGuides);
    }

    /**
     * Copies bundled guide files from {@code controlflex/guides/} on the classpath into the default guides
     * directory, skipping files that already exist there.
     */
    public void installBundledAssets(Path defaultDir) {
        try {
            Files.createDirectories(defaultDir);
        } catch (java.io.IOException e) {
            ControlFlexLogger.logWarning("[Guide] Failed to create " + defaultDir + ": " + e.getMessage());
            return;
        }
        // Existing destination files are skipped before copyBundledFile runs, because its
        // REPLACE_EXISTING copy would otherwise overwrite them. Only files actually written are
        // counted.
        int copied = 0;
        for (String name : listBundledGuideFiles()) {
            Path dest = defaultDir.resolve(name);
            if (!Files.exists(dest) && copyBundledFile(name, defaultDir)) {
                copied++;
            }
        }
        if (copied > 0) {
            ControlFlexLogger.logInfo("[Guide] Installed " + copied + " bundled guide file(s) into " + defaultDir);
        }
    }

    private List<String> listBundledGuideFiles() {
        // The TreeSet merges names found under more than one classpath root and returns them in
        // sorted order.
        Set<String> files = new TreeSet<>();
        try {
            // getResources returns every classpath location that holds the guides folder, such as
            // a jar or a plain directory.
            Enumeration<URL> resources = GuideRegistry.class.getClassLoader().getResources("controlflex/guides/");
            while (resources.hasMoreElements()) {
                collectFromUrl(resources.nextElement(), files);
            }
        } catch (java.io.IOException e) {
            ControlFlexLogger.logWarning("[Guide] Failed to scan bundled guides: " + e.getMessage());
        }
        // When scanning finds nothing, one fixed file name is probed directly with
        // getResourceAsStream, so that single bundled file can still be installed.
        if (files.isEmpty()) {
            addIfPresent(files, "controlflex_guid.json");
        }
        return new ArrayList<>(files);
    }

    private void addIfPresent(Set<String> out, String name) {
        // Opening the stream only tests whether the resource exists; try-with-resources closes it
        // at once.
        try (InputStream is = GuideRegistry.class.getResourceAsStream(BUILTIN_PREFIX + name)) {
            if (is != null) {
                out.add(name);
            }
        } catch (java.io.IOException ignored) {
        }
    }

    private void collectFromUrl(URL url, Set<String> out) {
        if (url == null) {
            return;
        }
        // A jar URL path has the form file:/path/to.jar!/controlflex/guides/, so the jar's file
        // path is the text between the five-character file: prefix and the !/ separator.
        if ("jar".equals(url.getProtocol())) {
            String jarPath = url.getPath();
            int sep = jarPath.indexOf("!/");
            if (sep < 0) {
                return;
            }
            // The path is percent-encoded; '+' is kept literal because it is not a space in a URL path.
            String filePath = URLDecoder.decode(jarPath.substring(5, sep).replace("+", "%2B"), StandardCharsets.UTF_8);
            try (JarFile jar = new JarFile(filePath)) {
                Enumeration<JarEntry> entries = jar.entries();
                while (entries.hasMoreElements()) {
                    JarEntry entry = entries.nextElement();
                    if (entry.isDirectory()) {
                        continue;
                    }
                    String name = entry.getName();
                    // A jar URL cannot be listed as a directory, so the whole jar is scanned and
                    // entries are matched by prefix. Entries in subfolders keep their relative
                    // path: controlflex/guides/extra/a.json becomes extra/a.json.
                    if (name.startsWith("controlflex/guides/") && name.endsWith(".json")) {
                        out.add(name.substring("controlflex/guides/".length()));
                    }
                }
            } catch (java.io.IOException e) {
                ControlFlexLogger.logWarning("[Guide] Failed to scan jar guides: " + e.getMessage());
            }
            return;
        }
        try {
            // A non-jar root, such as a classpath directory, is listed one level deep. Any URI or
            // I/O failure leaves the set unchanged.
            Path dir = Paths.get(url.toURI());
            if (Files.isDirectory(dir)) {
                try (Stream<Path> stream = Files.list(dir)) {
                    stream.filter(p -> p.getFileName().toString().endsWith(".json"))
                            .forEach(p -> out.add(p.getFileName().toString()));
                }
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Returns whether the file was written. A missing resource or an I/O error logs a warning and
     * returns false, so installBundledAssets does not count that file.
     */
    private boolean copyBundledFile(String fileName, Path guidesDir) {
        String resource = BUILTIN_PREFIX + fileName;
        try (InputStream is = GuideRegistry.class.getResourceAsStream(resource)) {
            if (is == null) {
                ControlFlexLogger.logWarning("[Guide] Bundled guide missing: " + resource);
                return false;
            }
            Path dest = guidesDir.resolve(fileName);
            // Needed for names found in a jar subfolder, for example extra/a.json.
            Files.createDirectories(dest.getParent());
            Files.copy(is, dest, StandardCopyOption.REPLACE_EXISTING);
            return true;
        } catch (java.io.IOException e) {
            ControlFlexLogger.logWarning("[Guide] Failed to install bundled guide " + fileName + ": " + e.getMessage());
            return false;
        }
    }

    private void loadFile(Path file) {
        JsonObject root;
        // Any read or parse failure, including a root that is not a JSON object, skips only this
        // file.
        try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            root = JsonParser.parseReader(reader).getAsJsonObject();
        } catch (Exception e) {
            ControlFlexLogger.logWarning("[Guide] Skipping invalid guide file " + file.getFileName() + ": " + e.getMessage());
            return;
        }

        String modId = readModId(root);
        // The file id decides which earlier guides this file replaces; see resolveFileId.
        String fileId = resolveFileId(root, file);
        // removeFileGuides runs before the return, so a file skipped here also drops any guides
        // loaded earlier under the same file id.
        if (modId != null && !Services.PLATFORM.isModLoaded(modId)) {
            removeFileGuides(fileId);
            ControlFlexLogger.logInfo("[Guide] Skipping " + file.getFileName() + " (mod not loaded: " + modId + ")");
            return;
        }

        // The multi-category form takes precedence: a file with both keys loads only its
        // categories array.
        if (root.has("categories")) {
            if (root.has("guides")) {
                ControlFlexLogger.logWarning("[Guide] " + file.getFileName() + " has both categories and top-level guides; ignoring top-level guides");
            }
            loadMultiCategoryFile(root, file.getFileName().toString(), fileId, modId);
            return;
        }
        // The single-category form needs both keys. Any other shape is rejected with a warning and
        // leaves earlier guides for this file id in place.
        if (root.has("category_name") && root.has("guides")) {
            loadSingleCategoryFile(root, file.getFileName().toString(), fileId, modId);
            return;
        }

        ControlFlexLogger.logWarning("[Guide] Skipping guide file " + file.getFileName() + ": expected categories[] or (category_name + guides)");
    }

    private void loadSingleCategoryFile(JsonObject root, String fileName, String fileId, String modId) {
        // Without a category key, the file id becomes the category id.
        String categoryId = root.has("category") ? root.get("category").getAsString() : fileId;
        Component categoryName = GuideTextResolver.resolve(root.get("category_name"));
        Component modName = resolveModName(root.get("mod_name"), modId);
        // Guides whose mod_id is controlflex get no mod name.
        if ("controlflex".equals(modId)) {
            modName = null;
        }

        // Old guides for this file id are removed before the group lookup, so a group emptied by
        // the removal is dropped and then recreated just below.
        removeFileGuides(fileId);

        // Several files may share one category id. The group is created once, and whichever file
        // loads last overwrites its category and mod names.
        GuideCategoryGroup group = categoryIndex.computeIfAbsent(categoryId, id -> new GuideCategoryGroup(id, categoryName));
        group.setCategoryName(categoryName);
        group.setModName(modName);

        List<GuideDefinition> loadedForFile = loadGuidesIntoGroup(root.getAsJsonArray("guides"), fileId, categoryId, categoryName, modId, modName, group);

        // Recorded even when the list is empty, unlike the multi-category path.
        fileIdToGuides.put(fileId, loadedForFile);
        ControlFlexLogger.logInfo("[Guide] Loaded " + loadedForFile.size() + " guide(s) from " + fileName);
    }

    private void loadMultiCategoryFile(JsonObject root, String fileName, String fileId, String modId) {
        JsonArray categories = root.getAsJsonArray("categories");
        // An empty array is rejected before removeFileGuides runs, so earlier guides for this file
        // id stay loaded.
        if (categories == null || categories.isEmpty()) {
            ControlFlexLogger.logWarning("[Guide] Skipping guide file " + fileName + ": categories is empty");
            return;
        }

        Component modName = resolveModName(root.get("mod_name"), modId);
        if ("controlflex".equals(modId)) {
            modName = null;
        }

        removeFileGuides(fileId);
        List<GuideDefinition> loadedForFile = new ArrayList<>();
        // Counts only object entries, including ones skipped later, and numbers both the warnings
        // and the default category ids.
        int index = 0;
        for (JsonElement catEl : categories) {
            if (!catEl.isJsonObject()) {
                continue;
            }
            JsonObject catObj = catEl.getAsJsonObject();
            index++;
            if (!catObj.has("guides")) {
                ControlFlexLogger.logWarning("[Guide] Skipping category entry #" + index + " in " + fileName + ": missing guides");
                continue;
            }
            JsonElement nameEl = resolveCategoryNameElement(catObj);
            if (nameEl == null) {
                ControlFlexLogger.logWarning("[Guide] Skipping category entry #" + index + " in " + fileName + ": missing name or category_name");
                continue;
            }
            // Example: with file id tools, the second object entry that has no id becomes category
            // tools_2.
            String categoryId = catObj.has("id") ? catObj.get("id").getAsString() : fileId + "_" + index;
            Component categoryName = GuideTextResolver.resolve(nameEl);
            GuideCategoryGroup group = categoryIndex.computeIfAbsent(categoryId, id -> new GuideCategoryGroup(id, categoryName));
            group.setCategoryName(categoryName);
            group.setModName(modName);
            loadedForFile.addAll(loadGuidesIntoGroup(catObj.getAsJsonArray("guides"), fileId, categoryId, categoryName, modId, modName, group));
        }

        // When nothing loads, the earlier guides for this file id have already been removed and no
        // new record is stored.
        if (loadedForFile.isEmpty()) {
            ControlFlexLogger.logWarning("[Guide] No guides loaded from " + fileName);
            return;
        }

        fileIdToGuides.put(fileId, loadedForFile);
        ControlFlexLogger.logInfo("[Guide] Loaded " + loadedForFile.size() + " guide(s) from " + fileName + " (" + categories.size() + " categories)");
    }

    /**
     * Each parsed guide is added to the group and to both trigger indexes. Non-object elements and
     * guides that fail to parse are skipped without affecting the rest.
     */
    private List<GuideDefinition> loadGuidesIntoGroup(JsonArray guides, String fileId, String categoryId, Component categoryName, String modId, Component modName, GuideCategoryGroup group) {
        List<GuideDefinition> loaded = new ArrayList<>();
        for (JsonElement el : guides) {
            if (!el.isJsonObject()) {
                continue;
            }
            GuideDefinition guide = parseGuide(fileId, categoryId, categoryName, modId, modName, el.getAsJsonObject());
            if (guide == null) {
                continue;
            }
            loaded.add(guide);
            group.addGuide(guide);
            indexItemTriggers(guide);
            indexFirstJoinTrigger(guide);
        }
        return loaded;
    }

    @Nullable
    private static String readModId(JsonObject root) {
        if (!root.has("mod_id")) {
            return null;
        }
        // Surrounding whitespace is ignored and a blank mod_id counts as absent, so it neither
        // gates loading nor becomes the file id.
        String modId = root.get("mod_id").getAsString().trim();
        return modId.isEmpty() ? null : modId;
    }

    @Nullable
    private static JsonElement resolveCategoryNameElement(JsonObject catObj) {
        // name wins over category_name when an entry has both.
        if (catObj.has("name")) {
            return catObj.get("name");
        }
        if (catObj.has("category_name")) {
            return catObj.get("category_name");
        }
        return null;
    }

    /**
     * Precedence is mod_id, then id, then the file name with _guid.json or else .json removed. For
     * example, tools_guid.json and tools.json both give tools, so they replace each other.
     */
    private static String resolveFileId(JsonObject root, Path file) {
        String modId = readModId(root);
        if (modId != null) {
            return modId;
        }
        if (root.has("id")) {
            return root.get("id").getAsString();
        }
        String name = file.getFileName().toString();
        if (name.endsWith("_guid.json")) {
            return name.substring(0, name.length() - "_guid.json".length());
        }
        if (name.endsWith(".json")) {
            return name.substring(0, name.length() - ".json".length());
        }
        return name;
    }

    @Nullable
    private GuideDefinition parseGuide(String fileId, String categoryId, Component categoryName, String modId, @Nullable Component modName, JsonObject obj) {
        // All four keys must be present; only their presence is checked here.
        if (!obj.has("id") || !obj.has("title") || !obj.has("trigger") || !obj.has("entries")) {
            ControlFlexLogger.logWarning("[Guide] Skipping guide entry in " + fileId + ": missing required fields");
            return null;
        }

        String guideId = obj.get("id").getAsString();
        Component title = GuideTextResolver.resolve(obj.get("title"));
        JsonObject trigger = obj.getAsJsonObject("trigger");
        // A missing type, or one not recognised after lower-casing, makes a NONE guide that
        // appears only in its category.
        String triggerType = trigger.has("type") ? trigger.get("type").getAsString() : "none";

        GuideDefinition.TriggerType resolvedType = switch (triggerType.toLowerCase(Locale.ROOT)) {
            case "item" -> GuideDefinition.TriggerType.ITEM;
            case "first_join" -> GuideDefinition.TriggerType.FIRST_JOIN;
            default -> GuideDefinition.TriggerType.NONE;
        };

        List<String> items = new ArrayList<>();
        // duration stays 0 when it is absent or cannot be read as an integer. It is read only for
        // ITEM and FIRST_JOIN triggers.
        int duration = 0;
        if (resolvedType == GuideDefinition.TriggerType.ITEM) {
            if (trigger.has("items") && trigger.get("items").isJsonArray()) {
                for (JsonElement itemEl : trigger.getAsJsonArray("items")) {
                    if (itemEl.isJsonPrimitive()) {
                        String itemId = itemEl.getAsString();
                        // Ids that fail to parse or are not in the item registry are dropped
                        // silently. An item guide with no ids left is skipped.
                        if (isValidItemId(itemId)) {
                            items.add(itemId);
                        }
                    }
                }
            }
            if (trigger.has("duration")) {
                try {
                    duration = trigger.get("duration").getAsInt();
                } catch (Exception ignored) {
                }
            }
            if (items.isEmpty()) {
                ControlFlexLogger.logWarning("[Guide] Skipping item trigger guide " + fileId + ":" + guideId + ": no valid items");
                return null;
            }
        } else if (resolvedType == GuideDefinition.TriggerType.FIRST_JOIN && trigger.has("duration")) {
            try {
                duration = trigger.get("duration").getAsInt();
            } catch (Exception ignored) {
            }
        }

        List<GuideLineEntry> entries = new ArrayList<>();
        JsonArray entryArr = obj.getAsJsonArray("entries");
        for (JsonElement entryEl : entryArr) {
            if (!entryEl.isJsonObject()) {
                continue;
            }
            JsonObject entryObj = entryEl.getAsJsonObject();
            // Entries without both action and label are skipped, and a guide left with no entries
            // is rejected below.
            if (entryObj.has("action") && entryObj.has("label")) {
                String actionId = entryObj.get("action").getAsString();
                Component label = GuideTextResolver.resolve(entryObj.get("label"));
                String display = entryObj.has("display") ? entryObj.get("display").getAsString() : null;
                boolean hud = parseHudFlag(entryObj, fileId, guideId, actionId);
                // binding_layer defaults to AUTO. When present, the fileId:guideId/actionId string
                // is passed to GuideBindingLayer.parse along with the value.
                GuideBindingLayer bindingLayer = entryObj.has("binding_layer")
                        ? GuideBindingLayer.parse(
                        entryObj.get("binding_layer").getAsString(),
                        fileId + ":" + guideId + "/" + actionId)
                        : GuideBindingLayer.AUTO;
                entries.add(new GuideLineEntry(actionId, label, display, hud, bindingLayer));
            }
        }

        if (entries.isEmpty()) {
            ControlFlexLogger.logWarning("[Guide] Skipping guide " + fileId + ":" + guideId + ": no entries");
            return null;
        }

        return new GuideDefinition(fileId, guideId, categoryId, categoryName, modId, modName, title, resolvedType, items, duration, entries);
    }

    /**
     * Only a JSON boolean counts. A string such as "true" or a number logs a warning and gives
     * false, and an absent key also gives false.
     */
    private static boolean parseHudFlag(JsonObject entryObj, String fileId, String guideId, String actionId) {
        if (!entryObj.has("hud")) {
            return false;
        }
        JsonElement hudEl = entryObj.get("hud");
        if (hudEl.isJsonPrimitive() && hudEl.getAsJsonPrimitive().isBoolean()) {
            return hudEl.getAsBoolean();
        }
        ControlFlexLogger.logWarning(
                "[Guide] Invalid hud flag for " + fileId + ":" + guideId + " entry " + actionId + ", expected boolean; using false");
        return false;
    }

    @Nullable
    private static Component resolveModName(@Nullable JsonElement element, @Nullable String modId) {
        // A plain string that contains a dot is taken as a translation key, such as
        // mod.tools.name; any other string is shown as written. An object goes through the locale
        // lookup in GuideTextResolver.
        if (element != null && !element.isJsonNull()) {
            if (element.isJsonPrimitive()) {
                String raw = element.getAsString();
                if (raw.contains(".")) {
                    return Component.translatable(raw);
                }
                return Component.literal(raw);
            }
            return GuideTextResolver.resolve(element);
        }
        // Without mod_name, the platform's display name for the mod is used, falling back to the
        // raw mod id. With neither, the result is null.
        if (modId != null && !modId.isEmpty()) {
            return Services.PLATFORM.getModDisplayName(modId).map(Component::literal).orElse(Component.literal(modId));
        }
        return null;
    }

    private static boolean isValidItemId(String itemId) {
        // tryParse returns null for a malformed id instead of throwing, so a bad string is simply
        // rejected.
        Identifier id = Identifier.tryParse(itemId);
        if (id == null) {
            return false;
        }
        return BuiltInRegistries.ITEM.containsKey(id);
    }

    private void indexFirstJoinTrigger(GuideDefinition guide) {
        if (guide.getTriggerType() == GuideDefinition.TriggerType.FIRST_JOIN) {
            firstJoinGuides.add(guide);
        }
    }

    private void indexItemTriggers(GuideDefinition guide) {
        if (guide.getTriggerType() != GuideDefinition.TriggerType.ITEM) {
            return;
        }
        for (String itemId : guide.getTriggerItems()) {
            // A guide that lists the same item twice is added twice to that item's list.
            itemTriggerIndex.computeIfAbsent(itemId, k -> new ArrayList<>()).add(guide);
        }
    }

    private void removeFileGuides(String fileId) {
        // The record is removed first, so a second call for the same id finds nothing and returns.
        List<GuideDefinition> previous = fileIdToGuides.remove(fileId);
        if (previous == null || previous.isEmpty()) {
            return;
        }
        for (GuideDefinition guide : previous) {
            GuideCategoryGroup group = categoryIndex.get(guide.getCategoryId());
            if (group != null) {
                // Removes every guide of this file id from the group, not just this one, so later
                // iterations that reach the same group find nothing left to remove.
                group.removeGuidesFromFile(fileId);
                if (group.getGuides().isEmpty()) {
                    categoryIndex.remove(guide.getCategoryId());
                }
            }
            if (guide.getTriggerType() == GuideDefinition.TriggerType.ITEM) {
                for (String itemId : guide.getTriggerItems()) {
                    List<GuideDefinition> list = itemTriggerIndex.get(itemId);
                    if (list != null) {
                        // Matches on file id and guide id together, because guides from different
                        // files can share an item list and a guide id.
                        list.removeIf(g -> fileId.equals(g.getFileId()) && guide.getGuideId().equals(g.getGuideId()));
                        if (list.isEmpty()) {
                            itemTriggerIndex.remove(itemId);
                        }
                    }
                }
            } else if (guide.getTriggerType() == GuideDefinition.TriggerType.FIRST_JOIN) {
                firstJoinGuides.removeIf(g -> fileId.equals(g.getFileId()) && guide.getGuideId().equals(g.getGuideId()));
            }
        }
    }
}
