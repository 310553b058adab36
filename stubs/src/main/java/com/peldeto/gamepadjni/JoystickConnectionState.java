// Stand-in for the maker's gamepad library (com.peldeto.gamepadjni): the SDL_JoystickConnectionState values.
package com.peldeto.gamepadjni;

import org.lwjgl.sdl.SDLJoystick;

public enum JoystickConnectionState {
    INVALID,
    UNKNOWN,
    WIRED,
    WIRELESS;

    static JoystickConnectionState fromSdl(int sdlState) {
        if (sdlState == SDLJoystick.SDL_JOYSTICK_CONNECTION_WIRED) return WIRED;
        if (sdlState == SDLJoystick.SDL_JOYSTICK_CONNECTION_WIRELESS) return WIRELESS;
        if (sdlState == SDLJoystick.SDL_JOYSTICK_CONNECTION_UNKNOWN) return UNKNOWN;
        return INVALID;
    }
}
