// Stands in for the Fabric loader's start: it reads each mod's fabric.mod.json, applies the mods' mixin configs to
// the game's stand-in classes with the real Mixin library, then runs the client (standin.client.Client), which has
// it construct the mods' client entrypoints and call onInitializeClient (initializeClients) once the game is up.
package standin.launch;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.llamalad7.mixinextras.MixinExtrasBootstrap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.transformer.Config;

public final class Launcher {

    static {
        // The game's log shows INFO; log4j's default configuration (no log4j2.xml here) shows errors only.
        System.setProperty("org.apache.logging.log4j.level", "INFO");
        // The renderer paints into images only: no display is needed or used.
        System.setProperty("java.awt.headless", "true");
    }

    private static final Logger LOGGER = LogManager.getLogger("Launcher");

    static GameClassLoader loader;
    private static final List<JsonObject> mods = new ArrayList<>();
    /** Every mixin class that the mods' configs list for the client. */
    public static final List<String> MIXINS = new ArrayList<>();

    private Launcher() {
    }

    /**
     * Starts the client with the script named by the first argument. The game directory is the system property
     * standin.gameDir, run/gamedir when unset.
     */
    public static void main(String[] args) throws Throwable {
        if (args.length != 1) {
            System.err.println("usage: Launcher <script file>   (-Dstandin.gameDir=<dir>, default run/gamedir)");
            System.exit(2);
        }
        launch(Path.of(System.getProperty("standin.gameDir", "run/gamedir")), Path.of(args[0]));
        System.exit(0);
    }

    /** Boots Mixin and runs the client on the game directory with the script; returns when the script ends. */
    public static void launch(Path gameDir, Path script) throws Throwable {
        Thread thread = Thread.currentThread();
        ClassLoader context = thread.getContextClassLoader();
        thread.setContextClassLoader(boot());
        try {
            loader.loadClass("standin.client.Client")
                    .getMethod("run", Path.class, Path.class, Runnable.class)
                    .invoke(null, gameDir, script, (Runnable) Launcher::initializeClients);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        } finally {
            thread.setContextClassLoader(context);
        }
    }

    /**
     * Boots Mixin once: the mods' mixin configs are added, the phase goes to INIT then DEFAULT, the transformer is
     * made and every mixin target is loaded through the game's class loader, which it returns.
     */
    public static synchronized ClassLoader boot() throws ReflectiveOperationException, IOException {
        if (loader != null) {
            return loader;
        }
        loader = new GameClassLoader(Launcher.class.getClassLoader());
        for (URL url : Collections.list(loader.getResources("fabric.mod.json"))) {
            mods.add(readJson(url));
        }
        // Every injection must find its target in the stand-ins: a missed one is an error, not a silent skip.
        System.setProperty("mixin.debug.countInjections", "true");
        MixinBootstrap.init();
        for (JsonObject mod : mods) {
            for (JsonElement entry : array(mod, "mixins")) {
                String config = entry.isJsonObject() ? entry.getAsJsonObject().get("config").getAsString()
                        : entry.getAsString();
                Mixins.addConfiguration(config);
                JsonObject json = readJson(loader.getResource(config));
                String mixinPackage = json.get("package").getAsString() + ".";
                for (String side : List.of("mixins", "client")) {
                    array(json, side).forEach(name -> MIXINS.add(mixinPackage + name.getAsString()));
                }
            }
        }
        Set<Config> configs = Set.copyOf(Mixins.getConfigs());
        MixinEnvironment.getDefaultEnvironment().setSide(MixinEnvironment.Side.CLIENT);
        Method gotoPhase = MixinEnvironment.class.getDeclaredMethod("gotoPhase", MixinEnvironment.Phase.class);
        gotoPhase.setAccessible(true);
        gotoPhase.invoke(null, MixinEnvironment.Phase.INIT);
        gotoPhase.invoke(null, MixinEnvironment.Phase.DEFAULT);
        loader.transformer = StandinMixinService.transformerFactory.createTransformer();
        MixinExtrasBootstrap.init();

        // The first class defined makes Mixin select and prepare the configs; then each target gets its mixins.
        loader.loadClass("standin.client.Client");
        int targets = 0;
        for (Config config : configs) {
            for (String target : config.getConfig().getTargets()) {
                Class.forName(target, false, loader);
                targets++;
            }
        }
        List<String> unapplied = MIXINS.stream().filter(name -> Mixins.getMixinsForClass(name).isEmpty()).toList();
        LOGGER.info("Mixin {}: {} configs, {} of {} mixins applied to {} stand-in classes", MixinBootstrap.VERSION,
                configs.size(), MIXINS.size() - unapplied.size(), MIXINS.size(), targets);
        if (!unapplied.isEmpty()) {
            LOGGER.error("Mixins not applied: {}", unapplied);
        }
        return loader;
    }

    /** Constructs each mod's client entrypoint and calls its onInitializeClient, as the loader does. */
    static void initializeClients() {
        for (JsonObject mod : mods) {
            JsonObject entrypoints = mod.getAsJsonObject("entrypoints");
            for (JsonElement entry : entrypoints == null ? new JsonArray() : array(entrypoints, "client")) {
                String name = entry.isJsonObject() ? entry.getAsJsonObject().get("value").getAsString()
                        : entry.getAsString();
                try {
                    Object initializer = loader.loadClass(name).getConstructor().newInstance();
                    initializer.getClass().getMethod("onInitializeClient").invoke(initializer);
                } catch (InvocationTargetException e) {
                    throw new IllegalStateException("client entrypoint " + name + " failed", e.getCause());
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException("client entrypoint " + name + " can't be constructed", e);
                }
            }
        }
    }

    private static JsonArray array(JsonObject object, String name) {
        JsonElement value = object.get(name);
        return value == null ? new JsonArray() : value.getAsJsonArray();
    }

    private static JsonObject readJson(URL url) throws IOException {
        try (InputStream in = url.openStream()) {
            return JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        }
    }
}
