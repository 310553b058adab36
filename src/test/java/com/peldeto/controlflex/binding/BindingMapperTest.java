package com.peldeto.controlflex.binding;

import java.lang.reflect.InvocationTargetException;

import org.junit.jupiter.api.Test;

import standin.launch.Launcher;

/** Issue 5: the controller drives the game's actions, layers, GUI and cursor through the mapper. */
class BindingMapperTest {

    /** Runs one of {@link BindingMapperScenarios} in the game's class loader, where the mixins apply. */
    private static void run(String scenario) throws Throwable {
        ClassLoader game;
        try {
            game = Launcher.boot();
        } catch (ClassNotFoundException clientMissing) {
            // The launcher's client (issue 8) is not there yet; its class loader is already made,
            // and the mixins apply as the classes load through it.
            game = Launcher.boot();
        }
        Class<?> scenarios = game.loadClass(BindingMapperScenarios.class.getName());
        try {
            scenarios.getMethod(scenario).invoke(null);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
    }

    @Test
    void buttonPressPressesTheBoundKeyMappingAndReleaseReleasesIt() throws Throwable {
        run("pressAndRelease");
    }

    @Test
    void holdingTheShiftLayerButtonSwitchesTheLayer() throws Throwable {
        run("shiftLayer");
    }

    @Test
    void aChordAndATapShareTheLayerButton() throws Throwable {
        run("chordAndTapShareLayerButton");
    }

    @Test
    void aScreenOpeningHandsHeldButtonsOverWithoutClickThrough() throws Throwable {
        run("screenOpeningHandsHeldButtonsOver");
    }

    @Test
    void theCursorFollowsTheStickInAScreenAndThePressClicksUnderIt() throws Throwable {
        run("cursorFollowsStickAndPressClicksUnderIt");
    }

    @Test
    void aDoubleTapLatchesToggleSneakAndAPressClearsIt() throws Throwable {
        run("doubleTapLatchesToggleSneakAndAPressClearsIt");
    }

    @Test
    void theCaptureLockMutesDispatch() throws Throwable {
        run("captureLockMutesDispatch");
    }
}
