package com.peldeto.controlflex.migrate;

import java.nio.file.Path;
import java.util.function.Predicate;

/** Shared state passed to every migration step. */
public record MigrationContext(Path gameDir, Predicate<String> isModLoaded, String loaderName) {
}
