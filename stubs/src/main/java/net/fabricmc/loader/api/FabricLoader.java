// Stand-in for the Fabric loader's FabricLoader: game and config directories, and the loaded mods.
package net.fabricmc.loader.api;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.minecraft.SharedConstants;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.fabricmc.loader.api.metadata.ModMetadata;
import net.fabricmc.loader.api.metadata.ModOrigin;

/**
 * The game directory is the system property {@value #GAME_DIR_PROPERTY}, else the working directory;
 * the config directory is its {@code config} folder. The mods are those whose {@code fabric.mod.json}
 * is on the class path, plus any that a launcher adds with {@link #addMod(ModContainer)}.
 */
public final class FabricLoader {

    public static final String GAME_DIR_PROPERTY = "fabric.gameDir";
    private static final String MOD_JSON = "fabric.mod.json";

    private static final FabricLoader INSTANCE = new FabricLoader();

    private final Map<String, ModContainer> mods = new LinkedHashMap<>();

    private FabricLoader() {
        // The game itself is a mod of the loader, at the game's version.
        addMod(new ModContainer(new ModMetadata("minecraft", "Minecraft",
                new Version(SharedConstants.getCurrentVersion().name()), "", Map.of()),
                new ModOrigin(ModOrigin.Kind.UNKNOWN, List.of()), List.of()));
        try {
            // Mods are found only through fabric.mod.json on the class path; the Fabric loader
            // also loads the mod jars in the game directory's mods folder.
            Enumeration<URL> found = FabricLoader.class.getClassLoader().getResources(MOD_JSON);
            while (found.hasMoreElements()) {
                addMod(readModJson(found.nextElement()));
            }
        } catch (IOException e) {
            throw new UncheckedIOException("reading " + MOD_JSON + " from the class path", e);
        }
    }

    public static FabricLoader getInstance() {
        return INSTANCE;
    }

    public Path getGameDir() {
        return Path.of(System.getProperty(GAME_DIR_PROPERTY, System.getProperty("user.dir"))).toAbsolutePath().normalize();
    }

    public Path getConfigDir() {
        return getGameDir().resolve("config");
    }

    public synchronized Collection<ModContainer> getAllMods() {
        return Collections.unmodifiableList(new ArrayList<>(mods.values()));
    }

    public synchronized Optional<ModContainer> getModContainer(String id) {
        return Optional.ofNullable(mods.get(id));
    }

    public synchronized boolean isModLoaded(String id) {
        return mods.containsKey(id);
    }

    /** Registers a mod; one with the same id replaces the earlier one. */
    public synchronized void addMod(ModContainer mod) {
        mods.put(mod.getMetadata().getId(), mod);
    }

    private static ModContainer readModJson(URL url) throws IOException {
        JsonObject json;
        try (InputStream in = url.openStream()) {
            json = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        }
        String id = json.get("id").getAsString();
        Map<Integer, String> icons = new HashMap<>();
        JsonElement icon = json.get("icon");
        if (icon != null && icon.isJsonPrimitive()) {
            icons.put(Integer.MAX_VALUE, icon.getAsString());
        } else if (icon != null && icon.isJsonObject()) {
            for (Map.Entry<String, JsonElement> e : icon.getAsJsonObject().entrySet()) {
                icons.put(Integer.parseInt(e.getKey()), e.getValue().getAsString());
            }
        }
        // A missing version becomes 0.0.0 here, whereas the Fabric loader rejects a
        // fabric.mod.json without one.
        ModMetadata metadata = new ModMetadata(id,
                json.has("name") ? json.get("name").getAsString() : id,
                new Version(json.has("version") ? json.get("version").getAsString() : "0.0.0"),
                json.has("description") ? json.get("description").getAsString() : "",
                icons);

        Path origin;
        Path root;
        try {
            if ("jar".equals(url.getProtocol())) {
                origin = Path.of(((JarURLConnection) url.openConnection()).getJarFileURL().toURI());
                FileSystem jar = FileSystems.newFileSystem(origin, (ClassLoader) null);
                root = jar.getPath("/");
            } else {
                origin = Path.of(url.toURI()).getParent();
                root = origin;
            }
        } catch (URISyntaxException e) {
            throw new IOException("bad location of " + url, e);
        }
        return new ModContainer(metadata, new ModOrigin(ModOrigin.Kind.PATH, List.of(origin)), List.of(root));
    }
}
