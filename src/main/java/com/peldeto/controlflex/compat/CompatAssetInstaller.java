/*
 * Copies one resource bundled with a given class into a target directory, and first compares it
 * byte for byte with any existing file so that an identical copy is left alone. install returns
 * true when the file ends up matching the bundle. It logs a warning and returns false when the
 * resource is missing or a read or write fails.
 */
package com.peldeto.controlflex.compat;

import com.peldeto.controlflex.api.ICompatAssetInstaller;
import com.peldeto.controlflex.util.ControlFlexLogger;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Arrays;

/**
 * Shared byte-exact installer: reads a bundled resource and writes it to
 * {@code targetDir/<fileName>}, skipping the write when the installed file is
 * already identical. A read/write failure warns and returns {@code false}; never throws.
 */
class CompatAssetInstaller implements ICompatAssetInstaller {

    private final Class<?> pluginClass;
    private final File targetDir;
    private final String layerName;

    CompatAssetInstaller(Class<?> pluginClass, File targetDir, String layerName) {
        this.pluginClass = pluginClass;
        this.targetDir = targetDir;
        this.layerName = layerName;
    }

    @Override
    public boolean install(String resourcePath, String fileName) {
        byte[] bundled;
        // getResourceAsStream returns null rather than throwing when nothing matches resourcePath,
        // so the null check below is the not-found case.
        try (InputStream in = pluginClass.getResourceAsStream(resourcePath)) {
            if (in == null) {
                ControlFlexLogger.logWarning(
                        "[CompatAsset] Resource not found in " + pluginClass.getSimpleName() +
                        ": " + resourcePath);
                return false;
            }
            bundled = in.readAllBytes();
        } catch (IOException e) {
            ControlFlexLogger.logWarning(
                    "[CompatAsset] Failed to read " + resourcePath + ": " + e.getMessage());
            return false;
        }

        File dest = new File(targetDir, fileName);
        // If the existing file cannot be read, that counts as a mismatch and the bundled bytes
        // overwrite it.
        if (dest.isFile()) {
            try {
                byte[] installed = Files.readAllBytes(dest.toPath());
                if (Arrays.equals(bundled, installed)) {
                    // Byte-identical already; nothing to write.
                    return true;
                }
            } catch (IOException ignored) {
                // Fall through to a rewrite.
            }
        }

        try {
            // createDirectories does nothing for directories that already exist. It also creates
            // any subdirectories named inside fileName.
            Files.createDirectories(dest.getParentFile().toPath());
            // With no options, Files.write creates the file or truncates it, so a differing copy
            // is replaced in full.
            Files.write(dest.toPath(), bundled);
            // This info line is logged only when bytes were actually written.
            ControlFlexLogger.logInfo("[CompatAsset] Installed " + layerName + "/" + fileName);
            return true;
        } catch (IOException e) {
            ControlFlexLogger.logWarning(
                    "[CompatAsset] Failed to write " + fileName + ": " + e.getMessage());
            return false;
        }
    }
}
