// Stand-in for the maker's gamepad library (com.peldeto.gamepadjni): one opened SDL3 gamepad, read through
// LWJGL's org.lwjgl.sdl binding.
package com.peldeto.gamepadjni;

import org.lwjgl.sdl.SDLGamepad;

/**
 * Identity (name, vendor, product, serial, type) is read once when the pad is opened, so it stays
 * readable after the pad is removed and closed.
 */
public final class Gamepad {

    private final int instanceId;
    private volatile long handle;
    private final String name;
    private final short vendor;
    private final short product;
    private final String serial;
    private final GamepadType type;

    Gamepad(int instanceId, long handle) {
        this.instanceId = instanceId;
        this.handle = handle;
        this.name = SDLGamepad.SDL_GetGamepadName(handle);
        this.vendor = SDLGamepad.SDL_GetGamepadVendor(handle);
        this.product = SDLGamepad.SDL_GetGamepadProduct(handle);
        this.serial = SDLGamepad.SDL_GetGamepadSerial(handle);
        this.type = GamepadType.fromSdl(SDLGamepad.SDL_GetGamepadType(handle));
    }

    void close() {
        long h = handle;
        handle = 0L;
        if (h != 0L) {
            SDLGamepad.SDL_CloseGamepad(h);
        }
    }

    public int getInstanceId() {
        return instanceId;
    }

    /** 0 once the pad is closed. */
    public long getHandle() {
        return handle;
    }

    public boolean isConnected() {
        long h = handle;
        return h != 0L && SDLGamepad.SDL_GamepadConnected(h);
    }

    public String getName() {
        return name;
    }

    public short getVendor() {
        return vendor;
    }

    public short getProduct() {
        return product;
    }

    public String getSerial() {
        return serial;
    }

    public GamepadType getType() {
        return type;
    }

    public JoystickConnectionState getConnectionState() {
        long h = handle;
        return h == 0L ? JoystickConnectionState.INVALID
                : JoystickConnectionState.fromSdl(SDLGamepad.SDL_GetGamepadConnectionState(h));
    }

    /** Sticks -1..1, triggers 0..1; 0 for INVALID or a closed pad. */
    public float getAxisFloat(GamepadAxis axis) {
        long h = handle;
        if (h == 0L || axis == null || axis == GamepadAxis.INVALID) {
            return 0.0f;
        }
        float value = SDLGamepad.SDL_GetGamepadAxis(h, axis.sdlValue) / 32767.0f;
        return axis.isTrigger() ? Math.min(1.0f, Math.max(0.0f, value)) : Math.max(-1.0f, value);
    }

    public boolean getButton(GamepadButton button) {
        long h = handle;
        return h != 0L && button != null && button != GamepadButton.INVALID
                && SDLGamepad.SDL_GetGamepadButton(h, button.sdlValue);
    }

    public boolean hasButton(GamepadButton button) {
        long h = handle;
        return h != 0L && button != null && button != GamepadButton.INVALID
                && SDLGamepad.SDL_GamepadHasButton(h, button.sdlValue);
    }

    /** Intensities 0..0xFFFF; (0, 0, 0) stops. False when SDL refuses (see SDL_GetError). */
    public boolean rumble(int lowFrequency, int highFrequency, int durationMs) {
        long h = handle;
        return h != 0L && SDLGamepad.SDL_RumbleGamepad(h, (short) lowFrequency, (short) highFrequency, durationMs);
    }

    @Override
    public String toString() {
        return "Gamepad{instanceId=" + instanceId + ", name=" + name + "}";
    }
}
