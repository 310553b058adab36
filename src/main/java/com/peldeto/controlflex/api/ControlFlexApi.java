/*
 * Holds a static, process-wide set of service handles that the host fills in during client start
 * and other mods read back. Each handle is a volatile field, so a value written by the starting
 * thread is seen by any reading thread without extra locking. Readers should copy a handle into a
 * local and null-check it, because every getter returns null until its setter has run.
 * Availability is judged only by the action state and input providers, so the other handles can
 * still be null while isAvailable is true. reloadGuides forwards to a callback that is installed
 * the same way.
 */
package com.peldeto.controlflex.api;

import org.jetbrains.annotations.Nullable;

/**
 * Entry point for other mods. ControlFlex fills the providers while the client starts (only when a
 * gamepad backend is present); until then every getter returns null and {@link #isAvailable()} is
 * false. Plugins ({@link IControlFlexPlugin}) are found through {@link java.util.ServiceLoader}.
 */
public final class ControlFlexApi {

    /** Version of this API. */
    public static final String VERSION = ApiVersion.VALUE;

    /**
     * Written once by its setter; volatile so that readers on other threads see the write without
     * synchronizing.
     */
    private static volatile IActionStateProvider actionStateProvider;
    private static volatile IInputProvider inputProvider;
    private static volatile IPlayerStateRegistry playerStateRegistry;
    private static volatile IStateAdaptationProvider stateAdaptationProvider;
    private static volatile IInteractiveContextRegistrar interactiveContextRegistrar;
    private static volatile IActionBindingProvider actionBindingProvider;
    private static volatile ICursorController cursorController;
    private static volatile IScreenHandlerRegistry screenHandlerRegistry;
    /**
     * Stays null until setApiVersion runs; compare it with VERSION, which is the constant compiled
     * into this API jar, to learn which API the running host reports.
     */
    private static volatile String apiVersion;
    private static volatile Runnable guideReloadCallback;

    private ControlFlexApi() {}

    /** Whether ControlFlex has installed its providers. */
    public static boolean isAvailable() {
        // Checks only these two providers, so a caller that needs any other handle must still
        // null-check that handle's getter.
        return actionStateProvider != null && inputProvider != null;
    }

    /** The API version of the running ControlFlex; null before it started. */
    @Nullable
    public static String getApiVersion() {
        return apiVersion;
    }

    @Nullable
    public static IActionStateProvider getActionStateProvider() {
        return actionStateProvider;
    }

    @Nullable
    public static IInputProvider getInputProvider() {
        return inputProvider;
    }

    @Nullable
    public static IPlayerStateRegistry getPlayerStateRegistry() {
        return playerStateRegistry;
    }

    @Nullable
    public static IStateAdaptationProvider getStateAdaptationProvider() {
        return stateAdaptationProvider;
    }

    @Nullable
    public static IInteractiveContextRegistrar getInteractiveContextRegistrar() {
        return interactiveContextRegistrar;
    }

    @Nullable
    public static IActionBindingProvider getActionBindingProvider() {
        return actionBindingProvider;
    }

    @Nullable
    public static ICursorController getCursorController() {
        return cursorController;
    }

    @Nullable
    public static IScreenHandlerRegistry getScreenHandlerRegistry() {
        return screenHandlerRegistry;
    }

    /** Reloads the guides, e.g. after installing guide assets; does nothing before ControlFlex started. */
    public static void reloadGuides() {
        // Read into a local first, so that a concurrent setGuideReloadCallback(null) between the
        // null check and the call cannot cause a NullPointerException.
        Runnable callback = guideReloadCallback;
        if (callback != null) callback.run();
    }

    // Set by ControlFlex while it starts.

    public static void setActionStateProvider(IActionStateProvider provider) {
        // Setters do no checks; passing null clears the handle, and clearing either of the two key
        // providers makes isAvailable false again.
        actionStateProvider = provider;
    }

    public static void setInputProvider(IInputProvider provider) {
        inputProvider = provider;
    }

    public static void setPlayerStateRegistry(IPlayerStateRegistry registry) {
        playerStateRegistry = registry;
    }

    public static void setStateAdaptationProvider(IStateAdaptationProvider provider) {
        stateAdaptationProvider = provider;
    }

    public static void setInteractiveContextRegistrar(IInteractiveContextRegistrar registrar) {
        interactiveContextRegistrar = registrar;
    }

    public static void setActionBindingProvider(IActionBindingProvider provider) {
        actionBindingProvider = provider;
    }

    public static void setCursorController(ICursorController controller) {
        cursorController = controller;
    }

    public static void setScreenHandlerRegistry(IScreenHandlerRegistry registry) {
        screenHandlerRegistry = registry;
    }

    public static void setApiVersion(String version) {
        apiVersion = version;
    }

    public static void setGuideReloadCallback(Runnable callback) {
        // Replaces any earlier callback, so only the most recently set one is run by reloadGuides.
        guideReloadCallback = callback;
    }
}
