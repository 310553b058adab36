/*
 * Defines the string names of the binding layers: a GUI layer, an overlay layer, the main layer
 * and four numbered shift layers.
 */
package com.peldeto.controlflex.api;

/**
 * String constants naming the binding layers.
 */
public final class BindingLayer {
    public static final String GUI     = "gui";
    public static final String OVERLAY = "overlay";
    public static final String MAIN    = "main";
    public static final String SHIFT1  = "shift1";
    public static final String SHIFT2  = "shift2";
    public static final String SHIFT3  = "shift3";
    public static final String SHIFT4  = "shift4";

    private BindingLayer() {}
}
