package com.peldeto.controlflex.platform.services;

import java.util.function.Consumer;

import net.minecraft.client.gui.GuiGraphicsExtractor;

/**
 * Platform-neutral client lifecycle hooks that each loader implements.
 */
public interface IClientLifecycle {
    void onEarlyInit(Runnable task);
    void onKeyMappingsReady(Runnable task);
    boolean isKeyMappingsReady();
    void registerClientTick(Consumer<ClientTickPhase> listener);
    void registerRenderTick(Consumer<RenderTickPhase> listener);
    void registerHudRender(IHudRenderer renderer);

    /**
     * Registers a task to be executed when the client is stopping.
     *
     * @param task the cleanup task to execute
     */
    void registerClientStopping(Runnable task);

    /**
     * START runs before the client tick body, END after it.
     */
    enum ClientTickPhase { START, END }
    /**
     * START and END bracket one runTick call.
     */
    enum RenderTickPhase { START, END }

    @FunctionalInterface
    interface IHudRenderer {
        void extractRenderState(GuiGraphicsExtractor graphics, float tickDelta);
    }
}
