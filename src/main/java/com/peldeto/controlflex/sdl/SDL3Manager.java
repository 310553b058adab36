/*
 * Wraps gamepad-jni's GamepadManager in a lazily created singleton that caches the current
 * gamepads under indices 0..n-1, in the order the manager lists them, along with their display
 * names. initialize probes for LWJGL's SDL class to choose the HOST or BUNDLED SDL3 source,
 * enables joystick background events and fills the cache. After that, updateGamepads or
 * syncGamepadMap rebuild the cache when the device count changes, and pollConnectedTransitions
 * reports debounced connected-state changes. The index-based accessors read only the cache and
 * return neutral values (0, false, "Unknown", null) before initialization or for an unknown index.
 * Only instance creation takes LOCK; the maps and the initialized flag are used without a lock.
 */
package com.peldeto.controlflex.sdl;

import com.peldeto.controlflex.util.ControlFlexLogger;
import com.peldeto.gamepadjni.Gamepad;
import com.peldeto.gamepadjni.GamepadAxis;
import com.peldeto.gamepadjni.GamepadButton;
import com.peldeto.gamepadjni.GamepadJNI;
import com.peldeto.gamepadjni.GamepadManager;
import com.peldeto.gamepadjni.Sdl3Source;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * SDL3 manager.
 * Uses gamepad-jni GamepadManager for JNI-based SDL3 access, with Sdl3Source.HOST when available
 * and Sdl3Source.BUNDLED otherwise.
 */
public class SDL3Manager {
    /**
     * Created by the first getInstance call; shutdown does not clear it, so the same object can be
     * initialized again later.
     */
    private static SDL3Manager instance;
    /**
     * Guards only the lazy creation of instance.
     */
    private static final Object LOCK = new Object();
    
    private final GamepadManager gamepadManager;
    /**
     * Becomes true only after native init succeeds, and is reset only by a shutdown whose native
     * call returns normally; every reader checks it first.
     */
    private boolean initialized = false;
    /**
     * Keys are positions in the manager's list at the last refresh, not SDL instance IDs. A
     * rebuild can shift them: with pads A and B at 0 and 1, removing A puts B at 0.
     */
    private final Map<Integer, Gamepad> connectedGamepads = new HashMap<>();
    /**
     * Filled in step with connectedGamepads, using "Unknown Gamepad" when the device reports no
     * name.
     */
    private final Map<Integer, String> gamepadNames = new HashMap<>();
    /**
     * With 2 samples, a change is confirmed on its second consecutive differing sample. From a
     * baseline of true: false gives count 1 and no report; false again gives count 2, a report,
     * and a new baseline of false. A true in between clears the count.
     */
    private final ConnectedTransitionTracker connectedTracker =
        new ConnectedTransitionTracker(2);

    public static SDL3Manager getInstance() {
        // The null check and the assignment both run under the lock, so concurrent first calls
        // create a single instance.
        synchronized (LOCK) {
            if (instance == null) {
                instance = new SDL3Manager();
            }
            return instance;
        }
    }

    private SDL3Manager() {
        gamepadManager = GamepadManager.getInstance();
    }

    /**
     * Pure mapping with no probing: true selects HOST, false selects BUNDLED.
     */
    static Sdl3Source selectSdl3Source(boolean hostSdl3Available) {
        return hostSdl3Available ? Sdl3Source.HOST : Sdl3Source.BUNDLED;
    }

    private static boolean isHostSdl3Available() {
        try {
            // The false argument loads the class without running its static initializers. Any
            // Throwable, including linkage errors, counts as "not available".
            Class.forName("org.lwjgl.sdl.SDL", false, SDL3Manager.class.getClassLoader());
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Returns true when already initialized (logging a warning) or on success. Returns false when
     * native init reports failure or throws, and in that case initialized stays false.
     */
    public boolean initialize() {
        if (initialized) {
            ControlFlexLogger.logWarning("SDL3 already initialized");
            return true;
        }

        try {
            Sdl3Source source = selectSdl3Source(isHostSdl3Available());
            ControlFlexLogger.logInfo("Initializing SDL3 via gamepad-jni (JNI), source={}...", source);

            // HOST when LWJGL's SDL class is on the classpath, otherwise BUNDLED.
            boolean result = gamepadManager.initialize(source);
            if (!result) {
                // SDL_GetError supplies the reason, logged as "unknown error" when it returns
                // null.
                String error = GamepadJNI.SDL_GetError();
                ControlFlexLogger.logSDLError("initialization", error != null ? error : "unknown error");
                return false;
            }

            // A hint that fails to apply only logs a warning; initialization still succeeds.
            if (SdlJoystickBackgroundEvents.enable(GamepadJNI::SDL_SetHintWithPriority)) {
                ControlFlexLogger.logInfo(
                    "SDL3: enabled joystick background events (unfocused window input)");
            } else {
                ControlFlexLogger.logWarning(
                    "SDL3: failed to enable joystick background events");
            }

            initialized = true;
            ControlFlexLogger.logInfo("SDL3 initialized successfully via JNI");
            ControlFlexLogger.logInfo("Init thread: {}", Thread.currentThread().getName());

            // The cache is filled before returning, so counts and index lookups are valid as soon
            // as initialize returns true.
            refreshGamepadMap();

            return true;

        } catch (UnsatisfiedLinkError e) {
            ControlFlexLogger.logSDLError("library loading (UnsatisfiedLinkError)", e.getMessage());
            return false;
        } catch (Exception e) {
            ControlFlexLogger.logSDLError("initialization (Exception)", e.getClass().getName() + ": " + e.getMessage());
            return false;
        }
    }

    /**
     * The caches are cleared before the native shutdown. If that call throws, initialized stays
     * true, so a later shutdown call tries again.
     */
    public void shutdown() {
        if (!initialized) {
            return;
        }

        try {
            connectedGamepads.clear();
            gamepadNames.clear();

            gamepadManager.shutdown();
            initialized = false;
            ControlFlexLogger.logInfo("SDL3 shutdown complete");
        } catch (Exception e) {
            ControlFlexLogger.logSDLError("shutdown", e.getMessage());
        }
    }

    /**
     * Rebuilds the index-based gamepad cache from the manager's current gamepad list.
     */
    public void refreshGamepadMap() {
        // Logs the old cache before it is discarded.
        if (ControlFlexLogger.isBugReporting()) {
            ControlFlexLogger.logBugReport("refreshGamepadMap: replacing cache, old={}",
                formatGamepadMapBugReport(connectedGamepads));
        }
        connectedGamepads.clear();
        gamepadNames.clear();
        // Every device gets a fresh baseline after a rebuild, so the first sample taken afterwards
        // never reports a transition.
        connectedTracker.reset();

        // Indices follow this list's order, with no attempt to keep a device on its previous
        // index.
        List<Gamepad> gamepads = gamepadManager.getGamepads();
        for (int i = 0; i < gamepads.size(); i++) {
            Gamepad gamepad = gamepads.get(i);
            connectedGamepads.put(i, gamepad);
            String name = gamepad.getName();
            gamepadNames.put(i, name != null ? name : "Unknown Gamepad");
            ControlFlexLogger.logInfo("Detected gamepad: " + gamepadNames.get(i));
            if (ControlFlexLogger.isBugReporting()) {
                ControlFlexLogger.logBugReport("refreshGamepadMap: cached index {} -> {}",
                    i, formatGamepadBugReport(gamepad));
            }
        }
        ControlFlexLogger.logInfo("Gamepad detection complete. Found " + getConnectedGamepadCount() + " gamepad(s)");
    }

    /**
     * Bug-report diagnostic: cache vs JNI device list.
     */
    public void logBugReportState(String context) {
        // Logs nothing unless bug reporting is on, because the formatting queries every device.
        if (!ControlFlexLogger.isBugReporting()) {
            return;
        }
        ControlFlexLogger.logBugReport(
            "SDL3Manager state [{}]: cacheSize={} cache={} jniCount={} jni={}",
            context,
            connectedGamepads.size(),
            formatGamepadMapBugReport(connectedGamepads),
            gamepadManager.getGamepadCount(),
            formatGamepadListBugReport(gamepadManager.getGamepads()));
    }

    private static String formatGamepadMapBugReport(Map<Integer, Gamepad> map) {
        StringBuilder sb = new StringBuilder("[");
        boolean first = true;
        for (Map.Entry<Integer, Gamepad> e : map.entrySet()) {
            if (!first) {
                sb.append(", ");
            }
            first = false;
            sb.append(e.getKey()).append("=").append(formatGamepadBugReport(e.getValue()));
        }
        return sb.append("]").toString();
    }

    private static String formatGamepadListBugReport(List<Gamepad> list) {
        StringBuilder sb = new StringBuilder("[");
        for (int i = 0; i < list.size(); i++) {
            if (i > 0) {
                sb.append(", ");
            }
            sb.append(formatGamepadBugReport(list.get(i)));
        }
        return sb.append("]").toString();
    }

    private static String formatGamepadBugReport(Gamepad g) {
        if (g == null) {
            return "null";
        }
        // Vendor and product are masked to 16 bits so that negative values print as four hex
        // digits; for example, -1 prints as 0xffff.
        return "Gamepad{instanceId=" + g.getInstanceId()
            + ", handle=" + (g.getHandle() != 0L ? "open" : "closed")
            + ", connected=" + g.isConnected()
            + ", name=" + g.getName()
            + ", vid=0x" + Integer.toHexString(g.getVendor() & 0xFFFF)
            + ", pid=0x" + Integer.toHexString(g.getProduct() & 0xFFFF)
            + ", type=" + g.getType()
            + ", conn=" + g.getConnectionState()
            + ", serial=" + g.getSerial() + "}";
    }

    /**
     * Asks the manager to re-enumerate, then rebuilds the index cache from the result.
     */
    private void detectGamepads() {
        gamepadManager.refreshGamepads();
        refreshGamepadMap();
    }

    public void startPollThread() {
        gamepadManager.startPollThread();
    }

    public void stopPollThread() {
        gamepadManager.stopPollThread();
    }

    public void updateGamepads() {
        if (!initialized) {
            return;
        }

        // The count is taken before the manager's update, so a change made during this update is
        // detected.
        int beforeCount = connectedGamepads.size();

        gamepadManager.updateGamepads();

        int currentCount = gamepadManager.getGamepadCount();
        // Only a change in count triggers a rebuild; when one device is swapped for another in a
        // single update, the count stays equal and the cache is kept.
        if (currentCount != beforeCount) {
            ControlFlexLogger.logInfo("Gamepad count changed: {} -> {}", beforeCount, currentCount);
            refreshGamepadMap();
        }
    }

    /**
     * Sync gamepad map with gamepadManager.
     * Re-detects gamepads if count changed since last sync.
     */
    public void syncGamepadMap() {
        if (!initialized) {
            return;
        }

        // Same count-only comparison as updateGamepads, but without first asking the manager to
        // update.
        int currentCount = gamepadManager.getGamepadCount();
        if (currentCount != connectedGamepads.size()) {
            ControlFlexLogger.logInfo("Gamepad count changed: {} -> {}", connectedGamepads.size(), currentCount);
            refreshGamepadMap();
        }
    }

    /**
     * Samples the connected state of every cached gamepad through the debouncing tracker.
     *
     * @return true if any cached gamepad reported a confirmed connected-state transition
     */
    public boolean pollConnectedTransitions() {
        if (!initialized) {
            return false;
        }
        boolean transitioned = false;
        for (Gamepad gamepad : connectedGamepads.values()) {
            if (gamepad == null) {
                continue;
            }
            int instanceId = gamepad.getInstanceId();
            // Negative instance IDs never reach the tracker.
            if (instanceId < 0) {
                continue;
            }
            boolean connected = gamepad.isConnected();
            // The loop runs over every cached device even after a confirmation, so each one is
            // sampled once per call and every confirmed transition is logged.
            if (connectedTracker.sample(instanceId, connected)) {
                transitioned = true;
                ControlFlexLogger.logInfo(
                    "Gamepad connected-state transition confirmed: instanceId={} now connected={}",
                        instanceId, connected);
            }
        }
        return transitioned;
    }

    /**
     * Returns 0.0f before initialization, for an unknown index, and when the gamepad call throws.
     */
    public float getAxisValue(int gamepadIndex, int axis) {
        if (!initialized) {
            return 0.0f;
        }
        
        Gamepad gamepad = connectedGamepads.get(gamepadIndex);
        if (gamepad == null) {
            return 0.0f;
        }

        try {
            GamepadAxis gamepadAxis = mapAxis(axis);
            if (gamepadAxis == null) {
                return 0.0f;
            }
            return gamepad.getAxisFloat(gamepadAxis);
        } catch (Exception e) {
            return 0.0f;
        }
    }

    /**
     * Returns false before initialization, for an unknown index, and when the gamepad call throws.
     */
    public boolean getButtonState(int gamepadIndex, int button) {
        if (!initialized) {
            return false;
        }
        
        Gamepad gamepad = connectedGamepads.get(gamepadIndex);
        if (gamepad == null) {
            return false;
        }

        try {
            GamepadButton gamepadButton = mapButton(button);
            if (gamepadButton == null) {
                return false;
            }
            return gamepad.getButton(gamepadButton);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Check if a gamepad has the given button.
     */
    public boolean hasButton(int gamepadIndex, int button) {
        if (!initialized) {
            return false;
        }
        
        Gamepad gamepad = connectedGamepads.get(gamepadIndex);
        if (gamepad == null) {
            return false;
        }

        try {
            GamepadButton gamepadButton = mapButton(button);
            if (gamepadButton == null) {
                return false;
            }
            return gamepad.hasButton(gamepadButton);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Intensities and duration are passed to the gamepad unchanged. Each skip logs a warning that
     * lists the valid cached indices.
     */
    public boolean rumble(int gamepadIndex, int lowFreq, int highFreq, int durationMs) {
        if (!initialized) {
            ControlFlexLogger.logWarning("rumble() skipped: initialized=" + initialized);
            return false;
        }
        
        Gamepad gamepad = connectedGamepads.get(gamepadIndex);
        if (gamepad == null) {
            ControlFlexLogger.logWarning("rumble() skipped: no gamepad at index " + gamepadIndex + " (connected: " + connectedGamepads.keySet() + ")");
            return false;
        }

        try {
            boolean result = gamepad.rumble(lowFreq, highFreq, durationMs);
            if (!result) {
                // SDL_GetError supplies the native reason for a false result, logged as "none"
                // when it returns null.
                String err = GamepadJNI.SDL_GetError();
                ControlFlexLogger.logWarning("SDL_RumbleGamepad returned false for gamepad " + gamepadIndex
                    + " error: " + (err != null ? err : "none"));
            }
            return result;
        } catch (Exception e) {
            ControlFlexLogger.logWarning("SDL_RumbleGamepad exception: " + e.getMessage());
            return false;
        }
    }

    public String getGamepadName(int gamepadIndex) {
        // This default differs from "Unknown Gamepad", which is stored for cached devices without
        // a name, so a missing index can be told apart from a nameless device.
        return gamepadNames.getOrDefault(gamepadIndex, "Unknown");
    }

    public int getConnectedGamepadCount() {
        return connectedGamepads.size();
    }

    public Gamepad getGamepadAt(int index) {
        return connectedGamepads.get(index);
    }

    /** All cached gamepads, as a new list. */
    public List<Gamepad> getAllGamepads() {
        // Changing the returned list does not affect the cache.
        return new ArrayList<>(connectedGamepads.values());
    }

    /**
     * Linear scan of the cache that returns the first matching index in map order, or -1 when no
     * cached device has that instance ID.
     */
    public int indexOfInstanceId(int instanceId) {
        for (Map.Entry<Integer, Gamepad> entry : connectedGamepads.entrySet()) {
            if (entry.getValue().getInstanceId() == instanceId) {
                return entry.getKey();
            }
        }
        return -1;
    }

    public boolean isInitialized() {
        return initialized;
    }

    /**
     * Indices outside 0-5 map to GamepadAxis.INVALID rather than null.
     */
    private static GamepadAxis mapAxis(int axis) {
        // 0-5: leftX, leftY, rightX, rightY, left trigger, right trigger
        switch (axis) {
            case 0: return GamepadAxis.LEFTX;
            case 1: return GamepadAxis.LEFTY;
            case 2: return GamepadAxis.RIGHTX;
            case 3: return GamepadAxis.RIGHTY;
            case 4: return GamepadAxis.LEFT_TRIGGER;
            case 5: return GamepadAxis.RIGHT_TRIGGER;
            default: return GamepadAxis.INVALID;
        }
    }

    /**
     * The numbering here is this class's own index scheme, which callers pass as the button
     * argument of the query methods.
     */
    private static GamepadButton mapButton(int button) {
        // Button indices 0-20 map to GamepadButton values; anything else is INVALID
        switch (button) {
            case 0:  return GamepadButton.SOUTH;
            case 1:  return GamepadButton.EAST;
            case 2:  return GamepadButton.WEST;
            case 3:  return GamepadButton.NORTH;
            case 4:  return GamepadButton.BACK;
            case 5:  return GamepadButton.GUIDE;
            case 6:  return GamepadButton.START;
            case 7:  return GamepadButton.LEFT_STICK;
            case 8:  return GamepadButton.RIGHT_STICK;
            case 9:  return GamepadButton.LEFT_SHOULDER;
            case 10: return GamepadButton.RIGHT_SHOULDER;
            case 11: return GamepadButton.DPAD_UP;
            case 12: return GamepadButton.DPAD_DOWN;
            case 13: return GamepadButton.DPAD_LEFT;
            case 14: return GamepadButton.DPAD_RIGHT;
            case 15: return GamepadButton.MISC1;
            case 16: return GamepadButton.RIGHT_PADDLE1;
            case 17: return GamepadButton.LEFT_PADDLE1;
            case 18: return GamepadButton.RIGHT_PADDLE2;
            case 19: return GamepadButton.LEFT_PADDLE2;
            case 20: return GamepadButton.TOUCHPAD;
            default: return GamepadButton.INVALID;
        }
    }
}
