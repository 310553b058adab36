package com.peldeto.controlflex.gui;

import net.minecraft.resources.Identifier;

/**
 * Identifiers of ControlFlex-owned GUI sprites.
 */
public final class ControlFlexGuiSprites {
    /**
     * Holds only constants, so it cannot be instantiated.
     */
    private ControlFlexGuiSprites() {}

    /** Controller settings sprite. */
    public static final Identifier CONTROLLER_SETTINGS =
            Identifier.fromNamespaceAndPath("controlflex", "controller_settings");
}
