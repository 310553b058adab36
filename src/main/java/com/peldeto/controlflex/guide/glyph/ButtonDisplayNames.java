/*
 * Turns controller button ids into short on-screen labels and translation keys that follow the
 * active controller family. Both public paths first collapse a null or GENERIC skin to XBOX
 * through family, then choose per-family text with face or per-family key prefixes. Short names
 * fall back to a keyboard label from BindingKeyboardIds and then to the raw id. Long-name keys
 * fall back to one generic key when the id is unknown. The playstation5 flag changes only the back
 * button, and the two-argument overloads pass false.
 */
package com.peldeto.controlflex.guide.glyph;

import com.peldeto.controlflex.binding.BindingKeyboardIds;

import org.jetbrains.annotations.Nullable;

/**
 * Short UI labels and translation keys for long button names.
 */
public final class ButtonDisplayNames {

    private ButtonDisplayNames() {}

    /**
     * Same as the three-argument form with playstation5 false, so on a PlayStation skin the back
     * button reads "SHARE".
     */
    public static String shortName(@Nullable GuideGlyphSkin skin, String btnId) {
        return shortName(skin, btnId, false);
    }

    public static String shortName(@Nullable GuideGlyphSkin skin, String btnId, boolean playstation5) {
        // A null id gives an empty label here because a switch on a null String would throw.
        if (btnId == null) {
            return "";
        }

        GuideGlyphSkin family = family(skin);
        // Face, shoulder, trigger and menu buttons differ per family, while d-pad, stick
        // directions and paddles share one label; e.g. "buttonA" gives "B" on SWITCH and "Cross"
        // on PLAYSTATION.
        String mapped = switch (btnId) {
            case "buttonA" -> face(family, "A", "Cross", "B");
            case "buttonB" -> face(family, "B", "Circle", "A");
            case "buttonX" -> face(family, "X", "Square", "Y");
            case "buttonY" -> face(family, "Y", "Triangle", "X");
            case "leftBumper" -> face(family, "LB", "L1", "L");
            case "rightBumper" -> face(family, "RB", "R1", "R");
            case "leftTrigger" -> face(family, "LT", "L2", "ZL");
            case "rightTrigger" -> face(family, "RT", "R2", "ZR");
            case "buttonBack" -> playstationBack(family, playstation5);
            case "buttonStart" -> face(family, "Start", "Options", "Plus");
            case "buttonGuide" -> face(family, "Guide", "PS", "Home");
            // Stick clicks only single out PlayStation (L3/R3), so Switch gets the Xbox-style
            // LS/RS.
            case "leftStickClick" -> family == GuideGlyphSkin.PLAYSTATION ? "L3" : "LS";
            case "rightStickClick" -> family == GuideGlyphSkin.PLAYSTATION ? "R3" : "RS";
            case "dpadUp" -> "D-Up";
            case "dpadDown" -> "D-Down";
            case "dpadLeft" -> "D-Left";
            case "dpadRight" -> "D-Right";
            case "leftStickUp" -> "LS-Up";
            case "leftStickDown" -> "LS-Down";
            case "leftStickLeft" -> "LS-Left";
            case "leftStickRight" -> "LS-Right";
            case "rightStickUp" -> "RS-Up";
            case "rightStickDown" -> "RS-Down";
            case "rightStickLeft" -> "RS-Left";
            case "rightStickRight" -> "RS-Right";
            case "paddle1" -> "P1";
            case "paddle2" -> "P2";
            case "paddle3" -> "P3";
            case "paddle4" -> "P4";
            default -> null;
        };
        // A null from the default branch means the id is not a controller button, so it is tried
        // as a keyboard id next.
        if (mapped != null) {
            return mapped;
        }
        String keyLabel = BindingKeyboardIds.keyboardDisplayLabel(btnId);
        // Ids that are neither controller buttons nor keyboard keys are shown exactly as given.
        return keyLabel != null ? keyLabel : btnId;
    }

    public static String longNameKey(@Nullable GuideGlyphSkin skin, String btnId) {
        return longNameKey(skin, btnId, false);
    }

    /**
     * Builds "controlflex.button[.family].suffix"; e.g. "leftTrigger" on SWITCH gives
     * "controlflex.button.switch.left_trigger", but "dpadUp" on SWITCH gives
     * "controlflex.button.dpad_up" because Switch has no d-pad key of its own.
     */
    public static String longNameKey(@Nullable GuideGlyphSkin skin, String btnId, boolean playstation5) {
        String suffix = longNameSuffix(btnId);
        if (suffix == null) {
            // Null ids, keyboard keys and other unmapped ids all share this one key.
            return "controlflex.button.key";
        }

        GuideGlyphSkin family = family(skin);
        // The PS5 back check must come before the general PlayStation branch, which would
        // otherwise return "controlflex.button.playstation.back".
        if (family == GuideGlyphSkin.PLAYSTATION && "back".equals(suffix) && playstation5) {
            return "controlflex.button.playstation.ps5.back";
        }
        if (family == GuideGlyphSkin.PLAYSTATION && hasPlaystationLongName(suffix)) {
            return "controlflex.button.playstation." + suffix;
        }
        if (family == GuideGlyphSkin.SWITCH && hasSwitchLongName(suffix)) {
            return "controlflex.button.switch." + suffix;
        }
        return "controlflex.button." + suffix;
    }

    /**
     * Null and GENERIC both become XBOX, so face and the family checks never see GENERIC.
     */
    private static GuideGlyphSkin family(@Nullable GuideGlyphSkin skin) {
        if (skin == null || skin == GuideGlyphSkin.GENERIC) {
            return GuideGlyphSkin.XBOX;
        }
        return skin;
    }

    /**
     * Every family other than PlayStation and Switch gets the Xbox label.
     */
    private static String face(GuideGlyphSkin family, String xbox, String playstation, String nintendo) {
        return switch (family) {
            case PLAYSTATION -> playstation;
            case SWITCH -> nintendo;
            default -> xbox;
        };
    }

    /**
     * Only PlayStation reads the PS5 flag ("Create" vs "SHARE"); other families get "Back" or
     * "Minus" from face, so its "SHARE" argument is never returned.
     */
    private static String playstationBack(GuideGlyphSkin family, boolean playstation5) {
        if (family == GuideGlyphSkin.PLAYSTATION) {
            return playstation5 ? "Create" : "SHARE";
        }
        return face(family, "Back", "SHARE", "Minus");
    }

    /**
     * All four directions of one stick map to a single suffix and so share one long name.
     */
    private static @Nullable String longNameSuffix(String btnId) {
        if (btnId == null) {
            return null;
        }
        return switch (btnId) {
            case "buttonA" -> "face_a";
            case "buttonB" -> "face_b";
            case "buttonX" -> "face_x";
            case "buttonY" -> "face_y";
            case "leftBumper" -> "left_bumper";
            case "rightBumper" -> "right_bumper";
            case "leftTrigger" -> "left_trigger";
            case "rightTrigger" -> "right_trigger";
            case "leftStickClick" -> "left_stick_press";
            case "rightStickClick" -> "right_stick_press";
            case "dpadUp" -> "dpad_up";
            case "dpadDown" -> "dpad_down";
            case "dpadLeft" -> "dpad_left";
            case "dpadRight" -> "dpad_right";
            case "leftStickUp", "leftStickDown", "leftStickLeft", "leftStickRight" -> "left_stick";
            case "rightStickUp", "rightStickDown", "rightStickLeft", "rightStickRight" -> "right_stick";
            case "buttonBack" -> "back";
            case "buttonStart" -> "start";
            case "buttonGuide" -> "guide";
            case "paddle1" -> "paddle_1";
            case "paddle2" -> "paddle_2";
            case "paddle3" -> "paddle_3";
            case "paddle4" -> "paddle_4";
            default -> null;
        };
    }

    /**
     * D-pad, stick-direction and paddle suffixes are absent, so on PlayStation they use the shared
     * keys.
     */
    private static boolean hasPlaystationLongName(String suffix) {
        return switch (suffix) {
            case "face_a", "face_b", "face_x", "face_y",
                    "left_bumper", "right_bumper",
                    "left_trigger", "right_trigger",
                    "left_stick_press", "right_stick_press",
                    "back", "start", "guide" -> true;
            default -> false;
        };
    }

    /**
     * Matches the PlayStation list minus the stick presses, which therefore use the shared keys on
     * Switch.
     */
    private static boolean hasSwitchLongName(String suffix) {
        return switch (suffix) {
            case "face_a", "face_b", "face_x", "face_y",
                    "left_bumper", "right_bumper",
                    "left_trigger", "right_trigger",
                    "back", "start", "guide" -> true;
            default -> false;
        };
    }
}
