// Stands in for the player's gamepad: an SDL virtual joystick (type gamepad, 6 axes, 21 buttons) that the script's
// pad verbs attach, press, move and detach; it keeps the rumble SDL hands it.
package standin.client;

import static org.lwjgl.sdl.SDLJoystick.*;

import org.lwjgl.sdl.SDLError;
import org.lwjgl.sdl.SDLGamepad;
import org.lwjgl.sdl.SDL_VirtualJoystickDesc;
import org.lwjgl.sdl.SDL_VirtualJoystickDescRumbleCallback;
import org.lwjgl.system.MemoryStack;

final class Pad {

    private int id;
    private long joystick;
    int rumbleLow;
    int rumbleHigh;
    int lastRumbleLow;
    int lastRumbleHigh;
    int rumbles;
    private final SDL_VirtualJoystickDescRumbleCallback rumbleCallback =
            SDL_VirtualJoystickDescRumbleCallback.create((userdata, low, high) -> {
                // Masking reads the 16-bit strengths unsigned (-1 gives 65535); a stop (0, 0)
                // leaves lastRumble* as it was.
                rumbleLow = low & 0xFFFF;
                rumbleHigh = high & 0xFFFF;
                if (rumbleLow != 0 || rumbleHigh != 0) {
                    lastRumbleLow = rumbleLow;
                    lastRumbleHigh = rumbleHigh;
                }
                rumbles++;
                return true;
            });

    boolean attached() {
        return joystick != 0;
    }

    void attach() {
        if (attached()) {
            return;
        }
        try (MemoryStack stack = MemoryStack.stackPush()) {
            SDL_VirtualJoystickDesc desc = SDL_VirtualJoystickDesc.calloc(stack);
            SDL_INIT_INTERFACE(desc);
            desc.type((short) SDL_JOYSTICK_TYPE_GAMEPAD).naxes((short) 6).nbuttons((short) 21)
                    .name(stack.UTF8("Standin Virtual Pad")).Rumble(rumbleCallback);
            id = SDL_AttachVirtualJoystick(desc);
        }
        joystick = id == 0 ? 0 : SDL_OpenJoystick(id);
        if (joystick == 0) {
            throw new IllegalStateException("virtual pad: " + SDLError.SDL_GetError());
        }
    }

    void detach() {
        if (attached()) {
            SDL_CloseJoystick(joystick);
            SDL_DetachVirtualJoystick(id);
            joystick = 0;
        }
    }

    /** A button by SDL's gamepad name: a, b, x, y, back, guide, start, leftstick, dpup, misc1, paddle1, touchpad... */
    void button(String name, boolean down) {
        int button = SDLGamepad.SDL_GetGamepadButtonFromString(name);
        if (button < 0 || button >= 21) {
            throw new IllegalArgumentException("no pad button " + name);
        }
        SDL_SetJoystickVirtualButton(joystick, button, down);
    }

    /** An axis by SDL's gamepad name (leftx, lefty, rightx, righty: -1..1; lefttrigger, righttrigger: 0..1). */
    void axis(String name, float value) {
        int axis = SDLGamepad.SDL_GetGamepadAxisFromString(name);
        if (axis < 0) {
            throw new IllegalArgumentException("no pad axis " + name);
        }
        boolean trigger = axis >= SDLGamepad.SDL_GAMEPAD_AXIS_LEFT_TRIGGER;
        // Triggers use the full short range: 0 gives -32768, 1 gives 32767; sticks scale by 32767,
        // so -1 gives -32767.
        float raw = trigger ? -32768 + value * 65535 : value * 32767;
        SDL_SetJoystickVirtualAxis(joystick, axis, (short) Math.max(-32768, Math.min(32767, Math.round(raw))));
    }
}
