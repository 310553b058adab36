// Stand-in for the Fabric loader's ModContainer: one loaded mod, its metadata and its files.
package net.fabricmc.loader.api;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Optional;

import net.fabricmc.loader.api.metadata.ModMetadata;
import net.fabricmc.loader.api.metadata.ModOrigin;

public final class ModContainer {

    private final ModMetadata metadata;
    private final ModOrigin origin;
    private final List<Path> rootPaths;

    /** @param rootPaths the roots the mod's files are read from (a directory, or a jar's root) */
    public ModContainer(ModMetadata metadata, ModOrigin origin, List<Path> rootPaths) {
        this.metadata = metadata;
        this.origin = origin;
        this.rootPaths = List.copyOf(rootPaths);
    }

    public ModMetadata getMetadata() {
        return metadata;
    }

    public ModOrigin getOrigin() {
        return origin;
    }

    /** The first existing file of that relative path under the mod's roots. */
    public Optional<Path> findPath(String file) {
        String relative = file.startsWith("/") ? file.substring(1) : file;
        for (Path root : rootPaths) {
            Path path = root.resolve(relative.replace("/", root.getFileSystem().getSeparator()));
            if (Files.exists(path)) {
                return Optional.of(path);
            }
        }
        return Optional.empty();
    }
}
