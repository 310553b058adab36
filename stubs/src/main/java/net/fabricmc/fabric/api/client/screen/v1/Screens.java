// Stand-in for the Fabric API's Screens: the widgets that mods add to a screen.
package net.fabricmc.fabric.api.client.screen.v1;

import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.Screen;

/**
 * The list is kept per screen; the host's screen draws and clicks these along with its own children,
 * in list order. It is emptied when BEFORE_INIT fires for the screen.
 */
public final class Screens {

    private static final Map<Screen, List<AbstractWidget>> WIDGETS = new WeakHashMap<>();

    private Screens() {
    }

    public static List<AbstractWidget> getWidgets(Screen screen) {
        synchronized (WIDGETS) {
            return WIDGETS.computeIfAbsent(screen, s -> new CopyOnWriteArrayList<>());
        }
    }

    static void reset(Screen screen) {
        synchronized (WIDGETS) {
            WIDGETS.remove(screen);
        }
    }
}
