// Stands in for the game's client main: it opens the game's window for real on GLFW's null platform (no display),
// makes the game (Minecraft), lets the launcher construct the mods' client entrypoints, then plays the script: each
// tick is one pass of Minecraft.runTick (the game's tick and a frame), twenty a second. CLIENT_STOPPING ends it.
package standin.client;

import static org.lwjgl.glfw.GLFW.*;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.locks.LockSupport;

import com.mojang.blaze3d.platform.Window;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.fabric.api.resource.v1.ResourceLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.server.packs.PackType;

public final class Client {

    final Minecraft minecraft;
    final Pad pad = new Pad();
    final Pad pad2 = new Pad();
    final long window;
    int ticks;
    private long nextTick = System.nanoTime();

    private Client(Path gameDir) {
        System.setProperty(FabricLoader.GAME_DIR_PROPERTY, gameDir.toAbsolutePath().toString());
        // GLFW reads init hints only when glfwInit runs, so this must come first.
        glfwInitHint(GLFW_PLATFORM, GLFW_PLATFORM_NULL);
        if (!glfwInit()) {
            throw new IllegalStateException("GLFW does not start on its null platform");
        }
        minecraft = new Minecraft(gameDir.toFile());
        Window gameWindow = minecraft.getWindow();
        glfwWindowHint(GLFW_CLIENT_API, GLFW_NO_API);
        window = glfwCreateWindow(gameWindow.getScreenWidth(), gameWindow.getScreenHeight(), "Minecraft", 0, 0);
        gameWindow.attach(window);
    }

    /** The launcher's call: starts the game, has the entrypoints called, plays the script, stops. */
    public static void run(Path gameDir, Path script, Runnable entrypoints) throws IOException {
        Client client = new Client(gameDir);
        entrypoints.run();
        // The game loads its resources once the mods are in: each registered reload listener runs.
        ResourceLoader.get(PackType.CLIENT_RESOURCES).getReloadListeners().values()
                .forEach(listener -> listener.onResourceManagerReload(client.minecraft.getResourceManager()));
        client.minecraft.gui.setScreen(new TitleScreen());
        try {
            new Script(client).play(Files.readAllLines(script));
        } finally {
            ClientLifecycleEvents.CLIENT_STOPPING.invoker().onClientStopping(client.minecraft);
            glfwDestroyWindow(client.window);
            glfwTerminate();
        }
    }

    /** One game tick and its frame, twenty a second as the game runs them, so the mod's timers see real time. */
    void tick() {
        long wait = nextTick - System.nanoTime();
        if (wait > 0) {
            LockSupport.parkNanos(wait);
        }
        // When late, the next deadline counts from now, so lost time is dropped rather than made
        // up: after a tick 80 ms late, the next is due 50 ms after this one starts.
        nextTick = Math.max(nextTick, System.nanoTime()) + 50_000_000L;
        glfwPollEvents();
        minecraft.runTick(true);
        ticks++;
    }
}
