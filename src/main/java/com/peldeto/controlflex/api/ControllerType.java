/*
 * Enumerates controller families a gamepad may be classified as, including UNKNOWN and GENERIC.
 */
package com.peldeto.controlflex.api;

public enum ControllerType {
    UNKNOWN,
    XBOX,
    PLAYSTATION,
    NINTENDO_SWITCH,
    NINTENDO_WII_U,
    GENERIC,
    STEAM_DECK,
    GOOGLE_STADIA;
}
