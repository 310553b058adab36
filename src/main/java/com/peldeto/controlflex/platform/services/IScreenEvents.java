/*
 * Platform-neutral contract for screen hooks. Init listeners get a sink for adding widgets,
 * post-render listeners run after a screen draws, and click handlers may consume a mouse click.
 */
package com.peldeto.controlflex.platform.services;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.Screen;

public interface IScreenEvents {
    void registerScreenInitListener(ScreenInitListener listener);
    void registerPostScreenRender(PostScreenRenderListener listener);
    /**
     * The default does nothing, so an implementation that does not override it drops click
     * handlers.
     */
    default void registerScreenMouseClickHandler(ScreenMouseClickHandler handler) {}

    @FunctionalInterface
    interface ScreenInitListener {
        void onInit(Screen screen, ScreenWidgetSink sink);
    }

    interface ScreenWidgetSink {
        void addWidget(AbstractWidget widget);
        void addWidgetFirst(AbstractWidget widget);
    }

    @FunctionalInterface
    interface PostScreenRenderListener {
        void onPostRender(Screen screen, GuiGraphicsExtractor graphics, int mouseX, int mouseY, float tickDelta);
    }

    @FunctionalInterface
    interface ScreenMouseClickHandler {
        /**
         * In the Fabric implementation, returning true consumes the click and stops later
         * handlers.
         */
        boolean onMouseClick(Screen screen, double mouseX, double mouseY, int button);
    }
}
