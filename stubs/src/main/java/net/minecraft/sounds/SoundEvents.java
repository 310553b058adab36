// Stand-in for the game's net.minecraft.sounds.SoundEvents, written from this mod's calls.
package net.minecraft.sounds;

import net.minecraft.resources.Identifier;

public class SoundEvents {
    public static final SoundEvent UI_BUTTON_CLICK = new SoundEvent(Identifier.withDefaultNamespace("ui.button.click"));
    public static final SoundEvent ITEM_PICKUP = new SoundEvent(Identifier.withDefaultNamespace("entity.item.pickup"));
}
