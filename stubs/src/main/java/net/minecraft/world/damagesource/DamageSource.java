// Stand-in for the game's net.minecraft.world.damagesource.DamageSource, written from this mod's calls.
package net.minecraft.world.damagesource;

import java.util.Set;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.Entity;

public class DamageSource {
    private final Set<TagKey> tags;
    private final Entity entity;

    public DamageSource(Set<TagKey> tags, Entity entity) {
        this.tags = tags;
        this.entity = entity;
    }

    public boolean is(TagKey tag) { return tags.contains(tag); }
    public Entity getEntity() { return entity; }
}
