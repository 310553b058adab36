/*
 * Lets callers press and release a key mapping, and read the keys behind it. It does this by
 * implementing KeyMappingAccess over the mapping's shadowed private fields and its setDown method.
 */
package com.peldeto.controlflex.mixin;

import com.peldeto.controlflex.access.KeyMappingAccess;
import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.KeyMapping;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;

@Mixin(KeyMapping.class)
public abstract class KeyMappingAccessorMixin implements KeyMappingAccess {
    @Shadow private int clickCount;
    @Shadow private boolean isDown;
    @Shadow private InputConstants.Key key;
    @Shadow private InputConstants.Key defaultKey;

    @Shadow
    public abstract void setDown(boolean down);

    @Override
    public void controlflex$setPressed(boolean pressed) {
        // Each press also bumps clickCount, so it counts as one click for code that reads it;
        // releasing only clears the down state.
        if (pressed) {
            setDown(true);
            clickCount++;
        } else {
            setDown(false);
        }
    }

    @Override
    public InputConstants.Key controlflex$getKey() {
        KeyMapping self = (KeyMapping) (Object) this;
        // When the save string is present, it is parsed back into a key; only a null or empty
        // string falls back to the key field.
        String saved = self.saveString();
        if (saved != null && !saved.isEmpty()) {
            return InputConstants.getKey(saved);
        }
        return this.key;
    }

    @Override
    public InputConstants.Key controlflex$getDefaultKey() {
        return this.defaultKey;
    }
}
