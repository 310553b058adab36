/*
 * Implements the client lifecycle service for Fabric. Callers queue callbacks in per-event lists,
 * and Fabric events registered in the constructor replay those lists. Client tick start and end,
 * client stopping and one HUD element are wired to Fabric directly. Early init and render ticks
 * fire only when executeEarlyInit or fireRenderTick is called. Key-mappings-ready runs once, at
 * the first client tick start, before that tick's handlers. The lists are copy-on-write, so a
 * callback added during iteration does not disturb the running loop and is not called in that
 * pass.
 */
package com.peldeto.controlflex.platform.client.fabric;

import com.peldeto.controlflex.platform.services.IClientLifecycle;

import java.util.function.Consumer;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.minecraft.resources.Identifier;

/**
 * <p>Fabric 平台客户端生命周期实现类
 * 提供各种平台特定的生命周期事件实现
 */
public class FabricClientLifecycle implements IClientLifecycle {

    /** 早期初始化任务列表 */
    private final java.util.List<Runnable> earlyInitTasks = new java.util.concurrent.CopyOnWriteArrayList<>();

    /** KeyMappings 就绪任务列表 */
    private final java.util.List<Runnable> keyMappingsReadyTasks = new java.util.concurrent.CopyOnWriteArrayList<>();

    /** 客户端 tick 回调列表 */
    private final java.util.List<Consumer<ClientTickPhase>> clientTickHandlers = new java.util.concurrent.CopyOnWriteArrayList<>();

    /** 渲染 tick 回调列表 */
    private final java.util.List<Consumer<RenderTickPhase>> renderTickHandlers = new java.util.concurrent.CopyOnWriteArrayList<>();

    /** HUD 渲染处理器列表 */
    private final java.util.List<IHudRenderer> hudRenderHandlers = new java.util.concurrent.CopyOnWriteArrayList<>();

    /** 客户端关闭任务列表 */
    private final java.util.List<Runnable> clientStoppingTasks = new java.util.concurrent.CopyOnWriteArrayList<>();

    /**
     * Guards executeEarlyInit so a second call does nothing. Tasks added after the first call are
     * never run by it.
     */
    private boolean earlyInitExecuted = false;
    /**
     * Set at the first START_CLIENT_TICK. Ready handlers registered after that point are stored
     * but never run.
     */
    private boolean keyMappingsReadyExecuted = false;

    /**
     * 构造函数，以注册相关事件的处理方法
     */
    public FabricClientLifecycle() {
        // 注册客户端 tick 回调
        ClientTickEvents.START_CLIENT_TICK.register(client -> {
            // Ready tasks run before the first tick's START handlers, so isKeyMappingsReady
            // already reports true inside those handlers.
            fireKeyMappingsReadyIfNeeded();
            for (Consumer<ClientTickPhase> handler : clientTickHandlers) {
                handler.accept(ClientTickPhase.START);
            }
        });
        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            for (Consumer<ClientTickPhase> handler : clientTickHandlers) {
                handler.accept(ClientTickPhase.END);
            }
        });

        // 注册客户端关闭事件
        ClientLifecycleEvents.CLIENT_STOPPING.register(client -> {
            for (Runnable handler : clientStoppingTasks) {
                handler.run();
            }
        });

        // HUD 渲染（使用 HudElementRegistry）
        HudElementRegistry.addLast(Identifier.fromNamespaceAndPath("controlflex", "hud"),
                (guiGraphics, deltaTracker) -> {
            // A single HUD element, added last among Fabric's HUD elements, reads the partial tick
            // once per frame and passes it to every registered renderer in registration order.
            float deltaTicks = deltaTracker.getGameTimeDeltaPartialTick(false);
            for (IHudRenderer handler : hudRenderHandlers) {
                handler.extractRenderState(guiGraphics, deltaTicks);
            }
        });
    }

    /**
     * 执行早期初始化任务
     * <p>此方法应在 Fabric 客户端进入点中调用
     */
    public void executeEarlyInit() {
        // The flag is set before any task runs, so a task that calls executeEarlyInit again
        // returns at once instead of recursing.
        if (earlyInitExecuted) return;
        earlyInitExecuted = true;

        for (Runnable handler : earlyInitTasks) {
            handler.run();
        }
    }

    /**
     * 在首个 START_CLIENT_TICK 中触发 keyMappingsReady
     */
    private void fireKeyMappingsReadyIfNeeded() {
        if (keyMappingsReadyExecuted) return;
        keyMappingsReadyExecuted = true;
        for (Runnable handler : keyMappingsReadyTasks) {
            handler.run();
        }
    }

    /**
     * 返回 keyMappingsReady 是否已就绪
     */
    @Override
    public boolean isKeyMappingsReady() {
        return keyMappingsReadyExecuted;
    }

    /**
     * 触发渲染 tick 事件
     *
     * @param isStart 是否为 START 阶段（否则为 END）
     */
    public void fireRenderTick(boolean isStart) {
        // Render ticks come only from callers of this method, unlike the tick events wired in the
        // constructor. True maps to START and false to END.
        RenderTickPhase phase = isStart ? RenderTickPhase.START : RenderTickPhase.END;
        for (Consumer<RenderTickPhase> handler : renderTickHandlers) {
            handler.accept(phase);
        }
    }

    @Override
    public void onEarlyInit(Runnable task) {
        // A task takes effect only if it is added before executeEarlyInit runs.
        earlyInitTasks.add(task);
    }

    @Override
    public void onKeyMappingsReady(Runnable handler) {
        // A handler runs only if it is added before the first client tick starts.
        keyMappingsReadyTasks.add(handler);
    }

    @Override
    public void registerClientTick(Consumer<ClientTickPhase> handler) {
        clientTickHandlers.add(handler);
    }

    @Override
    public void registerRenderTick(Consumer<RenderTickPhase> handler) {
        renderTickHandlers.add(handler);
    }

    @Override
    public void registerHudRender(IHudRenderer renderer) {
        hudRenderHandlers.add(renderer);
    }

    @Override
    public void registerClientStopping(Runnable handler) {
        clientStoppingTasks.add(handler);
    }
}
