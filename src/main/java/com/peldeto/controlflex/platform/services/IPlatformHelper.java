package com.peldeto.controlflex.platform.services;

import java.nio.file.Path;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Stream;

/**
 * Loader-specific environment queries: config directory, mod lookups and the mod's own jar.
 */
public interface IPlatformHelper {
    String getLoaderName();

    /**
     * Returns {@code true} if the loader name represents a Forge-family loader
     * (Forge or NeoForge). Case-insensitive.
     *
     * @param loaderName the loader name to check (e.g. from {@link #getLoaderName()})
     * @return {@code true} for "forge" or "neoforge"
     */
    static boolean isForgeFamily(String loaderName) {
        // Null or whitespace-only names count as not Forge-family, so callers need no null check.
        if (loaderName == null || loaderName.isBlank()) return false;
        // Only these two exact names match; variants such as "forge-legacy" return false.
        return loaderName.equalsIgnoreCase("forge") || loaderName.equalsIgnoreCase("neoforge");
    }

    /**
     * Returns {@code true} when running on a Forge-family loader (Forge or NeoForge).
     * Convenience wrapper around {@link #isForgeFamily(String)}.
     */
    default boolean isForgeFamily() {
        return IPlatformHelper.isForgeFamily(getLoaderName());
    }

    Path getConfigDir();

    boolean isModLoaded(String modId);

    Optional<String> getModVersion(String modId);

    Optional<String> getModDisplayName(String modId);

    /**
     * Each entry pairs a mod id with a second string for that mod.
     */
    Stream<Map.Entry<String, String>> streamAllMods();

    Stream<ModDetails> streamModDetails();

    /**
     * Empty when the icon cannot be read.
     */
    Optional<byte[]> readModIcon(ModDetails details);

    Path getOwnJarPath();
}
