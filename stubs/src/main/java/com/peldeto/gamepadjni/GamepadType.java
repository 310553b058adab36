// Stand-in for the maker's gamepad library (com.peldeto.gamepadjni): the SDL_GamepadType values.
package com.peldeto.gamepadjni;

/** In SDL_GamepadType order, so {@code values()[sdlType]} maps an SDL value. */
public enum GamepadType {
    UNKNOWN,
    STANDARD,
    XBOX360,
    XBOXONE,
    PS3,
    PS4,
    PS5,
    NINTENDO_SWITCH_PRO,
    NINTENDO_SWITCH_JOYCON_LEFT,
    NINTENDO_SWITCH_JOYCON_RIGHT,
    NINTENDO_SWITCH_JOYCON_PAIR,
    GAMECUBE;

    static GamepadType fromSdl(int sdlType) {
        GamepadType[] all = values();
        return sdlType >= 0 && sdlType < all.length ? all[sdlType] : UNKNOWN;
    }
}
