/*
 * Accessor interface that sets a key mapping's pressed flag and reads its current and default
 * keys.
 */
package com.peldeto.controlflex.access;

import com.mojang.blaze3d.platform.InputConstants;

public interface KeyMappingAccess {
    void controlflex$setPressed(boolean pressed);
    InputConstants.Key controlflex$getKey();
    InputConstants.Key controlflex$getDefaultKey();
}
