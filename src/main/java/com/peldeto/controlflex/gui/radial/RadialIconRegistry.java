/*
 * Maps icon specs and ids to drawable radial icons. resolveControlflexIcon tries the explicit
 * registrations in REGISTRY first. Next comes a same-named PNG in the configured icons directory,
 * then a frame of the builtin atlas, and otherwise the missing icon. Item icons, builtin icons,
 * custom PNGs and the random-spec pool are each cached lazily. setIconsDir drops the caches that
 * depend on the directory, and onResourcesReload drops every cache plus the atlas, while explicit
 * registrations survive both. Custom PNGs must be 16 to 64 pixels per side and are registered with
 * the game's texture manager as dynamic textures.
 */
package com.peldeto.controlflex.gui.radial;

import com.peldeto.controlflex.util.ControlFlexLogger;
import com.mojang.blaze3d.platform.NativeImage;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;

/**
 * Resolves radial item icons by type and registry id.
 */
public final class RadialIconRegistry {

    /**
     * normalizeIconSpec maps null, blank and "empty" specs to this value.
     */
    public static final String DEFAULT_ICON_SPEC = "default";
    /** Special icon spec: assign a random icon. */
    public static final String RANDOM_ICON_SPEC = "random";

    /**
     * bootstrap registers this id with the writable book item icon.
     */
    public static final Identifier COMMAND_ID = Identifier.fromNamespaceAndPath("controlflex", "command");

    private static final Identifier PAPER_TEXTURE = Identifier.fromNamespaceAndPath(
            "controlflex",
            "textures/gui/radial/paper.png"
    );

    /**
     * Explicit registrations, kept in insertion order; neither setIconsDir nor onResourcesReload
     * clears this map.
     */
    private static final Map<Identifier, RadialIcon> REGISTRY = new LinkedHashMap<>();
    /**
     * Keyed by lowercased, forward-slash path; a null value records a failed lookup so the file
     * system is not probed again until the cache is cleared.
     */
    private static final Map<String, RadialIcon> CUSTOM_ICON_CACHE = new LinkedHashMap<>();
    /**
     * Keyed by the bare icon id without namespace; failed lookups are stored as the missing icon,
     * so they are not retried until a clear.
     */
    private static final Map<String, RadialIcon> BUILTIN_ICON_CACHE = new LinkedHashMap<>();
    /**
     * The only concurrent cache, keyed by item registry id.
     */
    private static final Map<Identifier, RadialIcon> ITEM_ICON_CACHE = new ConcurrentHashMap<>();
    /**
     * While null, custom icons, config overrides and custom entries of the random pool are all
     * disabled.
     */
    private static Path iconsDir;

    private static RadialIcon defaultIcon;
    private static RadialIcon missingIcon;
    /**
     * Null means the pool has not been built since the last clear.
     */
    private static List<String> randomIconSpecPool;

    private RadialIconRegistry() {
    }

    public static void register(Identifier id, RadialIcon icon) {
        REGISTRY.put(id, icon);
    }

    public static Optional<RadialIcon> get(Identifier id) {
        return Optional.ofNullable(REGISTRY.get(id));
    }

    public static String normalizeIconSpec(String spec) {
        if (spec == null || spec.isBlank() || "empty".equals(spec)) {
            return DEFAULT_ICON_SPEC;
        }
        return spec;
    }

    /**
     * Built lazily as a 16x16 paper texture; onResourcesReload nulls it so the next call builds a
     * fresh one.
     */
    public static RadialIcon defaultIcon() {
        if (defaultIcon == null) {
            defaultIcon = new TextureRadialIcon(PAPER_TEXTURE, 16, 16);
        }
        return defaultIcon;
    }

    public static RadialIcon missingIcon() {
        if (missingIcon == null) {
            missingIcon = InvalidRadialIcon.INSTANCE;
        }
        return missingIcon;
    }

    public static RadialIcon orDefault(RadialIcon icon) {
        return icon != null ? icon : defaultIcon();
    }

    /**
     * Picks a random icon spec from item ids, builtin icons and custom icons.
     */
    public static String pickRandomIconSpec(Random random) {
        // With a pool of 500 specs, nextInt(500) picks an index in 0..499, so every entry is
        // equally likely.
        List<String> pool = randomIconSpecPool();
        if (pool.isEmpty()) {
            return DEFAULT_ICON_SPEC;
        }
        return pool.get(random.nextInt(pool.size()));
    }

    /**
     * Pool order is item ids in registry order (air excluded), then sorted "controlflex:<id>"
     * atlas specs, then sorted "icons/<name>.png" custom files. It is frozen with List.copyOf, so
     * icons added later appear only after setIconsDir or a reload nulls it.
     */
    private static List<String> randomIconSpecPool() {
        if (randomIconSpecPool != null) {
            return randomIconSpecPool;
        }
        List<String> pool = new ArrayList<>();
        BuiltInRegistries.ITEM.forEach(item -> {
            if (item == Items.AIR) {
                return;
            }
            Identifier id = BuiltInRegistries.ITEM.getKey(item);
            if (id != null) {
                pool.add(id.toString());
            }
        });
        pool.addAll(listBuiltinIconSpecs());
        pool.addAll(listCustomIcons());
        randomIconSpecPool = List.copyOf(pool);
        return randomIconSpecPool;
    }

    /**
     * Air and items without a registry key fall back to the default icon; every other item gets
     * one cached icon per id.
     */
    public static RadialIcon forItem(Item item) {
        Identifier id = BuiltInRegistries.ITEM.getKey(item);
        if (id == null || item == Items.AIR) {
            return defaultIcon();
        }
        // The icon draws the item's default stack on every frame; a RuntimeException while drawing
        // paints the missing icon instead of propagating.
        return ITEM_ICON_CACHE.computeIfAbsent(id, k -> (graphics, x, y, delta) -> {
            try {
                graphics.item(item.getDefaultInstance(), x, y);
            }
            catch (RuntimeException ignored) {
                missingIcon().draw(graphics, x, y, delta);
            }
        });
    }

    public static RadialIcon forItem(Identifier itemId) {
        Item item = BuiltInRegistries.ITEM.getValue(itemId);
        // An id that resolves to air gets the default icon here, before the Item overload is
        // reached.
        if (item == Items.AIR) {
            return defaultIcon();
        }
        return forItem(item);
    }

    /**
     * The item cache is kept because it does not depend on the directory.
     */
    public static void setIconsDir(Path dir) {
        iconsDir = dir;
        CUSTOM_ICON_CACHE.clear();
        BUILTIN_ICON_CACHE.clear();
        randomIconSpecPool = null;
    }

    /**
     * All caches, both lazy icons and the atlas are dropped because textures may change on reload.
     * REGISTRY entries stay, so bootstrap need not run again.
     */
    public static void onResourcesReload() {
        ITEM_ICON_CACHE.clear();
        BUILTIN_ICON_CACHE.clear();
        CUSTOM_ICON_CACHE.clear();
        defaultIcon = null;
        missingIcon = null;
        randomIconSpecPool = null;
        RadialIconAtlasRegistry.invalidate();
    }

    /**
     * Returns an empty list when the atlas is unavailable; otherwise atlas ids, sorted, each
     * prefixed "controlflex:".
     */
    public static List<String> listBuiltinIconSpecs() {
        RadialIconAtlas atlas = RadialIconAtlasRegistry.get();
        if (atlas == null) {
            return List.of();
        }
        return atlas.iconIds().stream()
                .sorted()
                .map(id -> "controlflex:" + id)
                .toList();
    }

    /**
     * Resolves controlflex icons: registered ones first, then builtin atlas or config overrides.
     */
    public static Optional<RadialIcon> resolveControlflexIcon(String iconId) {
        if (iconId == null || iconId.isBlank()) {
            return Optional.empty();
        }
        Identifier registryId = Identifier.fromNamespaceAndPath("controlflex", iconId);
        Optional<RadialIcon> registered = get(registryId);
        if (registered.isPresent()) {
            return registered;
        }
        // Anything not registered goes through the builtin cache, so this always returns a present
        // Optional, possibly holding the missing icon.
        return Optional.of(BUILTIN_ICON_CACHE.computeIfAbsent(iconId, RadialIconRegistry::loadBuiltinIcon));
    }

    /**
     * A config file wins over the atlas. For "star", a file star.png in iconsDir leads to loading
     * "icons/star.png". If that load fails, for example on a bad size, the missing icon is
     * returned and the atlas is not tried.
     */
    private static RadialIcon loadBuiltinIcon(String iconId) {
        if (hasConfigOverride(iconId)) {
            return loadCustomIcon("icons/" + iconId + ".png").orElseGet(RadialIconRegistry::missingIcon);
        }

        RadialIconAtlas atlas = RadialIconAtlasRegistry.get();
        if (atlas != null && atlas.hasIcon(iconId)) {
            var frame = atlas.getFrame(iconId);
            if (frame.isPresent()) {
                var f = frame.get();
                // Each icon takes its own frame origin and the atlas-wide cell and texture sizes.
                return new AtlasRadialIcon(atlas.texture(), f.u(), f.v(), atlas.cellW(), atlas.cellH(), atlas.texWidth(), atlas.texHeight());
            }
            return missingIcon();
        }
        return missingIcon();
    }

    public static boolean hasConfigOverride(String iconId) {
        if (iconsDir == null || iconId == null || iconId.isBlank()) {
            return false;
        }
        // Normalising before startsWith means an id such as "../x" resolves outside the directory
        // and reports no override.
        Path resolved = iconsDir.resolve(iconId + ".png").normalize();
        return resolved.startsWith(iconsDir.normalize()) && Files.exists(resolved);
    }

    public static Optional<RadialIcon> loadCustomIcon(String relativePath) {
        if (iconsDir == null) {
            return Optional.empty();
        }

        // Lowercasing and turning backslashes into slashes lets "Icons\Star.PNG" and
        // "icons/star.png" share one cache entry and one file lookup.
        String normalized = relativePath.toLowerCase().replace("\\", "/");
        if (CUSTOM_ICON_CACHE.containsKey(normalized)) {
            RadialIcon cached = CUSTOM_ICON_CACHE.get(normalized);
            return cached != null ? Optional.of(cached) : Optional.empty();
        }

        // "icons/star.png" becomes "star.png", resolved directly under iconsDir.
        String fileName = normalized.startsWith("icons/")
                ? normalized.substring("icons/".length())
                : normalized;
        Path resolved = iconsDir.resolve(fileName).normalize();
        if (!resolved.startsWith(iconsDir.normalize())) {
            ControlFlexLogger.logWarning("[RadialIconRegistry] Rejected path traversal: " + relativePath);
            CUSTOM_ICON_CACHE.put(normalized, null);
            return Optional.empty();
        }

        if (!Files.exists(resolved)) {
            // The lowercased name may not match the real file on a case-sensitive file system, so
            // the parent folder is scanned for a case-insensitive match.
            resolved = findIgnoringCase(resolved);
        }
        if (!Files.exists(resolved)) {
            CUSTOM_ICON_CACHE.put(normalized, null);
            return Optional.empty();
        }

        // A null result, from a read error or a rejected size, is cached as well.
        RadialIcon icon = loadPngAsIcon(resolved, normalized);
        CUSTOM_ICON_CACHE.put(normalized, icon);
        return icon != null ? Optional.of(icon) : Optional.empty();
    }

    /**
     * Returns the given path unchanged when it has no parent folder, the parent is not a
     * directory, nothing matches or listing fails; otherwise it returns the first match.
     */
    private static Path findIgnoringCase(Path file) {
        Path parent = file.getParent();
        if (parent == null || !Files.isDirectory(parent)) {
            return file;
        }
        String name = file.getFileName().toString();
        try (Stream<Path> stream = Files.list(parent)) {
            return stream
                    .filter(p -> p.getFileName().toString().equalsIgnoreCase(name))
                    .findFirst()
                    .orElse(file);
        }
        catch (IOException e) {
            return file;
        }
    }

    /**
     * Lists only the top level of iconsDir, with names lowercased and prefixed "icons/" so they
     * fit loadCustomIcon; an IOException gives an empty list.
     */
    public static List<String> listCustomIcons() {
        if (iconsDir == null || !Files.isDirectory(iconsDir)) {
            return List.of();
        }
        try (Stream<Path> stream = Files.list(iconsDir)) {
            return stream
                    .filter(p -> p.toString().toLowerCase().endsWith(".png"))
                    .map(p -> "icons/" + p.getFileName().toString().toLowerCase())
                    .sorted()
                    .toList();
        }
        catch (IOException e) {
            return List.of();
        }
    }

    /**
     * Each side must be 16 to 64 inclusive: 32x32 passes, while 8x8 or 128x16 is closed and
     * rejected. An accepted image is handed to the DynamicTexture and is not closed here.
     */
    private static RadialIcon loadPngAsIcon(Path file, String cacheKey) {
        try (InputStream is = Files.newInputStream(file)) {
            NativeImage img = NativeImage.read(is);
            if (img.getWidth() < 16 || img.getWidth() > 64 || img.getHeight() < 16 || img.getHeight() > 64) {
                ControlFlexLogger.logWarning("[RadialIcon] Rejected PNG " + file + ": size " + img.getWidth() + "x" + img.getHeight() + " (must be 16~64)");
                img.close();
                return null;
            }
            // Characters not allowed in an identifier path become underscores, e.g.
            // "icons/star.png" becomes "icons_star.png"; other replaced names get a hash suffix.
            String safeKey = cacheKey.replaceAll("[^a-z0-9._-]", "_");
            // The hash suffix keeps names that differ only in replaced characters from sharing one
            // texture id, barring a hash collision.
            String texKey = safeKey.equals(cacheKey.replace("/", "_").replace(":", "_"))
                    ? safeKey
                    : safeKey + "_" + Integer.toHexString(cacheKey.hashCode());
            Identifier texId = Identifier.fromNamespaceAndPath("controlflex", "radial_icon/" + texKey);
            Minecraft.getInstance().getTextureManager().register(texId, new DynamicTexture(() -> texKey, img));
            return new TextureRadialIcon(texId, img.getWidth(), img.getHeight());
        }
        catch (IOException e) {
            ControlFlexLogger.logWarning("[RadialIcon] Failed to load PNG: " + file + " - " + e.getMessage());
            return null;
        }
    }

    public static void bootstrap() {
        register(COMMAND_ID, forItem(Items.WRITABLE_BOOK));

        // Called only to trigger the atlas lookup early; the result is discarded.
        RadialIconAtlasRegistry.get();
    }
}
