// Stand-in for the Fabric loader's ModMetadata: the fields of a mod's fabric.mod.json that are read.
package net.fabricmc.loader.api.metadata;

import java.util.Map;
import java.util.NavigableMap;
import java.util.Optional;
import java.util.TreeMap;

import net.fabricmc.loader.api.Version;

public final class ModMetadata {

    private final String id;
    private final String name;
    private final Version version;
    private final String description;
    private final NavigableMap<Integer, String> icons;

    /** @param icons icon path by pixel size; one icon of unknown size may be put under any size */
    public ModMetadata(String id, String name, Version version, String description, Map<Integer, String> icons) {
        this.id = id;
        this.name = name;
        this.version = version;
        this.description = description;
        this.icons = new TreeMap<>(icons);
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public Version getVersion() {
        return version;
    }

    public String getDescription() {
        return description;
    }

    /** The smallest icon at least {@code size} pixels wide, else the largest there is. */
    public Optional<String> getIconPath(int size) {
        if (icons.isEmpty()) {
            return Optional.empty();
        }
        Map.Entry<Integer, String> entry = icons.ceilingEntry(size);
        return Optional.of(entry != null ? entry.getValue() : icons.lastEntry().getValue());
    }
}
