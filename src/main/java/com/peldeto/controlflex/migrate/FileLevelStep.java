/*
 * A migration step that takes only the shared context and returns a string.
 */
package com.peldeto.controlflex.migrate;

public interface FileLevelStep { String apply(MigrationContext ctx); }
