package com.peldeto.controlflex.platform.services;

import java.nio.file.Path;

/**
 * Detailed metadata about a loaded mod, including resolved icon path
 * and the JAR file path.
 */
public record ModDetails(
        String modId,
        String displayName,
        String version,
        String description,
        String iconPath,
        Path jarPath,
        String loader
) {
}
