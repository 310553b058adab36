/*
 * Answers platform questions on Fabric by asking FabricLoader.getInstance() afresh in each method,
 * keeping no state of its own. Lookups by mod id give an empty Optional for a mod that is not
 * loaded. streamModDetails records each mod's icon path and jar location, and readModIcon later
 * resolves that icon path inside the same mod's container to load its bytes.
 */
package com.peldeto.controlflex.platform.client.fabric;

import com.peldeto.controlflex.compat.ModIconScaler;
import com.peldeto.controlflex.platform.services.IPlatformHelper;
import com.peldeto.controlflex.platform.services.ModDetails;
import com.peldeto.controlflex.util.ControlFlexLogger;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Stream;

import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.ModContainer;
import net.fabricmc.loader.api.metadata.ModMetadata;
import net.fabricmc.loader.api.metadata.ModOrigin;

/**
 * <p>{@link IPlatformHelper} 的 Fabric 平台实现
 * <p>所有查询都委托给 {@link FabricLoader}：配置目录、已加载的 mod 及其元数据、mod 所在的 jar。
 */
public class FabricPlatformHelper implements IPlatformHelper {

    private static final String LOADER_NAME = "fabric";
    private static final String OWN_MOD_ID = "controlflex";

    @Override
    public String getLoaderName() {
        return LOADER_NAME;
    }

    @Override
    public Path getConfigDir() {
        return FabricLoader.getInstance().getConfigDir();
    }

    @Override
    public boolean isModLoaded(String modId) {
        return FabricLoader.getInstance().isModLoaded(modId);
    }

    @Override
    public Optional<String> getModVersion(String modId) {
        // The friendly version string as the mod declared it; empty when modId is not loaded.
        return FabricLoader.getInstance().getModContainer(modId)
                .map(c -> c.getMetadata().getVersion().getFriendlyString());
    }

    @Override
    public Optional<String> getModDisplayName(String modId) {
        return FabricLoader.getInstance().getModContainer(modId)
                .map(c -> c.getMetadata().getName());
    }

    /**
     * 每项为 mod id 与其版本号。
     */
    @Override
    public Stream<Map.Entry<String, String>> streamAllMods() {
        // Each call builds a new stream over the loader's current mod list, so every call gives a
        // stream that can be consumed once.
        return FabricLoader.getInstance().getAllMods().stream()
                .map(ModContainer::getMetadata)
                .map(m -> Map.entry(m.getId(), m.getVersion().getFriendlyString()));
    }

    @Override
    public Stream<ModDetails> streamModDetails() {
        return FabricLoader.getInstance().getAllMods().stream().map(c -> {
            ModMetadata m = c.getMetadata();
            // The icon path is the one the metadata gives for size ModIconScaler.GPU_SIZE, or null
            // when the mod declares none; the jar path is null for mods not loaded from a disk
            // path.
            return new ModDetails(
                    m.getId(),
                    m.getName(),
                    m.getVersion().getFriendlyString(),
                    m.getDescription(),
                    m.getIconPath(ModIconScaler.GPU_SIZE).orElse(null),
                    jarPathOf(c),
                    LOADER_NAME);
        });
    }

    @Override
    public Optional<byte[]> readModIcon(ModDetails details) {
        // A mod with no recorded icon path skips the container lookup.
        if (details.iconPath() == null) return Optional.empty();
        try {
            // The path is resolved inside the mod's own container, so it is read from that mod's
            // jar or folder; a mod no longer found, or a path it does not contain, gives empty.
            Optional<Path> icon = FabricLoader.getInstance().getModContainer(details.modId())
                    .flatMap(c -> c.findPath(details.iconPath()));
            if (icon.isEmpty()) return Optional.empty();
            // Reads the whole icon into memory; an I/O error is caught below and logged with the
            // mod id.
            return Optional.of(Files.readAllBytes(icon.get()));
        } catch (Exception e) {
            ControlFlexLogger.logWarning("[FabricPlatformHelper] cannot read icon of {}: {}",
                    details.modId(), e.getMessage());
            return Optional.empty();
        }
    }

    @Override
    public Path getOwnJarPath() {
        // Null rather than empty when this mod is not found or its origin is not a disk path, as
        // jarPathOf decides.
        return FabricLoader.getInstance().getModContainer(OWN_MOD_ID)
                .map(FabricPlatformHelper::jarPathOf)
                .orElse(null);
    }

    /**
     * mod 的 jar（开发环境下为类目录）；来源不是磁盘路径时返回 null。
     */
    private static Path jarPathOf(ModContainer container) {
        ModOrigin origin = container.getOrigin();
        // A mod nested inside another jar has a non-PATH origin and gets null; with several paths
        // only the first is used.
        if (origin.getKind() != ModOrigin.Kind.PATH || origin.getPaths().isEmpty()) return null;
        return origin.getPaths().get(0);
    }
}
