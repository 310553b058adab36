/*
 * Tracks which overlays have been reported as in the foreground, keyed by class name, each with an
 * increasing open number; the most recent overlay is whichever entry has the highest number. A
 * foreground notice records the overlay in ScreenHistory and forwards onForeground to
 * ScreenHandlerRouter. A background notice and the pop methods remove the entry and update
 * ScreenHistory. clearAll and onPhaseExit empty only the map. The shared instance is created
 * lazily under a synchronized getInstance, but the other methods do no locking.
 */
package com.peldeto.controlflex.compat;

import com.peldeto.controlflex.api.IInteractiveContextRegistrar;
import com.peldeto.controlflex.util.ControlFlexLogger;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * <p>记录通过 {@link IInteractiveContextRegistrar#notifyOverlayForeground(String)} 通知为前台的覆盖层（按类名），
 * 并按打开顺序支持查看与弹出最近打开的条目。</p>
 *
 * <h3>{@link #popForeground} vs {@link #onPhaseExit} vs {@link #clearAll}</h3>
 * <ul>
 *   <li><strong>{@link #popForeground()} / {@link #popForeground(String)}</strong>：移除条目，并同步弹出
 *       {@link ScreenHistory} 中对应的覆盖层记录。</li>
 *   <li><strong>{@link #clearAll()}</strong>：显式的 mod API 调用，清空全部条目。</li>
 *   <li><strong>{@link #onPhaseExit()}</strong>：生命周期收敛点，清空全部条目。
 *       它<strong>不</strong>调度重新激活。</li>
 * </ul>
 */
public class InteractiveContextRegistry implements IInteractiveContextRegistrar {

    /**
     * Shared instance, created on the first getInstance call.
     */
    private static InteractiveContextRegistry instance;

    public static synchronized InteractiveContextRegistry getInstance() {
        if (instance == null) {
            instance = new InteractiveContextRegistry();
        }
        return instance;
    }

    /**
     * 在前台的单个覆盖层条目。
     *
     * @param className 覆盖层实现类的完全限定名。
     * @param openTick  单调递增的打开序号。{@link #popForeground} 选最大的。
     */
    public record ActiveContext(String className, long openTick) {}

    /**
     * One entry per class name. Re-putting an existing key keeps its place in the map's insertion
     * order, so recency is always taken from openTick and never from the map's order.
     */
    private final Map<String, ActiveContext> contexts = new LinkedHashMap<>();

    /**
     * Pre-incremented before each use, so the first entry gets 1. clearAll and onPhaseExit leave
     * it alone, so numbers keep rising across clears; only clearForTest resets it.
     */
    private long tickCounter = 0;

    InteractiveContextRegistry() {
    }

    /**
     * 仅供测试：清空所有条目并重置打开序号。
     */
    void clearForTest() {
        contexts.clear();
        tickCounter = 0;
    }

    @Override
    public void notifyOverlayForeground(String className) {
        // Null or empty names only log a warning; nothing is recorded in the map, ScreenHistory or
        // the router.
        if (className == null || className.isEmpty()) {
            ControlFlexLogger.logWarning("[InteractiveContext] notifyOverlayForeground with invalid className");
            return;
        }
        // Example: notifying A, then B, then A again gives A tick 3 and B tick 2, so A is the top
        // again even though it is still first in map order.
        contexts.put(className, new ActiveContext(className, ++tickCounter));
        // 记录屏幕历史：GUI 覆盖层前台
        ScreenHistory.getInstance().recordOverlay(className, null, ScreenHistory.Attribution.API, System.currentTimeMillis());
        // 通知 ScreenHandlerRouter，使已注册的处理程序收到 onForeground 回调
        ScreenHandlerRouter.get().onForeground(className);
    }

    @Override
    public void notifyOverlayBackground(String className) {
        // A null name is ignored silently. An empty name, or one that was never registered, still
        // reaches ScreenHistory.removeOverlay.
        if (className == null) {
            return;
        }
        contexts.remove(className);
        // 记录屏幕历史：GUI 覆盖层后台
        ScreenHistory.getInstance().removeOverlay(className);
    }

    @Override
    public void clearAll() {
        contexts.clear();
    }

    /**
     * 客户端阶段退出时重置全部前台条目。
     *
     * <p>故意不调度重新激活，也不写入屏幕历史。</p>
     */
    public void onPhaseExit() {
        contexts.clear();
    }

    /**
     * 弹出最近打开的前台覆盖层（{@code openTick} 最大的）。
     *
     * @return 被弹出的 className，若没有前台条目则 {@code null}。
     */
    public String popForeground() {
        String top = null;
        // Starting at Long.MIN_VALUE lets any entry win the first comparison; with an empty map,
        // top stays null.
        long newest = Long.MIN_VALUE;
        for (Map.Entry<String, ActiveContext> e : contexts.entrySet()) {
            long tick = e.getValue().openTick();
            if (tick > newest) {
                newest = tick;
                top = e.getKey();
            }
        }
        if (top == null) {
            return null;
        }
        // The entry is removed before ScreenHistory is popped, so both end up without this
        // overlay.
        contexts.remove(top);
        // 记录屏幕历史：GUI 覆盖层弹出
        ScreenHistory.getInstance().popOverlay(top);
        return top;
    }

    /**
     * 查看最近打开的前台覆盖层而<strong>不</strong>弹出。
     *
     * @return 栈顶 className（若有），否则 {@code null}。
     */
    public String peekForeground() {
        // Same highest-tick scan as popForeground(); keep the two in step so peek reports what a
        // pop would remove.
        String top = null;
        long newest = Long.MIN_VALUE;
        for (Map.Entry<String, ActiveContext> e : contexts.entrySet()) {
            long tick = e.getValue().openTick();
            if (tick > newest) {
                newest = tick;
                top = e.getKey();
            }
        }
        return top;
    }

    /**
     * 当特定 {@code className} 弹出且确实是 foreground 时返回 {@code true}。
     */
    public boolean popForeground(String className) {
        if (className == null) {
            return false;
        }
        // ScreenHistory is popped only when the name was actually registered; unknown names return
        // false without touching it.
        if (contexts.remove(className) == null) {
            return false;
        }
        // 记录屏幕历史：GUI 覆盖层按类名弹出
        ScreenHistory.getInstance().popOverlay(className);
        return true;
    }

    public int foregroundCount() {
        return contexts.size();
    }

    boolean contains(String className) {
        return contexts.containsKey(className);
    }

    /**
     * 是否存在任何前台条目。
     */
    public boolean hasForeground() {
        return !contexts.isEmpty();
    }
}
