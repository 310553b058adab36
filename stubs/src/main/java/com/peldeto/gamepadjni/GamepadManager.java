// Stand-in for the maker's gamepad library (com.peldeto.gamepadjni): the gamepad manager, handing the
// real work on to LWJGL's SDL3 binding (org.lwjgl.sdl).
package com.peldeto.gamepadjni;

import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.lwjgl.sdl.SDLEvents;
import org.lwjgl.sdl.SDLGamepad;
import org.lwjgl.sdl.SDLInit;
import org.lwjgl.sdl.SDLStdinc;

/**
 * Keeps one {@link Gamepad} per SDL gamepad, in the order they were found. Hotplug is found by
 * comparing SDL_GetGamepads() with the open pads; while the poll thread runs it does that and calls
 * the listeners, otherwise {@link #updateGamepads()} does.
 */
public final class GamepadManager {

    public interface GamepadListener {
        void onGamepadAdded(Gamepad gamepad);

        void onGamepadRemoved(Gamepad gamepad);
    }

    private static final int SUBSYSTEMS = SDLInit.SDL_INIT_GAMEPAD | SDLInit.SDL_INIT_JOYSTICK;
    private static final long POLL_INTERVAL_MS = 50L;
    private static final GamepadManager INSTANCE = new GamepadManager();

    private final List<Gamepad> gamepads = new ArrayList<>();
    private final List<GamepadListener> listeners = new CopyOnWriteArrayList<>();
    private boolean initialized;
    private volatile Thread pollThread;

    private GamepadManager() {
    }

    public static GamepadManager getInstance() {
        return INSTANCE;
    }

    /** False when SDL cannot start its gamepad subsystem; SDL_GetError tells why. */
    public boolean initialize(Sdl3Source source) {
        synchronized (this) {
            if (initialized) {
                return true;
            }
            if (!SDLInit.SDL_Init(SUBSYSTEMS)) {
                return false;
            }
            initialized = true;
        }
        refreshGamepads();
        return true;
    }

    public void shutdown() {
        stopPollThread();
        synchronized (this) {
            if (!initialized) {
                return;
            }
            for (Gamepad gamepad : gamepads) {
                gamepad.close();
            }
            gamepads.clear();
            SDLInit.SDL_QuitSubSystem(SUBSYSTEMS);
            initialized = false;
        }
    }

    public synchronized List<Gamepad> getGamepads() {
        return new ArrayList<>(gamepads);
    }

    public synchronized int getGamepadCount() {
        return gamepads.size();
    }

    public void addListener(GamepadListener listener) {
        listeners.add(listener);
    }

    /** Lets SDL read the devices, then opens new pads and closes gone ones. */
    public void updateGamepads() {
        synchronized (this) {
            if (!initialized) {
                return;
            }
            SDLGamepad.SDL_UpdateGamepads();
        }
        if (pollThread == null) {
            refreshGamepads();
        }
    }

    /** Rescans SDL's gamepad list and tells the listeners what was added or removed. */
    public void refreshGamepads() {
        List<Gamepad> added = new ArrayList<>();
        List<Gamepad> removed = new ArrayList<>();
        synchronized (this) {
            if (!initialized) {
                return;
            }
            List<Integer> present = new ArrayList<>();
            IntBuffer ids = SDLGamepad.SDL_GetGamepads();
            if (ids != null) {
                try {
                    for (int i = ids.position(); i < ids.limit(); i++) {
                        present.add(ids.get(i));
                    }
                } finally {
                    SDLStdinc.SDL_free(ids);
                }
            }
            Set<Integer> open = new HashSet<>();
            for (Iterator<Gamepad> it = gamepads.iterator(); it.hasNext(); ) {
                Gamepad gamepad = it.next();
                if (present.contains(gamepad.getInstanceId())) {
                    open.add(gamepad.getInstanceId());
                } else {
                    it.remove();
                    gamepad.close();
                    removed.add(gamepad);
                }
            }
            for (int id : present) {
                if (open.contains(id)) {
                    continue;
                }
                long handle = SDLGamepad.SDL_OpenGamepad(id);
                if (handle != 0L) {
                    Gamepad gamepad = new Gamepad(id, handle);
                    gamepads.add(gamepad);
                    added.add(gamepad);
                }
            }
            // Nobody reads SDL's queued gamepad events here; drop them so the queue does not fill.
            SDLEvents.SDL_FlushEvents(SDLEvents.SDL_EVENT_JOYSTICK_AXIS_MOTION,
                    SDLEvents.SDL_EVENT_GAMEPAD_STEAM_HANDLE_UPDATED);
        }
        for (Gamepad gamepad : removed) {
            for (GamepadListener listener : listeners) {
                listener.onGamepadRemoved(gamepad);
            }
        }
        for (Gamepad gamepad : added) {
            for (GamepadListener listener : listeners) {
                listener.onGamepadAdded(gamepad);
            }
        }
    }

    public synchronized void startPollThread() {
        if (pollThread != null) {
            return;
        }
        Thread thread = new Thread(this::pollLoop, "GamepadPoll");
        thread.setDaemon(true);
        pollThread = thread;
        thread.start();
    }

    public void stopPollThread() {
        Thread thread;
        synchronized (this) {
            thread = pollThread;
            pollThread = null;
        }
        if (thread != null) {
            thread.interrupt();
            try {
                thread.join(1000L);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    private void pollLoop() {
        Thread self = Thread.currentThread();
        while (pollThread == self) {
            synchronized (this) {
                if (initialized) {
                    SDLGamepad.SDL_UpdateGamepads();
                }
            }
            refreshGamepads();
            try {
                Thread.sleep(POLL_INTERVAL_MS);
            } catch (InterruptedException e) {
                return;
            }
        }
    }
}
