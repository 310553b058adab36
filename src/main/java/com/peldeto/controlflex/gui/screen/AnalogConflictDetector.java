package com.peldeto.controlflex.gui.screen;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

/**
 * Detects mods whose analog input or GUI stack is known to conflict with ControlFlex.
 */
public final class AnalogConflictDetector {

    /**
     * Index-aligned with DISPLAY_NAMES; both lists must keep the same order and length.
     */
    public static final List<String> DETECTED_MODS = List.of(
        "controlify",
        "controlify-forgified",
        "controllable",
        "midnightcontrols"
    );

    private static final List<String> DISPLAY_NAMES = List.of(
        "Controlify",
        "Controlify: Forgified",
        "Controllable",
        "MidnightControls"
    );

    private AnalogConflictDetector() {}

    /**
     * @param showWarning  true when overlay/notice should be shown
     * @param installedMods display names of the detected mods
     */
    public record Result(boolean showWarning, List<String> installedMods) {}

    public static Result detect(Predicate<String> isModLoaded, boolean knownWrapperDetected) {
        List<String> installed = new ArrayList<>();
        for (int i = 0; i < DETECTED_MODS.size(); i++) {
            if (isModLoaded.test(DETECTED_MODS.get(i))) {
                installed.add(DISPLAY_NAMES.get(i));
            }
        }

        // A known wrapper alone shows the warning even with no listed mod, in which case
        // installedMods is empty.
        boolean show = !installed.isEmpty() || knownWrapperDetected;
        return new Result(show, installed);
    }
}
