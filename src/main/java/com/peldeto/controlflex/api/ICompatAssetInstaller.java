package com.peldeto.controlflex.api;

/** Installs compat assets. */
public interface ICompatAssetInstaller {
    /**
     * Copies the resource at {@code resourcePath} (resolved against the plugin's class) to
     * {@code fileName} in the target folder. The boolean result reports whether the install took
     * effect.
     */
    boolean install(String resourcePath, String fileName);
}
