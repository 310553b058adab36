package com.peldeto.controlflex.api;

/**
 * The API version string.
 */
final class ApiVersion {

    /**
     * Kept package-private, so only classes in this package can read it.
     */
    static final String VALUE = "0.9.2.5";

    private ApiVersion() {
    }
}
