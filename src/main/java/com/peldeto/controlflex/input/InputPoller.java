package com.peldeto.controlflex.input;

import com.peldeto.controlflex.binding.BindingRegistry;
import com.peldeto.controlflex.input.selection.GamepadSelector;
import com.peldeto.controlflex.sdl.SDL3Manager;
import com.peldeto.controlflex.util.ControlFlexLogger;
import com.peldeto.gamepadjni.Gamepad;

/**
 * Polls gamepad input each client tick via SDL3. Also stores a per-tick {@link TickStickSnapshot}
 * of the deadzoned, clamped stick values.
 */
public class InputPoller {
    
    // SDL3 Manager for controller input
    private final SDL3Manager sdl3Manager;
    private final DeadzoneConfig deadzoneConfig;
    private final ControllerState controllerState;
    
    // Gamepad selector for multi-controller support
    private GamepadSelector gamepadSelector;
    
    // Axis interpolator for smooth controller input between ticks.
    // The interpolator blends consecutive samples per rendered frame using the partial tick
    // value.
    private StickInterpolator stickInterpolator;
    
    // Binding system fields — currently unused.
    private final BindingRegistry bindingRegistry;
    
    // Enable/disable flag for controller input polling
    private boolean enabled = true;
    
    // Cache for gamepad name to avoid redundant native calls
    private String cachedGamepadName = null;
    private int cachedGamepadIndex = -1;
    
    /** Dead-controller visibility: selected pad missing or disconnected → logged once per transition. */
    private boolean lastSelectedPadDeadLogged = false;
    
    // Connection polling every N ticks
    private static final int HOTPLUG_POLL_INTERVAL_TICKS = 20;
    private int hotplugPollTickCounter = 0;
    
    /**
     * Volatile so readers on other threads see each newly built snapshot whole.
     */
    private volatile TickStickSnapshot tickSnapshot = TickStickSnapshot.EMPTY;
    
    public TickStickSnapshot getTickSnapshot() {
        return tickSnapshot;
    }

    /**
     * Builds a stick-only snapshot of this tick; it writes nothing into controllerState and pushes
     * no interpolator sample.
     */
    public void onClientTickStart() {
        if (!enabled || !sdl3Manager.isInitialized()) {
            tickSnapshot = TickStickSnapshot.EMPTY;
            return;
        }
        sdl3Manager.updateGamepads();
        String uid = gamepadSelector != null ? gamepadSelector.getCurrentUid() : null;

        ControllerState scratch           = new ControllerState();
        int              idx              = gamepadSelector != null ? gamepadSelector.getCurrentRuntimeIndex() : -1;
        // With no pad the scratch values stay at their defaults, so the snapshot still carries the
        // current uid.
        boolean          connectedDuringTick = idx >= 0 && sdl3Manager.getConnectedGamepadCount() > 0;

        if (connectedDuringTick) {
            float leftX    = sdl3Manager.getAxisValue(idx, 0);
            float leftY    = sdl3Manager.getAxisValue(idx, 1);
            float rightX   = sdl3Manager.getAxisValue(idx, 2);
            float rightY   = sdl3Manager.getAxisValue(idx, 3);
            StickProcessor.Vec2 left   = StickProcessor.applyRadialDeadzone(leftX, leftY,
                    deadzoneConfig.getLeftStickInnerDeadzone(), deadzoneConfig.getLeftStickOuterDeadzone());
            StickProcessor.Vec2 right  = StickProcessor.applyRadialDeadzone(rightX, rightY,
                    deadzoneConfig.getRightStickInnerDeadzone(), deadzoneConfig.getRightStickOuterDeadzone());
            scratch.leftStickX  = left.x();
            scratch.leftStickY  = left.y();
            scratch.rightStickX = right.x();
            scratch.rightStickY = right.y();
        }

        StickProcessor.Vec2 l = StickProcessor.clampLength(new StickProcessor.Vec2(scratch.leftStickX, scratch.leftStickY));
        StickProcessor.Vec2 r = StickProcessor.clampLength(new StickProcessor.Vec2(scratch.rightStickX, scratch.rightStickY));
        tickSnapshot = new TickStickSnapshot(l.x(), l.y(), r.x(), r.y(), uid);
    }
    
    /**
     * Create a new input poller with the given binding registry.
     * 
     * @param bindingRegistry Binding registry to use
     */
    public InputPoller(BindingRegistry bindingRegistry) {
        this.sdl3Manager      = SDL3Manager.getInstance();
        this.deadzoneConfig   = new DeadzoneConfig();
        this.controllerState  = new ControllerState();
        this.bindingRegistry   = bindingRegistry;
    }
    
    /**
     * Set the gamepad selector for multi-controller support.
     * 
     * @param selector Gamepad selector
     */
    public void setGamepadSelector(GamepadSelector selector) {
        this.gamepadSelector = selector;
    }
    
    /**
     * Set the stick interpolator for smooth controller input.
     * 
     * @param stickInterpolator the interpolator to use
     */
    public void setStickInterpolator(StickInterpolator stickInterpolator) {
        this.stickInterpolator = stickInterpolator;
    }
    
    /**
     * Get the stick interpolator.
     */
    public StickInterpolator getStickInterpolator() {
        return stickInterpolator;
    }
    
    /**
     * Poll controller state and process input.
     * Called once per client tick (20 Hz game logic rate).
     */
    public void onClientTick() {
        if (!enabled)                    return; // Silent — no log spam when disabled
        if (!sdl3Manager.isInitialized()) return;
        
        // SDL update
        sdl3Manager.updateGamepads();
        
        // Determine selected gamepad index — drain SDL3 hotplug queue first.
        int selectedIndex = 0;
        if (gamepadSelector != null) {
            // Hotplug events are drained before reading the index, so this tick reads from the pad
            // selected after those events.
            gamepadSelector.drainHotplugEvents();
            selectedIndex = gamepadSelector.getCurrentRuntimeIndex();

            // Periodic fallback connection check; refresh the registry when connections changed.
            if (++hotplugPollTickCounter >= HOTPLUG_POLL_INTERVAL_TICKS) {
                hotplugPollTickCounter = 0;
                if (sdl3Manager.pollConnectedTransitions()) {
                    gamepadSelector.refreshRegistryFromCache();
                }
            }
        }
        
        // Get controller input - only when gamepad is selected
        if (selectedIndex >= 0 && sdl3Manager.getConnectedGamepadCount() > 0) {
            // When bug reporting, log once per transition if the selected pad is missing or
            // disconnected (input reads will be zero).
            if (ControlFlexLogger.isBugReporting()) {
                Gamepad pad = sdl3Manager.getGamepadAt(selectedIndex);
                boolean dead = pad == null || !pad.isConnected();
                if (dead) {
                    // Logs only on the first tick of a dead streak; a live pad or the no-pad
                    // branch rearms it.
                    if (!lastSelectedPadDeadLogged) {
                        ControlFlexLogger.logBugReport(
                            "InputPoller: selected pad DEAD at index {} - wrapper handle={}, name={}, instanceId={} - input reads will be zero",
                            selectedIndex,
                            pad == null ? "null" : (pad.getHandle() != 0L ? "open" : "closed"),
                            pad == null ? "null" : pad.getName(),
                            pad == null ? -1 : pad.getInstanceId());
                        lastSelectedPadDeadLogged = true;
                    }
                } else {
                    // Re-enable logging for next dead transition
                    lastSelectedPadDeadLogged = false;
                }
            }
            
            // Update controller state
            updateControllerState(selectedIndex);
            
            // Process bindings
            processBindings();
        } else {
            // Reset dead-pad log flag — next transition will log once
            lastSelectedPadDeadLogged = false;
            // No controller connected or no gamepad selected — reset state and clear cache
            controllerState.reset();
            // Resetting the interpolator stops frames from blending toward stale samples after
            // disconnection.
            if (stickInterpolator != null) stickInterpolator.reset();
            // Clearing the cache makes the name be fetched again on the next connection, even at
            // the same index.
            cachedGamepadName  = null;
            cachedGamepadIndex = -1;
        }
        
        // Lengths are clamped after every path, so consumers never see a stick vector longer than
        // 1.
        StickProcessor.Vec2 l = StickProcessor.clampLength(new StickProcessor.Vec2(controllerState.leftStickX, controllerState.leftStickY));
        StickProcessor.Vec2 r = StickProcessor.clampLength(new StickProcessor.Vec2(controllerState.rightStickX, controllerState.rightStickY));
        controllerState.leftStickX  = l.x();
        controllerState.leftStickY  = l.y();
        controllerState.rightStickX = r.x();
        controllerState.rightStickY = r.y();
    }
    
    /**
     * Per-frame blend of stick values only; triggers and buttons keep their tick values.
     */
    public void applyInterpolatedState(float partialTick) {
        if (!enabled) return;
        if (!sdl3Manager.isInitialized()) return;
        if (stickInterpolator == null) return;

        stickInterpolator.interpolate(partialTick);
        controllerState.rightStickX = stickInterpolator.getInterpRightStickX();
        controllerState.rightStickY = stickInterpolator.getInterpRightStickY();
        controllerState.leftStickX = stickInterpolator.getInterpLeftStickX();
        controllerState.leftStickY = stickInterpolator.getInterpLeftStickY();
        // Interpolated points can exceed unit length, so they are clamped again.
        StickProcessor.Vec2 l = StickProcessor.clampLength(new StickProcessor.Vec2(controllerState.leftStickX, controllerState.leftStickY));
        StickProcessor.Vec2 r = StickProcessor.clampLength(new StickProcessor.Vec2(controllerState.rightStickX, controllerState.rightStickY));
        controllerState.leftStickX  = l.x();
        controllerState.leftStickY  = l.y();
        controllerState.rightStickX = r.x();
        controllerState.rightStickY = r.y();
    }
    
    /**
     * Update controller state from SDL3 input.
     * 
     * @param gamepadIndex Selected gamepad index
     */
    private void updateControllerState(int gamepadIndex) {
        // Update button state history for edge detection
        controllerState.updateButtons();
        
        // Get axis values
        float leftX           = sdl3Manager.getAxisValue(gamepadIndex, 0);   // Left stick X
        float leftY           = sdl3Manager.getAxisValue(gamepadIndex, 1);   // Left stick Y
        float rightX          = sdl3Manager.getAxisValue(gamepadIndex, 2);   // Right stick X
        float rightY          = sdl3Manager.getAxisValue(gamepadIndex, 3);   // Right stick Y
        float leftTrigger     = sdl3Manager.getAxisValue(gamepadIndex, 4);   // LT
        float rightTrigger    = sdl3Manager.getAxisValue(gamepadIndex, 5);   // RT
        
        // Radial deadzone per stick
        StickProcessor.Vec2 left  = StickProcessor.applyRadialDeadzone(leftX, leftY,
                deadzoneConfig.getLeftStickInnerDeadzone(), deadzoneConfig.getLeftStickOuterDeadzone());
        StickProcessor.Vec2 right = StickProcessor.applyRadialDeadzone(rightX, rightY,
                deadzoneConfig.getRightStickInnerDeadzone(), deadzoneConfig.getRightStickOuterDeadzone());

        controllerState.leftStickX  = left.x();
        controllerState.leftStickY  = left.y();
        controllerState.rightStickX = right.x();
        controllerState.rightStickY = right.y();

        // Triggers use a simple 1D deadzone
        controllerState.leftTrigger  = deadzoneConfig.applyTriggerDeadzone(leftTrigger,  deadzoneConfig.getLeftTriggerDeadzone());
        controllerState.rightTrigger = deadzoneConfig.applyTriggerDeadzone(rightTrigger, deadzoneConfig.getRightTriggerDeadzone());
        
        // Get button states
        controllerState.buttonA       = sdl3Manager.getButtonState(gamepadIndex, 0);  // A
        controllerState.buttonB       = sdl3Manager.getButtonState(gamepadIndex, 1);  // B
        controllerState.buttonX       = sdl3Manager.getButtonState(gamepadIndex, 2);  // X
        controllerState.buttonY       = sdl3Manager.getButtonState(gamepadIndex, 3);  // Y
        controllerState.buttonBack    = sdl3Manager.getButtonState(gamepadIndex, 4);  // Back
        // Start is read from index 6 and Guide from 5, which is not the field order.
        controllerState.buttonStart   = sdl3Manager.getButtonState(gamepadIndex, 6);  // Start (SDL GUIDE is 5)
        controllerState.buttonGuide   = sdl3Manager.getButtonState(gamepadIndex, 5);  // Guide (SDL index 5)
        controllerState.leftStickClick  = sdl3Manager.getButtonState(gamepadIndex, 7); // L3
        controllerState.rightStickClick = sdl3Manager.getButtonState(gamepadIndex, 8); // R3
        controllerState.leftBumper   = sdl3Manager.getButtonState(gamepadIndex, 9);  // LB
        controllerState.rightBumper  = sdl3Manager.getButtonState(gamepadIndex, 10); // RB
        controllerState.dpadUp       = sdl3Manager.getButtonState(gamepadIndex, 11); // D-pad Up
        controllerState.dpadDown     = sdl3Manager.getButtonState(gamepadIndex, 12); // D-pad Down
        controllerState.dpadLeft     = sdl3Manager.getButtonState(gamepadIndex, 13); // D-pad Left
        controllerState.dpadRight    = sdl3Manager.getButtonState(gamepadIndex, 14); // D-pad Right
        controllerState.paddle1      = sdl3Manager.getButtonState(gamepadIndex, 16); // Paddle 1
        controllerState.paddle2      = sdl3Manager.getButtonState(gamepadIndex, 17); // Paddle 2
        controllerState.paddle3      = sdl3Manager.getButtonState(gamepadIndex, 18); // Paddle 3
        controllerState.paddle4      = sdl3Manager.getButtonState(gamepadIndex, 19); // Paddle 4
        controllerState.touchpad     = sdl3Manager.getButtonState(gamepadIndex, 20); // Touchpad
        
        // Set connection state
        controllerState.isConnected     = true;
        controllerState.controllerIndex = gamepadIndex;
        
        // Update gamepad name with caching (avoid redundant native calls)
        if (cachedGamepadIndex != gamepadIndex || cachedGamepadName == null) {
            cachedGamepadName  = sdl3Manager.getGamepadName(gamepadIndex);
            cachedGamepadIndex = gamepadIndex;
        }
        controllerState.controllerName = cachedGamepadName;
        
        // Samples are pushed after the deadzone, so interpolation works on processed values.
        if (stickInterpolator != null) {
            stickInterpolator.pushSample(
                controllerState.leftStickX,  controllerState.leftStickY,
                controllerState.rightStickX, controllerState.rightStickY
            );
        }
    }
    
    /**
     * Binding evaluation hook; currently does nothing.
     */
    private void processBindings() { }
    
    /**
     * Get current controller state.
     */
    public ControllerState getControllerState() {
        return controllerState;
    }

    /**
     * Get deadzone configuration.
     */
    public DeadzoneConfig getDeadzoneConfig() {
        return deadzoneConfig;
    }
    
    /**
     * Raw axis value for the currently selected gamepad, with no deadzone applied.
     *
     * @param sdlAxis SDL gamepad axis index (LEFTX=0, LEFTY=1, RIGHTX=2, RIGHTY=3, ...).
     * @return Raw axis value, or 0 if no gamepad is selected.
     */
    public float getRawAxisForCurrentPad(int sdlAxis) {
        // Bypasses the deadzone and clamping; returns 0 without a selector or selected pad.
        if (gamepadSelector == null) return 0f;
        int idx = gamepadSelector.getCurrentRuntimeIndex();
        if (idx < 0) return 0f;
        return sdl3Manager.getAxisValue(idx, sdlAxis);
    }
    
    /**
     * Enable or disable controller input polling.
     * 
     * @param enabled true to enable, false to disable
     */
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
        ControlFlexLogger.logInfo("Input polling " + (enabled ? "enabled" : "disabled"));
    }
    
    /**
     * Check if controller input polling is enabled.
     * 
     * @return true if enabled, false otherwise
     */
    public boolean isEnabled() {
        return enabled;
    }
}
