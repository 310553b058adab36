// Stand-in for the Fabric API's ScreenMouseEvents: the per-screen allow-mouse-click event.
package net.fabricmc.fabric.api.client.screen.v1;

import java.util.Map;
import java.util.WeakHashMap;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;

public final class ScreenMouseEvents {

    private static final Map<Screen, Event<AllowMouseClick>> ALLOW_MOUSE_CLICK = new WeakHashMap<>();

    private ScreenMouseEvents() {
    }

    /** Fired by the host before a screen handles a click; false from any callback cancels the click. */
    public static Event<AllowMouseClick> allowMouseClick(Screen screen) {
        synchronized (ALLOW_MOUSE_CLICK) {
            return ALLOW_MOUSE_CLICK.computeIfAbsent(screen, s -> new Event<AllowMouseClick>(callbacks -> (sc, event) -> {
                for (AllowMouseClick callback : callbacks) {
                    if (!callback.allowMouseClick(sc, event)) {
                        return false;
                    }
                }
                return true;
            }));
        }
    }

    static void reset(Screen screen) {
        synchronized (ALLOW_MOUSE_CLICK) {
            ALLOW_MOUSE_CLICK.remove(screen);
        }
    }

    @FunctionalInterface
    public interface AllowMouseClick {
        boolean allowMouseClick(Screen screen, MouseButtonEvent event);
    }
}
