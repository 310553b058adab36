/*
 * Lists compat behaviors a config can name, each with its JSON string; fromJson matches
 * case-sensitively, so "SuppressLayerSwitch" yields null.
 */
package com.peldeto.controlflex.compat;

public enum ModCompatBehavior {
    SUPPRESS_LAYER_SWITCH("suppressLayerSwitch");

    private final String jsonValue;

    ModCompatBehavior(String jsonValue) {
        this.jsonValue = jsonValue;
    }

    public String jsonValue() {
        return jsonValue;
    }

    /** Unknown or missing values return null. */
    public static ModCompatBehavior fromJson(String s) {
        if (s == null) return null;
        for (ModCompatBehavior b : values()) {
            if (b.jsonValue.equals(s)) return b;
        }
        return null;
    }
}
