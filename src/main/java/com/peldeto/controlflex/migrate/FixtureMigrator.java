/*
 * Builds a game directory by copying a fixture tree, found on the classpath under
 * migrate-fixtures, into a target path, and returns that target. prepareGameDir copies the tree
 * named old, and prepareNamedGameDir copies the tree it is given by name.
 */
package com.peldeto.controlflex.migrate;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

public final class FixtureMigrator {

    private FixtureMigrator() {
    }

    public static Path prepareGameDir(Path target) throws IOException {
        Path fixtureRoot = fixtureRoot();
        copyDir(fixtureRoot.resolve("old"), target);
        return target;
    }

    public static Path prepareNamedGameDir(String name, Path target) throws IOException {
        Path fixtureRoot = fixtureRoot();
        copyDir(fixtureRoot.resolve(name), target);
        return target;
    }

    /**
     * Throws IOException when the migrate-fixtures resource is absent or its URL is not a valid
     * URI.
     */
    private static Path fixtureRoot() throws IOException {
        try {
            URL url = FixtureMigrator.class.getClassLoader().getResource("migrate-fixtures");
            if (url == null) {
                throw new IOException("migrate-fixtures not on classpath");
            }
            return Paths.get(url.toURI());
        } catch (URISyntaxException e) {
            throw new IOException(e);
        }
    }

    private static void copyDir(Path src, Path dst) throws IOException {
        // A fixture tree that doesn't exist copies nothing and raises no error.
        if (!Files.exists(src)) return;
        try (var stream = Files.walk(src)) {
            // Only regular files are copied, each one creating its parent folders, so empty
            // folders are not reproduced and files already at the target are overwritten.
            stream.filter(Files::isRegularFile).forEach(f -> {
                try {
                    Path rel = src.relativize(f);
                    Files.createDirectories(dst.resolve(rel).getParent());
                    Files.copy(f, dst.resolve(rel), StandardCopyOption.REPLACE_EXISTING);
                } catch (IOException e) {
                    // The lambda cannot throw IOException, so a failed copy leaves copyDir as an
                    // UncheckedIOException.
                    throw new UncheckedIOException(e);
                }
            });
        }
    }
}
