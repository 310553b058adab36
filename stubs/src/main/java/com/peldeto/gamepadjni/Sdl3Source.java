// Stand-in for the maker's gamepad library (com.peldeto.gamepadjni): which SDL3 the manager runs on.
package com.peldeto.gamepadjni;

/**
 * HOST: the SDL3 that the game already ships (LWJGL's org.lwjgl.sdl binding). BUNDLED: the library's
 * own copy. This replacement has no copy of its own, so both run on LWJGL's binding and its natives.
 */
public enum Sdl3Source {
    HOST,
    BUNDLED
}
