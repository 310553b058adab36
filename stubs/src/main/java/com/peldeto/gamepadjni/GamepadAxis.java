// Stand-in for the maker's gamepad library (com.peldeto.gamepadjni): the SDL_GamepadAxis values.
package com.peldeto.gamepadjni;

import org.lwjgl.sdl.SDLGamepad;

public enum GamepadAxis {
    LEFTX(SDLGamepad.SDL_GAMEPAD_AXIS_LEFTX),
    LEFTY(SDLGamepad.SDL_GAMEPAD_AXIS_LEFTY),
    RIGHTX(SDLGamepad.SDL_GAMEPAD_AXIS_RIGHTX),
    RIGHTY(SDLGamepad.SDL_GAMEPAD_AXIS_RIGHTY),
    LEFT_TRIGGER(SDLGamepad.SDL_GAMEPAD_AXIS_LEFT_TRIGGER),
    RIGHT_TRIGGER(SDLGamepad.SDL_GAMEPAD_AXIS_RIGHT_TRIGGER),
    INVALID(SDLGamepad.SDL_GAMEPAD_AXIS_INVALID);

    final int sdlValue;

    GamepadAxis(int sdlValue) {
        this.sdlValue = sdlValue;
    }

    boolean isTrigger() {
        return this == LEFT_TRIGGER || this == RIGHT_TRIGGER;
    }
}
