// Stand-in for the game's net.minecraft.sounds.SoundEvent, written from this mod's calls.
package net.minecraft.sounds;

import net.minecraft.resources.Identifier;

public record SoundEvent(Identifier location) {
}
