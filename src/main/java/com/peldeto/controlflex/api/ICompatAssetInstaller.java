package com.peldeto.controlflex.api;

/** Installs compat assets. */
public interface ICompatAssetInstaller {
    /**
     * The boolean result reports whether the install took effect.
     */
    boolean install(String translationKey, String translation);
}
