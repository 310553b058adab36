/*
 * Reads compat configs from disk into a per-mod, per-layer map and derives from it the active
 * configs, the dynamic actions built from key mappings, an overlay-owner index and the runtime
 * states; most queries answer from those derived maps, user config before built-in. initialize
 * must run first, since it sets the game directory every path resolves against and loads the user
 * stores and the default layer; loadRemainingLayers adds the rest. Each load path ends in rebuild,
 * which replaces the derived maps, queues binding moves for re-homed keys and bumps the epoch;
 * syncRegistry later drains those moves into the BindingRegistry.
 */
package com.peldeto.controlflex.compat;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.peldeto.controlflex.ControlFlex;
import com.peldeto.controlflex.access.KeyMappingAccess;
import com.peldeto.controlflex.binding.ActionDispatcher;
import com.peldeto.controlflex.binding.ActionId;
import com.peldeto.controlflex.binding.BindingRegistry;
import com.peldeto.controlflex.binding.ForegroundBindingResolver;
import com.peldeto.controlflex.binding.StateEntryRef;
import com.peldeto.controlflex.binding.TriggerMode;
import com.peldeto.controlflex.config.TemplateManager;
import com.peldeto.controlflex.gui.screenmenu.ScreenMenu;
import com.peldeto.controlflex.platform.Services;
import com.peldeto.controlflex.util.ControlFlexLogger;
import com.mojang.blaze3d.platform.InputConstants;

import java.io.File;
import java.io.InputStream;
import java.io.Reader;
import java.net.JarURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.EnumSet;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Stream;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;

/**
 * Runtime owner of the per-mod compat configs and of the dynamic actions made from other mods'
 * key mappings.
 *
 * <p>Compat JSON is read in layers under {@code config/controlflex/compat/}: {@code default}
 * (refreshed from the copy bundled in the mod's jar), then {@code mods} (installed by plugins),
 * {@code pack} and {@code user}. Per mod, the last non-user layer is the built-in config and the
 * user layer is read on top of it. Each key mapping named {@code key.<modid>.<name>} of a loaded
 * mod, or claimed by a config ({@code userActions} or a key section), becomes the action
 * {@code <modid>:<keyName>}.</p>
 *
 * <p>Every getter answers an empty value before {@link #initialize()}, since screens reach the
 * manager even when the controller stack never started.</p>
 */
public class ModCompatManager {

    /** Which stick a stick-mode entry configures. */
    public enum StickSide { LEFT, RIGHT }

    /**
     * Screen bindings of one exact screen / overlay class: the user entry's bindings ({@code null}
     * when the user layer has none), the built-in ones and the owning mod.
     */
    public record ScreenBindingsLookup(boolean disabled, Map<String, String> userBindings,
                                       Map<String, String> builtinBindings, String ownerModId) {
        /**
         * Not disabled, no user bindings, no built-in bindings and no owner;
         * findExactScreenBindings answers it for a null class name or when no active mod has an
         * entry for the class.
         */
        public static final ScreenBindingsLookup EMPTY = new ScreenBindingsLookup(false, null, Map.of(), null);
    }

    /** Layer directories in load order; a later non-user layer replaces an earlier one per mod. */
    private static final List<String> LAYERS = List.of("default", "mods", "pack", "user");
    private static final String USER_LAYER = "user";
    /**
     * Layer folders sit below this path inside the game directory; the user stores load from
     * CONFIG_SUB_PATH instead.
     */
    private static final String COMPAT_SUB_PATH = "config/controlflex/compat";
    private static final String CONFIG_SUB_PATH = "config/controlflex";
    /** Classpath folder of the default layer bundled in the mod's jar. */
    private static final String BUNDLED_DEFAULT_PREFIX = "controlflex/compat/default/";
    /**
     * Every dynamic action is registered under this one category, whatever its mod.
     */
    private static final String CATEGORY_OTHER = "controlflex.category.other";

    private static final ModCompatManager INSTANCE = new ModCompatManager();

    public static ModCompatManager getInstance() {
        return INSTANCE;
    }

    /** The global fixed wheel-repeat interval from the client config, normalised. */
    public static int globalVirtualWheelRepeatMs() {
        TemplateManager tm = ControlFlex.getTemplateManager();
        // Before a template manager exists the default is used; both branches pass through
        // normalizeVirtualWheelRepeatMs, so callers always get a normalised value.
        int v = tm != null
                ? tm.getClientConfigInt("virtualWheelRepeatMs", ModCompatConfig.VIRTUAL_WHEEL_REPEAT_DEFAULT_MS)
                : ModCompatConfig.VIRTUAL_WHEEL_REPEAT_DEFAULT_MS;
        return ModCompatConfig.normalizeVirtualWheelRepeatMs(v);
    }

    /** One dynamic action: owner mod, key name, its key mapping (null = keyless) and default layers. */
    private record DynamicAction(String modId, String keyName, KeyMapping keyMapping, Set<String> defaultLayers,
                                 ModCompatConfig.ResolvedKey resolved) {}

    // Stores exist from the start, so their getters never return null; they load in initialize().
    private final LayerMembershipStore layerMembershipStore = new LayerMembershipStore();
    private final SuppressLayerSwitchStore suppressLayerSwitchStore = new SuppressLayerSwitchStore();
    private final UserKeyDispatchOverrideStore userKeyDispatchOverrideStore = new UserKeyDispatchOverrideStore();
    private final UserScreenOverrideStore userScreenOverrideStore = new UserScreenOverrideStore();
    /**
     * Created on the first getMirrorWriter call and reused afterwards.
     */
    private CompatMirrorWriter mirrorWriter;

    /**
     * Guards loadRemainingLayers, reconcile, reloadUserConfig and isStaleDynamicAction; set only
     * by initialize.
     */
    private boolean initialized;
    /**
     * Incremented once per rebuild; compatEpoch exposes it so a caller can compare it with a value
     * it saw earlier.
     */
    private int epoch;
    /**
     * Null until initialize; compatDir and readConfig dereference it, so both need initialize to
     * have run.
     */
    private File gameDir;

    /** modId → (layer → loaded config), in layer order. */
    private final Map<String, Map<String, ModCompatConfig>> loaded = new LinkedHashMap<>();
    /** Per mod, the configs that can activate (mod and its dependencies loaded). */
    private Map<String, ModCompatConfig> activeBuiltin = Map.of();
    private Map<String, ModCompatConfig> activeUser = Map.of();
    private Map<String, DynamicAction> dynamicActions = Map.of();
    /**
     * Overlay class name to the first active mod whose config lists it, in activeModIds order.
     */
    private Map<String, String> knownOverlayIndex = Map.of();
    /**
     * Immutable snapshot rebuilt from getStatesForMod on every rebuild.
     */
    private List<StateEntryRef> runtimeStates = List.of();
    /** Old action id → new action id for keys whose owner changed since the last registry sync. */
    private final Map<String, String> pendingMoves = new LinkedHashMap<>();
    /** Last unambiguous effective layer ("gui"/"main") per action, read by applyEffectiveLayer. */
    private final Map<String, String> effectiveLayerCache = new HashMap<>();

    private ModCompatManager() {}

    // ═══════════════════════════════════════════════════════════════
    //  Lifecycle
    // ═══════════════════════════════════════════════════════════════

    /** Early load: exempt list, the four user stores, state names, and the default layer. */
    public void initialize() {
        // Set first: compatDir, readConfig and the store paths all resolve against it.
        gameDir = Minecraft.getInstance().gameDirectory;
        ExemptModsList.ensureExtracted(gameDir);
        File configDir = new File(gameDir, CONFIG_SUB_PATH);
        layerMembershipStore.load(configDir);
        suppressLayerSwitchStore.load(configDir);
        userKeyDispatchOverrideStore.load(configDir);
        userScreenOverrideStore.load(configDir);
        new CompatWriter().ensureUserStateNames();
        // Cleared so a repeated initialize starts from the default layer alone.
        loaded.clear();
        // The jar's copies are written to disk before the layer is read, so loadLayer sees the
        // bundled versions.
        installBundledDefaults(compatDir().resolve("default"));
        loadLayer("default");
        initialized = true;
        // At this point only the default layer is in loaded, so activeUser stays empty until
        // loadRemainingLayers runs.
        rebuild();
        ControlFlexLogger.logInfo("[ModCompat] default layer loaded: " + loaded.size() + " mod config(s)");
    }

    /** Loads the layers that plugins and the player may have written: mods, pack and user. */
    public void loadRemainingLayers() {
        if (!initialized) return;
        for (String layer : LAYERS) {
            // The default layer was read in initialize; loadLayer only puts entries, so configs
            // read earlier stay unless a file of the same layer and mod replaces them.
            if (!"default".equals(layer)) loadLayer(layer);
        }
        rebuild();
        ControlFlexLogger.logInfo("[ModCompat] all layers loaded: " + activeModIds().size() + " active mod config(s)");
    }

    public boolean isInitialized() {
        return initialized;
    }

    public int compatEpoch() {
        return epoch;
    }

    /** Re-reads the key mappings; true when the set of dynamic actions changed. */
    public boolean reconcile() {
        if (!initialized) return false;
        // Copied because rebuild swaps in a new map; only the id sets are compared, so a changed
        // key mapping or layer set under an unchanged id still returns false.
        Set<String> before = new LinkedHashSet<>(dynamicActions.keySet());
        rebuild();
        return !before.equals(dynamicActions.keySet());
    }

    /** Re-reads every layer of one mod after a write to its user file. */
    public void reloadUserConfig(String modId) {
        if (!initialized || modId == null || modId.isBlank()) return;
        // Removing the mod first means a layer whose file is gone, or no longer names this mod,
        // drops out instead of keeping its old config.
        Map<String, ModCompatConfig> old = loaded.remove(modId);
        for (String layer : LAYERS) {
            Path dir = compatDir().resolve(layer);
            Set<Path> candidates = new LinkedHashSet<>();
            ModCompatConfig prev = old == null ? null : old.get(layer);
            // The previous file of each layer is tried before modId.json because configs are keyed
            // by the mod_id inside the JSON, not by the file name; a user/extra.json naming mod
            // foo is still found this way.
            if (prev != null) candidates.add(gameDir.toPath().resolve(prev.sourceFile));
            candidates.add(dir.resolve(modId + ".json"));
            for (Path file : candidates) {
                ModCompatConfig c = readConfig(layer, file);
                // A candidate counts only when its mod_id matches; the break keeps the first match
                // per layer.
                if (c != null && modId.equals(c.getModId())) {
                    loaded.computeIfAbsent(modId, k -> new LinkedHashMap<>()).put(layer, c);
                    break;
                }
            }
        }
        rebuild();
        BindingRegistry registry = ControlFlex.getBindingRegistry();
        // Bindings are saved only when a pending move actually re-attributed something; a null
        // registry skips both the sync and the save.
        if (registry != null && syncRegistry(registry)) registry.saveBindings();
        // Runs last, after the new actions are registered.
        ForegroundBindingResolver.getInstance().invalidate();
        ControlFlexLogger.logInfo("[ModCompat] reloaded " + modId + " (epoch " + epoch + ")");
    }

    /** After a reset that deleted the user file, the player's screen overrides of the mod go too. */
    public void reloadUserConfig(String modId, boolean hadUserFile) {
        reloadUserConfig(modId);
        // removeActionsForMod returns how many overrides it dropped; the store is written only
        // when that count is above zero and a user file had existed.
        if (hadUserFile && userScreenOverrideStore.removeActionsForMod(modId) > 0) {
            userScreenOverrideStore.save();
        }
    }

    /** A player state changed; no compat rule reads player states at run time yet. */
    public void notifyPlayerStateChanged() {
        ControlFlexLogger.logDebug("[ModCompat] player state changed (epoch " + epoch + ")");
    }

    // ═══════════════════════════════════════════════════════════════
    //  Loading
    // ═══════════════════════════════════════════════════════════════

    private Path compatDir() {
        return gameDir.toPath().resolve(COMPAT_SUB_PATH);
    }

    private void loadLayer(String layer) {
        Path dir = compatDir().resolve(layer);
        // A missing layer folder is normal and leaves loaded as it was.
        if (!Files.isDirectory(dir)) return;
        List<Path> files = new ArrayList<>();
        // This is a file-system glob on the folder listing, not GlobPatterns.
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(dir, "*.json")) {
            for (Path p : stream) {
                // Dot files (e.g. the repo's .applied.json) are bookkeeping, not configs.
                if (!p.getFileName().toString().startsWith(".")) files.add(p);
            }
        } catch (Exception e) {
            ControlFlexLogger.logWarning("[ModCompat] cannot list " + dir + ": " + e.getMessage());
            // A listing failure skips the whole layer.
            return;
        }
        // Natural Path order makes loading deterministic; when two files of a layer carry the same
        // mod_id the later one wins, e.g. b.json over a.json.
        files.sort(null);
        for (Path file : files) {
            ModCompatConfig c = readConfig(layer, file);
            if (c != null) loaded.computeIfAbsent(c.getModId(), k -> new LinkedHashMap<>()).put(layer, c);
        }
    }

    /** Parses one compat file, tags it with its layer and game-relative path, and resolves it. */
    private ModCompatConfig readConfig(String layer, Path file) {
        // Missing files return null without a log line, which reloadUserConfig relies on when it
        // probes a candidate that does not exist.
        if (!Files.isRegularFile(file)) return null;
        try (Reader r = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            // A root that is not a JSON object throws here and lands in the catch below.
            JsonObject root = JsonParser.parseReader(r).getAsJsonObject();
            if (!loaderMatches(root)) {
                ControlFlexLogger.logInfo("[ModCompat] " + file.getFileName() + " is not for this loader, skipped");
                return null;
            }
            ModCompatConfig c = ModCompatConfig.fromJson(root);
            if (c.getModId() == null || c.getModId().isBlank()) {
                ControlFlexLogger.logWarning("[ModCompat] " + file.getFileName() + " has no mod_id, skipped");
                return null;
            }
            c.sourceLayer = layer;
            // Stored relative to the game directory with forward slashes, e.g.
            // config/controlflex/compat/user/foo.json, so reloadUserConfig can resolve it again
            // against gameDir.
            c.sourceFile = gameDir.toPath().toAbsolutePath().normalize()
                    .relativize(file.toAbsolutePath().normalize()).toString().replace('\\', '/');
            // Resolution runs once per read, with the version the platform reports for the mod
            // named in the file.
            c.resolveForVersion(Services.PLATFORM.getModVersion(c.getModId()).orElse(""));
            return c;
        } catch (Exception e) {
            // Any failure, whether IO, JSON syntax or a cast, logs and yields null, so one bad
            // file never stops the rest of a layer.
            ControlFlexLogger.logWarning("[ModCompat] invalid compat file " + file + ": " + e.getMessage());
            return null;
        }
    }

    private static boolean loaderMatches(JsonObject root) {
        JsonElement loaders = root.get("loader");
        // A missing or non-array loader field means the file applies to every loader; array
        // entries are compared case-insensitively and non-primitive entries are ignored.
        if (loaders == null || !loaders.isJsonArray()) return true;
        String own = Services.PLATFORM.getLoaderName();
        for (JsonElement l : loaders.getAsJsonArray()) {
            if (l.isJsonPrimitive() && l.getAsString().equalsIgnoreCase(own)) return true;
        }
        return false;
    }

    /** Writes the bundled default layer into {@code compat/default}, rewriting files that differ. */
    private static void installBundledDefaults(Path defaultDir) {
        ClassLoader cl = ModCompatManager.class.getClassLoader();
        // Only names the jar ships are touched; other files already in the folder stay.
        for (String name : listBundledDefaults(cl)) {
            try (InputStream in = cl.getResourceAsStream(BUNDLED_DEFAULT_PREFIX + name)) {
                if (in == null) continue;
                byte[] bytes = in.readAllBytes();
                Path dest = defaultDir.resolve(name);
                // Identical bytes skip the write; any difference, including a player's edit of a
                // default file, is overwritten from the jar.
                if (Files.isRegularFile(dest) && Arrays.equals(Files.readAllBytes(dest), bytes)) continue;
                Files.createDirectories(defaultDir);
                Files.write(dest, bytes);
            } catch (Exception e) {
                ControlFlexLogger.logWarning("[ModCompat] cannot install bundled " + name + ": " + e.getMessage());
            }
        }
    }

    private static Set<String> listBundledDefaults(ClassLoader cl) {
        // TreeSet sorts the names and merges duplicates when several classpath roots ship the
        // folder.
        Set<String> names = new TreeSet<>();
        try {
            Enumeration<URL> urls = cl.getResources(BUNDLED_DEFAULT_PREFIX);
            while (urls.hasMoreElements()) {
                URL url = urls.nextElement();
                if ("jar".equals(url.getProtocol())) {
                    JarURLConnection conn = (JarURLConnection) url.openConnection();
                    // With caching off, the JarFile returned is one this method may close without
                    // closing a shared cached instance.
                    conn.setUseCaches(false);
                    try (JarFile jar = conn.getJarFile()) {
                        for (Enumeration<JarEntry> en = jar.entries(); en.hasMoreElements(); ) {
                            String n = en.nextElement().getName();
                            // Only .json entries directly inside the folder count;
                            // controlflex/compat/default/sub/x.json is excluded by the slash
                            // check.
                            if (n.startsWith(BUNDLED_DEFAULT_PREFIX) && n.endsWith(".json")
                                    && n.indexOf('/', BUNDLED_DEFAULT_PREFIX.length()) < 0) {
                                names.add(n.substring(BUNDLED_DEFAULT_PREFIX.length()));
                            }
                        }
                    }
                } else {
                    // Non-jar roots, such as a class folder on disk, are listed as a directory.
                    try (Stream<Path> s = Files.list(Path.of(url.toURI()))) {
                        s.map(p -> p.getFileName().toString()).filter(n -> n.endsWith(".json")).forEach(names::add);
                    }
                }
            }
        } catch (Exception e) {
            // On failure the names gathered so far are still returned.
            ControlFlexLogger.logWarning("[ModCompat] cannot list bundled compat configs: " + e.getMessage());
        }
        return names;
    }

    /** Recomputes active configs, dynamic actions, overlay index and states, then bumps the epoch. */
    private void rebuild() {
        Map<String, ModCompatConfig> builtin = new LinkedHashMap<>();
        Map<String, ModCompatConfig> user = new LinkedHashMap<>();
        for (var e : loaded.entrySet()) {
            // Built-in means the last non-user layer; it and the user layer are each kept only
            // when canActivate passes with the platform's loaded-mod test, so a mod can be active
            // through its user file alone.
            ModCompatConfig b = lastBuiltin(e.getValue());
            if (b != null && b.canActivate(Services.PLATFORM::isModLoaded)) builtin.put(e.getKey(), b);
            ModCompatConfig u = e.getValue().get(USER_LAYER);
            if (u != null && u.canActivate(Services.PLATFORM::isModLoaded)) user.put(e.getKey(), u);
        }
        // Assigned before anything below, because activeModIds, configsOf, getStatesForMod and
        // newAction all read these two maps.
        activeBuiltin = builtin;
        activeUser = user;

        Map<String, String> overlays = new LinkedHashMap<>();
        List<StateEntryRef> states = new ArrayList<>();
        for (String modId : activeModIds()) {
            for (ModCompatConfig c : configsOf(modId)) {
                // putIfAbsent gives an overlay class to the first mod in activeModIds order, and
                // within that mod the user config before the built-in one.
                for (String key : c.getResolvedOverlays()) overlays.putIfAbsent(key, modId);
            }
            for (StateEntry s : getStatesForMod(modId)) states.add(new StateEntryRef(modId, s));
        }
        knownOverlayIndex = Map.copyOf(overlays);
        runtimeStates = List.copyOf(states);

        Map<String, DynamicAction> next = deriveDynamicActions();
        Map<String, String> oldIdByKey = new HashMap<>();
        // Maps each old key name to its old id so a key whose owner changed can be spotted.
        for (var e : dynamicActions.entrySet()) oldIdByKey.put(e.getValue().keyName(), e.getKey());
        for (var e : next.entrySet()) {
            String oldId = oldIdByKey.get(e.getValue().keyName());
            // Example: key.foo.dash was foo:key.foo.dash and a config of bar now claims it, so
            // foo:key.foo.dash mapping to bar:key.foo.dash is queued for syncRegistry.
            if (oldId != null && !oldId.equals(e.getKey())) pendingMoves.put(oldId, e.getKey());
        }
        dynamicActions = next;
        // Cached effective layers are dropped, since layer defaults may differ after the rebuild.
        effectiveLayerCache.clear();
        epoch++;
    }

    private static ModCompatConfig lastBuiltin(Map<String, ModCompatConfig> byLayer) {
        ModCompatConfig last = null;
        for (String layer : LAYERS) {
            // Walks LAYERS rather than the map, so pack beats mods beats default whatever order
            // the files were read in.
            if (!USER_LAYER.equals(layer) && byLayer.get(layer) != null) last = byLayer.get(layer);
        }
        return last;
    }

    /** Key mappings of loaded mods and config-claimed keys, as {@code modId:keyName} actions. */
    private Map<String, DynamicAction> deriveDynamicActions() {
        // A user-layer userActions claim wins over a built-in one, and both over a key section.
        Map<String, String> claims = new LinkedHashMap<>();
        Map<String, List<String>> claimedLayers = new HashMap<>();
        // Claims run in activeModIds order and, per mod, user config first; the first claim of a
        // key name wins.
        for (String modId : activeModIds()) {
            for (ModCompatConfig c : configsOf(modId)) {
                for (ModCompatConfig.UserActionEntry ua : c.getResolvedUserActions()) {
                    // Layers are recorded only by the winning userActions claim, so a later claim
                    // of the same name adds none.
                    if (claims.putIfAbsent(ua.keyName, modId) == null) claimedLayers.put(ua.keyName, ua.layers);
                }
            }
        }
        for (String modId : activeModIds()) {
            for (ModCompatConfig c : configsOf(modId)) {
                // Key sections of either config claim only names that no userActions entry took.
                for (String key : c.declaredKeyNames()) claims.putIfAbsent(key, modId);
            }
        }

        Map<String, DynamicAction> out = new LinkedHashMap<>();
        Set<String> mappedNames = new HashSet<>();
        Minecraft mc = Minecraft.getInstance();
        // Without a client or options there are no mappings, so only keyless userActions become
        // actions.
        KeyMapping[] mappings = mc == null || mc.options == null ? new KeyMapping[0] : mc.options.keyMappings;
        for (KeyMapping km : mappings) {
            if (km == null) continue;
            String name = km.getName();
            // Every mapping name is recorded, claimed or not, so the keyless pass below never
            // duplicates a real mapping.
            mappedNames.add(name);
            String modId = claims.get(name);
            // Unclaimed names fall back to deriving the mod from the key name, given the
            // platform's loaded-mod test; null means the mapping is not an action.
            if (modId == null) modId = ActionIdDerivation.modIdFromKeyName(name, Services.PLATFORM::isModLoaded);
            if (modId == null) continue;
            // The id keeps the full key name, e.g. a claim by foo on key.bar.x gives
            // foo:key.bar.x.
            out.put(modId + ":" + name, newAction(modId, name, km, claimedLayers.get(name)));
        }
        // userActions naming no key mapping stay bindable as keyless actions.
        for (var e : claimedLayers.entrySet()) {
            if (mappedNames.contains(e.getKey())) continue;
            String modId = claims.get(e.getKey());
            // putIfAbsent keeps any action already built under the same id from a real mapping.
            out.putIfAbsent(modId + ":" + e.getKey(), newAction(modId, e.getKey(), null, e.getValue()));
        }
        return out;
    }

    private DynamicAction newAction(String modId, String keyName, KeyMapping km, List<String> userLayers) {
        // Either config may be null; the resolution is cached in the action and reused by
        // resolvedKey.
        ModCompatConfig.ResolvedKey rk = ModCompatConfig.resolveKey(activeUser.get(modId), activeBuiltin.get(modId), keyName);
        Set<String> layers = new LinkedHashSet<>();
        // Curated sections become layers, e.g. a screen section adds gui; userActions layers are
        // added only when BindingRegistry.LAYERS knows them.
        for (String section : rk.sections()) layers.add(layerOfSection(section));
        if (userLayers != null) {
            for (String l : userLayers) if (BindingRegistry.LAYERS.contains(l)) layers.add(l);
        }
        // Set.copyOf makes the set immutable and drops its insertion order.
        return new DynamicAction(modId, keyName, km, Set.copyOf(layers), rk);
    }

    private static String layerOfSection(String section) {
        return switch (section) {
            case ModCompatConfig.SECTION_SCREEN -> BindingRegistry.LAYER_GUI;
            case ModCompatConfig.SECTION_OVERLAY -> BindingRegistry.LAYER_OVERLAY;
            // Any section other than screen and overlay maps to main.
            default -> BindingRegistry.LAYER_MAIN;
        };
    }

    private static String sectionOfLayer(String layer) {
        if (BindingRegistry.LAYER_GUI.equals(layer)) return ModCompatConfig.SECTION_SCREEN;
        if (BindingRegistry.LAYER_OVERLAY.equals(layer)) return ModCompatConfig.SECTION_OVERLAY;
        // Inverse of layerOfSection for gui and overlay; every other layer, shift layers included,
        // reads the in-game section.
        return ModCompatConfig.SECTION_IN_GAME;
    }

    private Set<String> activeModIds() {
        // Mods with an active user config come first, then built-in-only mods; the LinkedHashSet
        // drops repeats.
        Set<String> ids = new LinkedHashSet<>(activeUser.keySet());
        ids.addAll(activeBuiltin.keySet());
        return ids;
    }

    /** The mod's active configs, user layer first. */
    private List<ModCompatConfig> configsOf(String modId) {
        List<ModCompatConfig> out = new ArrayList<>(2);
        // At most two entries: the active user config, then the active built-in one.
        if (activeUser.get(modId) != null) out.add(activeUser.get(modId));
        if (activeBuiltin.get(modId) != null) out.add(activeBuiltin.get(modId));
        return out;
    }

    // ═══════════════════════════════════════════════════════════════
    //  Per-mod lookup
    // ═══════════════════════════════════════════════════════════════

    public Iterable<String> getAllCompatModIds() {
        // A copy, so callers cannot hold the live set.
        return List.copyOf(activeModIds());
    }

    public String getModDisplayName(String modId) {
        if (modId == null) return null;
        // Falls back to the mod id itself when the platform has no display name.
        return Services.PLATFORM.getModDisplayName(modId).orElse(modId);
    }

    /** The last loaded non-user config of the mod, whether or not it can activate. */
    private ModCompatConfig effectiveConfig(String modId) {
        // Reads loaded, not activeBuiltin, so a config whose mod or dependencies are missing is
        // still reported.
        Map<String, ModCompatConfig> byLayer = modId == null ? null : loaded.get(modId);
        return byLayer == null ? null : lastBuiltin(byLayer);
    }

    public List<ModCompatConfig.Dependency> getEffectiveDependencies(String modId) {
        ModCompatConfig c = effectiveConfig(modId);
        // A mod with only a user file answers that file's dependencies.
        if (c == null && modId != null && loaded.containsKey(modId)) c = loaded.get(modId).get(USER_LAYER);
        return c == null ? List.of() : c.getDependencies();
    }

    /** Game-relative path of the mod's effective non-user config, or null. */
    public String getEffectiveConfigFile(String modId) {
        ModCompatConfig c = effectiveConfig(modId);
        return c == null ? null : c.sourceFile;
    }

    public boolean hasUserConfigFile(String modId) {
        // Falls back to the client's game directory so this works before initialize; it checks the
        // disk, not what was loaded.
        File dir = gameDir != null ? gameDir : Minecraft.getInstance().gameDirectory;
        return modId != null && dir != null
                && Files.isRegularFile(dir.toPath().resolve(COMPAT_SUB_PATH).resolve(USER_LAYER).resolve(modId + ".json"));
    }

    private static Map<String, ModCompatConfig.ScreenEntry> screenMap(ModCompatConfig c, boolean overlay) {
        if (c == null) return Map.of();
        return overlay ? c.getResolvedOverlayMap() : c.getResolvedScreenMap();
    }

    public Map<String, ModCompatConfig.ScreenEntry> getBuiltinScreenMap(String modId) {
        return screenMap(activeBuiltin.get(modId), false);
    }

    public Map<String, ModCompatConfig.ScreenEntry> getBuiltinOverlayMap(String modId) {
        return screenMap(activeBuiltin.get(modId), true);
    }

    public Map<String, ModCompatConfig.ScreenEntry> getUserScreenMap(String modId) {
        return screenMap(activeUser.get(modId), false);
    }

    public Map<String, ModCompatConfig.ScreenEntry> getUserOverlayMap(String modId) {
        return screenMap(activeUser.get(modId), true);
    }

    private Set<String> adaptedKeys(String modId, boolean overlay) {
        Set<String> keys = new LinkedHashSet<>();
        for (ModCompatConfig c : configsOf(modId)) keys.addAll(screenMap(c, overlay).keySet());
        // The star overlay entry applies to all of a mod's known overlays rather than naming a
        // class, so it is not counted as adapted.
        keys.remove(ModCompatConfig.OVERLAY_STAR);
        return keys;
    }

    public Collection<String> getAdaptedScreenKeys(String modId) {
        return adaptedKeys(modId, false);
    }

    public Collection<String> getAdaptedOverlayKeys(String modId) {
        return adaptedKeys(modId, true);
    }

    /** User-layer screen and overlay entries that set a stick. */
    public int getUserStickEntryCount(String modId) {
        int n = 0;
        for (boolean overlay : new boolean[]{false, true}) {
            for (var e : screenMap(activeUser.get(modId), overlay).entrySet()) {
                // Counts user entries only, over both maps, skipping the star entry; an entry
                // setting both sticks counts once.
                if (ModCompatConfig.OVERLAY_STAR.equals(e.getKey())) continue;
                if (e.getValue().leftStick != null || e.getValue().rightStick != null) n++;
            }
        }
        return n;
    }

    public boolean hasKeyBindings(String modId) {
        // A plain scan over all actions, true as soon as one belongs to the mod.
        for (DynamicAction a : dynamicActions.values()) if (a.modId().equals(modId)) return true;
        return false;
    }

    public boolean hasScreenAdapt(String modId) {
        return !adaptedKeys(modId, false).isEmpty();
    }

    public boolean hasOverlayAdapt(String modId) {
        return !adaptedKeys(modId, true).isEmpty();
    }

    public boolean hasStateAdapt(String modId) {
        return !getStatesForMod(modId).isEmpty();
    }

    /** Filter-group keys with live actions: owners of dynamic actions and of claimed registered actions. */
    public Collection<String> getAllActiveGroupKeys() {
        Set<String> keys = new LinkedHashSet<>();
        // Owners of dynamic actions, plus mods whose cfxActions include an id
        // RegisteredActionRegistry knows.
        for (DynamicAction a : dynamicActions.values()) keys.add(a.modId());
        for (String modId : activeModIds()) {
            for (ModCompatConfig c : configsOf(modId)) {
                for (String id : c.getResolvedCfxActions()) {
                    if (RegisteredActionRegistry.getInstance().isRegistered(id)) keys.add(modId);
                }
            }
        }
        return keys;
    }

    // ═══════════════════════════════════════════════════════════════
    //  Dynamic actions
    // ═══════════════════════════════════════════════════════════════

    public void ensureDynamicActionsInRegistry(BindingRegistry registry) {
        // The moved flag is dropped here, so no save follows; reloadUserConfig is the path that
        // saves.
        if (registry != null) syncRegistry(registry);
    }

    /** Moves bindings of re-homed keys and registers every dynamic action; true when bindings moved. */
    private boolean syncRegistry(BindingRegistry registry) {
        boolean moved = false;
        // The |= is not short-circuit, so every queued move runs even after one has returned true.
        for (var e : pendingMoves.entrySet()) moved |= registry.reattributeActionId(e.getKey(), e.getValue());
        // Moves are consumed once; a later sync has nothing to re-attribute.
        pendingMoves.clear();
        for (var e : dynamicActions.entrySet()) {
            // ControlFlex's own non-radial key mappings are built-in actions of the registry; as
            // dynamic ones the profile loader would skip their bindings.
            if (ActionId.isControlFlexOwnNonRadialAction(e.getKey())) continue;
            // Ids no longer in dynamicActions are not unregistered here; isStaleDynamicAction
            // reports them.
            BindingRegistry.registerDynamicAction(e.getKey(), e.getValue().keyName(), CATEGORY_OTHER);
        }
        return moved;
    }

    public int getDynamicActionCount() {
        int n = 0;
        // Keyless actions are left out of the count.
        for (DynamicAction a : dynamicActions.values()) if (a.keyMapping() != null) n++;
        return n;
    }

    public boolean hasKeylessDynamicActions() {
        for (DynamicAction a : dynamicActions.values()) if (a.keyMapping() == null) return true;
        return false;
    }

    /** modId → dynamic actions that are members of {@code layer}. */
    public LinkedHashMap<String, List<String>> getDynamicActionsGroupedByMod(String layer) {
        LinkedHashMap<String, List<String>> out = new LinkedHashMap<>();
        BindingRegistry registry = ControlFlex.getBindingRegistry();
        for (var e : dynamicActions.entrySet()) {
            // With a registry the membership store decides; without one the compat default layers
            // do.
            boolean member = registry != null
                    ? layerMembershipStore.isEnabled(e.getKey(), layer, registry)
                    : e.getValue().defaultLayers().contains(layer);
            if (member) out.computeIfAbsent(e.getValue().modId(), k -> new ArrayList<>()).add(e.getKey());
        }
        return out;
    }

    public String getDynamicActionModId(String actionId) {
        DynamicAction a = actionId == null ? null : dynamicActions.get(actionId);
        return a == null ? null : a.modId();
    }

    /** The compat-declared layers of a dynamic action; null when the manager does not know it. */
    public Set<String> getDynamicActionLayer(String actionId) {
        DynamicAction a = actionId == null ? null : dynamicActions.get(actionId);
        // defaultLayers comes from curated sections plus userActions layers, not from the
        // membership store.
        return a == null ? null : a.defaultLayers();
    }

    public Collection<String> getRegisteredModCompatDynamicActionIds() {
        List<String> ids = new ArrayList<>();
        // Only ids that are both backed here and registered as dynamic in the registry.
        for (String id : dynamicActions.keySet()) if (BindingRegistry.isDynamicAction(id)) ids.add(id);
        return ids;
    }

    public boolean isDynamicAction(String actionId) {
        return actionId != null && dynamicActions.containsKey(actionId);
    }

    /** A dynamic action of another mod (ControlFlex's own key mappings excluded). */
    public boolean isModCompatDynamicAction(String actionId) {
        return isDynamicAction(actionId) && !ActionId.isControlFlexOwnAction(actionId);
    }

    /** Registered in the binding registry (e.g. kept from a profile) but no longer backed here. */
    public boolean isStaleDynamicAction(String actionId) {
        // False before initialize, when dynamicActions is still empty and every registered dynamic
        // id would otherwise look stale.
        return initialized && actionId != null && BindingRegistry.isDynamicAction(actionId)
                && !dynamicActions.containsKey(actionId);
    }

    public boolean isIgnoreKey(String actionId) {
        // Non-dynamic ids fall back to their namespace's configs.
        String modId = modIdOf(actionId);
        for (ModCompatConfig c : configsOf(modId)) if (c.isIgnoreKey(actionId)) return true;
        return false;
    }

    public KeyMapping getKeyMappingForAction(String actionId) {
        DynamicAction a = actionId == null ? null : dynamicActions.get(actionId);
        // Null both for unknown ids and for keyless actions.
        return a == null ? null : a.keyMapping();
    }

    /** The mod whose config lists {@code actionId} under {@code cfxActions}, or null. */
    public String getCfxActionGroupModId(String actionId) {
        for (String modId : activeModIds()) {
            for (ModCompatConfig c : configsOf(modId)) {
                // First match in activeModIds order, user config before built-in.
                if (c.getResolvedCfxActions().contains(actionId)) return modId;
            }
        }
        return null;
    }

    /** Owner mod: the dynamic action's, else the id's namespace. */
    private String modIdOf(String actionId) {
        DynamicAction a = actionId == null ? null : dynamicActions.get(actionId);
        if (a != null) return a.modId();
        int colon = actionId == null ? -1 : actionId.indexOf(':');
        // An id without a namespace, or starting with a colon, yields an empty mod id.
        return colon > 0 ? actionId.substring(0, colon) : "";
    }

    /** Key resolution of an action: cached for dynamic actions, else from the namespace's configs. */
    private ModCompatConfig.ResolvedKey resolvedKey(String actionId) {
        DynamicAction a = actionId == null ? null : dynamicActions.get(actionId);
        if (a != null) return a.resolved();
        String modId = modIdOf(actionId);
        // Without a colon indexOf gives -1, so the whole id becomes the key name; foo:key.foo.x
        // gives key.foo.x.
        String keyName = actionId == null ? "" : actionId.substring(actionId.indexOf(':') + 1);
        return ModCompatConfig.resolveKey(activeUser.get(modId), activeBuiltin.get(modId), keyName);
    }

    // ═══════════════════════════════════════════════════════════════
    //  Layers, membership, behaviours
    // ═══════════════════════════════════════════════════════════════

    public LayerMembershipStore getLayerMembershipStore() {
        return layerMembershipStore;
    }

    public SuppressLayerSwitchStore getSuppressLayerSwitchStore() {
        return suppressLayerSwitchStore;
    }

    /** "gui" when the compat config places the action on the GUI layer only, else "main". */
    public String getCompatDefaultLayer(String actionId) {
        Set<String> layers = getDynamicActionLayer(actionId);
        // Examples: {gui, overlay} gives gui, {gui, main} gives main, an unknown action (null)
        // gives main.
        return layers != null && layers.contains(BindingRegistry.LAYER_GUI) && !layers.contains(BindingRegistry.LAYER_MAIN)
                ? BindingRegistry.LAYER_GUI : BindingRegistry.LAYER_MAIN;
    }

    private boolean isMember(String actionId, String layer) {
        Boolean explicit = layerMembershipStore.explicitValue(actionId, layer);
        // An explicit store value wins, then the compat layers; an action the manager does not
        // know counts as a member of main only, via getCompatDefaultLayer.
        if (explicit != null) return explicit;
        Set<String> layers = getDynamicActionLayer(actionId);
        return layers != null ? layers.contains(layer) : layer.equals(getCompatDefaultLayer(actionId));
    }

    /** "gui" or "main": where the action lives between the game and the GUI layer set. */
    public String getEffectiveLayer(String actionId) {
        boolean gui = isMember(actionId, BindingRegistry.LAYER_GUI);
        boolean main = isMember(actionId, BindingRegistry.LAYER_MAIN);
        // Only a one-sided answer is cached; when both or neither layer claim the action, the last
        // one-sided answer stands, else the compat default.
        if (gui != main) {
            String layer = gui ? BindingRegistry.LAYER_GUI : BindingRegistry.LAYER_MAIN;
            effectiveLayerCache.put(actionId, layer);
            return layer;
        }
        return effectiveLayerCache.getOrDefault(actionId, getCompatDefaultLayer(actionId));
    }

    public boolean isGuiAction(String actionId) {
        return BindingRegistry.LAYER_GUI.equals(getEffectiveLayer(actionId));
    }

    /**
     * Settles the effective layer after a transfer enabled its target layer: when both sides are
     * members the side just turned on (the one that was not effective) wins, when neither is the
     * fallback decides; the other side is then written off explicitly.
     */
    public void applyEffectiveLayer(String actionId, Set<String> fallbackLayers) {
        boolean gui = isMember(actionId, BindingRegistry.LAYER_GUI);
        boolean main = isMember(actionId, BindingRegistry.LAYER_MAIN);
        boolean toGui;
        if (gui != main) {
            toGui = gui;
        } else if (gui) {
            // Both on: the side that was not effective is the one just enabled, e.g. cached main
            // plus a freshly enabled gui gives toGui true.
            toGui = !BindingRegistry.LAYER_GUI.equals(effectiveLayerCache.get(actionId));
        } else {
            // Neither on: gui only when the fallback set lists it.
            toGui = fallbackLayers != null && fallbackLayers.contains(BindingRegistry.LAYER_GUI);
        }
        layerMembershipStore.setEnabled(actionId, BindingRegistry.LAYER_GUI, toGui);
        layerMembershipStore.setEnabled(actionId, BindingRegistry.LAYER_MAIN, !toGui);
        if (toGui) {
            for (String layer : BindingRegistry.LAYERS) {
                // Moving to gui also clears every shift layer explicitly; moving to main leaves
                // them as they are.
                if (BindingRegistry.isShiftLayer(layer)) layerMembershipStore.setEnabled(actionId, layer, false);
            }
        }
        // Recorded so getEffectiveLayer returns the same side even if memberships later become
        // two-sided again.
        effectiveLayerCache.put(actionId, toGui ? BindingRegistry.LAYER_GUI : BindingRegistry.LAYER_MAIN);
    }

    public boolean isCuratedSuppressLayerSwitch(String actionId) {
        // Layer-switch actions and ids without a namespace are never curated to suppress.
        if (actionId == null || ActionId.isLayerSwitch(actionId) || !actionId.contains(":")) return false;
        return resolvedKey(actionId).extraBehaviors().contains(ModCompatBehavior.SUPPRESS_LAYER_SWITCH);
    }

    /** The player's override when set, else the curated {@code suppressLayerSwitch} behaviour. */
    public boolean isSuppressLayerSwitchAction(String actionId) {
        if (actionId == null || ActionId.isLayerSwitch(actionId)) return false;
        Boolean user = suppressLayerSwitchStore.overrideOf(actionId);
        // A player override wins in either direction, even over a curated true.
        return user != null ? user : isCuratedSuppressLayerSwitch(actionId);
    }

    public boolean isPhasePersistentAction(String actionId) {
        if (actionId == null || !actionId.contains(":")) return false;
        // Any phase-persistent section is enough here; the registry overload adds the stricter
        // checks.
        return !resolvedKey(actionId).phasePersistentSections().isEmpty();
    }

    /** Phase-persistent with a destination layer and a member of at least one game layer. */
    public boolean isPhasePersistentAction(String actionId, BindingRegistry registry) {
        if (!isPhasePersistentAction(actionId) || phasePersistentDestLayer(actionId) == null) return false;
        for (String layer : BindingRegistry.LAYERS) {
            if (BindingRegistry.isGameLayer(layer) && layerMembershipStore.isEnabled(actionId, layer, registry)) return true;
        }
        return false;
    }

    /** The non-game layer a phase-persistent action is carried into: screen → gui, overlay → overlay. */
    public String phasePersistentDestLayer(String actionId) {
        if (!isPhasePersistentAction(actionId)) return null;
        Set<String> phases = resolvedKey(actionId).phasePersistentSections();
        // In-game must be among the phases, and screen is preferred over overlay: {in-game,
        // screen, overlay} gives gui, {screen} alone gives null.
        if (!phases.contains(ModCompatConfig.PHASE_IN_GAME)) return null;
        if (phases.contains(ModCompatConfig.PHASE_SCREEN)) return BindingRegistry.LAYER_GUI;
        if (phases.contains(ModCompatConfig.PHASE_OVERLAY)) return BindingRegistry.LAYER_OVERLAY;
        return null;
    }

    public Iterable<String> getPhasePersistentActionIds() {
        List<String> ids = new ArrayList<>();
        // Keyless actions count too.
        for (String id : dynamicActions.keySet()) if (isPhasePersistentAction(id)) ids.add(id);
        return ids;
    }

    /** The curated default trigger mode of the action in the section of {@code layer}; null if none. */
    public TriggerMode defaultModeOf(String actionId, String layer) {
        if (actionId == null || !actionId.contains(":")) return null;
        // The layer is mapped through sectionOfLayer, so main and shift layers read the in-game
        // default.
        return resolvedKey(actionId).defaultModeForSection(sectionOfLayer(layer));
    }

    // ═══════════════════════════════════════════════════════════════
    //  Dispatch channels
    // ═══════════════════════════════════════════════════════════════

    /** Curated channel, unless the player forced it on or off. */
    public boolean hasChannel(String actionId, DispatchChannel channel) {
        // The curated flag comes from the key's resolved channels and is combined with the
        // player's tri-state setting by effectiveChannel.
        boolean curated = actionId != null && resolvedKey(actionId).channels().contains(channel);
        Boolean user = userKeyDispatchOverrideStore.getSettings(actionId).value(channel);
        return UserKeyDispatchOverrideStore.effectiveChannel(user, curated);
    }

    public EnumSet<DispatchChannel> getEffectiveChannels(String actionId) {
        EnumSet<DispatchChannel> out = EnumSet.noneOf(DispatchChannel.class);
        // Every channel is asked separately, so overrides and curated values mix per channel.
        for (DispatchChannel c : DispatchChannel.values()) if (hasChannel(actionId, c)) out.add(c);
        return out;
    }

    public UserKeyDispatchOverrideStore getUserKeyDispatchOverrideStore() {
        return userKeyDispatchOverrideStore;
    }

    public CompatMirrorWriter getMirrorWriter() {
        if (mirrorWriter == null) mirrorWriter = new CompatMirrorWriter(new CompatWriter());
        return mirrorWriter;
    }

    // ═══════════════════════════════════════════════════════════════
    //  Screens and overlays
    // ═══════════════════════════════════════════════════════════════

    public UserScreenOverrideStore getUserScreenOverrideStore() {
        return userScreenOverrideStore;
    }

    public Map<String, String> getKnownOverlayIndex() {
        return knownOverlayIndex;
    }

    /** The first user-layer entry for the exact class, over all mods. */
    private ModCompatConfig.ScreenEntry userEntry(boolean overlay, String fqn) {
        // activeUser follows the order mods entered loaded, so when two mods' user configs list
        // the same class the earlier one answers.
        for (ModCompatConfig c : activeUser.values()) {
            ModCompatConfig.ScreenEntry e = screenMap(c, overlay).get(fqn);
            if (e != null) return e;
        }
        return null;
    }

    /** The first built-in entry for the exact class, over all mods. */
    private ModCompatConfig.ScreenEntry builtinEntry(boolean overlay, String fqn) {
        // Same rule over built-in configs, independent of which mod answered the user lookup.
        for (ModCompatConfig c : activeBuiltin.values()) {
            ModCompatConfig.ScreenEntry e = screenMap(c, overlay).get(fqn);
            if (e != null) return e;
        }
        return null;
    }

    /** The built-in {@code "*"} overlay entry of the mod that owns a known overlay. */
    private ModCompatConfig.ScreenEntry builtinStar(String overlayFqn) {
        String owner = overlayFqn == null ? null : knownOverlayIndex.get(overlayFqn);
        // Only overlays present in knownOverlayIndex get a star entry, and only from their owner's
        // built-in config.
        return owner == null ? null : getBuiltinOverlayMap(owner).get(ModCompatConfig.OVERLAY_STAR);
    }

    /**
     * The entries that apply to a class, user first: none when the user entry disables it; for an
     * overlay the owner's built-in {@code "*"} entry comes last.
     */
    private List<ModCompatConfig.ScreenEntry> entriesFor(boolean overlay, String className) {
        List<ModCompatConfig.ScreenEntry> out = new ArrayList<>(3);
        if (className == null) return out;
        // Both maps are looked up with the canonical form from ScreenFqns.
        String fqn = ScreenFqns.canonical(className);
        ModCompatConfig.ScreenEntry user = userEntry(overlay, fqn);
        // A disabled user entry hides the built-in and star entries as well, giving an empty list.
        if (user != null && user.disabled) return out;
        if (user != null) out.add(user);
        ModCompatConfig.ScreenEntry builtin = builtinEntry(overlay, fqn);
        if (builtin != null) out.add(builtin);
        ModCompatConfig.ScreenEntry star = overlay ? builtinStar(fqn) : null;
        if (star != null) out.add(star);
        return out;
    }

    private static ModCompatConfig.StickModeEntry stickOf(ModCompatConfig.ScreenEntry e, StickSide side) {
        // A null entry, or no stick on the chosen side, gives null.
        return e == null ? null : side == StickSide.LEFT ? e.leftStick : e.rightStick;
    }

    public boolean isUserKeyDisabled(boolean overlay, String className) {
        ModCompatConfig.ScreenEntry e = className == null ? null : userEntry(overlay, ScreenFqns.canonical(className));
        return e != null && e.disabled;
    }

    public ModCompatConfig.StickModeEntry getActiveStickModeUser(StickSide side, String screenClass) {
        ModCompatConfig.ScreenEntry e = screenClass == null ? null : userEntry(false, ScreenFqns.canonical(screenClass));
        // A disabled user entry yields null even when it sets a stick.
        return e == null || e.disabled ? null : stickOf(e, side);
    }

    public ModCompatConfig.StickModeEntry getActiveStickMode(StickSide side, String screenClass) {
        // Built-in only; a disabled user entry does not hide it here.
        return screenClass == null ? null : stickOf(builtinEntry(false, ScreenFqns.canonical(screenClass)), side);
    }

    public ModCompatConfig.StickModeEntry getActiveOverlayStickMode(StickSide side, String overlayClass) {
        for (ModCompatConfig.ScreenEntry e : entriesFor(true, overlayClass)) {
            // The first entry in user, built-in, star order that sets this side answers.
            if (stickOf(e, side) != null) return stickOf(e, side);
        }
        return null;
    }

    /** What a user entry without this stick inherits: the built-in entry, then the overlay owner's "*". */
    public ModCompatConfig.StickModeEntry getInheritedStickMode(StickSide side, boolean overlay, String key) {
        // The key is used as given, without canonicalisation.
        ModCompatConfig.StickModeEntry s = stickOf(builtinEntry(overlay, key), side);
        if (s == null && overlay) s = stickOf(builtinStar(key), side);
        return s;
    }

    /** Cursor style of the overlay, else of the screen; null when no config sets one. */
    public String resolveCursorStyle(String screenClass, String overlayClass) {
        // The overlay chain is searched first; a null overlay class gives an empty chain, so the
        // screen decides.
        for (ModCompatConfig.ScreenEntry e : entriesFor(true, overlayClass)) if (e.cursorStyle != null) return e.cursorStyle;
        for (ModCompatConfig.ScreenEntry e : entriesFor(false, screenClass)) if (e.cursorStyle != null) return e.cursorStyle;
        return null;
    }

    public Integer resolveVirtualWheelRepeatMs(String screenClass, String overlayClass) {
        for (ModCompatConfig.ScreenEntry e : entriesFor(true, overlayClass)) {
            if (e.virtualWheelRepeatMs != null) return e.virtualWheelRepeatMs;
        }
        // Same precedence as resolveCursorStyle; null when neither chain sets a value.
        for (ModCompatConfig.ScreenEntry e : entriesFor(false, screenClass)) {
            if (e.virtualWheelRepeatMs != null) return e.virtualWheelRepeatMs;
        }
        return null;
    }

    public ScreenBindingsLookup findExactScreenBindings(boolean overlay, String fqn) {
        if (fqn == null) return ScreenBindingsLookup.EMPTY;
        // The first mod in activeModIds order that has either entry answers, and both entries come
        // from that same mod; the class name is not canonicalised here.
        for (String modId : activeModIds()) {
            ModCompatConfig.ScreenEntry user = screenMap(activeUser.get(modId), overlay).get(fqn);
            ModCompatConfig.ScreenEntry builtin = screenMap(activeBuiltin.get(modId), overlay).get(fqn);
            if (user == null && builtin == null) continue;
            // A null user map means the mod has no user entry, distinct from a user entry with no
            // bindings; a missing built-in side becomes an empty map.
            return new ScreenBindingsLookup(user != null && user.disabled,
                    user == null ? null : user.bindings,
                    builtin == null || builtin.bindings == null ? Map.of() : builtin.bindings,
                    modId);
        }
        return ScreenBindingsLookup.EMPTY;
    }

    /** Menus of every mod that adapts the screen; a user entry replaces its mod's built-in menus. */
    public Collection<ScreenMenu> findScreenMenus(String guiFqn) {
        List<ScreenMenu> out = new ArrayList<>();
        if (guiFqn == null) return out;
        for (String modId : activeModIds()) {
            ModCompatConfig.ScreenEntry e = screenMap(activeUser.get(modId), false).get(guiFqn);
            // Per mod, a user entry replaces the built-in one outright, so a user entry without
            // menus leaves that mod contributing nothing.
            if (e == null) e = screenMap(activeBuiltin.get(modId), false).get(guiFqn);
            if (e != null && e.menus != null) out.addAll(e.menus);
        }
        return out;
    }

    /** Bare names of the mod's keys whose sections include {@code screenKeys}. */
    public Iterable<String> getGuiKeysForMod(String modId) {
        Set<String> keys = new LinkedHashSet<>();
        for (ModCompatConfig c : configsOf(modId)) {
            for (String key : c.declaredKeyNames()) {
                // Names may come from either config; each is resolved against both, and the set
                // drops repeats.
                if (ModCompatConfig.resolveKey(activeUser.get(modId), activeBuiltin.get(modId), key)
                        .sections().contains(ModCompatConfig.SECTION_SCREEN)) keys.add(key);
            }
        }
        return keys;
    }

    /** The mod's config that declares the key: user layer first. */
    private ModCompatConfig configDeclaring(String modId, String keyName) {
        for (ModCompatConfig c : configsOf(modId)) if (c.declaresKey(keyName)) return c;
        return null;
    }

    /** A GUI key applies to the mod's own adapted screens and to screens it adds itself to, unless removed. */
    public boolean keyAppliesToScreen(String modId, String key, String guiFqn) {
        ModCompatConfig c = configDeclaring(modId, key);
        // Removal is checked before addition, so a screen named in both lists is excluded;
        // otherwise the mod's own adapted screens apply.
        if (c != null && ScreenFqnPatterns.anyMatch(c.getKeyRemoveFromScreens(key), guiFqn)) return false;
        if (c != null && c.keyAddsToScreen(key, guiFqn)) return true;
        return adaptedKeys(modId, false).contains(guiFqn);
    }

    public boolean keyAddsToScreen(String actionId, String fqn) {
        if (actionId == null || !actionId.contains(":")) return false;
        // The key name is everything after the first colon.
        String keyName = actionId.substring(actionId.indexOf(':') + 1);
        ModCompatConfig c = configDeclaring(modIdOf(actionId), keyName);
        return c != null && c.keyAddsToScreen(keyName, fqn);
    }

    // ═══════════════════════════════════════════════════════════════
    //  Tips, conflicts
    // ═══════════════════════════════════════════════════════════════

    public boolean hasTip(String actionId) {
        // Tips are looked up in the configs of the action's owner, user first.
        for (ModCompatConfig c : configsOf(modIdOf(actionId))) if (c.hasTip(actionId)) return true;
        return false;
    }

    /** Tip in the game's language, falling back to English. */
    public String getTipText(String actionId) {
        // The first config with a tip answers, user first; the language fallback happens inside
        // getTipText.
        String lang = Minecraft.getInstance().getLanguageManager().getSelected();
        for (ModCompatConfig c : configsOf(modIdOf(actionId))) {
            if (c.hasTip(actionId)) return c.getTipText(actionId, lang);
        }
        return null;
    }

    /** Keyboard keys of every live action with a key mapping; built-in (vanilla) ids are skipped as partners. */
    public KeyConflictIndex buildConflictIndex() {
        Map<String, KeyConflictIndex.BoundKey> keys = new HashMap<>();
        Set<String> vanilla = new HashSet<>();
        for (String actionId : BindingRegistry.getActionIds()) {
            // Stale dynamic ids are skipped so removed keys cannot report conflicts.
            if (isStaleDynamicAction(actionId)) continue;
            KeyMapping km = ActionDispatcher.getMcKeyMapping(actionId);
            InputConstants.Key key = km == null ? null : ((KeyMappingAccess) km).controlflex$getKey();
            // No mapping, no key, or the unknown key means nothing is bound.
            if (key == null || key.equals(InputConstants.UNKNOWN)) continue;
            // The modifier is read through Services.INPUT and stored with the key.
            keys.put(actionId, new KeyConflictIndex.BoundKey(key, Services.INPUT.getKeyModifier(km)));
            // Ids without a namespace are recorded as vanilla so the index can skip them as
            // partners.
            if (!actionId.contains(":")) vanilla.add(actionId);
        }
        return new KeyConflictIndex(keys, vanilla);
    }

    // ═══════════════════════════════════════════════════════════════
    //  State adaptations
    // ═══════════════════════════════════════════════════════════════

    public List<StateEntryRef> getRuntimeStates() {
        return runtimeStates;
    }

    /** Same entry: by name when both are named, else by type and targets. */
    private static boolean sameState(StateEntry a, StateEntry b) {
        if (a.type != b.type) return false;
        // Different types never match; names decide only when both sides have one, so a named and
        // an unnamed entry of one type compare by key().
        if (a.name != null && b.name != null) return a.name.equals(b.name);
        return a.key().equals(b.key());
    }

    private static StateEntry find(List<StateEntry> entries, StateEntry target) {
        for (StateEntry e : entries) if (sameState(e, target)) return e;
        return null;
    }

    private static List<StateEntry> statesOf(ModCompatConfig c) {
        // A null config counts as having no states.
        return c == null ? List.of() : c.getResolvedStateEntries();
    }

    /** The user layer's entries, then the built-in ones the user layer does not hold. */
    public List<StateEntry> getStatesForMod(String modId) {
        List<StateEntry> user = statesOf(activeUser.get(modId));
        List<StateEntry> out = new ArrayList<>(user);
        for (StateEntry b : statesOf(activeBuiltin.get(modId))) {
            // User entries come first in their own order; a built-in entry is appended only when
            // no user entry matches it.
            if (find(user, b) == null) out.add(b);
        }
        return out;
    }

    public List<String> getExtraAllowedTargets(String modId, StateType type) {
        Set<String> out = new LinkedHashSet<>();
        // Union of both configs, user targets first, without repeats.
        for (ModCompatConfig c : configsOf(modId)) out.addAll(c.getResolvedExtraAllowedTargets(type));
        return List.copyOf(out);
    }

    public boolean isUserCreatedStateEntry(String modId, StateEntry entry) {
        if (entry == null) return false;
        // Present in the user layer and absent from the built-in one.
        return find(statesOf(activeUser.get(modId)), entry) != null
                && find(statesOf(activeBuiltin.get(modId)), entry) == null;
    }

    /** A built-in entry whose user-layer copy differs from it. */
    public boolean isStateEntryUserModified(String modId, StateEntry entry) {
        if (entry == null) return false;
        // Both copies are found with sameState, so a renamed named entry counts as user-created
        // rather than modified.
        StateEntry user = find(statesOf(activeUser.get(modId)), entry);
        StateEntry builtin = find(statesOf(activeBuiltin.get(modId)), entry);
        if (user == null || builtin == null) return false;
        // Targets are compared as sets, so order and repeats do not matter; the other fields must
        // be equal, inputMode null-safely.
        return !new HashSet<>(user.targets).equals(new HashSet<>(builtin.targets))
                || !user.overrideActions.equals(builtin.overrideActions)
                || !user.defaults.equals(builtin.defaults)
                || !user.layers.equals(builtin.layers)
                || !Objects.equals(user.inputMode, builtin.inputMode);
    }
}
