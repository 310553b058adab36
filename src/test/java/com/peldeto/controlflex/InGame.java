/*
 * Bridges a JUnit test to its scenario in the game's class loader: it boots that loader, loads the
 * same scenario class by name there and calls the named static method reflectively.
 */
package com.peldeto.controlflex;

import java.lang.reflect.InvocationTargetException;

import standin.launch.Launcher;

/** Runs a test's scenario in the game's class loader (the stand-in launcher's), where the mod's mixins apply. */
public final class InGame {

    private InGame() {
    }

    /** Calls the public static no-argument method {@code scenario} of {@code scenarios} as the game loads it. */
    public static void run(Class<?> scenarios, String scenario) throws Throwable {
        ClassLoader game = Launcher.boot();
        try {
            game.loadClass(scenarios.getName()).getMethod(scenario).invoke(null);
        } catch (InvocationTargetException e) {
            // Unwraps the reflection wrapper so the test reports the scenario's own failure.
            throw e.getCause();
        }
    }
}
