// Stand-in for the Fabric loader's ModOrigin: where a mod was loaded from.
package net.fabricmc.loader.api.metadata;

import java.nio.file.Path;
import java.util.List;

public final class ModOrigin {

    public enum Kind {
        /** Loaded from jars or directories on disk ({@link #getPaths()}). */
        PATH,
        /** Registered without a location (e.g. the game itself). */
        UNKNOWN
    }

    private final Kind kind;
    private final List<Path> paths;

    public ModOrigin(Kind kind, List<Path> paths) {
        this.kind = kind;
        this.paths = List.copyOf(paths);
    }

    public Kind getKind() {
        return kind;
    }

    /** The jars or directories; only for kind PATH. */
    public List<Path> getPaths() {
        if (kind != Kind.PATH) {
            throw new UnsupportedOperationException("origin kind " + kind + " has no paths");
        }
        return paths;
    }
}
