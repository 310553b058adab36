/*
 * Reports a mod id, the active overlay's class name if any, and how to exit it.
 */
package com.peldeto.controlflex.platform.services;

import java.util.Optional;

public interface IOverlayProbe {
    String modId();
    Optional<String> activeOverlayClassName();
    ExitStrategy exitStrategy();

    enum ExitStrategy { ESC, KEY_MAPPING }
}
