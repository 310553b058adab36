/*
 * Bridges Fabric screen callbacks to three listener lists that other code fills through the
 * register methods. The constructor hooks Fabric's events once. On every screen init, each init
 * listener gets a sink that inserts widgets into that screen, and a per-screen click filter is
 * installed that lets the first handler returning true swallow the click. Before init, an
 * after-extract hook is attached that replays the post-render listeners. Each hook reads the live
 * lists, so listeners registered after construction still reach later screens.
 */
package com.peldeto.controlflex.platform.client.fabric;

import com.peldeto.controlflex.platform.services.IScreenEvents;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.fabricmc.fabric.api.client.screen.v1.ScreenMouseEvents;
import net.fabricmc.fabric.api.client.screen.v1.Screens;
import net.minecraft.client.gui.components.AbstractWidget;

/**
 * Fabric implementation of {@link IScreenEvents}.
 * <p>
 * Sets up the Fabric Screen events in the constructor.
 */
public class FabricScreenEvents implements IScreenEvents {

    /**
     * CopyOnWriteArrayList lets registration happen while a callback is iterating, without a
     * ConcurrentModificationException; each loop sees a snapshot taken when it started.
     */
    private final List<ScreenInitListener> listeners = new CopyOnWriteArrayList<>();
    private final List<PostScreenRenderListener> postRenderListeners = new CopyOnWriteArrayList<>();
    private final List<ScreenMouseClickHandler> mouseClickHandlers = new CopyOnWriteArrayList<>();

    public FabricScreenEvents() {
        ScreenEvents.AFTER_INIT.register((minecraft, screen, scaledWidth, scaledHeight) -> {
            ScreenWidgetSink sink = new ScreenWidgetSink() {
                @Override
                public void addWidget(AbstractWidget widget) {
                    Screens.getWidgets(screen).add(widget);
                }

                @Override
                public void addWidgetFirst(AbstractWidget widget) {
                    // Index 0 places the widget ahead of every widget the screen already holds.
                    Screens.getWidgets(screen).add(0, widget);
                }
            };
            for (ScreenInitListener listener : listeners) {
                listener.onInit(screen, sink);
            }
        });
        // Register mouse-click interception for screen mouse click handlers
        ScreenEvents.AFTER_INIT.register((minecraft, screen, scaledWidth, scaledHeight) ->
            ScreenMouseEvents.allowMouseClick(screen).register((s, event) -> {
                // Handlers run in registration order, and the first one returning true stops the
                // rest.
                for (ScreenMouseClickHandler handler : mouseClickHandlers) {
                    if (handler.onMouseClick(s, event.x(), event.y(), event.button())) {
                        // Returning false tells Fabric to disallow the click, so the screen itself
                        // never receives it.
                        return false; // consumed
                    }
                }
                return true;
            })
        );
        ScreenEvents.BEFORE_INIT.register((client, screen, width, height) -> {
            // The hook is bound to this screen instance, and Fabric passes that same screen back
            // as s.
            ScreenEvents.afterExtract(screen).register((s, graphics, mouseX, mouseY, tickDelta) -> {
                for (PostScreenRenderListener listener : postRenderListeners) {
                    listener.onPostRender(s, graphics, mouseX, mouseY, tickDelta);
                }
            });
        });
    }

    @Override
    public void registerScreenInitListener(ScreenInitListener listener) {
        listeners.add(listener);
    }

    @Override
    public void registerPostScreenRender(PostScreenRenderListener listener) {
        postRenderListeners.add(listener);
    }

    @Override
    public void registerScreenMouseClickHandler(ScreenMouseClickHandler handler) {
        mouseClickHandlers.add(handler);
    }

}
