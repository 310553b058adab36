package com.peldeto.controlflex.input.selection;

import com.peldeto.controlflex.input.DeadzoneConfig;
import com.peldeto.controlflex.sdl.SDL3Manager;
import com.peldeto.controlflex.util.ControlFlexLogger;
import com.peldeto.gamepadjni.Gamepad;
import com.peldeto.gamepadjni.GamepadManager;

import java.time.Instant;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Manages the currently selected gamepad and its lifecycle.
 * <p>
 * Other code reads the active gamepad through {@link #getCurrent()} or {@link #getCurrentRuntimeIndex()}.
 * <p>
 * Hotplug callbacks ({@link #onGamepadAdded}, {@link #onGamepadRemoved}) run on the poll thread
 * and only offer to a {@link ConcurrentLinkedQueue}; the registry refresh and fallback
 * selection run later on whatever thread calls {@link #drainHotplugEvents()} or
 * {@link #refreshRegistryFromCache()}.
 */
public class GamepadSelector implements GamepadManager.GamepadListener {

    private final GamepadRegistry registry;
    private final GamepadSelectionConfig config;
    private final SDL3Manager sdl3Manager;
    private volatile String currentUid;
    /**
     * Listeners only offer to this queue from the poll thread. Everything else here runs on the
     * draining thread, so currentUid is volatile for readers on other threads.
     */
    private final ConcurrentLinkedQueue<HotplugEvent> hotplugQueue = new ConcurrentLinkedQueue<>();

    private java.lang.Runnable onSelectionChanged;
    private java.lang.Runnable onRegistryChanged;

    /**
     * Creates a selector with the given dependencies. Call {@link #initialize()} after construction.
     *
     * @param sdl3Manager the SDL3 manager providing live gamepad access
     * @param registry    the identity registry for stable-UID lookups
     * @param config      the persisted selection config
     */
    public GamepadSelector(SDL3Manager sdl3Manager, GamepadRegistry registry, GamepadSelectionConfig config) {
        this.sdl3Manager = sdl3Manager;
        this.registry = registry;
        this.config = config;
    }

    /**
     * Sets a callback invoked whenever the selected gamepad changes through {@link #setCurrent}
     * or hotplug fallback in {@link #drainHotplugEvents}.
     *
     * @param callback the callback to run on selection change
     */
    public void setOnSelectionChanged(java.lang.Runnable callback) {
        this.onSelectionChanged = callback;
    }

    /**
     * Sets a callback invoked (via {@link #drainHotplugEvents} or
     * {@link #refreshRegistryFromCache}) after the registry is refreshed. Use it to reapply
     * per-device state to whatever gamepad sits at the current runtime index.
     *
     * @param callback the callback to run on registry change
     */
    public void setOnRegistryChanged(java.lang.Runnable callback) {
        this.onRegistryChanged = callback;
    }

    /**
     * Initializes on first run: loads the config, rebuilds the registry from live gamepads and
     * resolves the currently selected gamepad.
     * <p>
     * Resolution order:
     * <ol>
     *   <li>If saved UID is present in the registry, use it.</li>
     *   <li>Else if {@code autoSelectIfMissing} and registry is non-empty, pick the first identity.</li>
     *   <li>Else leave {@link #getCurrentUid()} as {@code null} (gamepad-less).</li>
     * </ol>
     */
    public void initialize() {
        this.config.load();
        this.registry.refresh(this.sdl3Manager, this.config);
        resolveOnStartup();
    }

    private void resolveOnStartup() {
        String savedUid = this.config.getSelectedUid();

        // A saved UID wins only if it resolves in the freshly refreshed registry. Otherwise the
        // first registry entry is chosen, in the registry's order.
        if (savedUid != null && this.registry.byUid(savedUid).isPresent()) {
            this.currentUid = savedUid;
            ControlFlexLogger.logInfo("GamepadSelector: restored selection: " + savedUid);
            return;
        }

        if (savedUid != null) {
            ControlFlexLogger.logInfo("GamepadSelector: saved UID not found: " + savedUid +
                    " (fallback: " + this.config.getSelectedUidFallbackName() + ")");
        }

        if (this.config.isAutoSelectIfMissing() && !this.registry.isEmpty()) {
            this.currentUid = this.registry.all().get(0).uid();
            // Auto-selection persists at once, overwriting the saved UID, so a device that was
            // absent at startup is not restored on a later launch.
            persistCurrent();
            ControlFlexLogger.logInfo("GamepadSelector: auto-selected first gamepad: " + this.currentUid);
        } else {
            // This startup path never calls onSelectionChanged, because callbacks are expected to
            // be wired before use.
            this.currentUid = null;
            ControlFlexLogger.logInfo("GamepadSelector: no gamepad selected");
        }
    }

    /**
     * Explicitly selects a gamepad by UID. If the UID is {@code null}, selection is cleared.
     * <p>
     * No-op when the UID is unchanged.
     */
    public void setCurrent(String uid) {
        // Repeated selection of the same UID skips the disk write and the callback.
        if (Objects.equals(this.currentUid, uid)) {
            return;
        }
        String oldUid = this.currentUid;
        this.currentUid = uid;
        persistCurrent();
        ControlFlexLogger.logInfo("GamepadSelector: selection changed: " + oldUid + " -> " + uid);
        if (this.onSelectionChanged != null) {
            this.onSelectionChanged.run();
        }
    }

    /**
     * @return the selected gamepad's UID, or {@code null} if none
     */
    public String getCurrentUid() {
        return this.currentUid;
    }

    /**
     * Looks up the currently selected gamepad in the registry.
     *
     * @return the identity if selected and still present, empty otherwise
     */
    public Optional<GamepadIdentity> getCurrent() {
        String uid = this.currentUid;
        if (uid == null) {
            return Optional.empty();
        }
        return this.registry.byUid(uid);
    }

    /**
     * Returns the runtime index of the currently selected gamepad.
     * <p>
     * Derived from the identity's stored SDL instance ID.
     *
     * @return the runtime index, or {@code -1} if none selected or the instance ID is gone
     */
    public int getCurrentRuntimeIndex() {
        String uid = this.currentUid;
        if (uid == null) {
            return -1;
        }
        // The runtime index comes from SDL at call time, so it becomes -1 when the stored instance
        // ID is no longer open, even while the UID stays selected.
        return this.registry.byUid(uid)
                .map(id -> this.sdl3Manager.indexOfInstanceId(id.instanceId()))
                .orElse(-1);
    }

    /**
     * @return {@code true} if a gamepad is currently selected and has a live runtime slot
     */
    public boolean hasSelection() {
        return getCurrentRuntimeIndex() >= 0;
    }

    /**
     * Applies persisted calibration for the currently selected gamepad to the supplied
     * {@link DeadzoneConfig}. When no calibration exists, resets the config to defaults
     * so one device never inherits another device's deadzone.
     */
    public void applyCalibrationForCurrentUid(DeadzoneConfig dc) {
        String uid = this.currentUid;
        // Falling back to defaults when the UID is null or has no calibration prevents the
        // previous device's deadzones from carrying over.
        GamepadSelectionConfig.Calibration cal = uid == null ? null : this.config.getCalibration(uid);
        if (cal == null) {
            dc.resetToDefaults();
            return;
        }
        dc.setLeftStickInnerDeadzone(cal.leftStickInnerDeadzone);
        dc.setLeftStickOuterDeadzone(cal.leftStickOuterDeadzone);
        dc.setRightStickInnerDeadzone(cal.rightStickInnerDeadzone);
        dc.setRightStickOuterDeadzone(cal.rightStickOuterDeadzone);
        dc.setLeftTriggerDeadzone(cal.leftTrigger);
        dc.setRightTriggerDeadzone(cal.rightTrigger);
    }

    // --- GamepadListener: called on the poll thread, queued events drained later ---

    /**
     * Hotplug callback invoked on the poll thread. <b>Only enqueues a snapshot</b>;
     * registry mutations and fallback logic run later on {@link #drainHotplugEvents()}.
     *
     * @param gamepad the freshly opened gamepad
     */
    @Override
    public void onGamepadAdded(Gamepad gamepad) {
        if (ControlFlexLogger.isBugReporting()) {
            ControlFlexLogger.logBugReport("GamepadSelector: hotplug ADDED (poll thread): instanceId={} name={} connected={} "
                            + "handle={} vid=0x{} pid=0x{} type={} serial={}",
                    gamepad.getInstanceId(),
                    gamepad.getName(),
                    gamepad.isConnected(),
                    gamepad.getHandle() != 0L ? "open" : "closed",
                    Integer.toHexString(gamepad.getVendor() & 0xffff),
                    Integer.toHexString(gamepad.getProduct() & 0xffff),
                    gamepad.getType(),
                    gamepad.getSerial());
        }
        this.hotplugQueue.offer(new HotplugEvent(
                HotplugEvent.Type.ADDED, gamepad.getInstanceId(), gamepad.getName()));
    }

    /**
     * Hotplug callback invoked on the poll thread. <b>Only enqueues a snapshot</b>;
     * registry mutations and fallback logic run later on {@link #drainHotplugEvents()}.
     *
     * @param gamepad the just-removed gamepad
     */
    @Override
    public void onGamepadRemoved(Gamepad gamepad) {
        if (ControlFlexLogger.isBugReporting()) {
            ControlFlexLogger.logBugReport("GamepadSelector: hotplug REMOVED (poll thread): instanceId={} name={} connected={} "
                            + "handle={} vid=0x{} pid=0x{} type={} serial={}",
                    gamepad.getInstanceId(),
                    gamepad.getName(),
                    gamepad.isConnected(),
                    gamepad.getHandle() != 0L ? "open" : "closed",
                    Integer.toHexString(gamepad.getVendor() & 0xffff),
                    Integer.toHexString(gamepad.getProduct() & 0xffff),
                    gamepad.getType(),
                    gamepad.getSerial());
        }
        this.hotplugQueue.offer(new HotplugEvent(
                HotplugEvent.Type.REMOVED, gamepad.getInstanceId(), gamepad.getName()));
    }

    /**
     * Directly enqueues a hotplug event.
     *
     * @param event the event to enqueue
     */
    public void enqueueHotplugEvent(HotplugEvent event) {
        this.hotplugQueue.offer(event);
    }

    /**
     * Drains all pending hotplug events on the calling thread, refreshes the registry, then
     * re-evaluates the current selection. Contract:
     * <ul>
     *   <li>Refresh the registry first so index mapping is up to date.</li>
     *   <li>If there is no selection or the stored UID no longer resolves, apply fallback: the saved
     *       gamepad when it is connected, else the first available gamepad, or no selection when
     *       {@link GamepadSelectionConfig#isAutoSelectIfMissing()} is false or nothing is connected.</li>
     *   <li>Notify {@link #setOnSelectionChanged(java.lang.Runnable)} on change.</li>
     * </ul>
     * Does nothing when no events are queued.
     */
    public void drainHotplugEvents() {
        boolean changed = false;
        HotplugEvent event;
        // The events serve only as a dirty signal and for logging. Their contents are not used;
        // any number of events leads to a single refresh.
        while ((event = this.hotplugQueue.poll()) != null) {
            ControlFlexLogger.logInfo("GamepadSelector: processing hotplug: " + event);
            changed = true;
        }

        if (!changed) {
            return;
        }

        // The SDL map is refreshed before the registry so that registry.refresh sees the
        // post-hotplug devices.
        if (this.sdl3Manager != null) {
            this.sdl3Manager.refreshGamepadMap();
        }
        this.registry.refresh(this.sdl3Manager, this.config);

        // The registry callback runs before fallback selection, so at that point currentUid may
        // still name a device that has gone.
        if (this.onRegistryChanged != null) {
            this.onRegistryChanged.run();
        }

        String uid = this.currentUid;
        boolean selectionChanged = false;
        // A selected device that is still present is kept even if others were added. Only a
        // missing or stale selection triggers fallback.
        if (uid == null || this.registry.byUid(uid).isEmpty()) {
            String savedUid = this.config.getSelectedUid();
            if (savedUid != null && this.registry.byUid(savedUid).isPresent()) {
                this.currentUid = savedUid;
                ControlFlexLogger.logInfo("GamepadSelector: restored selection: " + savedUid);
            } else if (this.config.isAutoSelectIfMissing() && !this.registry.isEmpty()) {
                String newUid = this.registry.all().get(0).uid();
                this.currentUid = newUid;
                persistCurrent();
                ControlFlexLogger.logInfo("GamepadSelector: auto-fallback to: " + newUid);
            } else {
                this.currentUid = null;
                ControlFlexLogger.logInfo("GamepadSelector: current gamepad removed, no fallback");
            }
            // This is set even when currentUid was already null and stays null, so
            // onSelectionChanged fires on every drain while nothing is selected.
            selectionChanged = true;
        }

        if (selectionChanged && this.onSelectionChanged != null) {
            this.onSelectionChanged.run();
        }

        if (ControlFlexLogger.isBugReporting()) {
            // This is called without the null check used above, so bug-report mode assumes
            // sdl3Manager is non-null.
            this.sdl3Manager.logBugReportState("post-hotplug");
            ControlFlexLogger.logBugReport("GamepadSelector: post-hotplug currentUid={} runtimeIndex={} registrySize={}",
                    this.currentUid, getCurrentRuntimeIndex(), this.registry.size());
        }
    }

    /**
     * Rebuilds the registry without draining hotplug events and notifies the registry-changed
     * callback so the caller can reapply per-device state. Does not change the selection.
     */
    public void refreshRegistryFromCache() {
        this.registry.refresh(this.sdl3Manager, this.config);
        if (this.onRegistryChanged != null) {
            this.onRegistryChanged.run();
        }
        if (ControlFlexLogger.isBugReporting()) {
            this.sdl3Manager.logBugReportState("connected-poll");
            ControlFlexLogger.logBugReport("GamepadSelector: post-connected-poll currentUid={} runtimeIndex={} registrySize={}",
                    this.currentUid, getCurrentRuntimeIndex(), this.registry.size());
        }
    }

    // --- Helpers ---

    private void persistCurrent() {
        this.config.setSelectedUid(this.currentUid);
        if (this.currentUid != null) {
            // A stored known-gamepad name is preferred over the live registry name. When neither
            // exists, the old fallback name is kept rather than cleared.
            String name = this.config.getKnownGamepadName(this.currentUid);
            if (name == null) {
                name = this.registry.byUid(this.currentUid)
                        .map(GamepadIdentity::name)
                        .orElse(null);
            }
            if (name != null) {
                this.config.setSelectedUidFallbackName(name);
            }
        }
        this.config.setLastSeenAt(Instant.now().toString());
        // save() is a no-op for pre-v3 files, so in that case the selection changes only in
        // memory.
        this.config.save();
    }

    /**
     * @return the underlying config
     */
    public GamepadSelectionConfig getConfig() {
        return this.config;
    }

    /**
     * @return the underlying registry
     */
    public GamepadRegistry getRegistry() {
        return this.registry;
    }
}
