// Stand-in for the Fabric API's ScreenEvents: BEFORE_INIT/AFTER_INIT around a screen's init, and the
// per-screen after-extract (after-render) event.
package net.fabricmc.fabric.api.client.screen.v1;

import java.util.Map;
import java.util.WeakHashMap;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;

/**
 * The host fires BEFORE_INIT and AFTER_INIT around each init of a screen. Firing BEFORE_INIT first
 * drops that screen's per-screen events and added widgets, which its (re)init registers afresh.
 */
public final class ScreenEvents {

    private static final Map<Screen, Event<AfterExtract>> AFTER_EXTRACT = new WeakHashMap<>();

    public static final Event<BeforeInit> BEFORE_INIT = new Event<>(callbacks -> (client, screen, width, height) -> {
        resetScreen(screen);
        for (BeforeInit callback : callbacks) {
            callback.beforeInit(client, screen, width, height);
        }
    });

    public static final Event<AfterInit> AFTER_INIT = new Event<>(callbacks -> (client, screen, width, height) -> {
        for (AfterInit callback : callbacks) {
            callback.afterInit(client, screen, width, height);
        }
    });

    private ScreenEvents() {
    }

    /** Fired by the host after the screen has drawn a frame. */
    public static Event<AfterExtract> afterExtract(Screen screen) {
        synchronized (AFTER_EXTRACT) {
            return AFTER_EXTRACT.computeIfAbsent(screen, s -> new Event<AfterExtract>(callbacks -> (sc, graphics, mouseX, mouseY, tickDelta) -> {
                for (AfterExtract callback : callbacks) {
                    callback.afterExtract(sc, graphics, mouseX, mouseY, tickDelta);
                }
            }));
        }
    }

    private static void resetScreen(Screen screen) {
        synchronized (AFTER_EXTRACT) {
            AFTER_EXTRACT.remove(screen);
        }
        ScreenMouseEvents.reset(screen);
    }

    @FunctionalInterface
    public interface BeforeInit {
        void beforeInit(Minecraft client, Screen screen, int scaledWidth, int scaledHeight);
    }

    @FunctionalInterface
    public interface AfterInit {
        void afterInit(Minecraft client, Screen screen, int scaledWidth, int scaledHeight);
    }

    @FunctionalInterface
    public interface AfterExtract {
        void afterExtract(Screen screen, GuiGraphicsExtractor graphics, int mouseX, int mouseY, float tickDelta);
    }
}
