// Stand-in for the maker's gamepad library (com.peldeto.gamepadjni): its static SDL3 calls, handed on to
// LWJGL's org.lwjgl.sdl binding.
package com.peldeto.gamepadjni;

import java.nio.ByteBuffer;

import org.lwjgl.sdl.SDLError;
import org.lwjgl.sdl.SDLGUID;
import org.lwjgl.sdl.SDLGamepad;
import org.lwjgl.sdl.SDLHints;
import org.lwjgl.sdl.SDL_GUID;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.system.MemoryUtil;

public final class GamepadJNI {

    private GamepadJNI() {
    }

    public static String SDL_GetError() {
        return SDLError.SDL_GetError();
    }

    public static boolean SDL_SetHintWithPriority(String name, String value, int priority) {
        return SDLHints.SDL_SetHintWithPriority(name, value, priority);
    }

    /** The GUID as 32 hex digits, or null when SDL knows none for this instance id (all zero). */
    public static String SDL_GetGamepadGUIDForID(int instanceId) {
        try (MemoryStack stack = MemoryStack.stackPush()) {
            SDL_GUID guid = SDL_GUID.calloc(stack);
            SDLGamepad.SDL_GetGamepadGUIDForID(instanceId, guid);
            boolean zero = true;
            for (int i = 0; i < 16 && zero; i++) {
                zero = guid.data(i) == 0;
            }
            if (zero) {
                return null;
            }
            ByteBuffer text = stack.calloc(33);
            SDLGUID.SDL_GUIDToString(guid, text);
            return MemoryUtil.memASCII(MemoryUtil.memAddress(text));
        }
    }
}
