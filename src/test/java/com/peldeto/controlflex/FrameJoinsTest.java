/*
 * JUnit entry points that each run one scenario inside the running game by passing InGame.run the
 * FrameScenarios class and a scenario method name. The name is a plain string, so the compiler
 * does not check it against FrameScenarios and renaming a scenario means changing the string here
 * too. Test names describe the behaviour and differ from the scenario names; the first test, for
 * instance, runs heldRightStickTurnsThePlayer.
 */
package com.peldeto.controlflex;

import org.junit.jupiter.api.Test;

/** Issue 10: the per-frame camera and the overlay keyboard's drawing and clicks, reached in the running game. */
class FrameJoinsTest {

    @Test
    void aHeldRightStickTurnsThePlayerAcrossFrames() throws Throwable {
        InGame.run(FrameScenarios.class, "heldRightStickTurnsThePlayer");
    }

    @Test
    void aClickOnAKeyOfTheOverlayKeyboardTypesItAndAClickOutsideClosesIt() throws Throwable {
        InGame.run(FrameScenarios.class, "overlayKeyboardTypesAClickedKeyAndClosesOnAClickOutside");
    }

    @Test
    void aPadButtonPressedWhileAKeyboardCaptureIsArmedBecomesTheBinding() throws Throwable {
        InGame.run(FrameScenarios.class, "armedKeyboardCaptureTakesThePressedButton");
    }

    @Test
    void thePadsBackButtonClosesTheScreen() throws Throwable {
        InGame.run(FrameScenarios.class, "backButtonClosesTheScreen");
    }

    @Test
    void keyDetectionKeepsTheHeldShiftLayer() throws Throwable {
        InGame.run(FrameScenarios.class, "keyDetectionKeepsTheHeldShiftLayer");
    }

    @Test
    void aGuideReloadKeepsThePlayersGuides() throws Throwable {
        InGame.run(FrameScenarios.class, "guideReloadKeepsThePlayersGuides");
    }

    @Test
    void theInventoryCardsOpenTheirEntrySettings() throws Throwable {
        InGame.run(FrameScenarios.class, "inventoryCardsOpenTheirEntrySettings");
    }

    @Test
    void theMenusGuideShowsAllSixRows() throws Throwable {
        InGame.run(FrameScenarios.class, "menusGuideShowsAllSixRows");
    }

    @Test
    void aRadialCommandSlotSendsItsCommandAndAUseItemSlotUsesTheItem() throws Throwable {
        InGame.run(FrameScenarios.class, "radialCommandSlotSendsItsCommandAndUseItemSlotUsesTheItem");
    }

    @Test
    void thePadDrivesTheInventoryScreens() throws Throwable {
        InGame.run(FrameScenarios.class, "padDrivesTheInventoryScreens");
    }

    @Test
    void thePadTypesIntoATextFieldOnTheKeyboardAndHoldsToDelete() throws Throwable {
        InGame.run(FrameScenarios.class, "padTypesIntoATextFieldOnTheKeyboardAndHoldsToDelete");
    }

    @Test
    void aPluginsActionHeldOnAScreenIsReleasedWhenItClosesAndThePluginHearsThePadComeAndGo() throws Throwable {
        // The string names pluginActionHeldOnAScreenIsReleasedWhenItCloses, much shorter than this
        // test's name, so search by the string when tracing a failure.
        InGame.run(FrameScenarios.class, "pluginActionHeldOnAScreenIsReleasedWhenItCloses");
    }

    @Test
    void anApiScreenHandlerTakesBackOnItsScreenAndItsHudToggleIsKept() throws Throwable {
        InGame.run(FrameScenarios.class, "screenHandlerTakesBackAndItsHudToggleIsKept");
    }

    @Test
    void anApiOverlayPutsThePadOnTheOverlayLayerWhereBackIsEscape() throws Throwable {
        InGame.run(FrameScenarios.class, "apiOverlayPutsThePadOnTheOverlayLayerWhereBackIsEscape");
    }

    @Test
    void theStateAdaptationProviderAnswersFromACompatHoldingEntry() throws Throwable {
        InGame.run(FrameScenarios.class, "stateAdaptationProviderAnswersFromACompatHoldingEntry");
    }
}
