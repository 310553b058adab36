package com.peldeto.controlflex.sdl;

/**
 * Enables SDL joystick events while the app window is not focused.
 */
final class SdlJoystickBackgroundEvents {
    private SdlJoystickBackgroundEvents() {
    }

    static boolean enable(HintSink sink) {
        // Returns the sink's result, so false means SDL did not accept the hint.
        return sink.setHintWithPriority(
                "SDL_JOYSTICK_ALLOW_BACKGROUND_EVENTS",
                "1",
                2);
    }

    @FunctionalInterface
    interface HintSink {
        boolean setHintWithPriority(String name, String value, int priority);
    }
}
