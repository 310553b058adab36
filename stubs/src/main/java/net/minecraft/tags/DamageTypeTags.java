// Stand-in for the game's net.minecraft.tags.DamageTypeTags, written from this mod's calls.
package net.minecraft.tags;

import net.minecraft.resources.Identifier;

public class DamageTypeTags {
    public static final TagKey IS_FIRE = new TagKey(Identifier.withDefaultNamespace("is_fire"));
    public static final TagKey IS_FALL = new TagKey(Identifier.withDefaultNamespace("is_fall"));
    public static final TagKey IS_DROWNING = new TagKey(Identifier.withDefaultNamespace("is_drowning"));
    public static final TagKey IS_EXPLOSION = new TagKey(Identifier.withDefaultNamespace("is_explosion"));
}
