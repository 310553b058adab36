/*
 * Each test hands a scenario name to InGame.run, which runs the matching method of
 * BindingMapperScenarios inside the game's class loader so the mixins apply to the mapper, the key
 * mappings and the screen. The test methods hold no state of their own and share nothing. All
 * setup, ticking and assertions live in the scenario methods.
 */
package com.peldeto.controlflex.binding;

import org.junit.jupiter.api.Test;

import com.peldeto.controlflex.InGame;

/** Issue 5: the controller drives the game's actions, layers, GUI and cursor through the mapper. */
class BindingMapperTest {

    /** Runs one of {@link BindingMapperScenarios} in the game's class loader, where the mixins apply. */
    private static void run(String scenario) throws Throwable {
        // The scenario is picked by a plain string, so renaming a scenario method needs the same
        // change here; the compiler will not catch a mismatch.
        InGame.run(BindingMapperScenarios.class, scenario);
    }

    @Test
    void buttonPressPressesTheBoundKeyMappingAndReleaseReleasesIt() throws Throwable {
        // Covers the basic press-to-press and release-to-release path that the other scenarios
        // build on.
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
    void aHeldRightStickScrollsTheScreenUntilReleased() throws Throwable {
        run("heldRightStickScrollsTheScreenUntilReleased");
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
