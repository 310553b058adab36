/*
 * Describes one migration step: the version hop it makes, which files it accepts, and its
 * transform.
 */
package com.peldeto.controlflex.migrate;

import java.nio.file.Path;

public interface MigrationStep {
	Version version();

	boolean applicable(Path file);

	String apply(Path file, MigrationContext ctx);

	record Version(int from, int to) {
	}
}
