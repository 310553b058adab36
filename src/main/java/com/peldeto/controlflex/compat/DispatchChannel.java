package com.peldeto.controlflex.compat;

/**
 * Channel through which an input is dispatched to the game, identified in
 * JSON by its {@link #jsonValue()}.
 */
public enum DispatchChannel {
    /** Through key mappings. */
    KEY_MAPPING("keyMapping"),
    /** Through the event bus. */
    EVENT_BUS("eventBus"),
    /** Through the polled GLFW input state. */
    GLFW_POLL("glfwPoll"),
    /** Through the current screen's input handling. */
    SCREEN_INPUT("screenInput"),
    /** Through virtual keyboard/mouse input. */
    VIRTUAL_KBM("virtualKbm");

    /**
     * This string is the JSON form; renaming an enum constant does not change what is parsed or
     * written.
     */
    private final String jsonValue;

    DispatchChannel(String jsonValue) {
        this.jsonValue = jsonValue;
    }

    public String jsonValue() {
        return jsonValue;
    }

    /** Parse the JSON value, or {@code null} when null/unknown. */
    public static DispatchChannel fromJson(String value) {
        if (value == null) return null;
        for (DispatchChannel c : values()) {
            if (c.jsonValue.equals(value)) return c;
        }
        return null;
    }
}
