package com.peldeto.controlflex.compat;

import com.peldeto.controlflex.api.HudStateReason;
import com.peldeto.controlflex.api.IScreenHandler;
import com.peldeto.controlflex.api.IScreenHandlerRegistry;
import com.peldeto.controlflex.util.ControlFlexLogger;

import java.io.File;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;

/**
 * The {@link IScreenHandlerRegistry} implementation: routes cancel presses to
 * registered handlers ({@link #dispatch}), toggles a handler's HUD
 * ({@link #toggleHud}) and pushes the persisted HUD visibility to handlers
 * when their target comes to the foreground ({@link #onForeground}).
 */
public final class ScreenHandlerRouter implements IScreenHandlerRegistry {

    private static final ScreenHandlerRouter INSTANCE = new ScreenHandlerRouter();

    /**
     * Two toggles within 150 ms count as one, e.g. at 1000 and 1100 ms only the first applies.
     */
    private static final long TOGGLE_COOLDOWN_MS = 150L;

    private final Map<String, IScreenHandler> handlers = new ConcurrentHashMap<>();
    private final HudVisibilityStore hudState;
    private final Supplier<String> currentTarget;
    /**
     * A very negative start lets the first toggle pass, and dividing by 4 keeps nowMs -
     * lastToggleAt from overflowing.
     */
    private long lastToggleAt = Long.MIN_VALUE / 4;

    private ScreenHandlerRouter() {
        this(ScreenHandlerRouter::resolveStateFile, ScreenHandlerRouter::resolveCurrentTarget);
    }

    /** Test wiring — an injectable state file and focus. */
    ScreenHandlerRouter(Supplier<Path> stateFile, Supplier<String> currentTarget) {
        this.hudState = new HudVisibilityStore(stateFile);
        this.currentTarget = currentTarget;
    }

    public static ScreenHandlerRouter get() {
        return INSTANCE;
    }

    /* =====================  IScreenHandlerRegistry  ===================== */

    @Override
    public boolean register(String screenClassName, IScreenHandler handler) {
        if (screenClassName == null || screenClassName.isEmpty() || handler == null) return false;
        // First registration wins.
        boolean added = handlers.putIfAbsent(screenClassName, handler) == null;
        // If the claimed screen is already in focus, push its current HUD state.
        if (added && handler.ownsHud() && screenClassName.equals(currentTargetClassName())) {
            pushHudState(screenClassName);
        }
        return added;
    }

    @Override
    public boolean unregister(String screenClassName) {
        return screenClassName != null && handlers.remove(screenClassName) != null;
    }

    @Override
    public IScreenHandler registeredFor(String screenClassName) {
        return screenClassName == null ? null : handlers.get(screenClassName);
    }

    @Override
    public boolean isHudVisible(String screenClassName) {
        return hudState.isVisible(screenClassName);
    }

    HudStateReason hudReasonFor(String screenClassName) {
        return hudState.reasonFor(screenClassName);
    }

    /* =====================  Cancel routing  ===================== */

    /**
     * Routes an intercepted cancel to the registered handler for the screen's
     * class. {@code true} = handled; {@code false} = no handler, declined, or
     * the handler threw — the caller then falls back to Escape.
     */
    public boolean dispatch(Screen screen) {
        return screen == null
                ? dispatchForClassName(null)
                : dispatchForClassName(screen.getClass().getName());
    }

    /** Class-name dispatch. */
    boolean dispatchForClassName(String screenClassName) {
        if (screenClassName == null) return false;
        IScreenHandler handler = handlers.get(screenClassName);
        if (handler == null) return false;
        try {
            return handler.onBack();
        } catch (Throwable t) {
            // A throwing handler counts as not handled.
            ControlFlexLogger.logWarning("[ScreenHandler] onBack for " + screenClassName
                    + " threw " + t.getClass().getSimpleName() + " — falling back to Escape");
            return false;
        }
    }

    /* =====================  HUD toggle  ===================== */

    /** Toggles the HUD of the current target. */
    public void toggleHud() {
        toggleHud(System.currentTimeMillis());
    }

    /**
     * Toggle with an injectable clock; repeats within the cooldown are ignored.
     */
    void toggleHud(long nowMs) {
        if (nowMs - lastToggleAt < TOGGLE_COOLDOWN_MS) {
            ControlFlexLogger.logDebug("[ScreenHandler] hud toggle ignored (repeat within "
                    + TOGGLE_COOLDOWN_MS + "ms)");
            return;
        }
        // The cooldown is armed before the target is checked, so a toggle with no focus still
        // blocks the next one for 150 ms.
        lastToggleAt = nowMs;
        String className = currentTargetClassName();
        if (className == null) {
            ControlFlexLogger.logDebug("[ScreenHandler] hud toggle: no screen or overlay in focus");
            return;
        }
        toggleFor(className);
    }

    /** Toggles the HUD of a specific target. */
    boolean toggleFor(String className) {
        IScreenHandler handler = handlers.get(className);
        if (handler == null || !handler.ownsHud()) {
            ControlFlexLogger.logDebug("[ScreenHandler] hud toggle: " + className
                    + (handler == null ? " has no handler" : " handler does not own a HUD"));
            return false;
        }
        // The new state is the inverse of the stored one, not of what the handler shows.
        boolean nowVisible = !hudState.isVisible(className);
        // Persist the new state only once the handler confirmed it.
        boolean applied = notifyHudState(handler, className, nowVisible, HudStateReason.USER_TOGGLE);
        // When the handler refuses or throws, the store is left unchanged, so stored and shown
        // state do not drift apart.
        if (!applied) {
            ControlFlexLogger.logWarning("[ScreenHandler] " + simpleName(className)
                    + " failed to apply hud toggle; keeping "
                    + (nowVisible ? "shown" : "hidden"));
            return false;
        }
        // setHidden returns false when nothing changed; then no info line is logged.
        if (hudState.setHidden(className, !nowVisible)) {
            ControlFlexLogger.logInfo("[ScreenHandler] hud toggle " + simpleName(className)
                    + " -> " + (nowVisible ? "shown" : "hidden") + " (persisted)");
        }
        return true;
    }

    /* =====================  Foreground push  ===================== */

    /**
     * Called when the foreground target changes: pushes the persisted HUD
     * state to its handler. Unregistered targets and handlers that do not own
     * a HUD are ignored.
     */
    public void onForeground(String className) {
        // With no handlers registered this returns early, so no store lookup happens.
        if (className == null || handlers.isEmpty()) return;
        pushHudState(className);
    }

    /** Notifies a handler owning a HUD of its persisted state; ignores everything else. */
    private void pushHudState(String className) {
        IScreenHandler handler = handlers.get(className);
        if (handler == null || !handler.ownsHud()) return;
        boolean visible = hudState.isVisible(className);
        HudStateReason reason = hudState.reasonFor(className);
        if (!notifyHudState(handler, className, visible, reason)) {
            ControlFlexLogger.logWarning("[ScreenHandler] " + simpleName(className)
                    + " failed to apply pushed hud state " + visible + " (" + reason + ")");
        }
    }

    /**
     * Delivers one {@code onHudState} call and returns the handler's verdict;
     * a throwing handler yields {@code false}.
     */
    private boolean notifyHudState(IScreenHandler handler, String className,
            boolean visible, HudStateReason reason) {
        try {
            // Any Throwable counts as refused, so one faulty handler cannot break toggling or
            // foreground changes.
            return handler.onHudState(visible, reason);
        } catch (Throwable t) {
            ControlFlexLogger.logWarning("[ScreenHandler] onHudState for " + className
                    + " threw " + t.getClass().getSimpleName());
            return false;
        }
    }

    private String currentTargetClassName() {
        return currentTarget.get();
    }

    /**
     * The live screen's class name, else the foreground held by
     * {@link InteractiveContextRegistry}.
     */
    private static String resolveCurrentTarget() {
        Minecraft mc = Minecraft.getInstance();
        Screen screen = mc == null ? null : MCCompat.getScreen(mc);
        // A live screen takes priority; the foreground registry is used only when no screen is
        // open.
        if (screen != null) return screen.getClass().getName();
        return InteractiveContextRegistry.getInstance().peekForeground();
    }

    private static String simpleName(String className) {
        // For "a.b.Foo" this gives "Foo"; a name without dots is returned whole.
        int dot = className.lastIndexOf('.');
        return dot < 0 ? className : className.substring(dot + 1);
    }

    private static Path resolveStateFile() {
        Minecraft mc = Minecraft.getInstance();
        File gameDir = mc == null ? null : mc.gameDirectory;
        // Without a game directory the path is relative to the working directory:
        // config/controlflex/screen_hud_state.json.
        Path dir = (gameDir == null ? Path.of("config") : gameDir.toPath().resolve("config"))
                .resolve("controlflex");
        return dir.resolve("screen_hud_state.json");
    }
}
